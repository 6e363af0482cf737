/*
 * Contract for handling a back press, returning a boolean, and an event action keyed by a string
 * id.
 */
package ru.ralrovik.app.interfaces;

public interface SupportOnActionInterface {
    boolean onBackPressed();

    void iGoEvent(String nid);
}
