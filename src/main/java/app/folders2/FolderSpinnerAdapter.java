/*
 * Shows folders in a spinner dropdown using the platform's simple dropdown row. Each name is
 * indented by folder level, and the row at selectedPosition is tinted. Rows are recycled through a
 * SpinnerViewHolder held in the row's tag, and setSelectedPosition repaints them. The attached
 * filter returns the full list for any text.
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

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.util.List;

import app.util2.ImageUtils;

public class FolderSpinnerAdapter extends ArrayAdapter {
	public final Context 	context;
	public final int 		layoutResId;
	public final List<IXwFolder> folders;
	public int				selectedPosition;
	public Filter			filter = new Filter() {

		// TODO: Filter implementieren

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return ((XwCloudFolder) resultValue).getName();
		}

		@Override
		public FilterResults performFiltering(CharSequence filterText) {
			// The filter text is ignored; the result always holds the whole list and its size.
			final FilterResults result = new FilterResults();

			// TODO: Filtern nach Name
			result.values = folders;
			result.count = folders.size();

			return result;
		}

		@Override
		public void publishResults(CharSequence filterText, FilterResults result) {
			notifyDataSetChanged();
		}
	};

	public FolderSpinnerAdapter(Context context, List folders) {
		super(context, android.R.layout.simple_spinner_dropdown_item, folders);
		this.context	= context;
		this.layoutResId	= android.R.layout.simple_spinner_dropdown_item;
		this.folders	= folders;
	}

	@Override
	public IXwFolder getItem(int position) {
		// A null or empty list gives null. Otherwise the position goes straight to List.get, which
		// throws when it is out of range.
		if (folders == null || folders.isEmpty()) {
			return null;
		}

		return folders.get(position);
	}

	public IXwFolder getSelectedFolder() {
		// selectedPosition starts at 0, so until setSelectedPosition is called this returns the
		// first folder.
		return this.getItem(selectedPosition);
	}

	public int findPosition(String id) {
		if (id == null) {
			// A null or unknown id maps to 0, the same as the first folder, so callers cannot tell
			// a miss from a match at the top.
			return 0;
		}

		int index = 0;
		for (IXwFolder folder : folders) {
			if (id.equals(folder.getIdString())) {
				return index;
			}
			index++;
		}

		return 0;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		SpinnerViewHolder holder;

		// A new row is inflated only when no recycled view is offered. The holder is stored in the
		// row's tag so it can be reused.
		if (row == null) {
			holder = new SpinnerViewHolder();
			final LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutResId, parent, false);
			holder.label = (TextView) row.findViewById(android.R.id.text1);
			row.setTag(holder);
		} else {
			holder = (SpinnerViewHolder) row.getTag();
		}

		final IXwFolder folder = getItem(position);
		row = bindFolderView(position, row, folder, holder);

		return row;
	}

	public final View bindFolderView(int position, View view, IXwFolder folder, SpinnerViewHolder holder) {
		// Einrückung je nach Ebene des Ordners
		String space = "";
		// Adds two spaces per level beyond the first. For example, getPosition() of 3 runs i = 1
		// and 2, giving four spaces, while 0 or 1 gives none.
		for (int i = 1; i < folder.getPosition(); i++) {
			space += "  ";
		}
		// Fixed row height of 38 dp, converted to pixels for this context.
		holder.label.setHeight(ImageUtils.dpToPx(38, context));
		holder.label.setText(space + folder.getName());
		// The background is set on every bind, so a recycled row does not keep an earlier selected
		// tint.
		view.setBackgroundColor(selectedPosition == position ? context.getColor(R.color.colorBackgroundSelected) : context.getColor(R.color.colorBackground));
		return view;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Repaints all rows so the old and new selected rows swap tint.
		notifyDataSetChanged();
	}

	public static class SpinnerViewHolder {
		public TextView label;
	}
}
