/*
 * Robolectric tests of the news list and news pages. They cover row layout and order, paging to
 * the end, pull to refresh, cached rows shown before and without a connection, inner links that
 * open as extra pages, outside links, share, Back handling and rotation. NewsFragmentFragment
 * holds the list. NewsViewFragment holds a pager of WebView pages, which the helpers reach through
 * reflection on its adapter's pages. Each test waits on conditions polled with loopUntil, because
 * server replies land asynchronously.
 */
package ru.ralrovik.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ru.ralrovik.app.adapter.NewsAdapter;
import ru.ralrovik.app.api.APICash;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.fragments.NewsFragmentFragment;
import ru.ralrovik.app.fragments.NewsViewFragment;
import stubserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestSupport {
    /**
     * The toast text checked whenever the connection is missing.
     */
    private static final String NO_CONNECTION = "Отсутствует интернет соединение!";

    @Test
    public void newsListOpensPagesFollowsInnerLinksAndShares() {
        MainActivity main = launchApp().get();
        NewsAdapter before = adapter(main);
        openDrawerItem(main, R.id.navigation_item_1);
        // Reopening the news from the drawer replaces the adapter, so the test waits for a
        // different instance holding a full page.
        loopUntil(() -> adapter(main) != before && adapter(main).getFeedCount() == NewsServer.PAGE_SIZE);
        // rows by type: nid 24 (rating 1, type 1) first, then by nid: 25 (1), 23 (2), 22 (3)
        ListView list = list(main);
        assertEquals("24", adapter(main).getFeedItem(0).getNid());
        View row1 = row(list, 0), row2 = row(list, 2), row3 = row(list, 3);
        // The title row holds the title, a category line and a date: a 1 or 2 digit day followed
        // by a lowercase Cyrillic month.
        assertTrue(text(row1, R.id.textViewNews1Title).matches("Расписание автобусов меняется с понедельника\\nТранспорт\\n\\d{1,2} [а-я]+"));
        assertTrue(text(row1, R.id.textViewNews1Text).startsWith("Маршруты 3 и 7"));
        assertNotNull(row1.findViewById(R.id.imageViewNews1Image));
        assertNotNull(row2.findViewById(R.id.imageViewNews2Image));
        assertTrue(text(row2, R.id.textViewNews2Title).startsWith("Библиотека"));
        assertTrue(text(row3, R.id.textViewNews3Title).startsWith("Отключение"));

        // a tap opens the news page
        list.performItemClick(list.getChildAt(0), 0, 0);
        loopUntil(() -> pages(main) == 1);
        WebView web = shownPage(main);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Расписание автобусов меняется с понедельника</h1>"));
        assertTrue(html.contains("<a href=\"innerlink://nid4\">"));

        // its inner link opens that news as a new page
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "innerlink://nid4"));
        loopUntil(() -> pages(main) == 2);
        assertTrue(shadowOf(shownPage(main)).getLastLoadDataWithBaseURL().data.contains("<h1>Трамвай №1 временно изменит маршрут</h1>"));
        assertFalse(shownPage(main).getSettings().getAllowFileAccess()); // the server's HTML reads no local files

        // share sends the title and the link of the page shown
        Intent share = shared(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Трамвай №1 временно изменит маршрут", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_TEXT ends with the address of the news page being shown.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://news.example/news/4"));

        // Back returns page by page, then to the list as it was
        main.onBackPressed();
        loopUntil(() -> pages(main) == 1);
        assertTrue(shadowOf(shownPage(main)).getLastLoadDataWithBaseURL().data.contains("Расписание автобусов"));
        // After Back, share takes the title of the page now shown.
        assertEquals("Расписание автобусов меняется с понедельника", shared(main).getStringExtra(Intent.EXTRA_SUBJECT));
        // Server replies are held until reply.countDown() below. The inner link's reply therefore
        // lands only after Back has removed the page.
        CountDownLatch reply = holdRequests();
        shadowOf(shownPage(main)).getWebViewClient().shouldOverrideUrlLoading(shownPage(main), "innerlink://nid4");
        main.onBackPressed(); // the reply comes after the page is gone, and is dropped without an error
        loopUntil(() -> adapter(main) != null);
        // The list comes back with the same single page it had before.
        assertEquals(NewsServer.PAGE_SIZE, list(main).getAdapter().getCount());

        // Back on the first screen asks for a second tap (within 5 s) before it closes the app
        String again = main.getString(R.string.toast_One_more_tap_on_Back_button_will_close_the_app);
        // The first Back shows the toast and starts the 5 s window.
        main.onBackPressed();
        loopUntil(() -> shown(main.getWindow().getDecorView(), again));
        reply.countDown();
        loopFor(5500); // the app reads the wall clock
        // The late reply raised no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The window expired after 5.5 s, so this Back counts as a first tap again. Only the next
        // Back, inside the new window, finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pagingStopsAtTheEndAndPullToRefreshStartsOver() {
        MainActivity main = launchApp().get();
        loopUntil(() -> adapter(main).getFeedCount() == NewsServer.PAGE_SIZE);
        NewsAdapter adapter = adapter(main);
        scrollToEnd(main);
        loopUntil(() -> adapter.getFeedCount() >= 2 * NewsServer.PAGE_SIZE);
        assertEquals("6", adapter.getFeedItem(19).getNid());
        scrollToEnd(main);
        // The third scroll brings the last five items, for 25 in all. The final row's nid is "1".
        loopUntil(() -> adapter.getFeedCount() == 25);
        assertEquals("1", adapter.getFeedItem(24).getNid());
        // the next page is empty: once it came, the end asks for nothing more (no progress row)
        scrollToEnd(main);
        // getCount falling to 25 means the loading row is gone after the empty page arrived.
        loopUntil(() -> adapter.getCount() == 25);
        scrollToEnd(main);
        // A further scroll must not add anything.
        assertEquals(25, adapter.getCount());

        // pull to refresh (at the top): the first page replaces the list, and paging starts again
        list(main).setSelection(0);
        list(main);
        // Reads SwipeRefreshLayout's private listener and calls it, as a pull would.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                ((NewsFragmentFragment) current(main)).getRefreshLayout(), "mListener");
        pull.onRefresh();
        loopUntil(() -> adapter.getFeedCount() == NewsServer.PAGE_SIZE);
        assertEquals("24", adapter.getFeedItem(0).getNid());
        // The refresh indicator is off once the first page has replaced the list.
        assertFalse(((NewsFragmentFragment) current(main)).getRefreshLayout().isRefreshing());
        scrollToEnd(main);
        loopUntil(() -> adapter.getFeedCount() >= 2 * NewsServer.PAGE_SIZE);
    }

    @Test
    public void cachedRowsShowFirstThenTheServersAndStayWithoutConnection() throws Exception {
        MainActivity first = launchApp().get();
        loopUntil(() -> adapter(first).getFeedCount() == NewsServer.PAGE_SIZE);
        // the first page is cached under the request that the next start reads
        Map<String, String> request = new HashMap<>();
        // These parameters rebuild the URL the app uses as its cache key for the first page.
        request.put("action", "get_news_list");
        request.put("last_update", "0");
        request.put("device_token", AuthSession.getInstance().getDeviceToken());
        String key = HTTPHelper.constructURL(server.getApiUrl(), request);
        assertTrue(APICash.get(key).contains("Расписание автобусов"));
        // Rewriting the cached title makes cached rows distinguishable from the server's.
        APICash.save(key, APICash.get(key).replace("Расписание автобусов", "Старое расписание"));

        // the next start shows the cached rows while the server's answer is held back
        Intent start = runSplash(new Intent(Intent.ACTION_MAIN));
        // A task blocked on the latch occupies AsyncTask's serial executor. Any work queued behind
        // it waits, so the server's rows cannot replace the cached ones until the latch is
        // released.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            assertEquals(NewsServer.PAGE_SIZE, adapter(main).getFeedCount());
            assertEquals("Старое расписание меняется с понедельника", adapter(main).getFeedItem(0).getTitle());
        } finally {
            hold.countDown();
        }
        loopUntil(() -> adapter(main).getFeedItem(0).getTitle().startsWith("Расписание автобусов"));
        assertEquals(NewsServer.PAGE_SIZE, adapter(main).getFeedCount());

        // a start with no connection shows the cached rows and a toast
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = launchApp().get();
        loopUntil(() -> shown(offline.getWindow().getDecorView(), NO_CONNECTION));
        assertEquals(NewsServer.PAGE_SIZE, adapter(offline).getFeedCount());
        assertTrue(adapter(offline).getFeedItem(0).getTitle().startsWith("Расписание автобусов"));
    }

    @Test
    public void anEventLinkOpensTheEventAsAPageAndOtherLinksOpenOutside() {
        MainActivity main = launchApp().get();
        loopUntil(() -> adapter(main).getFeedCount() == NewsServer.PAGE_SIZE);
        ListView list = list(main);
        list.performItemClick(row(list, 1), 1, 1); // nid 25
        loopUntil(() -> pages(main) == 1);
        WebView web = shownPage(main);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<a href=\"innerlink://aid301\">"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "innerlink://aid301");
        loopUntil(() -> pages(main) == 2);
        assertTrue(shadowOf(shownPage(main)).getLastLoadDataWithBaseURL().data.contains("<h1>Субботник в новом сквере</h1>"));

        // another link opens outside and adds no page
        while (shadowOf(main).getNextStartedActivity() != null) ;
        web = shownPage(main);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/"));
        // The link starts a chooser whose EXTRA_INTENT holds the VIEW intent.
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/", view.getDataString());
        // without a connection it only tells so
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/");
        loopUntil(() -> shown(main.getWindow().getDecorView(), NO_CONNECTION));
        // Without a connection no activity starts, and the page count stays at 2.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, pages(main));
    }

    @Test
    public void aNewsPageKeepsItsNewsOverARotation() {
        ActivityController<MainActivity> app = launchApp();
        loopUntil(() -> adapter(app.get()).getFeedCount() == NewsServer.PAGE_SIZE);
        ListView list = list(app.get());
        list.performItemClick(row(list, 0), 0, 0);
        loopUntil(() -> pages(app.get()) == 1);
        // recreate destroys and rebuilds the activity, as a rotation does. The page and its share
        // item must come back.
        app.recreate();
        MainActivity main = app.get();
        loopUntil(() -> pages(main) == 1 && main.getToolBar().getMenu().findItem(MainActivity.SHARE_MENU_ID) != null);
        assertEquals("Расписание автобусов меняется с понедельника", shared(main).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Picks share in the toolbar and returns what it sends. */
    private static Intent shared(MainActivity main) {
        main.getToolBar().getMenu().performIdentifierAction(MainActivity.SHARE_MENU_ID, 0);
        // Share starts a chooser, and the sent intent is inside it under EXTRA_INTENT.
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void scrollToEnd(MainActivity main) {
        ListView list = list(main);
        list.setSelection(list.getAdapter().getCount() - 1);
        list(main);
    }

    private static NewsAdapter adapter(MainActivity main) {
        Object f = current(main);
        // Null while another fragment is shown. This lets a loop wait for the list to come back.
        return f instanceof NewsFragmentFragment ? (NewsAdapter) ((NewsFragmentFragment) f).getListAdapter() : null;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static NewsViewFragment page(MainActivity main) {
        Object f = current(main);
        // Null unless a NewsViewFragment is current and its view exists.
        return f instanceof NewsViewFragment && ((NewsViewFragment) f).getView() != null ? (NewsViewFragment) f : null;
    }

    private static int pages(MainActivity main) {
        return page(main) == null ? 0 : pageViews(main).size();
    }

    /** The WebView of the page that the pager shows. */
    private static WebView shownPage(MainActivity main) {
        ViewPager pager = page(main).getView().findViewById(R.id.pager);
        // The pager's current item indexes into the adapter's pages.
        return pageViews(main).get(pager.getCurrentItem()).findViewById(R.id.webview);
    }

    private static List<View> pageViews(MainActivity main) {
        // Reads the fragment's field "adapter" and calls its "getPages" by reflection.
        Object adapter = ReflectionHelpers.getField(page(main), "adapter");
        return ReflectionHelpers.callInstanceMethod(adapter, "getPages");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View v, String text) {
        // Searches the view tree depth first for a TextView whose text equals the given text
        // exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
