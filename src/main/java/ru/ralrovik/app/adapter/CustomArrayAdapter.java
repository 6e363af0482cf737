/*
 * Adapts a list of strings for a Spinner. The closed spinner shows the current string in a
 * spinner_item row. The drop-down list builds spinner_item_up rows, which pass the tapped position
 * to an OnCustomItemListener when one has been set.
 */
package ru.ralrovik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.ralrovik.app.R;

public class CustomArrayAdapter<T> extends ArrayAdapter<String>{
    private Context context;
    private List<String> objects;
    private OnCustomItemListener listener;

    /**
     * objects is the same list given to ArrayAdapter, so both read the same strings.
     */
    public CustomArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId,objects);
        this.objects = objects;
        this.context = context;
    }

    public void setListener(OnCustomItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = layoutInflater.inflate(R.layout.spinner_item_up, parent, false);
        TextView label = (TextView) row.findViewById(R.id.spiner_item);
        label.setText(objects.get(position));
        ItemClickListener listener = new ItemClickListener();
        listener.setRecord(position);
        // Only with an item listener set: a clickable row keeps the Spinner from selecting it.
        if (this.listener != null) {
            row.setOnClickListener(listener);
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Also ignores convertView. position must be inside objects, or get throws.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row=layoutInflater.inflate(R.layout.spinner_item, parent, false);
        TextView label=(TextView)row.findViewById(R.id.spinerItem);
        label.setText(objects.get(position));
        return row;
    }

    /**
     * Reads the adapter's listener field at click time, so replacing it later redirects clicks
     * from rows already shown.
     */
    private class ItemClickListener implements View.OnClickListener{
        private int position;

        @Override
        public void onClick(View v) {
            if(listener!=null){
                listener.onItemClicked(position);
            }
        }

        public void setRecord(int arg){
            position=arg;
        }
    }

    /**
     * Receives the drop-down position, counted from 0 in the same order as objects.
     */
    public interface OnCustomItemListener{
        void onItemClicked(int position);
    }
}
