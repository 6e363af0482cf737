/*
 * Holds device-id and resume strings, both empty by default, and stores no error of its own.
 */
package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.IErrorAccessor;

public class PhoneRegisterResult implements IErrorAccessor{

    String id_device    = "";
    String resume       = "";

    public String getId_device() {
        return id_device;
    }

    public String getResume() {
        return resume;
    }

    /**
     * Returns a newly built Error on each call rather than a stored one.
     */
    @Override
    public Error getError() {
        return new Error();
    }
}
