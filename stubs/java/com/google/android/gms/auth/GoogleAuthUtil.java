/*
 * Stand-in for Google Play services' GoogleAuthUtil: hands out an OAuth token for an account on
 * the phone. The stand-in's token is "gtoken:" + account name; the stub news server's
 * /userinfo?access_token= endpoint turns it back into that account's profile.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_PREFIX = "gtoken:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || scope.isEmpty()) {
            throw new GoogleAuthException("BadScope");
        }
        return TOKEN_PREFIX + accountName;
    }
}
