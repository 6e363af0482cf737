/*
 * Holds one YaEvent and one Error, both pre-filled with default instances and replaceable through
 * setters. getError satisfies IErrorAccessor.
 */
package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.IErrorAccessor;

public class YaEventDataResult implements IErrorAccessor {

    /**
     * Объект, описывающий событие
     */
    YaEvent action_data = new YaEvent();

    /**
     * The error field is declared further down, and field order does not change what this returns.
     */
    @Override
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * Описание ошибки
     */
    Error error = new Error();

    public YaEvent getAction_data() {
        return action_data;
    }

    public void setAction_data(YaEvent action_data) {
        this.action_data = action_data;
    }
}
