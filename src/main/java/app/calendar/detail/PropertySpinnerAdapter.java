/*
 * Shows PropertyOption labels in a spinner-style list. The list is the adapter's own rather than
 * ArrayAdapter's storage, and getItem, getCount and getView all read it. Its Filter never narrows
 * the options, so a view that filters through it always offers the full list. Choosing an option
 * fills in that option's label.
 */
package app.calendar.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;

import java.util.ArrayList;
import java.util.List;

public class PropertySpinnerAdapter extends ArrayAdapter
{
    static class PropertyViewHolder
    {
        TextView label;
    }

    private final Context context;
    /**
     * Replaced by setItems, and read by every lookup in this adapter.
     */
    private final List<XwCalendarEventProperty.PropertyOption> items;

    public PropertySpinnerAdapter(Context context) {

        super(context, android.R.layout.simple_spinner_dropdown_item);

        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Does not notify observers. The list changes on screen only after the next
     * notifyDataSetChanged, for example when the filter publishes results.
     */
    public void setItems(List<XwCalendarEventProperty.PropertyOption> items)
    {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public XwCalendarEventProperty.PropertyOption getItem(int position)
    {
        // Throws for a position outside the list rather than returning null.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter()
    {
        return filter;
    }

    Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {

            // This label is the text written into the input when an option is chosen.
            return ((XwCalendarEventProperty.PropertyOption)resultValue).getLabel(context.getResources());
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The constraint is ignored: every call returns all current items, so typing never
            // hides an option.
            final FilterResults results = new FilterResults();

            results.values = items;
            results.count = items.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Only triggers a redraw; the results are not copied, since the adapter already reads
            // items directly.
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        PropertyViewHolder holder;

        // Rows are reused. A new view stores its label in a holder kept as the view's tag, and a
        // recycled view gets the holder back from the tag instead of searching for the label
        // again.
        if (convertView == null)
        {
            holder = new PropertyViewHolder();

            view = LayoutInflater.from(context).inflate(
                    android.R.layout.simple_spinner_dropdown_item,
                    parent, false);

            holder.label = view.findViewById(android.R.id.text1);

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (PropertyViewHolder)view.getTag();
        }

        XwCalendarEventProperty.PropertyOption item = items.get(position);

        // The label is resolved against the context's resources each time the row is shown.
        holder.label.setText(item.getLabel(context.getResources()));

        return view;
    }
}
