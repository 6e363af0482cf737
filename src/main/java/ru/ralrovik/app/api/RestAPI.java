/*
 * Sends requests to one server endpoint, where an "action" query parameter picks the operation,
 * and passes the parsed replies to a single ResponseListener. Each public request method puts its
 * non-null arguments into a map and builds a URL from it with HTTPHelper.constructURL. When
 * getConnectionError reports no network, the method answers from APICash; otherwise it starts an
 * async task whose onPostExecute parses the JSON reply with Gson and calls the matching fire
 * helper. Parsed GET replies are saved in APICash under the full URL, except for set_answer_read
 * and calls that carry a password, so a cached answer is found only by a later call with the same
 * arguments. The two FromCash methods read that cache directly and synchronously, and the listener
 * and Context given to the constructor are shared by every request.
 */
package ru.ralrovik.app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ru.ralrovik.app.api.Entity.GetMessagesResponse;
import ru.ralrovik.app.api.Entity.GetReadResponse;
import ru.ralrovik.app.api.Entity.GetUnreadResponse;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.api.Entity.NewsDataResponse;
import ru.ralrovik.app.api.Entity.NewsListResponse;
import ru.ralrovik.app.api.Entity.PhoneRegisterResponse;
import ru.ralrovik.app.api.Entity.PostMessageResponse;
import ru.ralrovik.app.api.Entity.RegistrationResponse;
import ru.ralrovik.app.api.Entity.SendActionResponce;
import ru.ralrovik.app.api.Entity.SignInResponse;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.api.Entity.YaEventDataResponse;
import ru.ralrovik.app.api.Entity.YaEventListResponse;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;

/**
 * Интеграция данных с сервером
 */
public class RestAPI {
    /**
     * Base of every request URL, and so of every APICash key. The constructor replaces it with the
     * value read through Preferences under Consts.API_BASE_KEY, passing this literal as the
     * fallback argument, so changing the stored preference moves all requests and makes all
     * earlier cache entries unreachable.
     */
    private String apiBase = "http://www.news-site.example/adm/m/news/ajax-action.php";
    /**
     * May be null: each fire helper checks it, so replies that arrive while no listener is set are
     * dropped. The helpers read this field when the reply arrives, not when the request was made.
     */
    private ResponseListener responseListener = null;
    /**
     * Only getConnectionError uses it, to reach ConnectivityManager. A null Context makes every
     * request method throw a NullPointerException before it sends anything.
     */
    private Context context = null;

    /**
     * Message kinds for postMessage's type parameter. toString gives the code the server expects.
     * The codes do not follow declaration order (LINK is declared second but maps to "0"), so
     * ordinal() cannot replace toString here.
     */
    public enum MessageTypeEnum {
        HELP,
        LINK,
        ASK,
        OTHER;

        @Override
        public String toString() {
            String res;
            // HELP gives "1", LINK "0", ASK "2". OTHER falls through to the default branch and
            // gives "3".
            switch(this) {
                case HELP:
                    res = "1";
                    break;
                case LINK:
                    res = "0";
                    break;
                case ASK:
                    res = "2";
                    break;
                default:
                    res = "3";
                    break;
            }
            return res;
        }
    }

    /**
     * Login methods for getSignIn. toString gives the value sent as the "type" parameter; for
     * example FACEBOOK is sent as type=fb.
     */
    public enum AuthTypeEnum {
        EMAIL_PASSWORD,
        FACEBOOK,
        VK,
        GP;

        @Override
        public String toString() {
            String res;
            // Every constant currently has its own case. The default branch is reached only by a
            // constant added without one, and it then sends Enum's standard name, such as
            // "EMAIL_PASSWORD".
            switch(this) {
                case EMAIL_PASSWORD:
                    res = "password";
                    break;
                case FACEBOOK:
                    res = "fb";
                    break;
                case VK:
                    res = "vk";
                    break;
                case GP:
                    res = "google";
                    break;
                default:
                    res =  super.toString();
                    break;
            }
            return res;
        }
    }

