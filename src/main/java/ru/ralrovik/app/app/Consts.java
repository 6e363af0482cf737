package ru.ralrovik.app.app;

/**
 * Класс для хранения констант приложения
 *
 */
public final class Consts {
    // имя предпочтений на котором хранится дата последнего обновления
    public static final String LAST_UPDATE_PREF = "LAST_UPDATE_PREF";
    // ключ даты последнего обновления новостей в сети
    public static final String LAST_UPDATE_NEWS_KEY = "LAST_UPDATE_NEWS_KEY";
    // ключ даты последнего обновления мероприятий в сети
    public static final String LAST_UPDATE_EVENTS_KEY = "LAST_UPDATE_EVENTS_KEY";
    /**
     * Key for the date of the last messages update, kept alongside the news and events keys.
     */
    public static final String LAST_UPDATE_MESSAGES_KEY = "LAST_UPDATE_MESSAGES_KEY";
    // шаблон для сохранения ключа сообщения на предмет: прочитано ли текущее сообщение
    public static final String MESSAGE_HAVE_BEEN_READ_KEY_TEMPLATE = "MESSAGE_HAVE_BEEN_READ_KEY_%s_WHEN_%s";
    // ссылка по которой расположенна страница восстановления доступа
    public static final String RECOVERY_PASSWORD_URL = "http://www.party.example/adm/m/news/resetpassword.php";
    /**
     * Preferences name for social network tokens; the three keys below belong to it.
     */
    public static final String PREFERENCES_SOCIAL = "PREFERENCES_SOCIAL";
    public static final String PREFERENCES_KEY_GP_TOKEN = "PREFERENCES_KEY_GP_TOKEN";
    public static final String PREFERENCES_KEY_VK_TOKEN = "PREFERENCES_KEY_VK_TOKEN";
    public static final String PREFERENCES_KEY_FB_TOKEN = "PREFERENCES_KEY_FB_TOKEN";
    /**
     * Default-preferences key of the news site's API address that RestAPI calls; without it
     * RestAPI keeps its own address.
     */
    public static final String API_BASE_KEY = "API_BASE";
    /**
     * Default-preferences key of the address that GooglePlusHelper asks for the Google account's
     * profile (query access_token=<token>); the default is Google's userinfo endpoint.
     */
    public static final String GOOGLE_USERINFO_URL_KEY = "GOOGLE_USERINFO_URL";
    public static final String GOOGLE_USERINFO_URL_DEFAULT = "https://www.googleapis.com/oauth2/v1/userinfo";
    /**
     * Number of feed posts fetched in one partial load.
     */
    public static final int NUMBER_OF_POSTS_FOR_PARTIAL_LOAD_FOR_FEED = 5;
    /**
     * Avatars default to a 512 by 512 square.
     */
    public static final int DEFAULT_AVATAR_WIDTH = 512;
    public static final int DEFAULT_AVATAR_HEIGHT = 512;

    /**
     * Request code for the image chooser; results must be matched against this same value.
     */
    public static int CALL_CHOOSE_IMAGE_INTENT = 1;
}
