/*
 * Wraps a NewsListResult. The no-arg constructor keeps an empty default, while the second
 * constructor and setResult replace it with the one given.
 */
package ru.ralrovik.app.api.Entity;

public class NewsListResponse {
    NewsListResult result = new NewsListResult();

    public NewsListResult getResult() {
        return result;
    }

    public void setResult(NewsListResult result) {
        this.result = result;
    }

    public NewsListResponse() { }
    public NewsListResponse(NewsListResult result) {
        this.result = result;
    }
}
