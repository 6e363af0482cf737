/*
 * Stand-in for the VK SDK's VKUIHelper: remembers the activity on screen (VKSdk.authorize starts
 * its sign-in from it) and takes the activity results that carry the sign-in answer.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public final class VKUIHelper {
    private static WeakReference<Activity> topActivity = new WeakReference<Activity>(null);

    private VKUIHelper() {
    }

    public static synchronized void onResume(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
    }

    public static synchronized void onDestroy(Activity activity) {
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<Activity>(null);
        }
    }

    public static synchronized Activity getTopActivity() {
        return topActivity.get();
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        VKSdk.processActivityResult(requestCode, resultCode, data);
    }
}
