package ru.ralrovik.app.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;

/**
 * Google sign-in in four steps, each answering through an OnSessionListener: pickUserAccount
 * (the answer is an activity result with request code GOOGLE_PLUS_PICK_ACCOUNT), login
 * (onOpened or onError(ConnectionResult)), getToken (onToken or onError(Exception)) and
 * getUserInfo (onPerson or onError(Exception)).
 */
public class GooglePlusHelper {

    /**
     * Scopes of the token: the profile and the email, which getUserInfo reads.
     */
    public static final String SCOPE = "oauth2:profile email";

    private static final String[] ACCOUNT_TYPES = new String[]{"com.google"};

    /**
     * Starts the account chooser; the chosen account's name comes back to the activity's
     * onActivityResult in the AccountManager.KEY_ACCOUNT_NAME extra. Without the Play services
     * chooser the system one is used.
     */
    public static void pickUserAccount(Activity activity) {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, ACCOUNT_TYPES, false, null, null, null, null);
        try {
            activity.startActivityForResult(intent, DialogRequests.GOOGLE_PLUS_PICK_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(
                    AccountManager.newChooseAccountIntent(null, null, ACCOUNT_TYPES, false, null, null, null, null),
                    DialogRequests.GOOGLE_PLUS_PICK_ACCOUNT);
        }
    }

    /**
     * Connects a GoogleApiClient for the account. The answer comes on the main thread: onOpened
     * with the connected client, or onError(ConnectionResult).
     */
    public static void login(Activity activity, String account, final OnSessionListener listener) {
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(activity)
                .setAccountName(account)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        listener.onOpened(client[0]);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        listener.onError(result);
                    }
                })
                .build();
        client[0].connect();
    }

    /**
     * Gets the account's token in the background. On success the token is saved under
     * Consts.PREFERENCES_KEY_GP_TOKEN and passed to onToken; on failure onError(Exception) gets the
     * exception, a UserRecoverableAuthException carrying the Intent that lets the user fix it.
     */
    public static void getToken(final GoogleApiClient client, Activity activity, final OnSessionListener listener) {
        final Context context = activity == null ? null : activity.getApplicationContext();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    if (client == null) {
                        throw new IllegalStateException("No Google session");
                    }
                    return GoogleAuthUtil.getToken(context, client.getAccountName(), SCOPE);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String) {
                    String token = (String) result;
                    Preferences.get().saveAppPref(Consts.PREFERENCES_SOCIAL, Consts.PREFERENCES_KEY_GP_TOKEN, token);
                    listener.onToken(token);
                } else {
                    listener.onError((Exception) result);
                }
            }
        }.execute();
    }

    /**
     * Reads the account's profile by its token in the background from the address in the default
     * preferences under Consts.GOOGLE_USERINFO_URL_KEY (Google's userinfo by default), with the
     * query access_token=token. The answer's id, name, email and picture reach onPerson; no
     * answer, an answer without an id or with an error reaches onError(Exception).
     */
    public static void getUserInfo(String token, final OnSessionListener listener) {
        final String address = Preferences.get().getAppPref(null, Consts.GOOGLE_USERINFO_URL_KEY, Consts.GOOGLE_USERINFO_URL_DEFAULT);
        final String url = HTTPHelper.constructURL(address, Collections.singletonMap("access_token", token));
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    String body = HTTPHelper.GET(url);
                    if (body == null) {
                        throw new IOException("No profile from " + address);
                    }
                    JSONObject json = new JSONObject(body);
                    if (json.has("error")) {
                        throw new IOException("Profile error: " + json.opt("error"));
                    }
                    String id = json.optString("id");
                    if (id.isEmpty()) {
                        throw new IOException("Profile without id from " + address);
                    }
                    return new GPlusPerson(id, json.optString("name"), json.optString("email"), json.optString("picture"));
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof GPlusPerson) {
                    listener.onPerson((GPlusPerson) result);
                } else {
                    listener.onError((Exception) result);
                }
            }
        }.execute();
    }

    /**
     * Every method does nothing; callers override the ones they need and call super.
     */
    public static class OnSessionListener {
        public void onOpened(GoogleApiClient googleApiClient) {
        }

        public void onError(ConnectionResult connectionResult) {
        }

        public void onToken(String token) {
        }

        public void onError(Exception exception) {
        }

        public void onPerson(GPlusPerson person) {
        }
    }

    /**
     * The Google account's profile; fields missing from the answer are "".
     */
    public static class GPlusPerson {
        private final String id;
        private final String name;
        private final String email;
        private final String picture;

        public GPlusPerson(String id, String name, String email, String picture) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.picture = picture;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPicture() {
            return picture;
        }
    }
}
