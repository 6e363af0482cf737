/*
 * Wraps a PostMessageResult under result, pre-filled with an empty instance.
 */
package ru.ralrovik.app.api.Entity;

public class PostMessageResponse {
    PostMessageResult result = new PostMessageResult();

    public PostMessageResult getResult() {
        return result;
    }
}
