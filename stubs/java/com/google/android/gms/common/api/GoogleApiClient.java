/*
 * Stand-in for Google Play services' GoogleApiClient: a connection to Google's services for one
 * account. The stand-in connects whenever an account name is set (there is no server to ask) and
 * fails with SIGN_IN_REQUIRED otherwise; callbacks arrive on the main looper, as with the real one.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private String accountName;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Builds with no API added, whereas the real Builder's build() throws
         * IllegalStateException when addApi was never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, accountName, callbacks, failedListeners);
        }
    }

    private final Context context;
    private final String accountName;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private GoogleApiClient(Context context, String accountName, List<ConnectionCallbacks> callbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.accountName = accountName;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /** The account this client was built for (stand-in accessor). */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Each call posts a fresh attempt and calls onConnected again even when already connected,
     * unlike the real client, where connect() on a connected client does nothing.
     */
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (accountName == null || accountName.isEmpty()) {
                    connected = false;
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener l : failedListeners) {
                        l.onConnectionFailed(result);
                    }
                } else {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
