package ru.ralrovik.app.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

/**
 * Wrapper over named SharedPreferences. The singleton is created in AppApplication.onCreate, and
 * get() returns null before that.
 */
public class Preferences {

    private final static String LOG_TAG = "PREF";

    private static Preferences inst = null;

    public static Preferences get() {
        return inst;
    }

    /**
     * The first context wins; later calls return the existing instance and ignore their argument.
     */
    public static Preferences create(Context context) {
        if (inst == null) {
            inst = new Preferences(context);
        }
        return inst;
    }

    private Context context = null;
    private HashMap<String, SharedPreferences> preferences = new HashMap<String, SharedPreferences>();

    public Preferences(Context context) {
        this.context = context;
    }

    /*
      Забирает из хеша или открывает Preferences по имени; для null - Preferences по умолчанию
     */
    private SharedPreferences getOrOpen(String prefName) {
        SharedPreferences defaultSharedPreferences;
        // A null name selects the default preferences, which are not kept in the map.
        if(prefName == null) {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            if(!preferences.containsKey(prefName)){
                preferences.put(prefName, context.getSharedPreferences(prefName, Context.MODE_PRIVATE));
            }
            defaultSharedPreferences = preferences.get(prefName);
        }
        return defaultSharedPreferences;
    }

    /**
     * Метод, для регистрации слушателя на сохранения в определенном имени Preferences
     * @param prefName имя Preferences к которому подключается listener
     * @param listener слушатель изменения
     */
    public void registerChangeListener(String prefName, SharedPreferences.OnSharedPreferenceChangeListener listener){
        // SharedPreferences holds listeners weakly, so the caller must keep a strong reference or
        // the listener stops receiving calls.
        getOrOpen(prefName).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Отключение слушаетля
     * @param prefName имя Preferences к которому подключается listener
     * @param listener слушатель изменения
     */
    public void unRegisterChangeListener(String prefName, SharedPreferences.OnSharedPreferenceChangeListener listener){
        getOrOpen(prefName).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Сохранение настройки в определенном имени Preferences
     */
    public void saveAppPref(String prefName, String key, String value) {
        // putString with a null value removes the key.
        SharedPreferences.Editor edit = getOrOpen(prefName).edit();

        edit.putString(key, value);
        // commit writes synchronously on the calling thread; its result is ignored.
        edit.commit();
    }

    /**
     * Сохранение настройки в определенном имени Preferences
     */
    public void saveAppPref(String prefName, String key, Float value) {
        SharedPreferences.Editor edit = getOrOpen(prefName).edit();

        // The value is unboxed here, so null throws NullPointerException. The same applies to the
        // Integer and Boolean overloads.
        edit.putFloat(key, value);
        edit.commit();
    }

    /**
     * Сохранение настройки в определенном имени Preferences
     */
    public void saveAppPref(String prefName, String key, Integer value) {
        SharedPreferences.Editor edit = getOrOpen(prefName).edit();

        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Сохранение настройки в определенном имени Preferences
     */
    public void saveAppPref(String prefName, String key, Boolean value) {
        SharedPreferences.Editor edit = getOrOpen(prefName).edit();

        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * Очистка preferences по имени
     * @param prefName имя preferences
     */
    public void clearAppPref(String prefName) {
        SharedPreferences.Editor edit = getOrOpen(prefName).edit();

        // With a null name this clears the default preferences.
        edit.clear();
        edit.commit();
    }

    /**
     * Запрос по имени настройки из определенного имени Preferences
     */
    public String getAppPref(String prefName, String key, String defValue) {
        return getOrOpen(prefName).getString(key, defValue);
    }

    /**
     * Запрос по имени настройки из определенного имени Preferences
     */
    public Integer getAppPref(String prefName, String key, Integer defValue) {
        // defValue must not be null, because its unboxing throws outside the catch. A value stored
        // as a string is parsed, for example "42" becomes 42. Any other type, or text that cannot
        // be parsed, yields defValue.
        try {
            defValue = getOrOpen(prefName).getInt(key, defValue);
        } catch (ClassCastException e) {
            // try convert
            try {
                defValue = Integer.parseInt(getOrOpen(prefName).getString(key, defValue.toString()));
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    /**
     * Запрос по имени настройки из определенного имени Preferences
     */
    public Float getAppPref(String prefName, String key, Float defValue) {
        try {
            defValue = getOrOpen(prefName).getFloat(key, defValue);
        } catch (ClassCastException e) {
            // try convert
            try {
                defValue = Float.parseFloat(getOrOpen(prefName).getString(key, defValue.toString()));
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    /**
     * Запрос по имени настройки из определенного имени Preferences
     */
    public Boolean getAppPref(String prefName, String key, Boolean defValue) {
        try {
            defValue = getOrOpen(prefName).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            // try convert
            try {
                // parseBoolean never throws. Any text other than "true" (case ignored) gives
                // false, not defValue; for example, "yes" gives false.
                defValue = Boolean.parseBoolean(getOrOpen(prefName).getString(key, defValue.toString()));
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    /**
     * Метод для парсинга объекта из JSON
     */
    public static <T> T getObjectFromJSON(String json, Class<T> type){
        // A new Gson is built on every call. Malformed JSON throws JsonSyntaxException, and a null
        // json returns null.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, type);
    }

    /**
     * Метод для получения JSON из объекта
     */
    public static String getJSON(Object data){
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.toJson(data);
    }

}
