/*
 * Contract for fragments that supply a title string through getTitle.
 */
package ru.ralrovik.app.interfaces;

//helper interfaces

public interface HelperFragmentInterface {
    String getTitle();
}
