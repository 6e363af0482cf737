/*
 * Wraps a SignInResult under result, starting with an empty instance that setResult can replace.
 */
package ru.ralrovik.app.api.Entity;

public class SignInResponse {
    SignInResult result = new SignInResult();

    public SignInResult getResult() {
        return result;
    }

    public void setResult(SignInResult result) {
        this.result = result;
    }
}
