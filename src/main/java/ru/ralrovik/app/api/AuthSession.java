/*
 * Holds per-app session state behind one lazily created instance. This state is the push
 * registration token read from GCMHolder's preferences, an authorized flag and a don't-show-dialog
 * flag stored as 1 or 0 ints, and the user's event attendance. Attendance goes through a
 * UserEvents model that is loaded on first use and then kept in the instance, so later reads skip
 * the load.
 */
package ru.ralrovik.app.api;

import ru.ralrovik.app.api.utils.UserEvents;
import ru.ralrovik.app.dao.Preferences;
import ru.ralrovik.app.gcm.GCMHolder;

public class AuthSession {
	private  static final String AUTH_PREF_NAME = "AUTH_PREF";
	private  static final String PROPERTY_AUTHORIZED  = "PROPERTY_AUTHORIZED";

	private static final String USER_PREF_NAME = "USER_PREF";
	private static final String PROPERTY_DONTSHOWDIALOG = "PROPERTY_DONTSHOWDIALOG";

	private static AuthSession inst = null;

	public static AuthSession getInstance(){
		if (inst == null) {
			inst = new AuthSession();
		}

		return inst;
	}

	public String getDeviceToken(){
		return Preferences.get().getAppPref(GCMHolder.PROPERTY_PREF_NAME, GCMHolder.PROPERTY_REG_ID,"");
	}

	public boolean isAuthorized(){
		return 1 == Preferences.get().getAppPref(AUTH_PREF_NAME,PROPERTY_AUTHORIZED,0);
	}

	public void setAuthorized(boolean authorized){
		Preferences.get().saveAppPref(AUTH_PREF_NAME, PROPERTY_AUTHORIZED, authorized ? 1 : 0);
	}

	private UserEvents eventModel;

	public void addIGoToEvent(String eid, int iGo){
		if (eventModel == null) {
			eventModel = UserEvents.load();
		}
		eventModel.addIGo(eid, iGo);
		// save returns the model to keep, so the cached reference is replaced with what it
		// returns.
		eventModel = eventModel.save();
	}

	public void saveDontShowDialog(){
		Preferences.get().saveAppPref(USER_PREF_NAME, PROPERTY_DONTSHOWDIALOG, 1);
	}

	public boolean isDontShowDialog(){
		return 1 == Preferences.get().getAppPref(USER_PREF_NAME, PROPERTY_DONTSHOWDIALOG, 0);
	}

	public boolean iGoToEvent(String eid) {
		if (eventModel == null) {
			eventModel = UserEvents.load();
		}
		return eventModel.isIGo(eid);
	}
}
