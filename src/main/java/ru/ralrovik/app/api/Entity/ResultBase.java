package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.IErrorAccessor;

/**
 * Shared base for results: an error and last_update, both non-null at start.
 */
public class ResultBase implements IErrorAccessor{
    /** Error
     *  Описание ошибки.
     */
    Error error = new Error();

    /** String
     *  Дата и время последнего обновления.
     */
    String last_update = "";

    @Override
    public Error getError() {
        return error;
    }

    public String getLast_update() {
        return last_update;
    }
}
