/*
 * Base adapter for a feed list that mixes real items with marker rows: an optional search row at
 * position 0 and one trailing row that shows either loading or no data. getItem returns a marker
 * object for those positions, and getView picks a layout by the marker's class, leaving data rows
 * to the subclass's getViewForDataItem. append sorts incoming items, adds those whose nid is new
 * and recomputes the no-data flag. An OnLastItemShownListener hears whether data exists and when
 * the final data row is built.
 */
package ru.ralrovik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.ralrovik.app.R;
import ru.ralrovik.app.interfaces.NidRatingAccessorInterface;

public abstract  class FeedListAdapter<T extends NidRatingAccessorInterface> extends BaseAdapter {
    public static class SearchDataDummyClass{
        private String searchTerm = "";

        public String getSearchTerm() {
            return searchTerm;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }
    }

    /**
     * The same instance is returned whenever position 0 is the search row.
     */
    private SearchDataDummyClass searchTerm = new SearchDataDummyClass();
    protected SearchDataDummyClass getSearchTerm(){
        return searchTerm;
    }

    private static class NoDataDummyClass {
    }

    private static class ProgressDummyClass {
    }

    /**
     * The caller's list is stored by reference, so changes made through either side appear in
     * both.
     */
    protected final ArrayList<T> values;
    private LayoutInflater layoutInflater = null;

    protected LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    private final Context context;
    public Context getContext() {
        return context;
    }

    /**
     * downloadInProgress and sorryNoData together add at most one trailing row, and
     * hasSearchString adds the leading one.
     */
    private boolean downloadInProgress = false;
    private boolean sorryNoData = false;
    private boolean hasSearchString = false;

