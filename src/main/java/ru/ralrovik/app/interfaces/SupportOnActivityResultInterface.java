/*
 * Contract for receiving an activity result's request code, result code and Intent, returning a
 * boolean.
 */
package ru.ralrovik.app.interfaces;

import android.content.Intent;

public interface SupportOnActivityResultInterface {
    boolean activityResult(int request, int result, Intent data);
}
