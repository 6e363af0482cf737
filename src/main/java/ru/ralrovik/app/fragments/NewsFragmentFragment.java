/*
 * Shows the news feed with paging. createAdapter builds the NewsAdapter and the RestAPI, fills the
 * list from the cache, then asks the server for the first page. Later pages are requested when the
 * adapter reports that its last item was shown. Every answer, cached or from the server, goes
 * through onGetFeed. There shouldCleanBeforeAppend lets a non-empty first page replace the cached
 * items, canLoadOneMoreTime keeps server requests one at a time, and thereAreNoItemsMore stops
 * paging once an answer adds nothing.
 */
package ru.ralrovik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.adapter.FeedListAdapter;
import ru.ralrovik.app.adapter.NewsAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.api.Entity.NewsListResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.events.ErrorMessageEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.utils.Flurry;

public class NewsFragmentFragment extends BaseListFragment {
    /**
     * Returned by tag().
     */
    public static final String TAG = "news";

    private OnNewsFragmentInteractionListener mListener;
    private RestAPI api = null;
    private NewsAdapter adapter = null;
    private boolean canLoadOneMoreTime = true;
    private boolean shouldCleanBeforeAppend = false;
    private boolean thereAreNoItemsMore = false;

    @Override
    protected String tag() {
        return TAG;
    }

    public static BaseListFragment newInstance() {
        Flurry.getInstance().show_newsList();
        BaseListFragment fragment = new NewsFragmentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the empty marker interface, otherwise attach fails naming
            // the activity.
            mListener = (OnNewsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item at the tapped position goes straight to MainActivity's news view.
        News news = adapter.getFeedItem(position);
        MainActivity main = (MainActivity) getActivity();
        main.navigateToNewsView(news);
    }

    protected BaseAdapter createAdapter() {
        adapter = new NewsAdapter(getActivity(), new ArrayList<News>());

        adapter.setOnLastItemShownListener(new FeedListAdapter.OnLastItemShownListener() {
            @Override
            public void onLastItemShown() {
                loadFromServer();
            }

            @Override
            public void onDataExists(boolean exist) {
            }
        });

        api = new RestAPI(new ResponseListener() {
            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);
                EventBus.getDefault().post(new ErrorMessageEvent(errorMessage));
                onGetFeed(null);
            }

            @Override
            public void onGetNewsList(NewsListResponse result) {
                super.onGetNewsList(result);
                if (result != null) {
                    onGetFeed(result.getResult().getNews_list());
                }
            }
        }, getActivity());

        // Order matters here. api must exist before the cache read, and the cache is loaded while
        // shouldCleanBeforeAppend is still false, so cached items land in the empty list. Only
        // then does refreshFeed mark the next answer to replace them.
        adapter.setDownloadInProgress(true);

        //ищем данные в кэше
        loadDataFromCash();
        //обновляем данные с сервера
        refreshFeed();
        return adapter;
    }

    private void loadDataFromCash() {
        // The first page is asked for with "0" and no item id. A null from the cache only clears
        // the pending state in onGetFeed.
        onGetFeed(api.getNewsListFromCash(AuthSession.getInstance().getDeviceToken(), "0", null));
    }

    @Override
    public void refreshFeed() {
        // Skipped while another request is pending, so a refresh during a page load does nothing.
        // The error toast depends only on api's connection error.
        if (canLoadOneMoreTime) {
            refreshStartForce();
            shouldCleanBeforeAppend = true;
            thereAreNoItemsMore = false;
            canLoadOneMoreTime = false;
            api.getNewsList(AuthSession.getInstance().getDeviceToken(), "0", null);

            if (api.getConnectionError() != null) {
                EventBus.getDefault().post(new ShowToastEvent(api.getConnectionError()));
            }
        }
    }

    public void loadFromServer() {
        // The next page passes no offset and the id of the last unfiltered item. The loading row
        // is shown, and further loads are blocked until onGetFeed.
        if (canLoadOneMoreTime && !thereAreNoItemsMore && adapter.getCount() != 0) {
            Flurry.getInstance().newsList_loadMore();
            News item = (News) adapter.getLastNotFilteredItem();
            adapter.setDownloadInProgress(true);
            canLoadOneMoreTime = false;
            api.getNewsList(AuthSession.getInstance().getDeviceToken(), null, item.getNid());
        }
    }

    /**
     * thereAreNoItemsMore is first set from the answer's size, then overwritten by comparing feed
     * counts. Example: with 20 cached items and a refresh that answers 20, the list is cleared,
     * the count goes from 0 to 20, and paging stays on. A page that leaves the feed count
     * unchanged stops paging. An empty first answer keeps the cache, since clearing needs at least
     * one item.
     */
    public void onGetFeed(ArrayList<News> feed) {
        adapter.setDownloadInProgress(false);
        if (feed != null) {
            thereAreNoItemsMore = feed.size() == 0;
            if (shouldCleanBeforeAppend && feed.size() > 0) {
                adapter.clear();
                shouldCleanBeforeAppend = false;
            }
            int sizeBeforeAppend = adapter.getFeedCount();
            adapter.append(feed);
            thereAreNoItemsMore = sizeBeforeAppend == adapter.getFeedCount();
        }

        canLoadOneMoreTime = true;
        refreshCompleted();
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_item1);
    }

    public interface OnNewsFragmentInteractionListener {
    }
}
