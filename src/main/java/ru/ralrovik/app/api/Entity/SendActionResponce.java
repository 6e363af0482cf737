/*
 * Wraps a SendActionResult under result, pre-filled with an empty instance.
 */
package ru.ralrovik.app.api.Entity;

public class SendActionResponce {
    SendActionResult result = new SendActionResult();
    public SendActionResult getResult() {
        return result;
    }

}
