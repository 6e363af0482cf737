/*
 * Wraps a YaEventsListResult under result, starting with an empty instance that setResult can
 * replace.
 */
package ru.ralrovik.app.api.Entity;

public class YaEventListResponse {
    YaEventsListResult result = new YaEventsListResult();

    public YaEventsListResult getResult() {
        return result;
    }

    public void setResult(YaEventsListResult result) {
        this.result = result;
    }

}
