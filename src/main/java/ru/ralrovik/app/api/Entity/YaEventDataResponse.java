/*
 * Wraps a YaEventDataResult under result, starting with an empty instance that setResult can
 * replace.
 */
package ru.ralrovik.app.api.Entity;

public class YaEventDataResponse {
    YaEventDataResult result = new YaEventDataResult();

    public YaEventDataResult getResult() {
        return result;
    }

    public void setResult(YaEventDataResult result) {
        this.result = result;
    }
}
