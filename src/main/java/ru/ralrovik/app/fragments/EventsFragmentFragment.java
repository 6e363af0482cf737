/*
 * Shows a list of events in either current or archived mode, backed by a RestAPI whose
 * ResponseListener passes event lists and errors to onGetFeed. createAdapter builds the adapter,
 * wires its row actions, shows cached events first and then asks the server for fresh ones.
 * refreshFeed reloads the list from its start, while loadFromServer appends older archive items
 * keyed by the last item's publication date. The canLoadOneMoreTime flag keeps those requests from
 * overlapping. Switching mode through reloadItems installs a new RestAPI, fades the loading view
 * back in and requests the other list after a delay.
 */
package ru.ralrovik.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.adapter.YaEventsAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.SendActionResponce;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.api.Entity.YaEventListResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.events.ErrorMessageEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.interfaces.SupportOnActionInterface;
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.UIHelper;

/**
 * List of events (current or archived).
 * Use the {@link ru.ralrovik.app.fragments.EventsFragmentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventsFragmentFragment extends BaseListFragment implements

        SupportOnActionInterface {

    public static final String TAG = "events";
    private YaEventsAdapter adapter = null;
    private RestAPI api = null;
    private ResponseListener listener = null;
    /**
     * Selects archive mode: it sends "1" as the archive parameter (null otherwise), makes
     * onGetFeed use addItems instead of append, limits paging to archive mode and picks the list
     * padding in setListStyle.
     */
    private boolean archive = false;
    public EventsFragmentFragment() {
        // Required empty public constructor
    }

    /**
     * Guards against overlapping requests. It is cleared when a request starts and set again in
     * onGetFeed or by a mode switch, so refreshFeed and loadFromServer do nothing while a load is
     * pending.
     */
    private boolean canLoadOneMoreTime = true;
    /**
     * Set by refreshFeed so that the next non-empty batch replaces the adapter contents. An empty
     * batch leaves it set, so a refresh that returns nothing keeps the old rows. It starts false,
     * so the cached items loaded in createAdapter are added without a clear.
     */
    private boolean shouldCleanBeforeAppend = false;

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected int getResourceID() {
        return R.layout.ya_fragment;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter starts empty. The cached items and then the server items are fed in through
        // onGetFeed.
        adapter = new YaEventsAdapter(getActivity(), new  ArrayList<YaEvent>() );
                
                // Reaching the last row asks for more items, but loadFromServer only sends a
                // request in archive mode.
                adapter.setOnLastItemShownListener(new YaEventsAdapter.OnLastItemShownListener() {
            @Override
            public void onLastItemShown() {


                loadFromServer();
            }

            @Override
            public void onDataExists(boolean exists) {

            }
        });
        adapter.setOnActionListener(new YaEventsAdapter.OnActionListener() {
            @Override
            public void onShareListener(YaEvent event) {


                Flurry.getInstance().send_share(event.getNid());
                

                // The teaser and link are joined with a <br> so that Html.fromHtml turns the
                // markup into plain text with a line break for the share chooser.
                String text =   Html.fromHtml( event.getTeaser() + "<br>" + event.getHref()).toString();
                String title =  Html.fromHtml( event.getTitle()  ).toString();

                UIHelper.shareTextUrl( getActivity(), title ,text  );

            }

            @Override
            public void onGoListener(YaEvent event) {
                // The cast assumes the host activity is MainActivity.
                MainActivity activity =  (MainActivity)getActivity() ;


                // An action_go of 0 means the user is not yet marked as going. The flag is changed
                // before the request is sent, so the row redraws with the new state at once
                // through notifyDataSetChanged below.
                if(event.getAction_go() ==0) {

                    if(!AuthSession.getInstance().isDontShowDialog())
                    {
                        // On this path action_go is not changed here, and nothing is sent from
                        // this method.
                        activity.showIGoDialog(event.getNid());
                    }
                    else
                    {
                        // send go action
                         event.setAction_go(1);

                         iGoEvent( event.getNid());

                    }


                }
                else {
                    event.setAction_go(0);



                    // Sends "0" for the event; the answer reaches onSendIGo, which refreshes the
                    // feed from the server.
                    api.sendActionGo(AuthSession.getInstance().getDeviceToken(),
                            event.getNid(),
                            "0");
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onOpenVKLinkListener(YaEvent event) {
                UIHelper.runUrlViewActivityChooser(getActivity(),event.getVk_link());
            }

            @Override
            public void onOpenFBLinkListener(YaEvent event) {
                UIHelper.runUrlViewActivityChooser(getActivity(),event.getFb_link());

            }

            @Override
            public void onItemClickListener(YaEvent event) {
                MainActivity main = (MainActivity)getActivity();
                main.navigateToEventView(event );

            }
        });
        // The listener is kept in a field so that reloadItems can attach it to the new RestAPI it
        // creates.
        api = new RestAPI( listener = new ResponseListener(){
            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);
                EventBus.getDefault().post(new ErrorMessageEvent(errorMessage));
                // Passing null still runs onGetFeed, so the progress state clears,
                // canLoadOneMoreTime is set again and the list is revealed after a failed request.
                onGetFeed(null);
            }

            @Override
            public void onGetEventsList(YaEventListResponse eventsList) {
                super.onGetEventsList(eventsList);
                if(eventsList!=null){
                    // A null response does not reach onGetFeed, so canLoadOneMoreTime stays as it
                    // was.
                    onGetFeed(eventsList.getResult().getActions_list());
                }
            }

            @Override
            public void onSendIGo(SendActionResponce response) {
                refreshFeed();
                super.onSendIGo(response);
            }
        }, getActivity() );
        // The order matters: api must exist before loadDataFromCash reads the cache. The cache
        // pass goes through onGetFeed, which sets canLoadOneMoreTime to true, so the refreshFeed
        // call right after it passes its guard.
        adapter.setDownloadInProgress(true);
        loadDataFromCash();
        refreshFeed();
        return adapter;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EventsFragmentFragment.
     */
    public static EventsFragmentFragment newInstance( ) {
        // An analytics event is logged each time an instance is created.
        Flurry.getInstance().show_actionList();
        EventsFragmentFragment fragment = new EventsFragmentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Fades the refresh layout in and the loading view out over 400 ms. The loading view is set to
     * GONE only when its fade ends.
     */
    private void crossfade() {

        getRefreshLayout().setAlpha(0f);
        getRefreshLayout().setVisibility(View.VISIBLE);

        getRefreshLayout().animate().alpha(1f).setDuration(400).setListener(null);

        final View mLoadingView = getView().findViewById(R.id.ya_load);
        mLoadingView.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                } );


    }

    /**
     * Fades in the opposite direction over 500 ms and sets the refresh layout to GONE at the end.
     * onGetFeed checks for that GONE state to decide whether the list must be animated back in.
     */
    private void animateShowLoad() {

        final View mLoadingView = getView().findViewById(R.id.ya_load);
        mLoadingView.setAlpha(0f);
        mLoadingView.setVisibility(View.VISIBLE);

        mLoadingView.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null);

        getRefreshLayout().animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getRefreshLayout().setVisibility(View.GONE);
                    }
                } );
    }

    private void animateShowList()
    {
// Any exception thrown while the animations are set up is ignored, and the list is then not
// animated.
try{
        final View mLoadingView = getView().findViewById(R.id.ya_load);


        getRefreshLayout().setAlpha(0f);
        getRefreshLayout().setVisibility(View.VISIBLE);


        getRefreshLayout().animate()
            .alpha(1f)
            .setDuration(500)
            .setListener(null);

                mLoadingView.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The style is applied when the fade starts, so the padding and
                                // dividers already match the current mode when the list becomes
                                // visible.
                                setListStyle();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mLoadingView.setVisibility(View.GONE);
                            }
                        });

        }catch (Exception ex){}


    }

    private void setListStyle()
    {
        // Archive mode has no padding or dividers. Current mode uses common_margin for the side
        // padding and the divider, with 3 px top and bottom; getDimension gives pixels as a float,
        // which the cast truncates, for example 16.5 becomes 16.
        if(archive) {

           getListView().setPadding(0  ,0, 0, 0);
           getListView().setDividerHeight(0);


        }
        else{
            int padding = (int)getResources().getDimension( R.dimen.common_margin );


            getListView().setPadding(padding, 3, padding, 3);
            getListView().setDividerHeight(padding);

        }
    }

    public void reloadItems(boolean showArchive) {

        // Asking for the mode already shown does nothing.
        if(archive!=showArchive)
        {
            archive  = showArchive;
            // An answer still pending is for the other mode: it is dropped with the old API, and
            // the new mode's load may go out.
            api.setResponseListener(null);
            api = new RestAPI(listener, getActivity());
            // The guard is reset because the replaced API may have a request in flight that will
            // now never reach onGetFeed.
            canLoadOneMoreTime = true;
            animateShowLoad();


            // The refresh starts 1000 ms later, after the 500 ms fade to the loading view has
            // finished. refreshFeed then sets shouldCleanBeforeAppend, so the first non-empty
            // batch in the new mode replaces the old mode's rows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                        refreshFeed();

                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The style is reapplied on resume so the padding matches the current mode.
        setListStyle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface leaves mListener null, because the
            // failed cast is ignored.
            mListener = (OnEventFragmentInteractionListener) activity;
        } catch (ClassCastException e) { }


    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // This opens the archive event view whatever the mode; items of type 5 and positions
        // without an item are ignored.
        YaEvent event = adapter.getFeedItem( position );

        if( event!=null )
        if(event.getType() != 5)
        {
            MainActivity main = (MainActivity)getActivity();

            main.navigateToArchiveEventView(event);
        }

    }

    /**
     * Reads the cached list synchronously with the same parameters refreshFeed sends. The result
     * goes through onGetFeed like a server answer, including a null result.
     */
    private void loadDataFromCash()
    {
        String sArchive =  archive  ?"1" :null;
        adapter.setShowArchive(archive);
        ArrayList<YaEvent> eventsList = api.getEventsListFromCash(AuthSession.getInstance().getDeviceToken(),"0",null, sArchive);

        onGetFeed(eventsList);


    }

    @Override
    public void refreshFeed() {

        // Does nothing while another request is pending.
        if (canLoadOneMoreTime) {

            shouldCleanBeforeAppend = true;
            // Paging is re-enabled because a fresh first page may have more items after it.
            thereAreNoItemsMore = false;
        canLoadOneMoreTime = false;

             String sArchive =  archive  ?"1" :null;
            adapter.setShowArchive(archive);


            // The trailing null means no date cursor, so the server returns the list from its
            // start.
            api.getEventsList(AuthSession.getInstance().getDeviceToken(),"0",null, sArchive, null);
            // Checked right after the call; a non-null connection error is shown as a toast and no
            // further handling happens here.
            if(api.getConnectionError() != null) {
                EventBus.getDefault().post(new ShowToastEvent(api.getConnectionError()));

            }

        }
    }

    public void loadFromServer() {


                 // Needs no request in flight, paging not exhausted and at least one row, because
                 // the last row supplies the date cursor.
                 if (canLoadOneMoreTime && !thereAreNoItemsMore && adapter.getCount()!=0) {
                     Flurry.getInstance().actionList_loadMore();
                     YaEvent event = (YaEvent)adapter.getLastItem();
                     if(event!=null)
                     {
                          // Only archive mode pages; in current mode this method sends nothing.
                          if( archive )
                          {
                             adapter.setDownloadInProgress(true);
                             canLoadOneMoreTime = false;
                             String sArchive =  archive  ?"1" :null;
                             adapter.setShowArchive(archive);


                             // The first ten characters of the last item's pubdate are the cursor,
                             // for example "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DD". A pubdate
                             // shorter than ten characters makes substring throw.
                             api.getEventsList(AuthSession.getInstance().getDeviceToken(),null,null,sArchive,event.getPubdate().substring(0,10));

                          }
                     }
                 }

    }

    @Override
    public void iGoEvent(String nid) {
        // Sends "1" for the event; onSendIGo then refreshes the feed.
        api.sendActionGo(AuthSession.getInstance().getDeviceToken(),
                nid,
                "1");
    }

    public void       shareLink() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Optional callback interface for activities that contain this fragment.
     */
    public interface OnEventFragmentInteractionListener {
    }

    private OnEventFragmentInteractionListener mListener;
    private boolean thereAreNoItemsMore = false;

    /**
     * Handles cached items, server pages and errors (as null). It clears the progress flag, merges
     * the items, updates the end-of-paging flag, reveals the list if hidden, reopens the request
     * guard and stamps the update time.
     */
    public void onGetFeed(ArrayList<YaEvent> items)
    {

        adapter.setDownloadInProgress(false);
        if(items!=null) {
            thereAreNoItemsMore  = items.size()==0;

            // The clear happens only for a non-empty batch, so an empty refresh leaves the
            // existing rows in place.
            if( shouldCleanBeforeAppend && items.size() > 0 ) {
                adapter.clear();
                shouldCleanBeforeAppend = false;
            }

            int currentFeedCount = adapter.getFeedCount(); // feeds count before add new item
            if( archive )
                adapter.addItems(items);
            else
                adapter.append(items);
            // Paging ends when the batch did not change the feed count, whether or not it was
            // empty. For example, 20 before and 20 after gives true, while 20 before and 35 after
            // gives false.
            thereAreNoItemsMore  = (currentFeedCount  == adapter.getFeedCount() ) ;
        }

        // The list is hidden only after animateShowLoad, so this reveal runs after a mode switch.
        if( getRefreshLayout().getVisibility() == View.GONE )
        {

            animateShowList();

        }

        // Set again even when items is null, so a failed request does not block later loads.
        canLoadOneMoreTime = true;


        // The last-update label shows the current time in the default locale's date and time
        // format.
        setLastUpdate(DateFormat.getDateTimeInstance().format(new Date()));
        refreshCompleted( );



    }

    @Override
    public String getTitle() {
                return "";
    }



}
