/*
 * Adapts a list of folders for a spinner-style dropdown. Each row shows the folder name indented
 * by nesting depth, and the row at selectedPosition is highlighted. getView recycles rows through
 * a ViewHolder kept in the view's tag and hands binding to bindItemView. The filter passes the
 * full items list through for any constraint and renders a chosen result by its folder name.
 * Callers move the highlight with setSelectedPosition and find a row's index from an id string
 * with indexOfItemKey.
 */
package app.folders2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;

import app.util2.ImageUtils;

import java.util.List;

/**
 * getCount and getItem read the items field rather than the superclass copy, so binding and the
 * filter work on the same list.
 */
public class FolderAdapter extends ArrayAdapter {
    public final Context context;
    public final int itemLayoutResId;

    public List items;
    /**
     * This is the row index drawn with the selected background. It starts at 0, so the first row
     * is highlighted until setSelectedPosition is called.
     */
    public int selectedPosition;

    public FolderAdapter(final Context context,
                         final List<? extends IXwFolder> items) {
        super(context, android.R.layout.simple_spinner_dropdown_item, items);
        this.context = context;
        this.itemLayoutResId = android.R.layout.simple_spinner_dropdown_item;

        // Save the list of data
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(final int position,
                        @Nullable final View convertView,
                        @NonNull final ViewGroup parent) {
        ViewHolder viewHolder = null;
        View rowView = convertView;

        // Is this element newly created? (This is going to tell us if we must create a view holder instance)
        final boolean bNewElement = rowView == null;

        if (bNewElement) {
            viewHolder = new ViewHolder();

            // Create a new row view
            rowView = LayoutInflater.from(context).inflate(itemLayoutResId, parent, false);

            // Keep references to child views
            viewHolder.label = rowView.findViewById(android.R.id.text1);

            // Set the tag of the row
            rowView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was set as its tag when it was first
            // inflated.
            viewHolder = (ViewHolder) rowView.getTag();
        }

        return bindItemView(position, rowView, getItem(position), viewHolder);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public final Filter filter = new CustomFilter();

    private class CustomFilter extends android.widget.Filter {

        @Override
        public CharSequence convertResultToString(final Object resultValue) {
            return ((IXwFolder) resultValue).getName();
        }

        @Override
        public FilterResults performFiltering(final CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Every constraint yields the whole items list; publishResults then only asks the view
            // to redraw.
            filterResults.values = items;
            filterResults.count = items.size();
            return filterResults;
        }

        @Override
        public void publishResults(final CharSequence constraint,
                                   final FilterResults results) {
            notifyDataSetChanged();
        }
    }

    private View bindItemView(int position,
                              @NonNull View view,
                              final IXwFolder item,
                              final ViewHolder viewHolder) {
        // 1. Bind label, indented by nesting depth
        String itemText = "";
        // Adds two spaces per nesting level below the top. For example, getPosition() 3 runs the
        // loop for i = 1 and 2, giving four leading spaces, while 0 or 1 gives none.
        for (int i = 1; i < item.getPosition(); i++) {
            itemText += "  ";
        }
        itemText += item.getName();
        // Row height is fixed at 38dp, converted to pixels for this context.
        viewHolder.label.setHeight(ImageUtils.dpToPx(38, context));
        viewHolder.label.setText(itemText);

        // 2. Selected
        view.setBackgroundColor(selectedPosition == position ?
                                        context.getColor(R.color.colorBackgroundSelected) :
                                        context.getColor(R.color.colorBackground));

        return view;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Nullable
    @Override
    public IXwFolder getItem(int position) {
        // A null or empty list yields null instead of throwing. On a non-empty list, an
        // out-of-range position still throws from List.get.
        return this.items == null || this.items.isEmpty() ? null : (IXwFolder) this.items.get(position);
    }

    public IXwFolder getSelectedItem() {
        return getItem(selectedPosition);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws so the old and new rows swap backgrounds.
        notifyDataSetChanged();
    }

    public int indexOfItemKey(String itemKey) {
        // Returns the zero-based index of the first folder whose id string equals itemKey. A null
        // key and no match both give 0, the first row.
        if (itemKey == null) return 0;
        int result = 0;
        for (IXwFolder each : (List<IXwFolder>) items) {
            if (itemKey.equals(each.getIdString())) {
                return result;
            } else {
                result++;
            }
        }
        return 0;
    }

    public static class ViewHolder {
        public TextView label;
    }
}
