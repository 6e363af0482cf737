package ru.ralrovik.app.api.Entity;

/**
 * Одно событие (акция) из get_actions_list / get_action_data: the fields of News (type 1 and 4
 * with a picture, 5 a year row of the archive whose nid is the year), plus the event's Facebook
 * and VK pages and this device's "I go" flag. Getters return "" (or 0) in place of a missing
 * value.
 */
public class YaEvent extends News {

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

    public void setType(int type) {
        this.type = type;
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
