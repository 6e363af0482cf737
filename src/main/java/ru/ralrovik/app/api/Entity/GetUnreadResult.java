/*
 * Adds an AnswerList of three counters (news, actions, answers, each 0 by default) to ResultBase's
 * error and last-update fields.
 */
package ru.ralrovik.app.api.Entity;

public class GetUnreadResult extends ResultBase {

    AnswerList unread_list = new AnswerList();

    public AnswerList getUnread_list() {
        return unread_list;
    }
}
