/*
 * Wraps a RegistrationResult under result, pre-filled with an empty instance.
 */
package ru.ralrovik.app.api.Entity;

public class RegistrationResponse {
    RegistrationResult result = new RegistrationResult();

    public RegistrationResult getResult() {
        return result;
    }
}
