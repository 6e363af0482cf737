/*
 * Contract for objects that expose an error entity from the API package through getError.
 */
package ru.ralrovik.app.interfaces;

public interface IErrorAccessor {
    ru.ralrovik.app.api.Entity.Error getError();
}
