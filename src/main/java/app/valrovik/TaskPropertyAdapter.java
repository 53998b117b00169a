/*
 * Feeds task property categories to a dropdown from the adapter's own list, which getItem,
 * getCount and getView all read instead of the base adapter's storage. Its filter ignores the
 * typed text and always offers every category, turning a chosen one into its display name.
 */
package app.valrovik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;

import java.util.ArrayList;
import java.util.List;

public class TaskPropertyAdapter extends ArrayAdapter<XwTaskProperty.Category> {
    private final Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((XwTaskProperty.Category) resultValue).getDisplayName(context.getResources());
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The constraint is ignored: the results are the whole list itself, not a copy.
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Publishing only notifies observers, since filtering never changes the list.
            notifyDataSetChanged();
        }
    };

    public static class LabelHolder {
        public TextView label;
    }

    private final Context         context;
    private final List<XwTaskProperty.Category> items;

    public TaskPropertyAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Replaces the contents in place without notifying, so shown views change only at the next
     * notification.
     */
    public void replaceItems(List<XwTaskProperty.Category> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public XwTaskProperty.Category getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelHolder holder;
        View itemView;

        // A new row caches its label in a holder stored as the view's tag; a recycled row reuses
        // that holder and skips the lookup.
        if (convertView == null) {
            holder = new LabelHolder();
            itemView = LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            holder.label = itemView.findViewById(android.R.id.text1);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (LabelHolder) itemView.getTag();
        }
        XwTaskProperty.Category item = items.get(position);
        holder.label.setText(item.getDisplayName(context.getResources()));
        return itemView;
    }
}
