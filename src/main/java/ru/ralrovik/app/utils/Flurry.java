/*
 * Sends analytics events to FlurryAgent through one shared instance that holds no state. Each
 * public method builds a fresh string map of parameters and passes it, with an event name, to
 * FlurryAgent.logEvent. Several methods reuse one event name and are told apart only by a
 * parameter. Screen loads all log LoadScreen with a Screen value, sign-ins log Authorization with
 * an AuthType value, and both load-more methods log LoadMore with a Screen value.
 */
package ru.ralrovik.app.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry {

    /**
     * Event names sent to FlurryAgent. The two load-more constants hold the same text, so in the
     * logged data news and action load-more events differ only by their Screen parameter.
     */
    private static final String EVENT_LOAD = "LoadScreen";
    private static final String EVENT_LOADMOREACTIONS = "LoadMore";
    private static final String EVENT_LOADMORENEWS = "LoadMore";
    private static final String EVENT_AUTH = "Authorization";
    private static final String EVENT_REG = "Registration";
    private static final String EVENT_SENDMESSAGE = "SendMessage";
    private static final String EVENT_SHARE = "Share";
    private static final String EVENT_INNER = "OpenInnerLink";

    private static final String KEY_SCREEN = "Screen";
    private static final String KEY_NIB = "Nib";
    private static final String KEY_MIB = "Mib";
    private static final String KEY_AUTHTYPE = "AuthType";
    /**
     * The four AuthType constants are used as values stored under the AuthType key, not as keys.
     */
    private static final String KEY_AUTHTYPE_LOGIN = "LOGIN";
    private static final String KEY_AUTHTYPE_FB = "FB";
    private static final String KEY_AUTHTYPE_VK = "VK";
    private static final String KEY_AUTHTYPE_GP = "GP";
    private static final String KEY_MESSAGETYPE = "MessageType";
    private static final String KEY_INNERTYPE = "InnerType";
    private static final String KEY_INNER = "InnerId";
    private static final String KEY_URL = "Url";

    /**
     * Values stored under the Screen key. NewsItem and ActionItem are also reused as InnerType
     * values by the inner-link methods.
     */
    private static final String SCREEN_NEWSLIST = "NewsList";
    private static final String SCREEN_NEWSITEM = "NewsItem";
    private static final String SCREEN_ACTIONLIST = "ActionList";
    private static final String SCREEN_ACTIONITEM = "ActionItem";
    private static final String SCREEN_MESSAGELIST = "MessageList";
    private static final String SCREEN_MESSAGEITEM = "MessageItem";
    private static final String SCREEN_FEEDBACK = "FeedBack";

    /**
     * Created eagerly when the class loads, and the private constructor blocks other instances.
     * The class has no mutable fields, so callers on any thread share nothing but this reference.
     */
    private static Flurry instance = new Flurry();
    public static Flurry getInstance() {
        return instance;
    }

    private Flurry(){

    }

    /**
     * Logs LoadScreen with Screen=NewsList. newsList_loadMore sends the same Screen value under
     * the LoadMore event instead.
     */
    public void show_newsList(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_NEWSLIST);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    /**
     * The nib argument is stored under Nib exactly as passed, without any check.
     */
    public void show_newsItem(String nib){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_NEWSITEM);
        args.put(KEY_NIB, nib);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    public void newsList_loadMore(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_NEWSLIST);
        FlurryAgent.logEvent(EVENT_LOADMORENEWS, args);
    }

    public void show_actionList(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_ACTIONLIST);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    public void show_actionItem(String nib){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_ACTIONITEM);
        args.put(KEY_NIB, nib);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    /**
     * Same shape as newsList_loadMore, but with Screen=ActionList, which is the only thing
     * separating the two in the logged data.
     */
    public void actionList_loadMore(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_ACTIONLIST);
        FlurryAgent.logEvent(EVENT_LOADMOREACTIONS, args);
    }

    /**
     * The login sign-in logs Authorization with AuthType=LOGIN, and the FB, VK and GP variants
     * below differ only in that value.
     */
    public void auth(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_AUTHTYPE, KEY_AUTHTYPE_LOGIN);
        FlurryAgent.logEvent(EVENT_AUTH, args);
    }

    /**
     * Registration is logged with a null parameter map instead of an empty one.
     */
    public void reg(){
        FlurryAgent.logEvent(EVENT_REG, null);
    }

    public void authFB(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_AUTHTYPE, KEY_AUTHTYPE_FB);
        FlurryAgent.logEvent(EVENT_AUTH, args);
    }

    public void authVK(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_AUTHTYPE, KEY_AUTHTYPE_VK);
        FlurryAgent.logEvent(EVENT_AUTH, args);
    }

    public void authGP(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_AUTHTYPE, KEY_AUTHTYPE_GP);
        FlurryAgent.logEvent(EVENT_AUTH, args);
    }

    public void show_messageList(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_MESSAGELIST);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    /**
     * The type argument is free-form text from the caller, stored under MessageType unchanged.
     */
    public void send_message(String type){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_MESSAGETYPE, type);
        FlurryAgent.logEvent(EVENT_SENDMESSAGE, args);
    }

    public void show_feedBack(){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_FEEDBACK);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    public void show_messageItem(String mib){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_MESSAGEITEM);
        args.put(KEY_MIB, mib);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    /**
     * Sends the same event and the same parameters as show_messageItem, so the two calls produce
     * identical entries.
     */
    public void send_responseMessageItem(String mib){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_SCREEN, SCREEN_MESSAGEITEM);
        args.put(KEY_MIB, mib);
        FlurryAgent.logEvent(EVENT_LOAD, args);
    }

    /**
     * Both share methods log the Share event. This one records a Nib value, while send_shareUrl
     * records a Url value instead.
     */
    public void send_share(String nib){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_NIB, nib);
        FlurryAgent.logEvent(EVENT_SHARE, args);
    }

    public void send_shareUrl(String url){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_URL, url);
        FlurryAgent.logEvent(EVENT_SHARE, args);
    }

    /**
     * The linked item's id is stored under InnerId. InnerType records whether the link was opened from a news
     * item or an action item.
     */
    public void open_news_innerLink(String id){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_INNERTYPE, SCREEN_NEWSITEM);
        args.put(KEY_INNER, id);
        FlurryAgent.logEvent(EVENT_INNER, args);
    }

    /**
     * Mirrors open_news_innerLink, with ActionItem as the InnerType value.
     */
    public void open_action_innerLink(String id){
        Map<String, String> args = new HashMap<String, String>();
        args.put(KEY_INNERTYPE, SCREEN_ACTIONITEM);
        args.put(KEY_INNER, id);
        FlurryAgent.logEvent(EVENT_INNER, args);
    }
}
