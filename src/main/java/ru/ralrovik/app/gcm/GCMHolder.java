package ru.ralrovik.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.ralrovik.app.dao.Preferences;

/**
 * Holds GCM registration state: the registration ID and the app versionCode it was obtained under,
 * both kept in the "CGM" app preferences.
 */
public class GCMHolder {
	public static final String PROPERTY_PREF_NAME = "CGM";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
    /* GCM sender ID (project number) */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = PROPERTY_PREF_NAME;
    /**
     * Request code handed to the Play Services error dialog; the result of the user's fix comes
     * back to the calling Activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set as a side effect of getRegistrationId and read when a new ID is saved, so registration
     * must follow a getRegistrationId call in the same run.
     */
    private static Integer _currentAppVersion = Integer.MIN_VALUE;
    public static class GCMRegistrationListener {
    	/**
    	 * Runs on the main thread. On success error is null; on failure registrationId is null and
    	 * error holds the exception message, which may itself be null. Overrides that still want
    	 * the ID stored must call super.
    	 */
    	public void onRegistrationCompleted(String error, String registrationId) {
    		/* Override me */
            /* Save the reg ID */
            if (registrationId != null) {
	            Preferences.get().saveAppPref(PROPERTY_PREF_NAME, PROPERTY_REG_ID, registrationId);
	            /* We must know app version to check saved ID validity */
	            Preferences.get().saveAppPref(PROPERTY_PREF_NAME, PROPERTY_APP_VERSION, _currentAppVersion);
	        }
    	}
    }
    
	/**
	 * Takes an Activity because checkPlayServices may show a dialog. With a null listener nothing
	 * happens.
	 */
	public static void registerDevice(final Activity context, final GCMRegistrationListener listener) {
		if (listener == null) return;
		
		/* Check device for Play Services APK. */
        if (checkPlayServices(context)) {
            final String regId = getRegistrationId(context.getApplicationContext());
            // Empty means no stored ID or one saved under another versionCode, so a fresh
            // registration is requested.
            if (regId.isEmpty()) {
                registerInBackground(context, listener);
            } else {
            	/* Reg ID is already stored and valid. */
            	listener.onRegistrationCompleted(null, regId);
            }
        } else {
            listener.onRegistrationCompleted("No valid Google Play Services APK found.", null);
        }
	}
	
	/**
	 * Never registers; returns "" when Play Services is missing or no ID valid for this
	 * versionCode is stored.
	 */
	public static String getValidGCMRegistration(final Activity context) {
		if (checkPlayServices(context)) 
			return getRegistrationId(context.getApplicationContext());
		return "";
	}
	
	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(final Activity context) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Returns false in every failure case, recoverable or not; the dialog only offers the user
        // a way to fix it for a later call.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
	
	/**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(final Context context) {
        String registrationId = Preferences.get().getAppPref(PROPERTY_PREF_NAME, PROPERTY_REG_ID, "");
        /* The current version is saved together with a new registration ID */
        _currentAppVersion = getAppVersion(context);
        
        // The version is read before this return so a following registration can save it.
        if (registrationId.isEmpty())  return "";
        
        /* Check if app was updated */
        final int registeredVersion = Preferences.get().getAppPref(PROPERTY_PREF_NAME, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // An app update changes versionCode, so an ID stored by the old build is reported as
        // absent and the device registers again.
        if (registeredVersion != _currentAppVersion) return "";
        
        return registrationId;
    }
    
    private static int getAppVersion(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * The result is passed to the listener; the default listener stores the
     * registration ID and the app versionCode in the application preferences.
     */
    private static void registerInBackground(final Context context, final GCMRegistrationListener listener) {
    	if (listener == null)
    		return;
    	
    	// The blocking GCM register call runs off the main thread; onPostExecute delivers the
    	// result back on the main thread.
    	new AsyncTask<Void, Void, String>() {
    		private String error = null;
    		@Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    msg = gcm.register(SENDER_ID);
                } catch (final Exception ex) {
                    error = ex.getMessage();
                    ex.printStackTrace();
                }
                return msg;
            }
    		@Override
            protected void onPostExecute(String regID) {
        		listener.onRegistrationCompleted(error, regID);
            }
            
    	}.execute(null, null, null);
    }
}
