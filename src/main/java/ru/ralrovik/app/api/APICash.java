/*
 * Caches response text under its request string in the "APICash" preference group. A request with
 * nothing saved yields an empty string, and clear drops every entry.
 */
package ru.ralrovik.app.api;

import ru.ralrovik.app.dao.Preferences;

public class APICash {
	private static final String PREF_NAME = "APICash";
	
	public static String get(String request) {
		return Preferences.get().getAppPref(PREF_NAME, request, "");
	}
	
	public static void save(String request, String data) {
		Preferences.get().saveAppPref(PREF_NAME, request, data);
	}
	
	public static void clear() {
		Preferences.get().clearAppPref(PREF_NAME);
	}
}
