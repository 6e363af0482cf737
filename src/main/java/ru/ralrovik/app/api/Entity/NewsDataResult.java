/*
 * Carries one News item and a last_nid value (default 0) on top of ResultBase's error and
 * last-update fields.
 */
package ru.ralrovik.app.api.Entity;

public class NewsDataResult extends ResultBase{
    News news_data  = new News();
    Integer last_nid = 0;

    public News getNews_data() {
        return news_data;
    }

    public Integer getLast_nid() {
        return last_nid;
    }
}
