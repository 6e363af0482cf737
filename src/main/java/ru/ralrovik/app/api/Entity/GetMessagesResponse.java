/*
 * Wraps a GetMessagesResult under result, pre-filled with an empty instance.
 */
package ru.ralrovik.app.api.Entity;

public class GetMessagesResponse {
    GetMessagesResult result = new GetMessagesResult();

    public GetMessagesResult getResult() {
        return result;
    }
}