    public RestAPI(ResponseListener responseListener, Context context) {
        this.responseListener = responseListener;
        this.context = context;
        // Runs once per instance. A base URL stored later in Preferences takes effect only for
        // RestAPI objects created after that.
        apiBase = Preferences.get().getAppPref(null, Consts.API_BASE_KEY, apiBase);
    }

    public void setResponseListener(ResponseListener responseListener) {
        // Affects callbacks from tasks already running as well, because the fire helpers read the
        // field at delivery time.
        this.responseListener = responseListener;
    }

    private void fireGetNewsList(NewsListResponse result) {
        // Each fire helper follows this pattern: forward to the listener if one is set, otherwise
        // drop the result silently.
        if (this.responseListener != null)
            this.responseListener.onGetNewsList(result);
    }

    private void fireGetNewsData(NewsDataResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetNewsData(result);
    }

    private void fireGetEventsList(YaEventListResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetEventsList(result);
    }

    private void fireGetEventsData(YaEventDataResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetEventsData(result);
    }

    private void fireGetDevRegistered(PhoneRegisterResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetDevRegistered(result);
    }

    private void fireOnGetSignIn(SignInResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetSignIn(result);
    }

    private void fireOnGetRegistration(RegistrationResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetRegistration(result);
    }

    private void firePostMessage(PostMessageResponse result) {
        if (this.responseListener != null)
            this.responseListener.onPostMessage(result);
    }

    private void fireGetMessagesList(GetMessagesResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetMessages(result);
    }

    private void fireOnGetUnread(GetUnreadResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetUnread(result);
    }

    private void fireOnGetMessageRead(GetReadResponse result) {
        if (this.responseListener != null)
            this.responseListener.onGetRead(result);
    }

    private void fireOnError(String error) {
        // The message is either the connection text from getConnectionError, the fixed text from
        // getParsingError, or an empty string when a request returned nothing and no cached copy
        // exists.
        if (this.responseListener != null)
            this.responseListener.onError(error);
    }

    private void fireOnSendIGo(SendActionResponce result) {
        if (this.responseListener != null)
            this.responseListener.onSendIGo(result);
    }

