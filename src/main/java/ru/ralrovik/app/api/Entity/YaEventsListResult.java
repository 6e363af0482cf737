/*
 * Adds a list of YaEvent items, starting empty, and a last_nid value, default 0, to the error and
 * last-update fields of ResultBase.
 */
package ru.ralrovik.app.api.Entity;

import java.util.ArrayList;

public class YaEventsListResult extends ResultBase {

    /**
     *  Список событий.
     */
    ArrayList<YaEvent> actions_list
            = new ArrayList<YaEvent>();

    /**
     * Идентификатор последней записи, отданной клиенту.
     */
    Integer last_nid = 0;

    public ArrayList<YaEvent> getActions_list() {
        return actions_list;
    }

    public Integer getLast_nid() {
        return last_nid;
    }

}
