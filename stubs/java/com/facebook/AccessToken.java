/*
 * Stand-in for the Facebook SDK's AccessToken: the token of a signed-in account. The stand-in also
 * keeps that account's profile fields (id, name, first_name, last_name, email), which
 * GraphRequest.newMeRequest answers with.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final JSONObject profile;

    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile == null ? new JSONObject() : profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** A copy of the account's profile fields. */
    JSONObject copyProfile() {
        try {
            return new JSONObject(profile.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
