/*
 * Checks the events section of MainActivity against the stub server. It covers the drawer item
 * behind sign-in, the event cards with their share, link and I-go buttons, the event page with its
 * WebView body, toolbar menu and inner-link pages, and the archive with its year rows, plus
 * failure, rotation and race cases. Tests reach the list through openEvents or the same steps and
 * wait on conditions with loopUntil; loopFor is used where nothing should change. Rows are read
 * through the list's YaEventsAdapter, and the I-go state is checked both on the card's icon and on
 * the server through goingOnServer.
 */
package ru.ralrovik.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import ru.ralrovik.app.adapter.YaEventsAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.fragments.AuthFragment;
import ru.ralrovik.app.fragments.EventViewFragment;
import ru.ralrovik.app.fragments.EventsFragmentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTestSupport {

    @Test
    public void drawerItem2ShowsEventsWithIGoPagesAndArchive() {
        MainActivity main = launchApp().get();
        openDrawerItem(main, R.id.navigation_item_2);
        // Without a session the drawer item leads to AuthFragment. signIn only marks the session,
        // so the item is picked again to reach the events.
        loopUntil(() -> current(main) instanceof AuthFragment);

        signIn();
        openDrawerItem(main, R.id.navigation_item_2);
        loopUntil(() -> current(main) instanceof EventsFragmentFragment && feed(main).getFeedCount() == 5);
        View card = row(main, "301");
        assertEquals("Субботник в новом сквере", text(card, R.id.textViewYaTitle));

        // Each of these clicks starts one chooser and chosen consumes it, so every click must be
        // followed by exactly one chosen call.
        card.findViewById(R.id.ya_share).performClick();
        assertTrue(chosen(main).getStringExtra(Intent.EXTRA_TEXT).contains("https://news.example/events/301"));
        card.findViewById(R.id.ya_vk).performClick();
        assertEquals("https://vk.example/event301", chosen(main).getDataString());
        card.findViewById(R.id.ya_fb).performClick();
        assertEquals("https://fb.example/events/301", chosen(main).getDataString());

        card.findViewById(R.id.ya_go).performClick();
        // This is plain OK, unlike dialogOkHideBtn, which the next test uses to stop later
        // dialogs.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogOkBtn).performClick();
        // Both the server's record and the card built again are awaited, because the icon can turn
        // green before the request is done.
        loopUntil(() -> goingOnServer("301") && goIcon(row(main, "301")) == R.drawable.ic_go_green);

        // the event page: body from event.html, I go, menu, inner links as pages
        row(main, "301").performClick();
        loopUntil(() -> current(main) instanceof EventViewFragment);
        View page = current(main).getView();
        WebView web = page.findViewById(R.id.webview);
        // The body arrives through loadDataWithBaseURL, which the shadow records, so the HTML is
        // checked without rendering.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertFalse(web.getSettings().getAllowFileAccess());
        assertTrue(html.contains("<!DOCTYPE html>") && html.contains("инвентарь выдадим на месте"));
        assertEquals(main.getString(R.string.events_text_igo), text(page, R.id.eventViewIGo));
        assertEquals(main.getString(R.string.title_activity_event_view), main.getToolBar().getTitle().toString());
        // Menu items appear only after the page is set up, hence the wait. By the assertions
        // below, item 2 shares the page's URL, item 3 opens the same link as ya_fb and item 4 the
        // same link as ya_vk.
        loopUntil(() -> main.getToolBar().getMenu().findItem(2) != null);
        assertTrue(main.getToolBar().getMenu().findItem(3) != null && main.getToolBar().getMenu().findItem(4) != null);
        main.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals("https://fb.example/events/301", chosen(main).getDataString());
        main.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals("https://vk.example/event301", chosen(main).getDataString());
        main.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(chosen(main).getStringExtra(Intent.EXTRA_TEXT).contains("https://news.example/events/301"));

        // Calling the page's WebViewClient directly plays a tap on a link in the body. An
        // innerlink URL adds a page to the pager and moves to it, from 1 page to 2.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "innerlink://nid25");
        ViewPager pager = page.findViewById(R.id.pager);
        loopUntil(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        main.onBackPressed();
        loopUntil(() -> pager.getCurrentItem() == 0);
        assertEquals(1, pager.getAdapter().getCount());
        main.onOptionsItemSelected(new RoboMenuItem(2)); // shares the page shown again
        assertTrue(chosen(main).getStringExtra(Intent.EXTRA_TEXT).contains("https://news.example/events/301"));
        // The held executor keeps the link's request from running, so back removes the page while
        // that request is still pending.
        CountDownLatch reply = holdRequests();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "innerlink://nid25");
        main.onBackPressed(); // the reply comes after the page is gone, and is dropped without an error
        loopUntil(() -> current(main) instanceof EventsFragmentFragment);
        loopFor(1000);
        reply.countDown();
        loopFor(1000);
        // getLatestAlertDialog is still the dismissed I-go dialog unless a new one was made, so
        // this fails only if a dialog, such as an error, is showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the archive: a year row first, and a past event's page without I go, named by its year
        switchTo(main, 1);
        loopUntil(() -> feed(main).getFeedCount() > 1 && feed(main).getFeedItem(0).getType() == 5);
        YaEvent past = feed(main).getFeedItem(1);
        // The year row's text must be the first four characters of the pubdate of the event below
        // it.
        String year = past.getPubdate().substring(0, 4);
        assertEquals(year, text(feed(main).getView(0, null, list(main)), R.id.separator_year));
        ListView list = list(main);
        // performItemClick gets the view built by getView, position 1 and id 1, the way a tap on
        // the list reaches the fragment's listener.
        list.performItemClick(feed(main).getView(1, null, list), 1, 1);
        loopUntil(() -> current(main) instanceof EventViewFragment);
        assertEquals(View.GONE, current(main).getView().findViewById(R.id.eventViewIGo).getVisibility());
        assertTrue(main.getToolBar().getTitle().toString().contains(year));
    }

    @Test
    public void iGoDialogAnswersOnTheListAndSecondTapUnmarks() {
        MainActivity main = openEvents();
        row(main, "301").findViewById(R.id.ya_go).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // dialogNoBtn closes the dialog without marking the event: nothing reaches the server and
        // the icon stays ic_go.
        dialog.findViewById(R.id.dialogNoBtn).performClick();
        loopFor(1000);
        assertFalse(dialog.isShowing());
        assertFalse(goingOnServer("301"));
        assertEquals(R.drawable.ic_go, goIcon(row(main, "301")));

        row(main, "301").findViewById(R.id.ya_go).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // dialogOkHideBtn marks the event and also stops later dialogs, which the rest of this
        // test depends on.
        dialog.findViewById(R.id.dialogOkHideBtn).performClick();
        loopUntil(() -> goingOnServer("301") && goIcon(row(main, "301")) == R.drawable.ic_go_green);

        // "don't ask" is kept: the next tap marks at once, without a dialog
        YaEvent shown = item(main, "302");
        row(main, "302").findViewById(R.id.ya_go).performClick();
        // assertSame shows that this tap made no new dialog, and the icon turns green before the
        // server answers.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.drawable.ic_go_green, goIcon(row(main, "302")));
        loopUntil(() -> goingOnServer("302") && item(main, "302") != shown); // and the list reloaded

        YaEvent marked = item(main, "302");
        // A second tap on a marked event unmarks it, again with no dialog, and the icon returns at
        // once. The mark on 301 stays on the server.
        row(main, "302").findViewById(R.id.ya_go).performClick();
        assertEquals(R.drawable.ic_go, goIcon(row(main, "302")));
        loopUntil(() -> !goingOnServer("302") && item(main, "302") != marked);
        assertEquals(R.drawable.ic_go, goIcon(row(main, "302")));
        assertTrue(goingOnServer("301"));
    }

    @Test
    public void aTapOnTheEventPageIGoTogglesOnce() {
        MainActivity main = openEvents();
        row(main, "302").performClick();
        loopUntil(() -> current(main) instanceof EventViewFragment);
        TextView iGo = current(main).getView().findViewById(R.id.eventViewIGo);
        // tap sends its own down and up events, so the view's touch handling decides whether a
        // click happens, as it does for a finger.
        tap(iGo);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogOkHideBtn).performClick();
        loopUntil(() -> goingOnServer("302"));
        assertEquals(main.getString(R.string.events_text_igo), iGo.getText().toString());

        // The second tap unmarks at once. With "don't ask" now set, the third tap marks again
        // without a dialog.
        tap(iGo);
        assertEquals(main.getString(R.string.events_text_go), iGo.getText().toString());
        loopUntil(() -> !goingOnServer("302"));

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        tap(iGo);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.events_text_igo), iGo.getText().toString());
        loopUntil(() -> goingOnServer("302"));

        // a scroll that starts on the button and ends off it is no tap
        iGo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        iGo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 300, 0));
        iGo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 300, 0));
        assertEquals(main.getString(R.string.events_text_igo), iGo.getText().toString());
    }

    @Test
    public void aLinkedEventPageShowsItsOwnIGoAndBackGivesTheOuterOneAgain() {
        MainActivity main = openEvents();
        row(main, "303").findViewById(R.id.ya_go).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogOkHideBtn).performClick();
        // The wait includes the list item's action_go, so the item carries the mark before its
        // page opens.
        loopUntil(() -> goingOnServer("303") && item(main, "303").getAction_go() == 1);
        List<View> pages = openLink(main, "303", "innerlink://aid331");
        // The linked page's button shows events_text_go, its own unmarked state, while the outer
        // event 303 is marked.
        assertEquals(main.getString(R.string.events_text_go), text(pages.get(1), R.id.eventViewIGo));

        main.onBackPressed();
        loopUntil(() -> pages.size() == 1);
        // The window is laid out again after the pager drops the second page, before the tap. The
        // tap unmarks 303, which shows that the outer button acts for 303 again.
        layout(main);
        tap(pages.get(0).findViewById(R.id.eventViewIGo));
        loopUntil(() -> !goingOnServer("303"));
    }

    @Test
    public void aLinkedPageOnAnEventPageHasItsOwnPicture() {
        MainActivity main = openEvents();
        List<View> pages = openLink(main, "305", "innerlink://nid9");
        assertEquals(View.VISIBLE, pages.get(0).findViewById(R.id.imageViewYaImage).getVisibility());
        assertEquals(View.GONE, pages.get(1).findViewById(R.id.imageViewYaImage).getVisibility()); // news 9 is of type 2
    }

    @Test
    public void anEventPageKeepsItsEventOverARotation() {
        ActivityController<MainActivity> app = launchApp();
        signIn();
        openDrawerItem(app.get(), R.id.navigation_item_2);
        loopUntil(() -> current(app.get()) instanceof EventsFragmentFragment && feed(app.get()).getFeedCount() == 5);
        row(app.get(), "301").performClick();
        loopUntil(() -> current(app.get()) instanceof EventViewFragment);
        // recreate destroys the activity and builds a new one, so main is read from the controller
        // after it. Menu item 3 still giving the link of 301 shows that the page kept its event.
        app.recreate();
        MainActivity main = app.get();
        loopUntil(() -> current(main) instanceof EventViewFragment && main.getToolBar().getMenu().findItem(3) != null);
        main.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals("https://fb.example/events/301", chosen(main).getDataString());
    }

    @Test
    public void archivePagesOnScrollWithOneYearRowAboveEachYear() {
        MainActivity main = openEvents();
        switchTo(main, 1);
        loopUntil(() -> feed(main).getFeedCount() > 1 && feed(main).getFeedItem(0).getType() == 5);
        // scroll to the end until the server has no older page
        int seen = -1;
        // seen starts at -1, so at least one pass runs. Each pass selects the last row and lays
        // the list out so it can ask for an older page. It then waits until getCount, the rows the
        // list holds, equals getFeedCount, the loaded items, which treats any extra row as a page
        // still loading. A pass that adds no item ends the loop.
        while (seen != feed(main).getFeedCount()) {
            seen = feed(main).getFeedCount();
            ListView list = list(main);
            list.setSelection(feed(main).getCount() - 1);
            list(main);
            loopUntil(() -> feed(main).getCount() == feed(main).getFeedCount());
        }

        YaEventsAdapter feed = feed(main);
        Set<String> nids = new HashSet<>();
        Set<Integer> years = new HashSet<>(), eventYears = new HashSet<>();
        int lastYear = -1;
        // "9999" compares greater than any pubdate that starts with a lower four-digit year, so
        // the first event passes the newest-first check.
        String lastDate = "9999";
        for (int i = 0; i < feed.getFeedCount(); i++) {
            YaEvent e = feed.getFeedItem(i);
            if (e.getType() == 5) {
                // A year row's title is its year, and Set.add returns false for a second row of
                // the same year.
                assertTrue("one row a year", years.add(Integer.valueOf(e.getTitle())));
                continue;
            }
            int year = Integer.parseInt(e.getPubdate().substring(0, 4));
            eventYears.add(year);
            if (year != lastYear) {
                // i - 1 is never -1 here, because item 0 was awaited as a year row. Each new year
                // must sit right below its own year row.
                assertEquals(5, feed.getFeedItem(i - 1).getType().intValue());
                assertEquals(String.valueOf(year), text(feed.getView(i - 1, null, list(main)), R.id.separator_year));
                lastYear = year;
            }
            assertTrue("newest first", e.getPubdate().compareTo(lastDate) < 0);
            lastDate = e.getPubdate();
            assertTrue(nids.add(e.getNid()));
            assertNull(feed.getView(i, null, list(main)).findViewById(R.id.ya_go));
        }
        assertEquals(24, nids.size()); // every past event of data.json, 311..334
        // Equal sets mean that each year with events has a row and that no row belongs to a year
        // without events.
        assertEquals(eventYears, years);

        switchTo(main, 0);
        // Back on the current list, the first item is an event again and the I-go button is there
        // once more.
        loopUntil(() -> feed(main).getFeedCount() == 5 && feed(main).getFeedItem(0).getType() != 5);
        assertTrue(row(main, "301").findViewById(R.id.ya_go) != null);
    }

    @Test
    public void aFailedLoadGivesTheListBackAndItLoadsAgain() {
        MainActivity main = openEvents();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the archive load is expected to fail. The original NetworkInfo is
        // kept so it can be put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        View shown = ((EventsFragmentFragment) current(main)).getRefreshLayout();
        switchTo(main, 1);
        loopFor(1500); // the list fades out, then the archive is asked for
        // After the failed load, the refresh layout that faded out must be visible again.
        loopUntil(() -> shown.getVisibility() == View.VISIBLE);

        shadowOf(cm).setActiveNetworkInfo(connected);
        switchTo(main, 0);
        loopFor(1500);
        loopUntil(() -> shown.getVisibility() == View.VISIBLE && feed(main).getFeedCount() == 5);
    }

    @Test
    public void aSwitchWhileTheListLoadsShowsTheArchiveOnly() {
        MainActivity main = launchApp().get();
        signIn();
        // the list's first load is held back while the user switches to the archive
        CountDownLatch hold = holdRequests();
        openDrawerItem(main, R.id.navigation_item_2);
        loopUntil(() -> current(main) instanceof EventsFragmentFragment);
        switchTo(main, 1);
        loopFor(1500);
        // The latch is released only after the switch, so the held first load and the archive
        // request both run after it. No item may then come from the current list, whose nids start
        // with 30.
        hold.countDown();
        // Item 0 is the year row, so the first event is item 1, and archive nids are above 310.
        loopUntil(() -> feed(main).getFeedCount() > 1 && Integer.parseInt(feed(main).getFeedItem(1).getNid()) > 310);
        for (int i = 0; i < feed(main).getFeedCount(); i++) {
            assertFalse(feed(main).getFeedItem(i).getNid().startsWith("30"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity openEvents() {
        MainActivity main = launchApp().get();
        signIn();
        openDrawerItem(main, R.id.navigation_item_2);
        loopUntil(() -> current(main) instanceof EventsFragmentFragment && feed(main).getFeedCount() == 5);
        return main;
    }

    /** Opens the event's page, follows the link on it and returns the pages once the link's is there. */
    private static List<View> openLink(MainActivity main, String nid, String link) {
        row(main, nid).performClick();
        loopUntil(() -> current(main) instanceof EventViewFragment);
        WebView web = current(main).getView().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // The pager's pages are read by reflection, through the fragment's private adapter field
        // and its getPages method. The wait then polls that same list until the linked page is
        // added.
        List<View> pages = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(current(main), "adapter"), "getPages");
        loopUntil(() -> pages.size() == 2);
        return pages;
    }

    private static void switchTo(MainActivity main, int position) {
        Spinner spinner = main.findViewById(R.id.spinner_toolbar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Spinner reports a change of selection while it is laid out, so the window is laid out
        // right after setSelection.
        spinner.setSelection(position);
        list(main);
    }

    private static YaEventsAdapter feed(MainActivity main) {
        return (YaEventsAdapter) list(main).getAdapter();
    }

    /**
     * A linear search by nid. A missing nid throws AssertionError, so a wait built on row or item
     * fails at once instead of retrying, even when the row is gone only briefly.
     */
    private static int position(MainActivity main, String nid) {
        YaEventsAdapter feed = feed(main);
        for (int i = 0; i < feed.getFeedCount(); i++) {
            if (feed.getFeedItem(i).getNid().equals(nid)) return i;
        }
        throw new AssertionError("no row for " + nid);
    }

    private static YaEvent item(MainActivity main, String nid) {
        return feed(main).getFeedItem(position(main, nid));
    }

    /** The row of the event as the list draws it. */
    private static View row(MainActivity main, String nid) {
        // No view is passed for reuse, and list(main) lays the window out first, so each call
        // builds the row as the adapter would draw it now.
        return feed(main).getView(position(main, nid), null, list(main));
    }

    private static int goIcon(View card) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which the tests
        // compare with R.drawable.ic_go and ic_go_green.
        return shadowOf(((ImageButton) card.findViewById(R.id.ya_go)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View v) {
        // A down and an up at (5, 5), with no move between them, count as a click when that point
        // is inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The intent offered through the chooser that the app started last. */
    private static Intent chosen(MainActivity main) {
        // Consumes the next started activity. Each share or link action must start exactly one
        // ACTION_CHOOSER, and the intent inside its EXTRA_INTENT is returned.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private boolean goingOnServer(String nid) {
        // Asks the stub server directly with the session's device token. The match is on the exact
        // text "action_go":1, so a reply spaced any other way reads as not going.
        return HTTPHelper.GET(server.getApiUrl() + "?action=get_action_data&nid=" + nid
                + "&device_token=" + AuthSession.getInstance().getDeviceToken()).contains("\"action_go\":1");
    }
}
