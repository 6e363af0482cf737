/*
 * Wraps a bare ResultBase, so only an error and a last-update string are carried.
 */
package ru.ralrovik.app.api.Entity;

public class GetReadResponse {
    ResultBase result   = new ResultBase();

    public ResultBase getResult() {
        return result;
    }
}
