/*
 * Wraps a NewsDataResult under result, pre-filled with an empty instance that setResult can
 * replace.
 */
package ru.ralrovik.app.api.Entity;

public class NewsDataResponse {
    NewsDataResult result = new NewsDataResult();

    public NewsDataResult getResult() {
        return result;
    }

    public void setResult(NewsDataResult result) {
        this.result = result;
    }
}
