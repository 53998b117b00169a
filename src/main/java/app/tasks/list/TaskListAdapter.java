/*
 * Adapter for the task list. Its rows are tasks (type 1), one optional expander (type 2) and tasks
 * being created (type 3). expandPosition is recomputed from each new list in createDiffCallback
 * and drives which rows can be counted, selected or moved. Items after the expander are hidden
 * unless selection mode is on. Clicks from the view holders pass straight to TaskListListener,
 * while long clicks also flip the item's selection.
 */
package app.tasks.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.ItemDiffCallback;
import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.List;

/**
 * Task list adapter
 */
public class TaskListAdapter extends SelectableListAdapter implements TaskViewHolder.TaskItemListener
{
	/**
	 * Task list listener interface
	 */
	public interface TaskListListener
	{
		void onItemBound(final XwTask task, final int any, final int size);
		void onItemClicked(final View view, final XwTask task, final int any);
		void onFlagClicked(final View view, final XwTask task, final int any, final boolean state);
		void onDoneClicked(final View view, final XwTask task, final int any, final boolean state);
		void onSelectionToggled(final View view, final XwTask task, final int any, final boolean state);
        void onItemTouched(final RecyclerView.ViewHolder holder, final View view, final XwTask task, final int any);
	}

	public boolean selectionMode;
	public final DateFormatter formatter;
	public final FileIconHelper contentHelper;
	public final TaskListListener listener;
	/**
	 * Index of the expander row, or -1 when the last list was empty.
	 */
	public int expandPosition;
	public long folderId;
	/**
	 * Set by the first long click, cleared by resetSelection.
	 */
	public boolean selectionStarted;
	
	/**
	 * Constructor
	 */
	public TaskListAdapter(final Context context, final TaskListListener listener)
	{
		super(context);
		this.listener = listener;
		this.contentHelper = new FileIconHelper();
		this.formatter = new DateFormatter();
	}
	
	public void setFolderId(final long folderId) {
		this.folderId = folderId;
	}

	public int getExpandPosition() {
		return this.expandPosition;
	}
	
	public XwTask getHeaderTask()
	{
		// Assumes a non-empty list; the first item is cast to XwTask.
		return (XwTask) this.getItem(0);
	}
	
	@Override
	public boolean isSelectionMode() {
		return this.selectionMode;
	}
	
	public void toggleSelectionMode()
	{
		this.selectionMode ^= true;
		// Every row is rebound because the item count and the expander icon both depend on
		// selection mode.
		this.notifyDataSetChanged();
	}
	
	/**
	 * Flips the selection of the item and returns its new state
	 */
	private boolean toggleSelection(int position)
	{
		boolean result = this.isSelected(position);
		this.setSelected(position, !result);
		return !result;
	}

	@Override
	public XwTask moveItemAndNotify(final int top, final int bottom, final boolean reversed)
	{
		// Refuses targets outside 0 to expandPosition - 1, so no task can be dropped onto or past
		// the expander. With the expander at 5, a move to 5 returns null.
		if (bottom < 0 || bottom >= this.expandPosition) {
			return null;
		}

		return (XwTask) super.moveItemAndNotify(top, bottom, reversed);
	}

	@Override
	public XwTask moveItem(final int top, final int bottom)
	{
		final XwTask task = (XwTask) super.moveItem(top, bottom);

        if (task != null && this.listener != null) {
			// Reports the moved task with its new index first and its old index second.
			this.listener.onItemBound(task, bottom, top);
		}

		return task;
	}

	@Override
	public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int type)
	{
		final View v;

		switch (type)
		{
			// expander row
			case 2: {
				v = inflater.inflate(R.layout.fragment_task_list_item_expand, parent, false);
				break;
			}
			// task being created
			case 3: {
				v = inflater.inflate(R.layout.fragment_task_list_item_new, parent, false);
				break;
			}
			default: {
				v = inflater.inflate(R.layout.fragment_task_list_item, parent, false);
				break;
			}
		}
		
		return new TaskViewHolder(this.context, type, v, this.folderId, this, this.contentHelper, this.formatter);
	}

	@Override
	public long getItemId(int position) {
		final XwTask task = (XwTask) this.getItem(position);
		// The id comes from the uid hash, so ids stay stable across reorders. Two uids with the
		// same hash would share an id.
		return task == null ? this.newStableId() : task.getUid().hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		final XwTask task = (XwTask) this.getItem(position);
		return task == null ? super.getItemViewType(position) : task.getType();
	}

	@Override
	public boolean isSelectable(int position) {
		final int type = this.getItemViewType(position);
		// Only plain tasks above the expander can be selected, and none can while expandPosition
		// is -1.
		return type == 1 && this.expandPosition >= 0 && position < this.expandPosition;
	}
	
	@Override
	public boolean isDraggable(int position) {
		return this.getItemViewType(position) == 1;
	}

	@Override
	public int getItemCount() {

		if (this.isSelectionMode() == true) {
			return super.getItemCount();
		}

		final int position = this.getExpandPosition();

		if (position < 0) {
			return super.getItemCount();
		}

		final XwTask task = this.getItems().size() <= position ? null : (XwTask) this.getItems().get(position);

		// hide the items behind a collapsed expander
		if (task != null && task.getType() == 2) {
			// Example: 10 items with the expander at 6 holding 3 children gives a count of 7, so
			// the expander is the last row bound.
			return super.getItemCount() - task.getChildCount();
		}

		return super.getItemCount();
	}
	
	@Override
	public void onItemClicked(final View view, final XwTask task, final int position)
	{
		if (this.listener != null) {
			this.listener.onItemClicked(view, task, position);
		}
	}

    @Override
    public void resetSelection() {
        super.resetSelection();
        // Cleared after the base reset so the next long click starts a new selection.
        selectionStarted = false;
    }
	
	@Override
	public void onItemLongClicked(final View view, final XwTask task, final int position)
	{
        if (!selectionStarted) {
            selectionStarted = true;
        }

		if (this.listener != null) {
			// The selection flips only when a listener exists, and the listener gets the new
			// state.
			final boolean state = this.toggleSelection(position);
			this.listener.onSelectionToggled(view, task, position, state);
		}
	}

	@Override
	public void onFlagClicked(final View view, final XwTask task, final int position, final boolean state)
	{
		if (this.listener != null) {
			this.listener.onFlagClicked(view, task, position, state);
		}
	}

    @Override
    public void onItemTouched(RecyclerView.ViewHolder holder, View view, XwTask savedState, int any) {
        if (this.listener != null) {
            this.listener.onItemTouched(holder, view, savedState, any);
        }
    }

    @Override
	public void onDoneClicked(final View view, final XwTask task, final int position, final boolean state)
	{
		if (this.listener != null) {
			this.listener.onDoneClicked(view, task, position, state);
		}
	}

	@Override
	public ItemDiffCallback createDiffCallback(final List newItems, final IXwDiffableItem oldTask, final IXwDiffableItem newTask)
	{
		// Kept so TaskDiffCallback can compare rows against the old expander position as well as
		// the new one.
		final int oldExpandPosition = this.expandPosition;

		if (newItems.isEmpty()) {
			this.expandPosition = -1;
		}
		else {

			// The loop does not stop early, so the last expander in the list wins. A non-empty
			// list without an expander keeps the previous value.
			for (int i = 0; i < newItems.size(); i++) {

				final XwTask task = (XwTask) newItems.get(i);

				if (task.getType() == 2) {
					this.expandPosition = i;
				}
			}
		}

		return new TaskDiffCallback(this.getItems(), newItems, this, oldExpandPosition);
	}
}
