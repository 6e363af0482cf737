/*
 * Stores no error, so isSucces checks the error_code of a freshly built Error from getError and
 * reports success when it is 0.
 */
package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.IErrorAccessor;

public class SendActionResult implements IErrorAccessor{
    public boolean isSucces() {
        return getError().error_code == 0;
    }

    @Override
    public Error getError() {
        return new Error();
    }

}
