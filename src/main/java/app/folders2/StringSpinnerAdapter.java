/*
 * Shows strings in a spinner dropdown using the platform's simple dropdown row and highlights the
 * row at selectedPosition. Rows are recycled through an ItemViewHolder held in the row's tag, and
 * the filter returns every item regardless of the text.
 */
package app.folders2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melrolix.directbox.R;

import java.util.List;

public class StringSpinnerAdapter extends ArrayAdapter {
	public final Context 	context;
	public final int 		layoutResId;
	public List			items;
	public int				selectedPosition;

	public Filter filter = new Filter() {

		// TODO: Filter implementieren

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return (String) resultValue;
		}

		@Override
		public FilterResults performFiltering(CharSequence filterText) {
			// The filter text is ignored; all items and their count are returned.
			final FilterResults result = new FilterResults();

			// TODO: Filtern nach Name
			result.values = items;
			result.count = items.size();

			return result;
		}

		@Override
		public void publishResults(CharSequence filterText, FilterResults result) {
			notifyDataSetChanged();
		}
	};

	public StringSpinnerAdapter(Context context, List items) {
		super(context, android.R.layout.simple_spinner_dropdown_item, items);
		this.context = context;
		this.layoutResId = android.R.layout.simple_spinner_dropdown_item;
		this.items = items;
	}

	@Override
	public String getItem(int position) {
		// Any position outside 0 to size-1, such as -1, gives null instead of throwing.
		if (items == null || items.isEmpty() || position >= items.size() || position < 0) {
			return null;
		}

		return (String)items.get(position);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public String getSelectedItem() {
		// Returns null when selectedPosition is out of range, for example -1 or past the end.
		return this.getItem(selectedPosition);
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
		View row = convertView;
		ItemViewHolder holder = null;

		// Inflates a row only when nothing is recycled; otherwise it reuses the holder stored in
		// the tag.
		if (row == null) {
			holder = new ItemViewHolder();
			final LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutResId, parent, false);

			holder.label = (TextView) row.findViewById(android.R.id.text1);
			row.setTag(holder);
		} else {
			holder = (ItemViewHolder) row.getTag();
		}

		final String item = getItem(position);
		row = bindItemView(position, row, item, holder);

		return row;
	}

	public final View bindItemView(int position, View view, String item, ItemViewHolder holder) {
		// A null item from an out-of-range position leaves the label empty.
		holder.label.setText(item);
		// The background is set on every bind, so a recycled row loses an earlier selected tint.
		view.setBackgroundColor(selectedPosition == position ? context.getColor(R.color.colorBackgroundSelected) : context.getColor(R.color.colorBackground));
		return view;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Repaints the rows so the tint moves to the new selection.
		notifyDataSetChanged();
	}

	public static class ItemViewHolder {
		public TextView label;
	}
}
