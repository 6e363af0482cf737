/*
 * Initializes the VK SDK with the app id from resources and forwards its callbacks to a caller's
 * OnInitializeListener. When the SDK reports a new token, a users.get request for first and last
 * name runs first. onReceiveNewToken is then called with the token, the token's user id and a
 * "first last" string. The listener's default onReceiveNewToken saves the access token to app
 * preferences, so an override that still wants the token stored must call super.
 */
package ru.ralrovik.app.utils;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONObject;

import ru.ralrovik.app.R;
import ru.ralrovik.app.app.AppApplication;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;

public class VKHelper {

    /**
     * Captcha, expired-token and access-denied callbacks are passed through unchanged. Only the
     * new-token callback adds a request before reaching the caller.
     */
    public static void initialize(final OnInitializeListener initializeListener) {
        initializeInternal(new VKSdkListener() {
            @Override
            public void onCaptchaError(VKError captchaError) {
                initializeListener.onCaptchaError(captchaError);
            }

            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {
                initializeListener.onTokenExpired(expiredToken);
            }

            @Override
            public void onAccessDenied(VKError authorizationError) {
                initializeListener.onAccessDenied(authorizationError);
            }

            @Override
            public void onReceiveNewToken(final VKAccessToken newToken) {
                super.onReceiveNewToken(newToken);

                // Asks users.get for first_name and last_name. The caller is notified only after
                // this request ends, in onComplete or onError.
                VKRequest vkRequest = new VKRequest("users.get", VKParameters.from("fields", "first_name,last_name"));
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // The id comes from the token, not from the response.
                        String vkId = newToken.userId;
                        String vkEmail = newToken.email;
                        String vkFirstName = "";
                        String vkLastName = "";
                        // Expects a JSON shape of {"response":[{...}]}. Any exception, such as a
                        // missing or empty array, leaves both names empty. optString also gives ""
                        // for a missing key, so an answer with only first_name "A" yields the name
                        // "A ".
                        try {
                            JSONObject vkResponse = response.json.getJSONArray("response").getJSONObject(0);
                            vkFirstName = vkResponse.optString("first_name");
                            vkLastName = vkResponse.optString("last_name");
                        } catch (Exception ignored) {
                        }

                        // The name always contains the separating space, even when both parts are
                        // empty (" ").
                        initializeListener.onReceiveNewToken(newToken, vkId, vkFirstName + " " + vkLastName);
                    }

                    @Override
                    public void onError(VKError error) {
                        // Without the name the token is still forwarded, as when the answer has none.
                        initializeListener.onReceiveNewToken(newToken, newToken.userId, " ");
                    }

                    // A failed attempt is not passed to the listener.
                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

                    }
                });

            }
        });
    }

    /**
     * Reads the vk_app_id string resource through the application context and passes null as the
     * SDK's third argument.
     */
    private static void initializeInternal(VKSdkListener vkSdkListener) {
        VKSdk.initialize(vkSdkListener, AppApplication.getInstance().getApplicationContext().getString(R.string.vk_app_id), null);
    }

    /**
     * A concrete class with empty defaults, so callers override only the callbacks they need.
     */
    public static class OnInitializeListener{
        public void onCaptchaError(VKError captchaError) {}
        public void onTokenExpired(VKAccessToken expiredToken) {}
        public void onAccessDenied(VKError authorizationError) {}
        public void onReceiveNewToken(VKAccessToken newToken, String id, String name) {
            // Stores the raw access token in the PREFERENCES_SOCIAL store under
            // PREFERENCES_KEY_VK_TOKEN.
            Preferences.get().saveAppPref(
                    Consts.PREFERENCES_SOCIAL,
                    Consts.PREFERENCES_KEY_VK_TOKEN,
                    newToken.accessToken
            );
        }
    }

    /**
     * Requests the email, wall and photos scopes. The outcome arrives through the VKSdkListener
     * registered in initialize.
     */
    public static void authorize(){
        VKSdk.authorize("email", "wall", "photos");
    }

}
