/*
 * Stand-in for the Facebook SDK's GraphRequest: only the "/me" request, answered from the profile
 * fields kept with the AccessToken (the account that signed in), on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = accessToken == null ? null : accessToken.copyProfile();
                GraphResponse response = new GraphResponse(GraphRequest.this, me,
                        me == null ? "An active access token must be used" : null);
                if (callback != null) {
                    callback.onCompleted(me, response);
                }
            }
        });
    }
}
