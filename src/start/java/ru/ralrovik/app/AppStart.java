/*
 * Runs the whole app inside Robolectric and reports what it shows first. Control goes from the
 * stub server, through the saved settings, to the activity the manifest names as launcher, and
 * then to the activity that one starts. Each step is awaited with loopUntil. layout gives the
 * window a real size whenever views are read, and texts turns each list row into one printable
 * line.
 */
package ru.ralrovik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.ralrovik.app.app.AppApplication;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;
import stubserver.NewsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Pstart test), not a test: Robolectric is the phone here. Starts the stub
 * news server, points the app's API setting at it, launches the manifest's launcher activity as
 * Android does, runs the main looper until MainActivity shows its first screen, then writes
 * target/screen.png and prints the rows on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppApplication.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        NewsServer server = new NewsServer(0);
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Saved before any activity is built, so the app's first requests already use the
            // stub's addresses.
            Preferences.get().saveAppPref(null, Consts.API_BASE_KEY, server.getApiUrl());
            Preferences.get().saveAppPref(null, Consts.GOOGLE_USERINFO_URL_KEY, server.getUserInfoUrl());

            // getLaunchIntentForPackage returns null when no activity is declared for launching,
            // and the next line would then end the run with a NullPointerException.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launcher activity: " + launch.getComponent().getClassName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity first = Robolectric.buildActivity(launcher, launch).setup().get();

            final Intent[] next = new Intent[1];
            // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
            // first non-null result must be kept. The one-slot array keeps it and also meets the
            // lambda's need for effectively final locals.
            loopUntil(() -> (next[0] = shadowOf(first).getNextStartedActivity()) != null);
            System.out.println("Started: " + next[0].getComponent().getClassName());
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            final Activity main = Robolectric.buildActivity(cls, next[0]).setup().get();

            final View decor = main.getWindow().getDecorView();
            // ListView creates row views only while it is laid out, so the window is laid out on
            // every poll. The wait ends once at least two rows exist.
            loopUntil(() -> {
                layout(decor);
                ListView list = decor.findViewById(android.R.id.list);
                return list != null && list.getChildCount() > 1;
            });
            layout(decor);

            // The layout just above gives the decor its size, and a zero width or height would
            // make createBitmap throw. At four bytes a pixel, a 480 x 800 window takes 1,536,000
            // bytes.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory. PNG is lossless, so the quality of
            // 100 is ignored.
            File out = new File("target/screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
            System.out.println("Title: " + ((android.support.v7.widget.Toolbar) decor.findViewById(R.id.toolbar)).getTitle());
            ListView list = decor.findViewById(android.R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
        } finally {
            server.stop();
        }
    }

    private static void layout(View decor) {
        int w = decor.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
    }

    /**
     * Recursive. A TextView, Buttons included, gives its own text on one line. A ViewGroup joins
     * the non-empty texts of its children with " | ". Any other view gives an empty string. For
     * example, a row with TextView "A" and a group holding "B" and an empty TextView prints "A |
     * B".
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().replace('\n', ' ').trim();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    private static void loopUntil(BooleanSupplier done) throws InterruptedException {
        // The 30 s limit is wall time. Each pass advances the looper's clock by 100 ms and sleeps
        // 20 ms so that background threads can answer. About 1,500 passes fit at most, so up to
        // roughly 150 s of app time can run before the AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
