/*
 * Carries only an Error, pre-filled with a default instance, which setError can replace.
 */
package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.IErrorAccessor;

public class SignInResult implements IErrorAccessor {
    
    Error error = new Error();

    @Override
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
