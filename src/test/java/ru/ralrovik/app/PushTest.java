/*
 * Drives push messages end to end and checks where each notification leads. deliver() sends the
 * broadcast a push would arrive as, runs the intent service the receiver starts, and returns the
 * newly posted notification. open() replays that notification's content intent into a
 * MainActivity. shown() waits for the expected fragment and returns what it shows: page HTML, or
 * the event title for events. Every activity started through launch() is recorded in started and
 * torn down after each test.
 */
package ru.ralrovik.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;


import java.util.ArrayList;
import java.util.List;

import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.fragments.AuthFragment;
import ru.ralrovik.app.fragments.EventViewFragment;
import ru.ralrovik.app.fragments.FeedBackFragment;
import ru.ralrovik.app.fragments.MessageResponseFragment;
import ru.ralrovik.app.fragments.NewsViewFragment;
import ru.ralrovik.app.gcm.GcmMessageHandler;
import ru.ralrovik.app.gcm.NotificationHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {
    /**
     * The Robolectric application of the current test; deliver() sends its broadcast through it
     * and reads the notification manager from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only activities started through launch(); the NotificationHandler activities built
     * directly in notificationHandlerOpensNewsAndEventsInTheRunningApp are not added here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroyActivities() {
        // MainActivity stays registered on the EventBus until it is destroyed
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    @Test
    public void newsPushShowsANotificationThatOpensTheNewsPage() {
        // The title extra becomes the notification's content text; nid selects the news item that
        // tapping opens.
        Notification n = deliver("title", "Расписание автобусов меняется", "nid", "24");
        assertEquals("Расписание автобусов меняется", shadowOf(n).getContentText());
        MainActivity main = open(n);
        // The page holds more than the push title, so its body was fetched for nid 24 rather than
        // built from the push.
        assertTrue(shown(main, NewsViewFragment.class).contains("Расписание автобусов меняется с понедельника"));
    }

    @Test
    public void offlineNewsPushCarriesItsOwnBodyAndWinsOverTheIds() {
        // The push carries a JSON body in news_data as well as nid and mid; the assertions below
        // show news_data decides what opens.
        Notification n = deliver("title", "Срочно: перекрыт мост", "news_data", "{\"body\":\"<p>Объезд по Садовой</p>\"}",
                "nid", "77", "mid", "101");
        assertEquals("Срочно: перекрыт мост", shadowOf(n).getContentText());
        // With the server stopped, the page can only come from the news_data carried by the
        // notification.
        server.stop(); // the page needs no server
        String page = shown(open(n), NewsViewFragment.class);
        assertTrue(page.contains("Срочно: перекрыт мост") && page.contains("Объезд по Садовой"));
        // deliver() throws if nothing is posted, so this checks that a nid that is not a number
        // still yields a notification.
        deliver("title", "Без номера", "news_data", "{\"body\":\"б\"}", "nid", "n-5"); // still shown
    }

    @Test
    public void messagePushRefreshesTheUnreadCountAndOpensThatMessage() {
        MainActivity running = launch(new Intent(Intent.ACTION_MAIN));
        // unreadTitle() reads the count from the drawer item; the stub server starts this device
        // at three unread answers.
        loopUntil(() -> unreadTitle(running).equals("Сообщения (3)"));
        // another answer is read elsewhere meanwhile; the push brings the new count
        HTTPHelper.GET(server.getApiUrl() + "?action=set_answer_read&mid=105&device_token="
                + AuthSession.getInstance().getDeviceToken());
        Notification n = deliver("title", "Ответ редакции", "mid", "101");
        // The drop to two comes from the read at mid 105, which the running activity only learns
        // of because the push makes it fetch the count again.
        loopUntil(() -> unreadTitle(running).equals("Сообщения (2)"));
        // Opening the notification shows the answer for mid 101 in the messageBody WebView.
        assertTrue(shown(open(n), MessageResponseFragment.class).contains("Ремонт продлится до конца месяца"));
    }

    @Test
    public void eventNotificationKeepsItsEventAfterALaterPushAndNeedsSignIn() {
        Notification event = deliver("title", "Субботник", "aid", "301");
        // A later news push must not change where the first, event notification leads.
        deliver("title", "Библиотека продлила часы работы", "nid", "23");
        MainActivity signedOut = open(event);
        // While signed out, the event notification lands on the sign-in screen instead of the
        // event.
        loopUntil(() -> current(signedOut) instanceof AuthFragment);
        signIn();
        // The same notification, opened again after signIn(), now reaches the event.
        assertEquals("Субботник в новом сквере", shown(open(event), EventViewFragment.class));
    }

    @Test
    public void longTitlesAreSplitBetweenWords() {
        // A long title is split at a space: the leading words go to the content text, the rest to
        // EXTRA_SUB_TEXT. Here the first part has 27 characters and the whole title 34.
        Notification news = deliver("title", "Мост на Заречной закроют на ремонт", "nid", "19");
        assertEquals("Мост на Заречной закроют на", shadowOf(news).getContentText());
        assertEquals("ремонт", news.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The same split applies to a news_data push; here the first part is again 27 characters,
        // out of 35.
        Notification offline = deliver("title", "Трамвай №1 временно изменит маршрут", "news_data", "{\"body\":\"б\"}");
        assertEquals("Трамвай №1 временно изменит", shadowOf(offline).getContentText());
        assertEquals("маршрут", offline.extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void sharedTextOpensANewMessageHoldingTheLink() {
        // Plain text shared from another app, as the system share sheet would send it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/a");
        MainActivity main = launch(share);
        loopUntil(() -> current(main) instanceof FeedBackFragment);
        // The shared link is placed in the message field of the feedback form.
        EditText text = current(main).getView().findViewById(R.id.messageET);
        assertEquals("https://example.org/a", text.getText().toString());
    }

    @Test
    public void splashHandsOnOneExtraByPrecedence() {
        // runSplash() returns the intent SplashActivity passes on; with title present, nid is
        // dropped even though both were given.
        Intent title = runSplash(splash("title", "T", "body", "B", "nid", "24"));
        assertEquals("T", title.getStringExtra(MainActivity.EXTRA_TITLE_DATA));
        assertFalse(title.hasExtra(MainActivity.EXTRA_NID_DATA));
        // Without title, mid wins over aid, so only EXTRA_MID_DATA is set.
        Intent mid = runSplash(splash("aid", "301", "mid", "101"));
        assertEquals("101", mid.getStringExtra(MainActivity.EXTRA_MID_DATA));
        assertFalse(mid.hasExtra(MainActivity.EXTRA_AID_DATA));
    }

    @Test
    public void notificationHandlerOpensNewsAndEventsInTheRunningApp() {
        signIn();
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        // Built from the same extras as a splash intent; the already running main must switch to
        // the news page rather than a new activity opening.
        Robolectric.buildActivity(NotificationHandler.class, splash("nid", "24")).setup();
        assertTrue(shown(main, NewsViewFragment.class).contains("Расписание автобусов"));
        Robolectric.buildActivity(NotificationHandler.class, splash("aid", "301")).setup();
        assertEquals("Субботник в новом сквере", shown(main, EventViewFragment.class));
    }

    // ---------------------------------------------------------------- helpers

    private static Intent splash(String... extras) {
        // Extras come as alternating key, value pairs; an odd count makes extras[k + 1] run past
        // the array and throw.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    /** Sends the push as the push service does and runs the service that the receiver starts. */
    private Notification deliver(String... extras) {
        // The GCM receive action, addressed to this package and category, is what the app's push
        // receiver listens for.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName());
        for (int k = 0; k < extras.length; k += 2) push.putExtra(extras[k], extras[k + 1]);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot taken first, so the loop below returns only a notification posted by this
        // delivery.
        List<Notification> before = shadowOf(nm).getAllNotifications();
        app.sendOrderedBroadcast(push, null);
        loopUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the GcmMessageHandler intent service is
        // built and run here on the recorded intent.
        Robolectric.buildIntentService(GcmMessageHandler.class, service).create().handleIntent();
        // Returns the first notification absent from the snapshot; if none was added, the
        // AssertionError below fails the test.
        for (Notification n : shadowOf(nm).getAllNotifications()) if (!before.contains(n)) return n;
        throw new AssertionError("no notification");
    }

    private MainActivity launch(Intent intent) {
        // launchApp() comes from the base class; the controller is kept so destroyActivities() can
        // finish the activity.
        ActivityController<MainActivity> c = launchApp(intent);
        started.add(c);
        return c.get();
    }

    private MainActivity open(Notification n) {
        // The intent saved in the notification's PendingIntent is what a tap would start.
        return launch(shadowOf(n.contentIntent).getSavedIntent());
    }

    /** Waits for a fragment of that type and returns what it shows: the page HTML or the event title. */
    private static String shown(MainActivity main, Class<? extends Fragment> type) {
        loopUntil(() -> type.isInstance(current(main)));
        list(main);
        // For events the title TextView is the result; other types are read from a WebView.
        if (type == EventViewFragment.class) {
            return ((TextView) current(main).getView().findViewById(R.id.textViewYaTitle)).getText().toString();
        }
        // News pages use the webview view and messages the messageBody view; the returned data is
        // the last HTML given to loadDataWithBaseURL.
        WebView web = current(main).getView().findViewById(type == NewsViewFragment.class ? R.id.webview : R.id.messageBody);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The messages item of the drawer, which the home button fills in with the unread count. */
    private static String unreadTitle(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Item 2 of the drawer menu is the messages entry whose title carries the count, e.g.
        // "Сообщения (3)".
        return nav.getMenu().getItem(2).getTitle().toString();
    }
}
