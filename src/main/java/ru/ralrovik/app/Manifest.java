/*
 * Holds the app's custom push message permission name as a constant.
 */
package ru.ralrovik.app;

public final class Manifest {
public static final class permission {
public static final String C2D_MESSAGE="ru.ralrovik.app.permission.C2D_MESSAGE";
}
}
