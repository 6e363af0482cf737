/*
 * Keeps one integer flag per event, keyed by the nib string, plus a dialog flag, and persists the
 * whole object as JSON in app preferences under a fixed name and key. An instance comes from load,
 * is changed through addIGo or the dialog setter, and is written back by save, which returns a
 * copy reread from storage. The list is created lazily, so it stays null until the first addIGo.
 * Lookups through isIGo treat only a flag of 1 as set.
 */
package ru.ralrovik.app.api.utils;

import java.util.ArrayList;

import ru.ralrovik.app.dao.Preferences;

public class UserEvents {

    /**
     * Preference file name and key for the JSON; load and save must use the same pair to find each
     * other's data.
     */
    private static final String USER_PREF_NAME      = "USER_PREF";
    private static final String PROPERTY_EVENTS     = "PROPERTY_EVENTS";

    private ArrayList<UserEventItem> arrayList;

    /**
     * Serialized along with the list and only reached through its getter and setter.
     */
    private int isDontShowDialog;

    /**
     * Equality and hash use only nib, which lets addIGo keep at most one entry per event.
     */
    private class UserEventItem {

        private String nib;

        private int igo;

        public UserEventItem(String nib, int igo) {
            this.nib = nib;
            this.igo = igo;
        }

        public String getNib() {
            return nib;
        }

        public int getIgo() {
            return igo;
        }

        // Записи об одном и том же событии считаются равными независимо от igo
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof UserEventItem)) {
                return false;
            }
            String otherNib = ((UserEventItem) other).nib;
            return nib == null ? otherNib == null : nib.equals(otherNib);
        }

        /**
         * Matches equals by hashing only nib, with 0 for a null nib.
         */
        @Override
        public int hashCode() {
            return nib == null ? 0 : nib.hashCode();
        }
    }

    /**
     * Removes any entry with the same nib before appending, so an update moves the event to the
     * end. For example, adding ("a",1) and then ("a",0) leaves a single entry ("a",0).
     */
    public void addIGo(String nib, int igo) {

        // The list is absent on a fresh instance until the first entry is added.
        if (arrayList == null) {
            arrayList = new ArrayList<UserEventItem>();
        }

        UserEventItem userEventItem = new UserEventItem(nib, igo);

        // contains relies on the nib-only equals, so a match is found even when igo differs.
        if (arrayList.contains(userEventItem)) {
            arrayList.remove(userEventItem);
        }

        arrayList.add(userEventItem);
    }

    /**
     * An empty stored string means nothing has been saved yet, giving a new instance with a null
     * list and a zero dialog flag.
     */
    public static UserEvents load() {

        String jsonFromSP = Preferences.get().getAppPref(USER_PREF_NAME, PROPERTY_EVENTS, "");

        return (jsonFromSP.isEmpty())
                ? new UserEvents() : Preferences.getObjectFromJSON(jsonFromSP, UserEvents.class);
    }

    /**
     * Returns true only when the entry for nib has igo equal to 1. A missing list, a missing entry
     * or any other igo value gives false.
     */
    public boolean isIGo(String nib) {

        boolean isGo = false;

        if (arrayList != null) {
            for (UserEventItem item : arrayList) {
                // Matches with equals on the stored nib, so only exact string matches count.
                if (item.getNib().equals(nib)) {
                    isGo = isGo || (item.getIgo() == 1);
                    // В списке не более одной записи для каждого события
                    break;
                }
            }
        }

        return isGo;
    }

    /**
     * Writes this object as JSON, then reads the stored string back and returns the reloaded copy,
     * not this instance, so callers should keep the returned object.
     */
    public UserEvents save() {

        String userEventsJSON = Preferences.getJSON(this);
        Preferences.get().saveAppPref(USER_PREF_NAME, PROPERTY_EVENTS, userEventsJSON);
        String jsonFromSP = Preferences.get().getAppPref(USER_PREF_NAME, PROPERTY_EVENTS, "");

        // Uses the same empty-string fallback as load.
        return (jsonFromSP.isEmpty())
                ? new UserEvents() : Preferences.getObjectFromJSON(jsonFromSP, UserEvents.class);
    }

    public int getIsDontShowDialog() {
        return isDontShowDialog;
    }

    public void setIsDontShowDialog(int isDontShowDialog) {
        this.isDontShowDialog = isDontShowDialog;
    }
}
