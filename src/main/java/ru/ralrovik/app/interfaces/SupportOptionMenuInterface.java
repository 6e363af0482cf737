/*
 * Contract for building an options Menu and handling the id of a selected menu item, returning a
 * boolean.
 */
package ru.ralrovik.app.interfaces;

import android.view.Menu;

public interface SupportOptionMenuInterface {
    void createOptionMenu(Menu menu);

    boolean handleMenuAction(int actionId);
}
