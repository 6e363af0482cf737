/*
 * Base list fragment with pull-to-refresh. onCreateView inflates the layout from getResourceID,
 * wires the SwipeRefreshLayout and attaches the adapter from createAdapter. A swipe waits two
 * seconds and then calls refreshFeed, which by default just ends the refresh; a subclass
 * overriding it calls refreshCompleted when its data is in, which also stamps lastUpdate.
 */
package ru.ralrovik.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.Date;

import ru.ralrovik.app.R;
import ru.ralrovik.app.events.RefreshEvent;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;

/**
 * Абстрактный класс со стандартным поведением фрагмента
 * При желании можно переопределить
 */
public abstract class BaseListFragment extends ListFragment implements HelperFragmentInterface {

    /**
     * Created once and kept, so a recreated view gets the same adapter and its data.
     */
    private BaseAdapter adapter = null;
    private LayoutInflater layoutInflater = null;
    private SwipeRefreshLayout refreshLayout = null;
    private View progressBarView = null;
    private String lastUpdate = "";

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /**
     * Defaults to "base", the same value RefreshFeedEvent holds before its constructor runs.
     */
    protected String tag() {
        return "base";
    }

    public BaseListFragment() {
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    protected abstract BaseAdapter createAdapter();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void notifyOnRefresh() {
        // Posts a RefreshEvent with this fragment as initiator, so receivers can tell which list
        // asked.
        EventBus.getDefault().post(new RefreshEvent(this));
    }

    protected int getResourceID() {
        return R.layout.feed_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(getResourceID(), container, false);
        layoutInflater = inflater;
        // The layout from getResourceID must contain a SwipeRefreshLayout with id swipe_container,
        // or the next line throws.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Handler h = new Handler();
                // The Handler belongs to the UI thread that delivers onRefresh, so refreshFeed
                // also runs there after 2000 ms.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshFeed();
                    }
                }, 2000);
            }
        });
        refreshLayout.setColorScheme(R.color.green,
                R.color.red,
                android.R.color.holo_orange_light);
        if (adapter == null) {
            adapter = createAdapter();
        }
        setListAdapter(adapter);
        return rootView;
    }


    protected void refreshFeed() {

        refreshCompleted();


    }

    /**
     * Shows the spinner from any thread; any exception, such as from a null activity after detach,
     * is swallowed.
     */
    protected void refreshStartForce() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(true);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    protected void refreshCompleted() {
        // Stamps lastUpdate with the current date and time in the default locale's format.
        setLastUpdate(DateFormat.getDateTimeInstance().format(new Date()));

        // Without an attached activity the spinner is left as is, though the timestamp is still
        // updated.
        if (getActivity() != null) {
            refreshLayout.setRefreshing(false);
        }
    }

}
