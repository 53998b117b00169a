/*
 * Backs a RecyclerView of folders by choosing a view type for each row, inflating the matching
 * layout and binding each row through FolderItemViewHolder. The holder calls back into this
 * adapter for clicks, check changes and selection state. The base adapter keeps the selection,
 * while this class keeps a single checked position and a check-mode flag and passes both into
 * every bind. Click and selection events go on to an optional FolderItemListener, which also
 * supplies permissions; without a listener, every permission is allowed.
 */
package app.folders2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.core.FileIconHelper;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.HashMap;
import java.util.List;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

public class FolderListAdapter extends SelectableListAdapter implements FolderItemViewHolder.FolderActionListener {
	/**
	 * One instance shared by every view holder this adapter creates.
	 */
	public final FileIconHelper      sharedState;
	public final long                contentType;
	public final FolderItemListener listener;
	/**
	 * Only one position can be checked at a time; -1 means none.
	 */
	public			int	 checkedPosition	= -1;
	public boolean checkMode;

	public FolderListAdapter(Context context, FolderItemListener listener, long contentType) {
		super(context);
		this.listener = listener;
		this.contentType = contentType;
		this.sharedState = new FileIconHelper();
		this.setHasStableIds(false);
	}

	@Override
	public void onItemClick(View v, IXwFolder item, int pos) {
		if (listener != null) {
			listener.onItemClicked(v, item, pos);
		}
	}

	@Override
	public void onBindItem(StatefulViewHolder holder, int index) {
		// The current selectedPosition and checkMode are handed to each bind, so a change to
		// either shows only on rows bound after it.
		IXwFolder item	= (IXwFolder) getItem(index);
		((FolderItemViewHolder) holder).bind(item, index, selectedPosition, checkMode, context.getResources());
	}

	@Override
	public boolean isItemChecked(int position) {
		return position == checkedPosition;
	}

	@Override
	public void onItemCheckedChanged(View v, IXwFolder item, int pos, boolean selected) {
		// The base-adapter selection is updated before the listener is told, so the listener
		// already sees the new state.
		setSelected(pos, selected);

		if (this.listener != null) {
			this.listener.onItemSelectionChanged(v, item, pos, selected);
		}
	}

	@Override
	public boolean isItemSelected(int position) {
		return isSelected(position);
	}

	@Override
	public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view;

		switch (viewType) {
			case 20:
				view = inflater.inflate(R.layout.list_item_folder_section, parent, false);
				break;
			case 21:
				view = inflater.inflate(R.layout.list_item_folder_header, parent, false);
				break;
			case 22:
				view = inflater.inflate(R.layout.list_item_folder_check, parent, false);
				break;
			default:
				view = inflater.inflate(R.layout.list_item_folder, parent, false);
				break;
		}

		// Every view type, including the default layout, uses the same holder class, which also
		// receives the view type.
		return new FolderItemViewHolder(context, viewType, view, this, sharedState, contentType);
	}

	//// Methoden nach außen ////////////////

	public void setFolders(List<IXwFolder> folders) {
		// Cleared before the items are replaced, so no old index carries over into the new list.
		selectedPosition = -1;
		this.setItems(folders);
	}

	public IXwFolder findFolderById(long id) {
		IXwFolder result = null;
		// Scans the whole list without stopping, so with duplicate IDs the last match wins.
		// Returns null when nothing matches.
		for (IXwFolder folder : (List<IXwFolder>) (List) getItems()) {
			if (folder.getId() == id) {
				result = folder;
			}
		}
		return result;
	}

	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}

	public void setCheckMode(boolean checkMode, boolean clear) {
		this.checkMode = checkMode;
		if (clear) {
			// The list is rebound only when clear is true. Otherwise the new flag takes effect as
			// rows are bound later.
			this.notifyDataSetChanged();
		}
	}

	public final void setFolderSelected(IXwFolder item, boolean selected) {
		if (positionsById == null) {
			positionsById = new HashMap<>();
		}
		// Finds the folder by equals among the current items. A folder that is not found gives -1.
		int position = getItems().indexOf(item);

		if (position < 0) {
			return;  // Nicht gefunden
		}

		setSelected(position, selected);
	}

	//// Methoden nach innen /////////////////

	@Override
	public XwModule.Permissions getPermissions() {
		if (listener != null) {
			return listener.getPermissions();
		}
		return XwModule.Permissions.allowAll();
	}

	@Override
	public long getItemId(int i) {
		IXwFolder item	= (IXwFolder) getItem(i);
		// A null item counts as ID 0, which falls into the generated-ID branch below.
		long itemId		= item == null ? 0L : item.getId();

		// Einträge ohne gültige ID erhalten eine erzeugte ID
		if (itemId <= 0L) {
			itemId = this.newStableId();
		}

		return itemId;
	}

	@Override
	public int getItemViewType(int position) {
		// Prüft, ob dies ein Header-Eintrag ist
		if (position == 0) {
			// Row 0 is always a header, whatever item sits there.
			return 21;
		}

		IXwFolder folder = (IXwFolder) getItem(position);

		int result;
		// Kalender-Einträge liefern ihren Typ selbst (Inhaltstyp 4)
		if (folder instanceof XwCalendar && contentType == 4L) {
			// For calendars, getPosition() supplies the view type. A value other than 20, 21 or 22
			// gets the default folder layout in onCreateViewHolder.
			result = ((XwCalendar) folder).getPosition();
		}
		// Kalender-Einträge liefern ihren Typ selbst (Inhaltstyp 15)
		else if (folder instanceof XwCalendar && contentType == 15L) {
			result = ((XwCalendar) folder).getPosition();
		} else {
			// Other folders use their own type. A null item falls back to the base adapter's type.
			result = folder == null ? super.getItemViewType(position) : folder.getType();
		}

		return result;
	}

	@Override
	public void onItemLongClick(View v, IXwFolder item, int pos) {
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindItem((StatefulViewHolder) holder, position);
	}

	@Override
	public void resetSelection() {
		super.resetSelection();
		selectionMode = false;
	}

	@Override
	public boolean isSelectionMode() {
		// Reports the check-mode flag, so selection mode follows setCheckMode.
		return checkMode;
	}

	//// Schnittstelle für Item-Events ///////////////////////////////////////////////////////////////////////////

	public interface FolderItemListener {
		void onItemSelectionChanged(View v, IXwFolder item, int pos, boolean selected);

		XwModule.Permissions getPermissions();

		void onItemClicked(View v, IXwFolder item, int pos);
	}

}
