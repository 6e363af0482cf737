package ru.ralrovik.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.ralrovik.app.R;
import ru.ralrovik.app.SplashActivity;
import ru.ralrovik.app.dao.Preferences;

/**
 * Ярлык приложения на рабочем столе.
 */
public class HelperShortcut {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String PREF_NAME = "SHORTCUT_PREF";
    private static final String KEY_INSTALLED = "shortcut_installed";

    /**
     * Просит лаунчер создать ярлык, запускающий SplashActivity, с именем и иконкой приложения.
     * SplashActivity calls this on every start, so the request is sent once and remembered in the
     * preferences; "duplicate" false also asks the launcher not to add a second one.
     */
    public static void installShortcutIcon(Activity activity) {
        Context context = activity.getApplicationContext();
        Preferences preferences = Preferences.create(context);
        if (preferences.getAppPref(PREF_NAME, KEY_INSTALLED, Boolean.FALSE)) {
            return;
        }

        Intent shortcutIntent = new Intent(context, SplashActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
        install.putExtra("duplicate", false);
        context.sendBroadcast(install);

        preferences.saveAppPref(PREF_NAME, KEY_INSTALLED, Boolean.TRUE);
    }
}
