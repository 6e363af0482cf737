/*
 * Carries a list of MessageEntity items, starting empty, on top of the error and last-update
 * fields inherited from ResultBase.
 */
package ru.ralrovik.app.api.Entity;

import java.util.ArrayList;

public class GetMessagesResult extends ResultBase {
    ArrayList<MessageEntity> answers_list   = new ArrayList<MessageEntity>();

    public ArrayList<MessageEntity> getAnswers_list() {
        return answers_list;
    }
}
