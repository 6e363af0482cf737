/*
 * Wraps Facebook login. login registers a callback on the SDK's LoginManager and starts a login
 * that asks for read permission to the email. On success it fetches the user's own profile with an
 * asynchronous Graph "me" request. The caller's OnLoginResultListener then receives success with
 * the id and full name, a cancel, or an error. The result only arrives if MainActivity passes its
 * activity results on to the CallbackManager it exposes.
 */
package ru.ralrovik.app.utils;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;

public class FaceBookHelper {

    /**
     * The activity must be a MainActivity, since it is cast to reach the shared CallbackManager;
     * any other Activity throws ClassCastException.
     */
    public static void login(final Activity activity, final OnLoginResultListener loginResultListener) {
        final CallbackManager callbackManager = ((MainActivity) activity).getCallbackManager();
        loginInternal(activity, callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        // When the profile request returns no user, the listener gets onError.
                        if (user != null) {
                            String id = user.optString("id");
                            String firstName = user.optString("first_name");
                            String lastName = user.optString("last_name");
                            // optString returns "" for a missing field, so a profile without a
                            // last name gives the first name followed by a trailing space.
                            loginResultListener.onSuccess(loginResult, id, firstName + " " + lastName);
                        } else {
                            loginResultListener.onError(new FacebookException(String.valueOf(response)));
                        }
                    }
                });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                loginResultListener.onCancel();
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                loginResultListener.onError(e);
            }
        });
    }

    /**
     * The callback is registered before the login starts so that the login result is delivered to
     * it.
     */
    private static void loginInternal(Activity activity, CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    public static class OnLoginResultListener {
        /**
         * The default success handler stores the access token string in app preferences under the
         * social section; a subclass that overrides onSuccess must call super to keep storing it.
         */
        public void onSuccess(LoginResult loginResult, String userId, String username) {
            Preferences.get().saveAppPref(Consts.PREFERENCES_SOCIAL, Consts.PREFERENCES_KEY_FB_TOKEN, loginResult.getAccessToken().getToken());
        }

        public void onCancel() {
        }

        public void onError(FacebookException e) {
        }
    }
}
