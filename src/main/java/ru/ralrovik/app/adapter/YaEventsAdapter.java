/*
 * Adapts a list of YaEvent records for a list view that mixes events, year separator rows (type 5)
 * and up to two synthetic rows. One is a leading search row, present while a search string is set;
 * the other is a trailing row that shows either progress or a no-data message. Positions are
 * mapped through getAdditionalItemIfHave and getActualPositionForFeedItems, and getView picks a
 * layout from the kind of object getItem returns. The downloadInProgress, sorryNoData and
 * hasSearchString flags drive both getCount and that mapping, and their setters redraw the list.
 * Clicks on buttons and cards reach an optional OnActionListener through small per-row listener
 * objects, and showing the last event row notifies an optional OnLastItemShownListener.
 */
package ru.ralrovik.app.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.ralrovik.app.R;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.interfaces.NidRatingAccessorInterface;
import ru.ralrovik.app.utils.DateTimeHelper;

public class YaEventsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater = null;
    /**
     * While true, a trailing row is counted and shown after the events; it shows progress unless
     * sorryNoData is also set.
     */
    private boolean downloadInProgress = false;
    /**
     * Marks an empty list: the trailing row becomes a no-data row, and that row is counted even
     * when no download is running.
     */
    private boolean sorryNoData = false;
    /**
     * When true, position 0 is the search row and every event position moves down by one.
     */
    private boolean hasSearchString = false;
    /**
     * Returned as the item for the leading search row; getView recognises that row by this
     * object's class.
     */
    private SearchDataDummyClass searchTerm = new SearchDataDummyClass();
    private int specificLayoutIdForFirst = -1;
    private OnLastItemShownListener onLastItemShownListener = null;
    protected OnActionListener onActionListener = null;
    private final Context context;
    /**
     * Holds the same list object the caller passed in; append, addItems and clear change it in
     * place.
     */
    protected final ArrayList<YaEvent> values;
    /**
     * Picks the plain archive layout over the interactive card for ordinary events; changing it
     * does not redraw the list by itself.
     */
    private boolean isShowArchive;

    protected SearchDataDummyClass getSearchTerm() {
        return searchTerm;
    }

    protected LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public YaEventsAdapter(Context context, ArrayList<YaEvent> values) {
        this.context = context;
        this.values = values;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isShowArchive = false;
    }

    public Context getContext() {
        return this.context;
    }

    public void setSpecificLayoutIdForFirst(int specificLayoutIdForFirst) {
        this.specificLayoutIdForFirst = specificLayoutIdForFirst;
    }

    public void setOnLastItemShownListener(OnLastItemShownListener onLastItemShownListener) {
        this.onLastItemShownListener = onLastItemShownListener;
    }

    /**
     * Reports the inverse of the flag to the listener as onDataExists, then redraws so the
     * trailing row switches between progress and no-data.
     */
    public void setSorryNoData(boolean sorryNoData) {
        this.sorryNoData = sorryNoData;
        if(onLastItemShownListener != null) {
            onLastItemShownListener.onDataExists(!this.sorryNoData);
        }
        notifyDataSetChanged();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void invalidate() {
        // Separators count as rows here, so a list holding only separators is not treated as
        // empty.
        setSorryNoData(getFeedCount() == 0);
    }

    public void setHasSearchString(boolean hasSearchString) {
        this.hasSearchString = hasSearchString;
        notifyDataSetChanged();
    }

    protected void fireOnLastItemShownListener() {
        if(onLastItemShownListener != null) {
            onLastItemShownListener.onLastItemShown();
        }
    }

    public void setDownloadInProgress(boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
        notifyDataSetChanged();
    }

    /**
     * Puts higher ratings first and, among equal ratings, higher numeric nid first. Example: lp
     * rated 5 and rp rated 3 give 3.compareTo(5) < 0, so lp sorts earlier. Items equal by their
     * own equals compare as 0.
     */
    private static class MultiFieldComparator implements Comparator<NidRatingAccessorInterface> {

        @Override
        public int compare(NidRatingAccessorInterface lp, NidRatingAccessorInterface rp) {
            if (!lp.equals(rp)) {
                if (rp.getRating().compareTo(lp.getRating()) == 0) {
                    if (rp.getNidAsInt().compareTo(lp.getNidAsInt()) == 0) return 0;
                    return rp.getNidAsInt().compareTo(lp.getNidAsInt());
                } else {
                    return rp.getRating().compareTo(lp.getRating());
                }
            }
            return 0;
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }

    /**
     * Duplicates are found by numeric nid with a linear scan over all values. Separators carry the
     * year as their nid, so they go through the same check, but an event never matches a separator.
     */
    private boolean alreadyHaveIt(YaEvent newItem) {

        for (YaEvent item : getValues()) {
            // Example: a separator with nid 42 and type 5 does not match an event with nid 42 and
            // type 1, because the type-5 tests differ; two events with nid 42 do match.
            if ( item.getNidAsInt().intValue() == newItem.getNidAsInt().intValue()
                    && (item.getType() == 5) == (newItem.getType() == 5)) {
                return true;
            }
        }
        return false;

    }

    /**
     * The year string serves as both nid and title, so alreadyHaveIt finds an existing separator
     * for the same year, and the separator row displays the year.
     */
    private YaEvent makeSeparator(int year)
    {
        YaEvent separator = new YaEvent();
        separator.setNid(String.valueOf(year));
        separator.setTitle(String.valueOf(year));
        separator.setType(5);

        return separator;
    }

    /**
     * Adds events in input order, skips those already present by nid, and inserts no separators;
     * the no-data flag is then recomputed, which also notifies the listener.
     */
    public void append(ArrayList<YaEvent> items) {
        for(YaEvent item: items) {
            if(!alreadyHaveIt(item)) {
                this.values.add(item);
            }
        }

        notifyDataSetChanged();
        setSorryNoData(getFeedCount() == 0);
    }

    public void clear() {
        this.values.clear();
        notifyDataSetChanged();
        setSorryNoData(getFeedCount() == 0);
    }

    @Override
    public int getCount() {
        // Example: 3 rows with a download running and a search string set give 3 + 1 + 1 = 5
        // positions.
        return values.size() + getAdditionalItemsCount();
    }

    public int getAdditionalItemsCount() {
        return (!downloadInProgress && !sorryNoData ? 0 : 1) + (!hasSearchString ? 0 : 1);
    }

    public int getFeedCount() {
        return values.size();
    }

    @Override
    public Object getItem(int pos) {
        // Synthetic rows are resolved first; only when that returns null is the position shifted
        // past the search row and read from the list.
        Object ret = getAdditionalItemIfHave(pos);
        if(ret == null) {
            ret = values.get( getActualPositionForFeedItems( pos ) );
        }
        return ret;
    }

    /**
     * Returns the last entry in the list, which may be a separator, or null when the list is
     * empty.
     */
    public Object getLastItem() {
        return getValues().size() == 0 ? null : getValues().get(getValues().size() - 1);
    }

    protected ArrayList<YaEvent> getValues() {
        return values;
    }

    public Object getAdditionalItemIfHave( int pos ) {
        // Example with a search string and 3 rows: position 0 gives the search object, positions 1
        // to 3 give null (rows 0 to 2), and position 4 gives a no-data or progress marker. That
        // last position exists only while getAdditionalItemsCount counts the trailing row. A new
        // marker object is created on each call.
        return pos == 0 && hasSearchString ? getSearchTerm() : (hasSearchString ? pos - 1 : pos) >= getFeedCount() ? sorryNoData ? new NoDataDummyClass() : new ProgressDummyClass() : null ;
    }

    public int getActualPositionForFeedItems( int pos ) {
        return hasSearchString ? pos - 1 : pos;
    }

    public YaEvent getFeedItem(int pos) {
        return values.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    protected View getViewForProgressItem() {
        return this.layoutInflater.inflate(R.layout.row_loading_in_progress_layout, null);
    }

    protected View getViewForNoDataItem() {
        return this.layoutInflater.inflate(R.layout.row_no_data_layout, null);
    }

    protected View getViewForSearchDataItem() {
        return this.layoutInflater.inflate(R.layout.row_search_layout, null);
    }

    @Override
    public View getView(int pos, View v, ViewGroup viewGroup) {

        // The class of the object returned by getItem selects the layout; anything that is not a
        // marker is cast to YaEvent.
        Object oItem = getItem(pos);
        View retView;

        if (oItem instanceof ProgressDummyClass) {
            retView = getViewForProgressItem();
        } else if (oItem instanceof NoDataDummyClass) {
            retView = getViewForNoDataItem();
        } else if (oItem instanceof SearchDataDummyClass) {
            retView = getViewForSearchDataItem();
        } else {
            retView = getViewForDataItem((YaEvent) oItem);
            // This fires only when the last position is a data row, that is, when no trailing row
            // is counted. Example: 3 rows and no download give getCount 3, so position 2 fires;
            // while downloading, position 3 is the progress row and nothing fires.
            if (pos == getCount() - 1) {
                fireOnLastItemShownListener();
            }
        }

        return retView;
    }

    /**
     * Sorts the given list in place with MultiFieldComparator and returns that same list.
     */
    protected ArrayList<YaEvent> sortItems(ArrayList<YaEvent> items) {
        Collections.sort(items, new MultiFieldComparator());

        return items;
    }

    public void setShowArchive(boolean isShowArchive) {
        this.isShowArchive = isShowArchive;
    }

    private void share(YaEvent record)
    {
        if(onActionListener != null) {
            onActionListener.onShareListener(record);
        }
    }

    /**
     * Before each event, the separator for its publication year is added if no separator for that
     * year exists yet. A year's separator therefore sits where that year first appears, so
     * grouping under separators depends on the order of the input.
     */
    public void addItems(ArrayList<YaEvent> items) {
        for(YaEvent item: items) {
            int year = DateTimeHelper.pubDateToYear(item.getPubdate());
            YaEvent separator = makeSeparator(year);
            if(!alreadyHaveIt(separator)) {
                this.values.add(separator);
            }
            if(!alreadyHaveIt(item)) {
                this.values.add(item);
            }
        }

        notifyDataSetChanged();
        setSorryNoData(getFeedCount() == 0);
    }

    private void iGo(YaEvent record)
    {
        if(onActionListener != null) {
            onActionListener.onGoListener(record);
        }
    }

    private void vk(YaEvent record)
    {
        if(onActionListener != null) {
            onActionListener.onOpenVKLinkListener(record);
        }
    }

    private void fb(YaEvent record)
    {
        if(onActionListener != null) {
            onActionListener.onOpenFBLinkListener(record);
        }
    }

    private void onItemClick(YaEvent record)
    {
        if(onActionListener != null) {
            onActionListener.onItemClickListener(record);
        }
    }

    protected View getViewForDataItem(YaEvent item) {
        View converted;

        // Separator rows only show their title, the year, and get no click handlers.
        if(item.getType().intValue() == 5) {

            converted = getLayoutInflater().inflate(R.layout.row_ya_separator, null);

            TextView textViewTitle = (TextView) converted.findViewById(R.id.separator_year);
            textViewTitle.setText(item.getTitle());
        } else if(isShowArchive) {
            converted = getLayoutInflater().inflate(R.layout.row_ya_type1, null);

            TextView textViewTitle = (TextView) converted.findViewById(R.id.textViewYaTitle);
            textViewTitle.setText(item.getTitle());

            TextView date  = (TextView) converted.findViewById(R.id.ya_date);
            date.setText(DateTimeHelper.pubDateToDay(item.getPubdate()));

            TextView month  = (TextView) converted.findViewById(R.id.ya_date_mounth);
            month.setText(DateTimeHelper.pubDateToMonth(item.getPubdate()));

            TextView textViewSubTitle = (TextView) converted.findViewById(R.id.textViewYaSubTitle);
            textViewSubTitle.setText(item.getSubTitle());
        } else {
            converted = getLayoutInflater().inflate(R.layout.row_ya_type2, null);

            TextView textViewTitle = (TextView) converted.findViewById(R.id.textViewYaTitle);
            textViewTitle.setText(item.getTitle());

            TextView textViewSubTitle = (TextView) converted.findViewById(R.id.textViewYaSubTitle);
            textViewSubTitle.setText(item.getSubTitle());

            // An empty link hides its button; the click listener is still attached below, but a
            // button that is gone cannot be tapped.
            if(item.getFb_link().isEmpty()) {
                converted.findViewById(R.id.ya_fb).setVisibility(View.GONE);
            }

            if(item.getVk_link().isEmpty()) {
                converted.findViewById(R.id.ya_vk).setVisibility(View.GONE);
            }

            TextView date  = (TextView) converted.findViewById(R.id.ya_date);
            date.setText(DateTimeHelper.pubDateToDay(item.getPubdate()));

            TextView month  = (TextView) converted.findViewById(R.id.ya_date_mounth);
            month.setText(DateTimeHelper.pubDateToMonth(item.getPubdate()));

            ImageButton go = (ImageButton) converted.findViewById(R.id.ya_go);
            // An action_go value of 1 shows the green go icon; any other value shows the plain
            // icon.
            if(item.getAction_go().intValue() == 1) {
                go.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_go_green));
            } else {
                go.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_go));
            }

            // Every button gets its own listener that holds this row's event, so a click reports
            // the event the row was built for.
            YaEventsAdapter.IGoButtonListener iGoListener = new YaEventsAdapter.IGoButtonListener();
            iGoListener.setRecord(item);

            go.setOnClickListener(iGoListener);

            ImageButton share = (ImageButton) converted.findViewById(R.id.ya_share);

            YaEventsAdapter.ShareButtonListener sharelistener = new YaEventsAdapter.ShareButtonListener();
            sharelistener.setRecord(item);

            share.setOnClickListener(sharelistener);

            ImageButton vk = (ImageButton) converted.findViewById(R.id.ya_vk);
            YaEventsAdapter.VKButtonListener vklistener = new YaEventsAdapter.VKButtonListener();
            vklistener.setRecord(item);

            vk.setOnClickListener(vklistener);

            ImageButton fb = (ImageButton) converted.findViewById(R.id.ya_fb);
            YaEventsAdapter.FBButtonListener fblistener = new YaEventsAdapter.FBButtonListener();
            fblistener.setRecord(item);

            fb.setOnClickListener(fblistener);

            // Only type 1 events make the image view visible and request their picture, with the
            // square placeholder shown meanwhile.
            if(item.getType().intValue() == 1) {
                ImageView imageViewYaImage = (ImageView) converted.findViewById(R.id.imageViewYaImage);
                imageViewYaImage.setVisibility(View.VISIBLE);
                try {
                    Picasso.with(getContext()).load(item.getPicture()).placeholder(R.drawable.placeholder_100x100).into(imageViewYaImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A tap on the card anywhere outside the buttons reports the event through
            // onItemClickListener.
            CardView view = (CardView) converted.findViewById(R.id.card_view);
            YaEventsAdapter.CustomCardListener card = new YaEventsAdapter.CustomCardListener();
            card.setRecord(item);

            view.setOnClickListener(card);
        }
        return converted;
    }

    /**
     * Marker classes: getView tells synthetic rows apart from events only by these types.
     */
    private static class NoDataDummyClass {}
    private static class ProgressDummyClass {}
    public static class SearchDataDummyClass {
        private String searchTerm = "";

        public String getSearchTerm() {
            return searchTerm;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }
    }

    /**
     * onLastItemShown is called from getView when the last data row is shown, and onDataExists
     * from setSorryNoData.
     */
    public interface OnLastItemShownListener {

        void onLastItemShown();
        void onDataExists(boolean flag);

    }

    public interface OnActionListener {
        void onShareListener(YaEvent record);
        void onOpenVKLinkListener(YaEvent record);
        void onOpenFBLinkListener(YaEvent record);
        void onItemClickListener(YaEvent record);
        void onGoListener(YaEvent record);
    }

    /**
     * Each of these listener classes stores one event and forwards a click to the matching private
     * method; that method does nothing when no OnActionListener is set.
     */
    private class FBButtonListener implements View.OnClickListener {
        private YaEvent record;
        @Override
        public void onClick(View v) {
            fb(record);
        }
        public void setRecord(YaEvent record) {
            this.record = record;
        }
    }

    private class VKButtonListener implements View.OnClickListener {
        private YaEvent record;
        @Override
        public void onClick(View v) {
            vk(record);
        }
        public void setRecord(YaEvent record) {
            this.record = record;
        }
    }

    private class IGoButtonListener implements View.OnClickListener {
        private YaEvent record;
        @Override
        public void onClick(View v) {
            iGo(record);
        }
        public void setRecord(YaEvent record) {
            this.record = record;
        }
    }

    private class ShareButtonListener implements View.OnClickListener {
        private YaEvent record;
        @Override
        public void onClick(View v) {
            share(record);
        }
        public void setRecord(YaEvent record) {
            this.record = record;
        }
    }

    private class CustomCardListener implements View.OnClickListener {
        private YaEvent record;
        @Override
        public void onClick(View v) {
            onItemClick(record);
        }
        public void setRecord(YaEvent record) {
            this.record = record;
        }
    }

}
