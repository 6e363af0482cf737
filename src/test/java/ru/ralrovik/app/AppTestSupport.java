package ru.ralrovik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;
import stubserver.NewsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: a stub news server per test, the app's settings pointed at it,
 * and the app started as Android starts it (SplashActivity, then the MainActivity it opens).
 */
public abstract class AppTestSupport {
    protected NewsServer server;

    @Before
    public void startServer() throws Exception {
        server = new NewsServer(0);
        server.start();
        Preferences.get().saveAppPref(null, Consts.API_BASE_KEY, server.getApiUrl());
        Preferences.get().saveAppPref(null, Consts.GOOGLE_USERINFO_URL_KEY, server.getUserInfoUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and the clock) until done holds, for 20 s at most. */
    public static void loopUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    /** Runs the main looper for the given time (for requests that should change nothing). */
    public static void loopFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts SplashActivity with the given intent and returns the activity that it starts. */
    public static Intent runSplash(Intent launch) {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        final Intent[] next = new Intent[1];
        loopUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** Launches the app from the launcher and returns MainActivity once it is up. */
    public static ActivityController<MainActivity> launchApp() {
        return launchApp(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<MainActivity> launchApp(Intent launch) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, runSplash(launch));
        main.setup();
        return main;
    }

    /** Signs the app in as the stub server's password user would. */
    public static void signIn() {
        AuthSession.getInstance().setAuthorized(true);
    }

    /** Holds back the app's requests (AsyncTask's serial executor) until the latch is counted down. */
    public static CountDownLatch holdRequests() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    /** The fragment on screen. */
    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks a drawer item as the user does. */
    public static void openDrawerItem(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Lays the activity's window out on a 480x800 screen and returns it. */
    public static View layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int w = 480, h = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        return decor;
    }

    /** The list of the fragment on screen, laid out so that its rows exist as views. */
    public static ListView list(Activity activity) {
        return layout(activity).findViewById(android.R.id.list);
    }
}
