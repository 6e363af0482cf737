/*
 * Represents one message as a string id, an integer type, and title, body, preview and time
 * strings, all starting empty. The raw pubdate string is turned into a short day-month label or a
 * Long Unix time by DateTimeHelper. Both NidRatingAccessorInterface accessors are fixed at 0.
 */
package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.NidRatingAccessorInterface;
import ru.ralrovik.app.utils.DateTimeHelper;

public class MessageEntity implements NidRatingAccessorInterface{

    /** String, id сообщения.
     */
    String mid      = "";

    /**
     * Integer.
     * Тип сообщения.
     */
    int type        = 0;

    /** String.
     * Заголовок.
     */
    String title    = "";

    /** String.
     * Текст.
     */
    String body     = "";

    /** String.
     * Дата и время создания записи.
     */
    String pubdate  = "";

    /** String.
     * Краткое содержимое сообщения.
     */
    String preview  = "";

    String event_time = "";
    String last_update = "";

    /**
     * Returns an empty string when preview is null, so callers need no null check.
     */
    public String getPreview() {
        return preview == null ? "" : preview;
    }

    public String getMid() {
        return mid;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getPubdate() {
        return pubdate;
    }

    /**
     * Passes the raw pubdate string to DateTimeHelper, so that helper's parsing rules decide the
     * label; getPubdateAsUnixTime below works the same way.
     */
    public String getPubdateAsDateTimeFormattedString() {
        return DateTimeHelper.unixTimeToDayMonthShort(pubdate);
    }

    public Long getPubdateAsUnixTime() {
        return  DateTimeHelper.stringToUnixTime(pubdate);
    }

    public String getEvent_time() {
        return event_time;
    }

    public String getLast_update() {
        return last_update;
    }

    /**
     * Fixed at 0 whatever the message holds, because this class has no nid or rating field;
     * getRating below is fixed at 0 the same way.
     */
    @Override
    public Integer getNidAsInt() {
        return 0;
    }

    @Override
    public Integer getRating() {
        return 0;
    }
}
