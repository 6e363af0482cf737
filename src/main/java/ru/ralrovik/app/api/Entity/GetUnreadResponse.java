/*
 * Wraps a GetUnreadResult under result, pre-filled with an empty instance.
 */
package ru.ralrovik.app.api.Entity;

public class GetUnreadResponse {
    GetUnreadResult result = new GetUnreadResult();

    public GetUnreadResult getResult() {
        return result;
    }
}
