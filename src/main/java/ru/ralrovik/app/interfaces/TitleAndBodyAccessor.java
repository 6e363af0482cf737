/*
 * Contract for content items that expose a title, subtitle, body, teaser, type, link and
 * publication date.
 */
package ru.ralrovik.app.interfaces;

public interface TitleAndBodyAccessor {
    String getTitle();

    String getSubTitle();

    String getBody();

    String getTeaser();

    Integer getType();

    String getHref();

    String getPubdate();
}