    public FeedListAdapter(Context context, ArrayList<T> values) {
        super();
        this.context = context;
        this.values = values;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private int specificLayoutIdForFirst = -1;
    public void setSpecificLayoutIdForFirst(int specificLayoutIdForFirst) {
        this.specificLayoutIdForFirst = specificLayoutIdForFirst;
    }

    public interface OnLastItemShownListener {
        void onLastItemShown();
        void onDataExists(boolean exists);
    }

    private OnLastItemShownListener onLastItemShownListener = null;
    public void setOnLastItemShownListener(OnLastItemShownListener onLastItemShownListener) {
        this.onLastItemShownListener = onLastItemShownListener;
    }

    /**
     * The listener gets the inverted flag, meaning data exists, and the list then redraws.
     */
    public void setSorryNoData(boolean sorryNoData) {
        this.sorryNoData = sorryNoData;
        if(onLastItemShownListener!=null){
            onLastItemShownListener.onDataExists(!this.sorryNoData);
        }
        notifyDataSetChanged();
    }

    public void invalidate(){
        setSorryNoData(getFeedCount()==0);
    }

    public void setHasSearchString(boolean hasSearchString) {
        this.hasSearchString = hasSearchString;
        notifyDataSetChanged();
    }

    protected void fireOnLastItemShownListener() {
        if (onLastItemShownListener != null) {
            onLastItemShownListener.onLastItemShown();
        }
    }

    public void setDownloadInProgress(boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
        notifyDataSetChanged();
    }

    /**
     * Scans the feed linearly and matches by nid, where two null nids also count as a match. An
     * append of m items to n therefore makes up to n times m comparisons.
     */
    protected boolean alreadyHaveIt(T newItem) {
        for(T item:getValues()){
            Integer nid = item.getNidAsInt();
            if(nid == null ? newItem.getNidAsInt() == null : nid.equals(newItem.getNidAsInt())){
                return true;
            }
        }
        return false;
    }

    /**
     * The incoming list is sorted in place, and new items go after the existing ones with no
     * re-sort of the whole feed. For example, existing nids [5,3] with new [4,5] of equal rating
     * sort to [5,4]; 5 is skipped, giving [5,3,4].
     */
    public void append(ArrayList<T> items) {

        for (T i : sortItems(items)) {
            if (!alreadyHaveIt(i)) {
                values.add(i);
            }
        }
        notifyDataSetChanged();
        setSorryNoData(getFeedCount()==0);
    }

    public void clear() {
        values.clear();
        notifyDataSetChanged();
        setSorryNoData(getFeedCount()==0);
    }

    @Override
    public int getCount() {
        return values.size() + getAdditionalItemsCount();
    }

    /**
     * For example, loading with a search row adds 2 rows, so three items give a getCount of 5.
     */
    public int getAdditionalItemsCount() {
        return (downloadInProgress || sorryNoData ? 1 : 0) + (hasSearchString ? 1 : 0);
    }

    public int getFeedCount(){
        return values.size();
    }

    public Object getItem(int pos) {
        Object ret = getAdditionalItemIfHave(pos);
        if (ret == null) {
            ret = values.get(getActualPositionForFeedItems(pos));
        }
        return ret;
    }

    /**
     * Returns the item with the smallest nid, or null when the feed is empty. Every nid must be
     * non-null, since the nids are unboxed to compare them.
     */
    public Object getLastNotFilteredItem() {
        T ret = getValues().size() == 0 ? null : getValues().get(0);
        for (T i : getValues()) {
            if (ret.getNidAsInt() > i.getNidAsInt()) {
                ret = i;
            }
        }
        return ret;
    }

    protected ArrayList<T> getValues() {
        return values;
    }

    /**
     * Any position past the feed items gives the trailing marker, which is NoData when sorryNoData
     * is set and Progress otherwise. With a search row and 3 items, position 0 is the search
     * marker, 1 to 3 are items 0 to 2, and 4 is the trailing marker.
     */
    public Object getAdditionalItemIfHave(int pos) {
        if ((pos == 0) && hasSearchString) {
            return getSearchTerm();
        }
        if ((hasSearchString ? pos - 1 : pos) >= getFeedCount()) {
            return sorryNoData ? new NoDataDummyClass() : new ProgressDummyClass();
        }
        return null;
    }

    /**
     * Subtracts the search row only. For a marker position the result is not a valid index into
     * values.
     */
    public int getActualPositionForFeedItems(int pos){
        return hasSearchString ? pos - 1 : pos;
    }

    /**
     * Indexes values directly, with no shift for the search row.
     */
    public T getFeedItem(int pos){
        return values.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    protected View getViewForProgressItem(){
        return layoutInflater.inflate(R.layout.row_loading_in_progress_layout, null);
    }

    protected View getViewForNoDataItem() {
        return layoutInflater.inflate(R.layout.row_no_data_layout, null);
    }

    protected View getViewForSearchDataItem() {
        return layoutInflater.inflate(R.layout.row_search_layout, null);
    }

    protected abstract View getViewForDataItem(T item);

    /**
     * convertView is ignored, so each call inflates a new row.
     */
    public View getView(int pos, View v, ViewGroup viewGroup) {
        Object oItem = getItem(pos);
        if (oItem instanceof ProgressDummyClass) {
            return getViewForProgressItem();
        } else if (oItem instanceof NoDataDummyClass) {
            return getViewForNoDataItem();
        } else if (oItem instanceof SearchDataDummyClass) {
            return getViewForSearchDataItem();
        } else {
            View currentView = getViewForDataItem((T) oItem);
            // Fires only when the last row is a data item, so it stays silent while a loading or
            // no-data row is showing.
            if (pos == (getCount() - 1)) {
                fireOnLastItemShownListener();
            }

            return currentView;
        }
    }

    protected ArrayList<T> sortItems(ArrayList<T> items){
        Collections.sort(items, new MultiFieldComparator());
        return items;
    }


    /**
     * Sorts by rating from high to low, then by nid from high to low. Items equal by their own
     * equals compare as 0. For example, ratings 5 and 3 put the 5 first, and equal ratings with
     * nids 7 and 9 put 9 first.
     */
    private static class MultiFieldComparator implements Comparator<NidRatingAccessorInterface> {

        @Override
        public int compare(NidRatingAccessorInterface object, NidRatingAccessorInterface object2) {
            int cmp = 0;
            if (!object.equals(object2)) {
                if (object2.getRating().compareTo(object.getRating()) ==0) {
                    if (object2.getNidAsInt().compareTo(object.getNidAsInt()) !=0) {
                        cmp = object2.getNidAsInt().compareTo(object.getNidAsInt());
                    }
                }else{
                    cmp= object2.getRating().compareTo(object.getRating());
                }
            }
            return cmp;
        }

        /**
         * Reports this comparator as unequal to every object, itself included.
         */
        @Override
        public boolean equals(Object object) {
            return false;
        }

    };
}
