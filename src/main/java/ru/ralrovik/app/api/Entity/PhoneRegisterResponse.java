/*
 * Wraps a PhoneRegisterResult under result, starting with an empty instance that setResult can
 * replace.
 */
package ru.ralrovik.app.api.Entity;

public class PhoneRegisterResponse {
    PhoneRegisterResult result = new PhoneRegisterResult();

    public PhoneRegisterResult getResult() {
        return result;
    }

    public void setResult(PhoneRegisterResult result) {
        this.result = result;
    }
}
