/*
 * Enables content transitions on a window on Lollipop and later, and requestFeature must run
 * before the window's content is set.
 */
package ru.ralrovik.app.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Window;

public class WindowCompatUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setWindowAllowEnterTransition(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
    }

}
