/*
 * Robolectric tests of app start-up. A full launch must leave a non-empty device token that the
 * server already knows, record that registration in preferences, and show the news list with at
 * least one full page. A refused registration must still make the splash start exactly one
 * activity. The splash must paint something other than its background colour at the screen centre.
 * Asynchronous work is waited for by polling with loopUntil.
 */
package ru.ralrovik.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.dao.Preferences;
import ru.ralrovik.app.fragments.NewsFragmentFragment;

import stubserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

    @Test
    public void launchRegistersTheDeviceAndOpensTheNewsList() {
        MainActivity main = launchApp(new Intent(Intent.ACTION_MAIN)).get();

        String token = AuthSession.getInstance().getDeviceToken();
        assertFalse(token.isEmpty());
        // the server knows the device: registering it again is a check
        assertTrue(HTTPHelper.GET(server.getApiUrl() + "?action=device_register&device_token=" + token).contains("CHECK"));
        // The flag is read from the "API" group with 0 as the default, so 1 can only come from the
        // app storing it after the server accepted the token.
        assertEquals(Integer.valueOf(1), Preferences.get().getAppPref("API", "device_token_registered", 0));

        assertTrue(current(main) instanceof NewsFragmentFragment);
        // Rows arrive asynchronously, so the test polls until the adapter holds at least one full
        // page.
        loopUntil(() -> {
            ListView list = list(main);
            return list.getAdapter() != null && list.getAdapter().getCount() >= NewsServer.PAGE_SIZE;
        });
    }

    @Test
    public void aRefusedRegistrationOpensTheAppOnce() {
        // the push service hands out an empty id, which the server refuses
        RuntimeEnvironment.getApplication().getSharedPreferences(GoogleCloudMessaging.PREFS_NAME, 0).edit()
                .putString(GoogleCloudMessaging.PREF_REGISTRATION_ID, "").commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The splash finishes on its own once the refused registration is handled.
        loopUntil(splash::isFinishing);
        // The first call returns the activity the splash started and the second returns null, so
        // exactly one start happened.
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashDrawsItsPictureOverTheBackground() {
        System.gc(); // the pictures that AppApplication decoded are only weakly held
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // A 480 by 800 canvas, so (240, 400) is its centre.
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        layout(splash).draw(new Canvas(screen));
        // OR-ing in 0xff000000 sets the alpha byte to opaque, so the colour matches how an opaque
        // pixel reads back from an ARGB_8888 bitmap.
        int background = splash.getResources().getColor(R.color.splash_background) | 0xff000000;
        assertNotEquals(background, screen.getPixel(240, 400));
    }
}
