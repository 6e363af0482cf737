package ru.ralrovik.app.api;

import ru.ralrovik.app.dao.Preferences;

/**
 * Caches response text in preferences, keyed by the exact request string. A miss returns an empty
 * string.
 */
public class APICash {
	private static final String PREF_NAME = "APICash";
	
	public static String get(String request) {
		String key = request;
		return Preferences.get().getAppPref(PREF_NAME, key, "");
	}
	
	public static void save(String request, String data) {
		String key = request;
		Preferences.get().saveAppPref(PREF_NAME, key, data);
	}
	
	public static void clear() {
		Preferences.get().clearAppPref(PREF_NAME);
	}
}
