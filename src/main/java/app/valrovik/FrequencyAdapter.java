/*
 * Supplies plain String labels to a dropdown, one per row of the platform's simple dropdown
 * layout; RecurrenceFragment fills it with its four frequency labels. Its own list, replaced by
 * setItems, backs getCount, getItem and getView, and its filter ignores the typed text and returns
 * every label, so an auto-complete field never narrows the choices.
 */
package app.valrovik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FrequencyAdapter extends ArrayAdapter {

    /**
     * Every element must be a String, since getItem and getView cast to it.
     */
    public final List items;
    public final Context context;
    public FrequencyAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;
        items = new ArrayList();
    }

    /**
     * Clears and refills the same list object and sends no change notification, so
     * RecurrenceFragment calls it before attaching the adapter.
     */
    public void setItems(List values) {
        items.clear();
        items.addAll(values);
    }

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    public Filter itemFilter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return (String) resultValue;
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Returns the full list whatever the constraint is, and publishResults only asks the
            // view to redraw.
            FilterResults filterResults = new FilterResults();
            filterResults.values = items;
            filterResults.count = items.size();
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int pos, View cView, ViewGroup parent) {
        FrequencyViewHolder holder;
        // Inflates a row and caches its text view in a holder only when no recycled row is passed
        // in.
        if(cView == null) {
            holder = new FrequencyViewHolder();
            cView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            holder.label = (TextView) cView.findViewById(android.R.id.text1);
            cView.setTag(holder);
        }
        else {
            holder = (FrequencyViewHolder) cView.getTag();
        }
        final String label = (String) items.get(pos);
        holder.label.setText(label);
        return cView;
    }

    public static class FrequencyViewHolder {
        public TextView label;
    }
}
