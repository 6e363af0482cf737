package ru.ralrovik.app.api.Entity;

/**
 * Unread counters; each starts at 0, so a value never set reads as nothing new.
 */
public class AnswerList {

    /*
        "news" : непрочитанные новости.
        "actions" : новые акции.
        "answers" : новые ответы.
    */

    int news        = 0;
    int actions     = 0;
    int answers     = 0;

    public int getActions() {
        return actions;
    }

    public int getAnswers() {
        return answers;
    }

    public int getNews() {
        return news;
    }
}
