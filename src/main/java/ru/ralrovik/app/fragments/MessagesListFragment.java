/*
 * Lists the user's messages in a refreshable list, with a floating button that opens the feedback
 * form and item taps that open a message. createAdapter builds both the MessagesAdapter and the
 * RestAPI. refreshFeed then requests the whole list, and the listener passes the answer, or null
 * on error, to onGetFeed. canLoadOneMoreTime blocks loadFromServer while a request is pending, and
 * thereAreNoItemsMore records an empty answer. Each non-null answer replaces the whole list.
 */
package ru.ralrovik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.adapter.FeedListAdapter;
import ru.ralrovik.app.adapter.MessagesAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.GetMessagesResponse;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.events.ErrorMessageEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.utils.Flurry;

public class MessagesListFragment extends BaseListFragment {

    /**
     * Used only to check that the host implements the listener interface, and cleared on detach.
     */
    private OnMessageFragmentInteractionListener mListener;
    private RestAPI api = null;
    private MessagesAdapter adapter = null;
    private FloatingActionButton fab = null;
    private boolean canLoadOneMoreTime = true;
    private boolean shouldCleanBeforeAppend = false;
    private boolean thereAreNoItemsMore = false;

    public MessagesListFragment() {
    }

    public static MessagesListFragment newInstance() {
        Flurry.getInstance().show_messageList();
        MessagesListFragment fragment = new MessagesListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The button comes from the layout given by getResourceID. The click handler's cast
        // assumes the host is MainActivity.
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity main = (MainActivity) getActivity();
                main.navigateToFeedBackView();
            }
        });

        return view;
    }

    @Override
    protected int getResourceID() {
        return R.layout.feed_fragment_for_messages;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the empty marker interface, otherwise attach fails
            // with a ClassCastException that names the activity.
            mListener = (OnMessageFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMessageFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the list already holds items, the spinner is forced on before reloading. With an
        // empty list only refreshFeed runs. adapter must exist by now, because getCount is called
        // on it.
        if (adapter.getCount() != 0) {
            refreshStartForce();
        }

        refreshFeed();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A null item is ignored, and any exception from the lookup or the navigation is
        // swallowed, so a bad position does nothing.
        try {
            MessageEntity message = adapter.getFeedItem(position);

            if (message != null) {
                MainActivity main = (MainActivity) getActivity();
                main.navigateToMessageView(message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * This also creates api, so it must run before refreshFeed, which dereferences api. The
     * download flag starts true and is cleared by onGetFeed.
     */
    protected BaseAdapter createAdapter() {
        adapter = new MessagesAdapter(getActivity(), new ArrayList<MessageEntity>());
        adapter.setOnLastItemShownListener(new FeedListAdapter.OnLastItemShownListener() {
            @Override
            public void onLastItemShown() {
                loadFromServer();
            }

            @Override
            public void onDataExists(boolean exist) {

            }
        });
        // An error posts an ErrorMessageEvent and then calls onGetFeed(null), which keeps the
        // items but clears the pending state. A null result skips onGetFeed.
        api = new RestAPI(new ResponseListener() {
            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);
                EventBus.getDefault().post(new ErrorMessageEvent(errorMessage));
                onGetFeed(null);
            }

            @Override
            public void onGetMessages(GetMessagesResponse result) {
                super.onGetMessages(result);
                if (result != null) {
                    onGetFeed(result.getResult().getAnswers_list());
                }
            }
        }, getActivity());

        adapter.setDownloadInProgress(true);
        return adapter;
    }

    /**
     * canLoadOneMoreTime stays false until onGetFeed sets it back, which blocks loadFromServer.
     * The spinner is stopped only when no connection error is reported. Otherwise a toast is
     * posted.
     */
    protected void refreshFeed() {
        // Each refresh allows paging again by clearing thereAreNoItemsMore.
        shouldCleanBeforeAppend = true;
        thereAreNoItemsMore = false;
        notifyOnRefresh();
        canLoadOneMoreTime = false;
        api.getMessagesList(AuthSession.getInstance().getDeviceToken());

        if (api.getConnectionError() != null) {
            EventBus.getDefault().post(new ShowToastEvent(api.getConnectionError()));
        } else {
            getRefreshLayout().setRefreshing(false);
        }
    }

    public void loadFromServer() {
        // All three must hold: no request pending, the last answer not empty, and at least one
        // item already shown. So this never fires on an empty list before the first answer
        // arrives.
        if (canLoadOneMoreTime && !thereAreNoItemsMore && adapter.getCount() != 0) {
            adapter.setDownloadInProgress(false);
            canLoadOneMoreTime = false;
        }
    }

    /**
     * A non-null feed replaces the list. For example, three messages give a list of three and
     * leave paging allowed, while an empty answer empties the list and sets thereAreNoItemsMore.
     * Null keeps the current items. In every case the pending flag is cleared, the last-update
     * text is set to the current date and time, and refreshCompleted is called.
     */
    public void onGetFeed(ArrayList<MessageEntity> feed) {
        adapter.setDownloadInProgress(false);
        if (feed != null) {
            thereAreNoItemsMore = feed.size() == 0;
            adapter.clear();
            adapter.append(feed);
        }

        canLoadOneMoreTime = true;
        setLastUpdate(DateFormat.getDateTimeInstance().format(new Date()));
        refreshCompleted();

        try {
            // Resets the download indicator again on the UI thread. If the fragment has no
            // activity, the resulting exception is ignored.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (adapter != null) {
                        adapter.setDownloadInProgress(false);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_item3);
    }

    public interface OnMessageFragmentInteractionListener {
    }
}
