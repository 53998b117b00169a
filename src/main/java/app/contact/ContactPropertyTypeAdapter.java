/*
 * A spinner adapter for contact labels that keeps its own items list in place of ArrayAdapter's
 * storage, so addAll, getItem, getCount and getView all go through items. Its filter returns the
 * full list for any text and converts a chosen label to its display name.
 */
package app.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactPropertyTypeAdapter extends ArrayAdapter {

    public static class ViewHolder {
        public TextView label;
    }

    public Filter filter = new Filter()
    {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((XwContactProperty.ContactLabel)resultValue).getDisplayName(false, context.getResources());
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {

            FilterResults results = new FilterResults();
            // Every query gets the whole list back; typed text never narrows it.
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            notifyDataSetChanged();
        }
    };
    public final List items;
    public final Context context;

    public ContactPropertyTypeAdapter(Context context)
    {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public void addAll(Object[] values) {
        // Replaces the contents instead of appending, and casts to a ContactLabel array, so any
        // other array type throws ClassCastException.
        setItems((XwContactProperty.ContactLabel[]) values);
    }

    public void setItems(XwContactProperty.ContactLabel... fields) {
        // setItems does not call notifyDataSetChanged itself.
        items.clear();
        items.addAll(Arrays.asList(fields));
    }

    @Override
    public XwContactProperty.ContactLabel getItem(int position) {
        return (XwContactProperty.ContactLabel) items.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Row views are recycled, and the ViewHolder is kept in the view's tag so the label lookup
        // happens only when a row is first inflated.
        if (convertView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            holder.label = (TextView)convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        XwContactProperty.ContactLabel contactLabel = (XwContactProperty.ContactLabel) items.get(position);
        // The label text is built with false as the first getDisplayName argument.
        holder.label.setText(contactLabel.getDisplayName(false, context.getResources()));

        return convertView;
    }
}
