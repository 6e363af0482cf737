package ru.ralrovik.app.api.Entity;

import ru.ralrovik.app.interfaces.NidRatingAccessorInterface;
import ru.ralrovik.app.interfaces.TitleAndBodyAccessor;

/**
 * Одно событие (акция) из get_actions_list / get_action_data. Like News, plus the event's
 * Facebook and VK pages and this device's "I go" flag. Getters return "" (or 0) in place of a
 * missing value.
 */
public class YaEvent implements TitleAndBodyAccessor, NidRatingAccessorInterface {

    /** String
     *  Идентификатор события (у разделителя года в списке - сам год).
     */
    String nid      = "";

    /** Integer
     *  Тип: 1 и 4 - с картинкой, 5 - разделитель года в архиве.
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
     *  Описание события (HTML).
     */
    String body     = "";

    /** String
     *  Дата события в формате yyyy-MM-dd'T'HH:mm:ss.
     */
    String pubdate  = "";

    /** String
     *  Адрес картинки, может отсутствовать.
     */
    String picture  = null;

    /** String
     *  Ссылка на событие на сайте.
     */
    String href     = "";

    /** String
     *  Рейтинг (порядок в списке), число.
     */
    String rating   = "0";

    /** String
     *  Страница события в Facebook, пусто - нет.
     */
    String fb_link  = "";

    /** String
     *  Страница события во ВКонтакте, пусто - нет.
     */
    String vk_link  = "";

    /** Integer
     *  1 - это устройство отметило "Я иду", 0 - нет.
     */
    Integer action_go = 0;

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
        return News.parseInt(nid);
    }

    /**
     * An empty or non-numeric rating gives 0.
     */
    @Override
    public Integer getRating() {
        return News.parseInt(rating);
    }

    @Override
    public Integer getType() {
        return type == null ? 0 : type;
    }

    public void setType(int type) {
        this.type = type;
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

    @Override
    public String getTeaser() {
        return teaser == null ? "" : teaser;
    }

    @Override
    public String getBody() {
        return body == null ? "" : body;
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

    public String getFb_link() {
        return fb_link == null ? "" : fb_link;
    }

    public String getVk_link() {
        return vk_link == null ? "" : vk_link;
    }

    public Integer getAction_go() {
        return action_go == null ? 0 : action_go;
    }

    public void setAction_go(int action_go) {
        this.action_go = action_go;
    }
}
