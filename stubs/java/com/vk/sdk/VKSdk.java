/*
 * Stand-in for the VK SDK's VKSdk: signing in needs VK's servers, so authorize() starts, for
 * result, an activity with ACTION_AUTHORIZE and REQUEST_CODE from the activity last given to
 * VKUIHelper.onResume. The account is read from the result Intent's extras (EXTRA_*) when the
 * activity forwards the result to VKUIHelper.onActivityResult: RESULT_OK with a user id gives
 * onReceiveNewToken; a cancelled result, a missing user id or an EXTRA_ERROR gives onAccessDenied.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public final class VKSdk {
    public static final String ACTION_AUTHORIZE = "com.vk.sdk.stand_in.AUTHORIZE";
    public static final int REQUEST_CODE = 0x7B01;
    /** In the started Intent: the app id (String) and the scopes asked for (String array). */
    public static final String EXTRA_APP_ID = "client_id";
    public static final String EXTRA_SCOPE = "scope";
    /** In the result Intent: the account. Only the user id is required. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    /** In the result Intent: the full name, split at the first space when first/last are absent. */
    public static final String EXTRA_NAME = "name";
    /** In the result Intent: an error message; the sign-in is denied. */
    public static final String EXTRA_ERROR = "error";

    private static VKSdkListener listener;
    private static String appId;
    private static VKAccessToken accessToken;

    private VKSdk() {
    }

    public static synchronized void initialize(VKSdkListener sdkListener, String vkAppId, VKAccessToken token) {
        listener = sdkListener;
        appId = vkAppId;
        accessToken = token;
    }

    public static synchronized VKAccessToken getAccessToken() {
        return accessToken;
    }

    public static synchronized VKSdkListener getListener() {
        return listener;
    }

    public static void authorize(String... scope) {
        Activity activity = VKUIHelper.getTopActivity();
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_SCOPE, scope);
        try {
            if (activity == null) {
                throw new ActivityNotFoundException("No activity given to VKUIHelper.onResume");
            }
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            VKSdkListener l = getListener();
            if (l != null) {
                l.onAccessDenied(new VKError(VKError.VK_CANCELED, e.getMessage()));
            }
        }
    }

    /** True when the result was the sign-in's. */
    static boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        VKSdkListener l = getListener();
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null || resultCode != Activity.RESULT_OK || userId == null || userId.isEmpty()) {
            if (l != null) {
                l.onAccessDenied(new VKError(VKError.VK_CANCELED, error != null ? error : "User canceled request"));
            }
            return true;
        }
        VKAccessToken token = new VKAccessToken();
        token.userId = userId;
        token.email = data.getStringExtra(EXTRA_EMAIL);
        token.accessToken = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token.accessToken == null || token.accessToken.isEmpty()) {
            token.accessToken = "vktoken:" + userId;
        }
        token.firstName = data.getStringExtra(EXTRA_FIRST_NAME);
        token.lastName = data.getStringExtra(EXTRA_LAST_NAME);
        String name = data.getStringExtra(EXTRA_NAME);
        if (token.firstName == null && token.lastName == null && name != null) {
            String trimmed = name.trim();
            int space = trimmed.indexOf(' ');
            token.firstName = space < 0 ? trimmed : trimmed.substring(0, space);
            token.lastName = space < 0 ? "" : trimmed.substring(space + 1).trim();
        }
        synchronized (VKSdk.class) {
            accessToken = token;
        }
        if (l != null) {
            l.onReceiveNewToken(token);
        }
        return true;
    }
}
