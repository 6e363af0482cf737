/*
 * Shows one message's HTML body in a WebView and reports the message as read to the server.
 * newInstance stores the message in a field. showMessage renders it and calls
 * setMessageHaveBeenRead, and it runs on attach, on view creation and on resume, so the read call
 * and the preference write repeat each time. One lazily built RestAPI serves both the read call
 * and the link handler, and its listener turns results into toast, refresh and dialog events on
 * EventBus. The reply button hands the same message to MainActivity's feedback view.
 */
package ru.ralrovik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.greenrobot.event.EventBus;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.annotation.AnnotationItemMapper;
import ru.ralrovik.app.annotation.MapOnClick;
import ru.ralrovik.app.annotation.MapToView;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.GetReadResponse;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.api.Entity.PostMessageResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;
import ru.ralrovik.app.events.ProgressEvent;
import ru.ralrovik.app.events.RefreshEvent;
import ru.ralrovik.app.events.ShowDialogEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.UIHelper;

public class MessageResponseFragment extends Fragment implements HelperFragmentInterface {

    @MapToView(resId = R.id.messageBody)
    private WebView messageBody;

    @MapToView(resId = R.id.replyToolBox)
    private View replyToolbox;

    private RestAPI api = null;
    MessageEntity message = null;

    private WebViewClient webClient = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("innerlink://")) {
                if (api.getConnectionError() != null) {
                    EventBus.getDefault().post(new ShowToastEvent(api.getConnectionError()));
                } else {
                    UIHelper.runUrlViewActivityChooser(getActivity(), url);
                }
            }
            return true;
        }
    };

    public MessageResponseFragment() {
    }

    /**
     * The message is kept only in the field, and the arguments bundle stays empty.
     */
    public static MessageResponseFragment newInstance(MessageEntity message) {
        MessageResponseFragment fragment = new MessageResponseFragment();
        fragment.setMessage(message);

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sends the read call with the device token and message id. It then saves the value 1 through
     * Preferences under a key built from the template with the id and the publish date, so a
     * different pubdate gives a different key. Without a message it does nothing.
     */
    private void setMessageHaveBeenRead() {
        if (message != null) {
            getAPI().getRead(AuthSession.getInstance().getDeviceToken(), message.getMid());
            Preferences.get().saveAppPref(Consts.LAST_UPDATE_PREF, String.format(Consts.MESSAGE_HAVE_BEEN_READ_KEY_TEMPLATE, message.getMid(), message.getPubdate()), 1);
        }
    }

    public void setMessage(MessageEntity message) {
        this.message = message;
    }

    private void showMessage() {
        if (message != null) {
            Flurry.getInstance().show_messageItem(message.getMid());
            String bodyData = message.getBody();
            String titleData = message.getTitle();
            String template = UIHelper.readTxtFromAssets(getActivity(), "news_event.html");
            template = template.replace("@title", "") // не используем тайтл в тексте сообщения
                    .replace("@body", UIHelper.prepareBodyData(bodyData));
            if (messageBody != null) {
                messageBody.loadDataWithBaseURL(null, template, "text/html", null, null);
            }
            setMessageHaveBeenRead();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        showMessage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_message_response, container, false);
        AnnotationItemMapper.findAndMapAllItems(v, this);
        // getAPI may already have built api during onAttach, and this keeps that instance.
        if (api == null) {
            api = getAPI();
        }

        // The body is the server's HTML: it needs no scripts, plugins or local files.
        messageBody.getSettings().setAllowFileAccess(false);
        messageBody.getSettings().setPluginState(WebSettings.PluginState.OFF);
        messageBody.getSettings().setJavaScriptEnabled(false);
        messageBody.setWebViewClient(webClient);
        showMessage();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        showMessage();
    }

    /**
     * Builds the RestAPI once and reuses it. getActivity() must be non-null on the first call,
     * which holds from onAttach onward. An error shows a toast and stops the progress indicator. A
     * successful read posts a RefreshEvent, and a successful post also opens the thanks dialog.
     */
    public RestAPI getAPI() {
        if (api == null) {
            api = new RestAPI(new ResponseListener() {
                @Override
                public void onError(String errorMessage) {
                    super.onError(errorMessage);
                    EventBus.getDefault().post(new ShowToastEvent(errorMessage));
                    EventBus.getDefault().post(new ProgressEvent(false));
                }

                @Override
                public void onGetRead(GetReadResponse result) {
                    super.onGetRead(result);
                    if (!isHasError()) {
                        EventBus.getDefault().post(new RefreshEvent(this));
                    }
                }

                @Override
                public void onPostMessage(PostMessageResponse result) {
                    super.onPostMessage(result);
                    if (!isHasError()) {
                        EventBus.getDefault().post(new RefreshEvent(this));
                        EventBus.getDefault().post(new ShowDialogEvent(getString(R.string.thanks_for_message_we_will_response_soon)));
                    }
                }
            }, getActivity().getApplicationContext());
        }
        return api;
    }


    @MapOnClick(resId = R.id.replyButton)
    private void onReply() {
        // The cast assumes the host is MainActivity, and the current message is passed on as is,
        // even if null.
        MainActivity main = (MainActivity) getActivity();
        main.navigateToFeedBackView(message);
    }

    @Override
    public String getTitle() {
        return getString(R.string.action_messages_list_title);
    }
}
