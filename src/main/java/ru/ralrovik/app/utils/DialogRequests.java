/*
 * Integer codes used to match activity request and result callbacks; RESULT_OK equals Android's
 * Activity.RESULT_OK value of -1.
 */
package ru.ralrovik.app.utils;

public class DialogRequests {
    public final static int RET_TAKE_PHOTO = 500;

    public static final int RESULT_OK = -1;

    public static final int REQUEST_HAS_UNREAD_MESSAGES = 2481;

    public static final int GOOGLE_PLUS_AUTH = 1016;
    public static final int GOOGLE_PLUS_GET_PERMISSION = 1017;
    public static final int GOOGLE_PLUS_PICK_ACCOUNT = 1018;
}