    /**
     * отправить сообщение с телефоном
     * @param device_token идентификатор телефона
     * @param type Тип сообщения
     * @param email E-mail
     * @param name Имя
     * @param phone Телефон
     * @param text Текст вопроса
     * @param image прикреплённое изображение
     * @param link Ссылка на проблему
     * @param mid id сообщения, в ответ на которое идёт текущее сообщение
     * @param theme Тема помощи
     * @return запущенная задача или null при отсутствии соединения
     */
    public synchronized HttpPostMultiPartAsyncTask postMessage(String device_token, String type, String email, String name, String phone, String text, File image, String link, String mid, String theme) {
        // The connection check runs before the map is built, but its result is acted on only after
        // the URL exists. Offline, this method reports the error and returns null; there is no
        // cache fallback, because posted messages are never cached.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "post");
        // The same token is sent under two names, device_token and adv_id. getNewsData does the
        // same.
        if (device_token != null) {
            parameters.put("device_token", device_token);
            parameters.put("adv_id", device_token);
        }
        // Each optional argument is added only when non-null, so a null argument leaves the
        // parameter out of the URL instead of sending it empty.
        if (type != null) {
            parameters.put("type", type);
        }
        if (theme != null) {
            parameters.put("theme", theme);
        }
        if (name != null) {
            parameters.put("name", name);
        }
        if (email != null) {
            parameters.put("email", email);
        }
        if (phone != null) {
            parameters.put("phone", phone);
        }
        if (text != null) {
            parameters.put("text", text);
        }
        if (link != null) {
            parameters.put("link", link);
        }
        if (mid != null) {
            parameters.put("mid", mid);
        }
        // Even though the verb is POST, all text fields travel in the URL built here. Only the
        // image goes into the multipart body.
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        HttpPostMultiPartAsyncTask asyncResult = null;
        if (errResult != null) {
            fireOnError(errResult);
        } else {
            // The reply is parsed into PostMessageResponse and is not saved to APICash. A reply
            // that fails to parse becomes an onError with the fixed parsing text.
            HttpPostMultiPartAsyncTask asyncTask = new HttpPostMultiPartAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    try {
                        PostMessageResponse obj = getObjectFromJSON(result, PostMessageResponse.class);
                        firePostMessage(obj);
                    } catch (Exception ex) {
                        fireOnError(getParsingError(ex));
                    }
                }
            };
            // The verb must be set before execute, because execute starts the request.
            asyncTask.setVerb(HttpPostMultiPartAsyncTask.RequestVerb.POST);
            // Without an image, only the URL is passed. With one, the file's path is attached as a
            // multipart part named "file", and the file is read by the task rather than here.
            if (image == null) {
                asyncTask.execute(url);
            } else {
                asyncTask.execute(url,
                        new HttpPostMultiPartAsyncTask.FileBodyEntity("file", image.getPath()));
            }
            // Returned so the caller can keep a handle on the running task. A null return means
            // the offline branch ran and onError has already been sent.
            asyncResult = asyncTask;
        }
        return asyncResult;
    }

    /**
     * Получить список вопросов и ответов
     * @param device_token identificator of phone
     */
    public synchronized void getMessagesList(String device_token) {
        // Each branch of this method ends in fireGetMessagesList. A missing cache entry, a failed
        // request or an unparsable reply all produce a new, empty GetMessagesResponse instead of
        // onError.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_answers_list");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        // The URL doubles as the cache key. The same token therefore reads and writes the same
        // entry whether the call runs online or offline.
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireGetMessagesList(new GetMessagesResponse());
            } else {
                try {
                    GetMessagesResponse obj = getObjectFromJSON(result, GetMessagesResponse.class);
                    fireGetMessagesList(obj);
                } catch (Exception ex) {
                    fireGetMessagesList(new GetMessagesResponse());
                    ex.printStackTrace();
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    // A null result is handled as a failed request. The method then falls back to
                    // the copy that an earlier successful call saved under this URL.
                    if (result == null)
                    {
                        String cashedResult = APICash.get(url);
                        //                 Нет в кеше данных
                        if (cashedResult.isEmpty()) {
                            fireGetMessagesList(new GetMessagesResponse());
                        } else {
                            try {
                                fireGetMessagesList(getObjectFromJSON(cashedResult,
                                        GetMessagesResponse.class));
                                // Writes the cached text back under the same key after it has
                                // parsed and been delivered.
                                APICash.save(url, cashedResult);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                fireGetMessagesList(new GetMessagesResponse());
                            }
                        }
                    } else {
                        try {
                            fireGetMessagesList(getObjectFromJSON(result,
                                    GetMessagesResponse.class));
                            // The save is reached only when parsing and delivery did not throw, so
                            // a reply that cannot be parsed never replaces a good cached copy.
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            fireGetMessagesList(new GetMessagesResponse());
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * Получить число непрочитанных
     * @param device_token identificator of phone
     */
    public synchronized void getUnread(String device_token, String last_update_news, String last_update_actions, String last_update_answers) {
        // The three last_update values become part of the URL and so part of the cache key. For
        // example, an online call with last_update_news "100" saves under a URL containing 100,
        // and a later offline call with "200" misses that entry and receives an empty
        // GetUnreadResponse.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_unread");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (last_update_news != null) {
            parameters.put("last_update_news", last_update_news);
        }
        if (last_update_actions != null) {
            parameters.put("last_update_actions", last_update_actions);
        }
        if (last_update_answers != null) {
            parameters.put("last_update_answers", last_update_answers);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnGetUnread(new GetUnreadResponse());
            } else {
                try {
                    GetUnreadResponse obj = getObjectFromJSON(result, GetUnreadResponse.class);
                    fireOnGetUnread(obj);
                } catch (Exception ex) {
                    fireOnGetUnread(new GetUnreadResponse());
                    ex.printStackTrace();
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    // Unlike getMessagesList, a cached copy read after a failed request is not
                    // saved again. Parse failures here are not printed either; they only yield an
                    // empty response.
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnGetUnread(new GetUnreadResponse());
                        } else {
                            try {
                                fireOnGetUnread(getObjectFromJSON(cashedResult, GetUnreadResponse.class));
                            } catch (Exception ex) {
                                fireOnGetUnread(new GetUnreadResponse());
                            }
                        }
                    } else {
                        try {
                            fireOnGetUnread(getObjectFromJSON(result, GetUnreadResponse.class));
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireOnGetUnread(new GetUnreadResponse());
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * Отметить что сообщение прочитано
     * @param device_token identificator of phone
     */
    public synchronized void getRead(String device_token, String mid) {
        // Marks an answer as read on the server. The reply is delivered through onGetRead and is
        // never saved to APICash, so this method has no cached copy to fall back on while online.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "set_answer_read");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (mid != null) {
            parameters.put("mid", mid);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        // Offline, the connection message is sent through onError when APICash holds nothing under
        // this URL.
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        // No cache fallback here: a failed request reaches the listener as onError
                        // with an empty message.
                        fireOnError("");
                    } else {
                        try {
                            GetReadResponse obj = getObjectFromJSON(result, GetReadResponse.class);
                            fireOnGetMessageRead(obj);
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * Регистрация пользователя
     * @param device_token identificator of phone
     */
    public synchronized void getRegistration(String device_token, String email, String password, String surname, String name, String phone) {
        // Sends the registration fields as GET parameters; each non-null argument becomes a
        // parameter of the same name. Unlike the news and message lists, failures here arrive as
        // onError, not as an empty response.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "registration");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (email != null) {
            parameters.put("email", email);
        }
        if (password != null) {
            parameters.put("password", password);
        }
        if (surname != null) {
            parameters.put("surname", surname);
        }
        if (name != null) {
            parameters.put("name", name);
        }
        if (phone != null) {
            parameters.put("phone", phone);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        // Since replies to calls with a password are never saved by this method, such a call made
        // offline finds no entry written here and ends in onError with the connection text.
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    RegistrationResponse obj = getObjectFromJSON(result, RegistrationResponse.class);
                    fireOnGetRegistration(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    // After a failed request, a cached reply is used if one exists; otherwise the
                    // listener gets onError with an empty message.
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                RegistrationResponse obj = getObjectFromJSON(cashedResult, RegistrationResponse.class);
                                fireOnGetRegistration(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            RegistrationResponse obj = getObjectFromJSON(result, RegistrationResponse.class);
                            fireOnGetRegistration(obj);
                            // The password is in the url: such an answer is not cached under it.
                            if (password == null) {
                                APICash.save(url, result);
                            }
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * Авторизация пользователя
     * @param device_token identificator of phone
     */
    public synchronized void getSignIn(String device_token, AuthTypeEnum type, String login, String password, String user_id, String user_name) {
        // Same flow as getRegistration, including the rule that replies to password calls are not
        // cached. The auth type is sent through AuthTypeEnum.toString, so for example GP is sent
        // as type=google.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "authorization");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (type != null) {
            // A null type omits the parameter entirely; the server then receives no type.
            parameters.put("type", type.toString());
        }
        if (login != null) {
            parameters.put("login", login);
        }
        if (password != null) {
            parameters.put("password", password);
        }
        if (user_id != null) {
            parameters.put("user_id", user_id);
        }
        if (user_name != null) {
            parameters.put("user_name", user_name);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    SignInResponse obj = getObjectFromJSON(result, SignInResponse.class);
                    fireOnGetSignIn(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                SignInResponse obj = getObjectFromJSON(cashedResult, SignInResponse.class);
                                fireOnGetSignIn(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            SignInResponse obj = getObjectFromJSON(result, SignInResponse.class);
                            fireOnGetSignIn(obj);
                            // The password is in the url: such an answer is not cached under it.
                            if (password == null) {
                                APICash.save(url, result);
                            }
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * получить список событий из кэша
     * @param device_token идентификатор телефона
     * @return список событий, пустой если в кэше ничего нет
     */
    public ArrayList<YaEvent> getEventsListFromCash(String device_token, String last_update, String last_nid, String archive) {
        // Reads the cache synchronously and never touches the network; unlike the request methods,
        // it is not synchronized. It builds its key without last_date, so it finds only replies
        // that getEventsList saved for a call whose last_date was null and whose other four
        // arguments matched.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_actions_list");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (last_update != null) {
            parameters.put("last_update", last_update);
        }
        if (last_nid != null) {
            parameters.put("last_nid", last_nid);
        }
        if (archive != null) {
            parameters.put("archive", archive);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        String result = APICash.get(url);
        // The empty check comes before parsing, so a cache miss returns the empty list without
        // sending any callback.
        if (!result.isEmpty()) {
            try {
                YaEventListResponse listObj = getObjectFromJSON(result, YaEventListResponse.class);
                // A reply without a result object makes getResult() return null, and the resulting
                // NullPointerException is caught below and reported as a parsing error.
                return listObj.getResult().getActions_list();
            } catch (Exception ex) {
                // Unlike getNewsListFromCash, a parse failure here also sends onError to the
                // listener before the empty list is returned.
                fireOnError(getParsingError(ex));
            }
        }
        // A new, modifiable list is returned on every miss or failure, so callers can add to it
        // without affecting later calls.
        return new ArrayList<>(0);
    }

    /**
     * получить список событий
     * @param device_token идентификатор телефона
     */
    public synchronized void getEventsList(String device_token, String last_update, String last_nid, String archive, String last_date) {
        // Follows the common request flow. Offline, it tries the cache and sends onError on a
        // miss. Online, a failed request falls back to the cache and then to onError with an empty
        // message, while a parsed reply is delivered first and saved second.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_actions_list");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (last_update != null) {
            parameters.put("last_update", last_update);
        }
        if (last_nid != null) {
            parameters.put("last_nid", last_nid);
        }
        if (archive != null) {
            parameters.put("archive", archive);
        }
        // last_date is part of the key here but not in getEventsListFromCash. Replies to calls
        // that pass it can therefore be read back only through this method.
        if (last_date != null) {
            parameters.put("last_date", last_date);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    YaEventListResponse obj = getObjectFromJSON(result, YaEventListResponse.class);
                    fireGetEventsList(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    // The lock taken by this synchronized method has been released by the time
                    // this runs. It covers only building the URL and starting the task, so replies
                    // from overlapping calls can arrive in any order.
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                YaEventListResponse obj = getObjectFromJSON(cashedResult, YaEventListResponse.class);
                                fireGetEventsList(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            YaEventListResponse obj = getObjectFromJSON(result, YaEventListResponse.class);
                            fireGetEventsList(obj);
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }

    }

    /**
     * получить данные события
     * @param device_token идентификатор телефона
     */
    public synchronized void getEventsData(String device_token, String nid) {
        // Fetches one event's details by nid. It uses the same cache-then-onError flow as
        // getEventsList, with each distinct nid stored under its own key.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_action_data");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (nid != null) {
            parameters.put("nid", nid);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    YaEventDataResponse obj = getObjectFromJSON(result, YaEventDataResponse.class);
                    fireGetEventsData(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                YaEventDataResponse obj = getObjectFromJSON(cashedResult, YaEventDataResponse.class);
                                fireGetEventsData(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            YaEventDataResponse obj = getObjectFromJSON(result, YaEventDataResponse.class);
                            fireGetEventsData(obj);
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * получить список новостей из кэша
     * @param device_token идентификатор телефона
     * @return список новостей, пустой если в кэше ничего нет
     */
    public ArrayList<News> getNewsListFromCash(String device_token, String last_update, String last_nid) {
        // Builds exactly the parameters getNewsList uses, so the same three arguments find the
        // entry that getNewsList saved.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_news_list");
        if (last_update != null) {
            parameters.put("last_update", last_update);
        }
        if (last_nid != null) {
            parameters.put("last_nid", last_nid);
        }
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        String result = APICash.get(url);
        if (!result.isEmpty()) {
            try {
                NewsListResponse listObj = getObjectFromJSON(result, NewsListResponse.class);
                // Here a missing result object is checked explicitly and falls through to the
                // empty list. Parse errors are printed only and are not reported to the listener.
                if (listObj.getResult() != null) {
                    return listObj.getResult().getNews_list();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * получить список новостей
     * @param device_token идентификатор телефона
     */
    public synchronized void getNewsList(String device_token, String last_update, String last_nid) {
        // Each branch ends in fireGetNewsList. A cache miss, a failed request or an unparsable
        // reply all deliver a new, empty NewsListResponse, so the listener must handle a response
        // whose result may be absent.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_news_list");
        if (last_update != null) {
            parameters.put("last_update", last_update);
        }
        if (last_nid != null) {
            parameters.put("last_nid", last_nid);
        }
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireGetNewsList(new NewsListResponse());
            } else {
                try {
                    NewsListResponse obj = getObjectFromJSON(result, NewsListResponse.class);
                    fireGetNewsList(obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fireGetNewsList(new NewsListResponse());
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireGetNewsList(new NewsListResponse());
                        } else {
                            try {
                                NewsListResponse obj = getObjectFromJSON(cashedResult, NewsListResponse.class);
                                fireGetNewsList(obj);
                            } catch (Exception ex) {
                                // Parse failures in this task are neither printed nor reported;
                                // they only produce the empty response.
                                fireGetNewsList(new NewsListResponse());
                            }
                        }
                    } else {
                        try {
                            NewsListResponse obj = getObjectFromJSON(result, NewsListResponse.class);
                            fireGetNewsList(obj);
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireGetNewsList(new NewsListResponse());
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * получить данные новости
     * @param device_token идентификатор телефона
     */
    public synchronized void getNewsData(String device_token, String nid) {
        // Fetches one news item by nid. The token is sent as both device_token and adv_id, as in
        // postMessage, so both names are part of the cache key.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "get_news_data");
        if (device_token != null) {
            parameters.put("device_token", device_token);
            parameters.put("adv_id", device_token);
        }
        if (nid != null) {
            parameters.put("nid", nid);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    NewsDataResponse obj = getObjectFromJSON(result, NewsDataResponse.class);
                    fireGetNewsData(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    // Uses the shared fallback: after a failed request, a cached copy is delivered
                    // if present; otherwise the listener gets onError with an empty message.
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                NewsDataResponse obj = getObjectFromJSON(cashedResult, NewsDataResponse.class);
                                fireGetNewsData(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            NewsDataResponse obj = getObjectFromJSON(result, NewsDataResponse.class);
                            fireGetNewsData(obj);
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }

    }

    /**
     * Регистрация устройства на сервере
     */
    public synchronized void registerPhone(String device_token, Integer screen_width, Integer screen_height) {
        // Registers the device. A successful reply is cached like the content requests, so an
        // offline repeat with the same token and screen size delivers the earlier
        // PhoneRegisterResponse again instead of an error.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "device_register");
        // device_type and appversion are fixed literals, sent unchanged on every registration.
        parameters.put("device_type", "3");
        parameters.put("appversion", "4");
        // Screen dimensions are turned into decimal strings through Integer.toString. A null
        // dimension omits that parameter, which also changes the cache key.
        if (screen_width != null) {
            parameters.put("screen_width", screen_width.toString());
        }
        if (screen_height != null) {
            parameters.put("screen_height", screen_height.toString());
        }
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    PhoneRegisterResponse obj = getObjectFromJSON(result, PhoneRegisterResponse.class);
                    fireGetDevRegistered(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                PhoneRegisterResponse obj = getObjectFromJSON(cashedResult, PhoneRegisterResponse.class);
                                fireGetDevRegistered(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            PhoneRegisterResponse obj = getObjectFromJSON(result, PhoneRegisterResponse.class);
                            fireGetDevRegistered(obj);
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }

    }

    public synchronized void sendActionGo(String device_token, String nid, String flag) {
        // Sends flag for the event nid and reports the reply through onSendIGo. The flow is the
        // same as getEventsData's: cache lookup offline, cache fallback after a failed request,
        // and a save after a reply that parses.
        String errResult = getConnectionError();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "set_action_go");
        if (device_token != null) {
            parameters.put("device_token", device_token);
        }
        if (nid != null) {
            parameters.put("nid", nid);
        }
        // Unlike the other arguments, flag is put into the map without a null check, so it is
        // always present as a key.
        parameters.put("flag", flag);
        final String url = HTTPHelper.constructURL(apiBase, parameters);
        if (errResult != null) {
            String result = APICash.get(url);
//             Нет подключения к интернету
            if (result.isEmpty()) {
//                 Нет в кеше данных
                fireOnError(errResult);
            } else {
                try {
                    SendActionResponce obj = getObjectFromJSON(result, SendActionResponce.class);
                    fireOnSendIGo(obj);
                } catch (Exception ex) {
                    fireOnError(getParsingError(ex));
                }
            }
        } else {
            HttpGetAsyncTask asyncTask = new HttpGetAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        String cashedResult = APICash.get(url);
                        if (cashedResult.isEmpty()) {
                            fireOnError("");
                        } else {
                            try {
                                SendActionResponce obj = getObjectFromJSON(cashedResult, SendActionResponce.class);
                                fireOnSendIGo(obj);
                            } catch (Exception ex) {
                                fireOnError(getParsingError(ex));
                            }
                        }
                    } else {
                        try {
                            SendActionResponce obj = getObjectFromJSON(result, SendActionResponce.class);
                            fireOnSendIGo(obj);
                            APICash.save(url, result);
                        } catch (Exception ex) {
                            fireOnError(getParsingError(ex));
                        }
                    }
                }
            };
            asyncTask.execute(url);
        }
    }

    /**
     * Обработчик ошибки парсинга
     * @param ex exception
     * @return Текст ошибки
     */
    private String getParsingError(Exception ex) {
        // The exception details go only to the printed stack trace. The listener receives this
        // fixed user-facing text, whatever the cause.
        ex.printStackTrace();
        return "Неверный формат данных!";
    }

    /**
     * Проверка наличия интернет соединения.
     * @return текст ошибки или null, если соединение есть
     */
    public String getConnectionError() {
        // Asks the system ConnectivityManager for the active network on each call; the result is
        // not stored between requests.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network. A network that is
        // still connecting also counts as available, so the method then takes the online path and
        // relies on the task's null-result fallback.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if (!isConnected) {
            return "Отсутствует интернет соединение!";
        }
        return null;
    }

    /**
     * Получить из JSON строки объект
     */
    public static <T> T getObjectFromJSON(String json, Class<T> cls) {
        // Creates a new Gson with default settings on each call. Gson returns null for null or
        // empty input and throws JsonSyntaxException for malformed JSON; the callers in this class
        // make this call inside try blocks that catch Exception.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, cls);
    }

    /**
     * Получить JSON строку из объекта
     * @param data
     * @return string json
     */
    public static String getJSON(Object data){
        // Serializes with default Gson settings, which leave out fields whose value is null.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.toJson(data);
    }
}
