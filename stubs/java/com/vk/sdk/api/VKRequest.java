/*
 * Stand-in for the VK SDK's VKRequest: VK's API servers are not served, so the stand-in answers
 * only "users.get", with the signed-in account (the name that came with the sign-in result), on
 * the main looper. Other methods, or no signed-in account, answer onError.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }
    }

    public final String methodName;
    private final VKParameters parameters;

    public VKRequest(String method, VKParameters parameters) {
        this.methodName = method;
        this.parameters = parameters == null ? new VKParameters() : parameters;
    }

    public VKParameters getMethodParameters() {
        return parameters;
    }

    /**
     * Answers here on the main looper without any network call and never calls attemptFailed,
     * unlike the SDK's VKRequest, which sends the request to VK's API and can report failed tries
     * through attemptFailed.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = VKSdk.getAccessToken();
                if (token == null) {
                    listener.onError(new VKError(VKError.VK_API_ERROR, "User authorization failed"));
                } else if (!"users.get".equals(methodName)) {
                    listener.onError(new VKError(VKError.VK_API_ERROR, "Unknown method passed: " + methodName));
                } else {
                    listener.onComplete(new VKResponse(VKRequest.this, usersGet(token)));
                }
            }
        });
    }

    private static JSONObject usersGet(VKAccessToken token) {
        JSONObject json = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            try {
                user.put("id", Long.parseLong(token.userId));
            } catch (NumberFormatException e) {
                user.put("id", token.userId);
            }
            user.put("first_name", token.firstName == null ? "" : token.firstName);
            user.put("last_name", token.lastName == null ? "" : token.lastName);
            json.put("response", new JSONArray().put(user));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
