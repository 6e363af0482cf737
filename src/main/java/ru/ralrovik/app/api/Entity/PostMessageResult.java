/*
 * Carries only an Error, pre-filled with a default instance and exposed through IErrorAccessor.
 */
package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.IErrorAccessor;

public class PostMessageResult implements IErrorAccessor {
    Error error             = new Error();

    @Override
    public Error getError() {
        return error;
    }
}
