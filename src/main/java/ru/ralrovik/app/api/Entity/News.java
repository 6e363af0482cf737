package ru.ralrovik.app.api.Entity;

import java.io.Serializable;

import ru.ralrovik.app.interfaces.NidRatingAccessorInterface;
import ru.ralrovik.app.interfaces.TitleAndBodyAccessor;

/**
 * Одна новость из get_news_list / get_news_data. Gson fills the fields by name; every getter
 * returns "" (or 0) in place of a missing value, so rows and pages can be built without null checks.
 * Serializable so that a page's fragment keeps its item in its arguments.
 */
public class News implements TitleAndBodyAccessor, NidRatingAccessorInterface, Serializable {

    /** String
     *  Идентификатор новости.
     */
    String nid      = "";

    /** Integer
     *  Тип отображения в ленте: 1 - большая картинка, 2 - миниатюра, иначе только заголовок.
     */
    Integer type    = 0;

    /** String
     *  Заголовок.
     */
    String title    = "";

    /** String
     *  Подзаголовок.
     */
    String subtitle = "";

    /** String
     *  Краткое содержание (HTML).
     */
    String teaser   = "";

    /** String
     *  Текст новости (HTML).
     */
    String body     = "";

    /** String
     *  Дата публикации в формате yyyy-MM-dd'T'HH:mm:ss.
     */
    String pubdate  = "";

    /** String
     *  Адрес картинки, может отсутствовать.
     */
    String picture  = null;

    /** String
     *  Ссылка на новость на сайте.
     */
    String href     = "";

    /** String
     *  Рейтинг (порядок в ленте), число; кавычки в JSON допустимы.
     */
    String rating   = "0";

    public String getNid() {
        return nid == null ? "" : nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    /**
     * The nid as a number; an empty or non-numeric nid gives 0.
     */
    @Override
    public Integer getNidAsInt() {
        return parseInt(nid);
    }

    /**
     * An empty or non-numeric rating gives 0.
     */
    @Override
    public Integer getRating() {
        return parseInt(rating);
    }

    @Override
    public Integer getType() {
        return type == null ? 0 : type;
    }

    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getSubTitle() {
        return subtitle == null ? "" : subtitle;
    }

    /**
     * Same value as getSubTitle; the list adapter calls it by this name.
     */
    public String getSubtitle() {
        return getSubTitle();
    }

    @Override
    public String getTeaser() {
        return teaser == null ? "" : teaser;
    }

    @Override
    public String getBody() {
        return body == null ? "" : body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getPubdate() {
        return pubdate == null ? "" : pubdate;
    }

    /**
     * The picture address, or null when there is none: Picasso shows the placeholder for null but
     * throws on an empty path.
     */
    public String getPicture() {
        return picture == null || picture.trim().isEmpty() ? null : picture;
    }

    @Override
    public String getHref() {
        return href == null ? "" : href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    static Integer parseInt(String value) {
        int ret = 0;
        if (value != null) {
            try {
                ret = Integer.parseInt(value.trim());
            } catch (NumberFormatException ignore) {
            }
        }
        return ret;
    }
}
