/*
 * Stand-in for the Facebook SDK's LoginManager: signing in needs Facebook's servers, so the
 * stand-in starts, for result, an activity with ACTION_LOGIN and REQUEST_CODE, and reads the
 * account from the result Intent's extras (EXTRA_*) when the activity forwards that result to
 * the CallbackManager. RESULT_OK with a user id gives onSuccess; a cancelled result or a result
 * without a user id gives onCancel; an EXTRA_ERROR gives onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final int REQUEST_CODE = 0xFB01;
    /** In the started Intent: the read permissions asked for (String ArrayList). */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** In the result Intent: the account. Only the user id is required. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    /** In the result Intent: an error message, which makes the sign-in fail with onError. */
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                new ArrayList<String>(permissions == null ? new ArrayList<String>() : permissions));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException(e));
            }
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || userId == null || userId.isEmpty()) {
            callback.onCancel();
        } else {
            String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (token == null || token.isEmpty()) {
                token = "fbtoken:" + userId;
            }
            AccessToken accessToken = new AccessToken(token, userId, profile(userId, data));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    /** The account's Graph fields; first and last name come from the full name when not given. */
    private static JSONObject profile(String userId, Intent data) {
        String name = data.getStringExtra(EXTRA_NAME);
        String first = data.getStringExtra(EXTRA_FIRST_NAME);
        String last = data.getStringExtra(EXTRA_LAST_NAME);
        if (first == null && last == null && name != null) {
            String trimmed = name.trim();
            int space = trimmed.indexOf(' ');
            first = space < 0 ? trimmed : trimmed.substring(0, space);
            last = space < 0 ? "" : trimmed.substring(space + 1).trim();
        }
        if (name == null && (first != null || last != null)) {
            name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", userId);
            json.putOpt("name", name);
            json.putOpt("first_name", first);
            json.putOpt("last_name", last);
            json.putOpt("email", data.getStringExtra(EXTRA_EMAIL));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
