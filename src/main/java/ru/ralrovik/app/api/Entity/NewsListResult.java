/*
 * Holds a list of News items, starting empty, and a last_nid value (default 0) on top of
 * ResultBase.
 */
package ru.ralrovik.app.api.Entity;

import java.util.ArrayList;

public class NewsListResult extends ResultBase {

    ArrayList<News> news_list = new ArrayList<News>();
    Integer last_nid          = 0;

    public ArrayList<News> getNews_list() {
        return news_list;
    }

    /**
     * Returns the inherited last_update field unchanged, the same value ResultBase gives.
     */
    @Override
    public String getLast_update() {
        return last_update;
    }

    public Integer getLast_nid() {
        return last_nid;
    }
}
