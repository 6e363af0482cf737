package ru.ralrovik.app.api.Entity;

/**
 * Описание ошибки из ответа сервера: {"error_code": N, "error_text": "..."}.
 * A code above zero is an error; a fresh Error (code 0, empty text) means none.
 */
public class Error {

    /** int
     *  Код ошибки, 0 - ошибки нет.
     */
    int error_code = 0;

    /** String
     *  Текст ошибки для пользователя.
     */
    String error_text = "";

    public int getError_code() {
        return error_code;
    }

    /**
     * The error text as the user sees it; never null.
     */
    @Override
    public String toString() {
        return error_text == null ? "" : error_text;
    }
}
