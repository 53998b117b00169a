package app.recycler;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provides common adapter behavior for selectable recycler items.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {

    public boolean enabled;

    public final Context context;

    /**
     * Single focused row used by key navigation, separate from the multi-row selection in
     * positionsById.
     */
    public int selectedPosition;

    /**
     * Maps an item id to the position recorded when it was selected. It stays null until the first
     * setSelected call, and its size is the selected count.
     */
    public Map<Long, Integer> positionsById;

    /**
     * Set only by setCount. insertItem, moveItemAndNotify and removeItemAndNotify leave it
     * unchanged.
     */
    public int count;

    public final LayoutInflater inflater;

    public final AdapterUpdateCallback callback;


    public BaseRecyclerAdapter(final Context context) {
        this.callback = new AdapterUpdateCallback(this);
        this.context = context;
        // The context must be non-null, since the inflater comes from its system service.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // NO_POSITION is -1, so nothing is focused at first.
        this.selectedPosition = RecyclerView.NO_POSITION;
        // Must run before the adapter is attached. RecyclerView rejects this change once observers
        // are registered.
        setHasStableIds(true);
    }


    /**
     * Replaces the dataset with the given list and dispatches the changes.
     *
     * @param input new dataset
     * @param list recycler that may be scrolled to the first inserted position
     * @param updates item passed to the diff callback
     * @param snapshot item passed to the diff callback
     * @param initial whether scrolling is allowed when applying changes
     *
     * */
    public abstract void applyUpdates(final List<? extends IXwDiffableItem> input,
                                      final XwRecyclerView list, final IXwDiffableItem updates,
                                      final IXwDiffableItem snapshot, boolean initial);


    /**
     * Backing collection used by the adapter.
     *
     * @return mutable item collection
     * */
    public abstract List<IXwDiffableItem> getItems();


    /**
     * Binds the item at the given position to the holder.
     *
     * @param holder target view holder
     * @param position adapter position to bind
     */
    public void onBindItem(final StatefulViewHolder holder, final int position) {
        holder.bindState(getItem(position), position, selectedPosition, context.getResources());
    }


    /**
     * Returns the item at the given position.
     *
     * @param position list position
     * @return adapter item or null when the position is out of range
     *
     * */
    public IXwDiffableItem getItem(final int position) {
        // Out-of-range positions yield null rather than an index exception. getSelectedItems
        // relies on this to skip positions that no longer exist.
        if ((position >= 0) && (position < getItemCount())) {
            return getItems().get(position);
        }

        return null;
    }


    /**
     * Returns the enabled flag.
     *
     * */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Returns whether a position can be focused.
     *
     * @param position adapter position
     *
     * */
    public boolean isFocusable(final int position) {
        return true;
    }


    /**
     * Returns whether a position can take part in selection and key navigation.
     *
     * @param position adapter position
     *
     * */
    public boolean isSelectable(final int position) {
        return true;
    }


    /**
     * Returns whether the item at the given position is selected.
     *
     * @param position adapter position
     *
     * */
    public final boolean isSelected(final int position) {
        // Nothing has been selected yet.
        if (positionsById == null) {
            return false;
        }

        // An entry counts only when its recorded position still equals the asked position.
        Integer selected = positionsById.get(getItemId(position));
        return selected != null && selected == position;
    }

    public void setSelected(final int position, final boolean selected) {
        if (positionsById == null) {
            positionsById = new HashMap<>();
        }

        long id = getItemId(position);
        // Any earlier entry for this id is dropped first, so passing false clears it.
        Integer oldPosition = positionsById.remove(id);

        if (selected) {
            // Non-selectable positions stay unselected even when selected is true.
            if (isSelectable(position)) {
                positionsById.put(id, position);
            }
        }

        // The row is redrawn whether or not the entry changed.
        notifyItemChanged(position);
    }


    /**
     * Returns the currently selected index.
     *
     * @return selected index or RecyclerView.NO_POSITION
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }


    /**
     * Marks the currently selected index.
     *
     * @param position position to select
     * */
    public void setSelectedPosition(final int position) {
        // Positions outside [0, count) are ignored without any notification.
        if (position >= 0 && position < getItemCount()) {
            // The old row is redrawn only while it is still inside the list, for example not after
            // a removal shrank it.
            int oldSelected = (selectedPosition >= 0 && selectedPosition < getItemCount())
                    ? selectedPosition
                    : RecyclerView.NO_POSITION;

            selectedPosition = position;

            if (oldSelected >= 0) {
                notifyItemChanged(oldSelected);
            }

            notifyItemChanged(position);
        }
    }

    public void scrollToPositionAndClick(View widget, int position) {
        if (widget instanceof XwRecyclerView) {
            XwRecyclerView list = (XwRecyclerView) widget;
            if (list.getLayoutManager() != null) {
                // The scroll is only requested here. The click happens only if a holder for the
                // row is already attached.
                list.getLayoutManager().scrollToPosition(position);
                RecyclerView.ViewHolder viewHolder = list.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    viewHolder.itemView.performClick();
                }
            }
        }
    }


    /**
     * Returns whether a position can be dragged.
     *
     * @param position adapter position
     * */
    public boolean isDraggable(final int position) {
        return true;
    }


    /**
     * Returns whether a position can be moved.
     *
     * @param from from adapter position
     * @param to to adapter position
     * */
    public boolean canMove(final int from, final int to) {
        return true;
    }


    /**
     * Moves an item and notifies the adapter.
     *
     * @param from move from adapter position
     * @param to target move adapter position
     *
     * @return moved item
     * */
    public IXwDiffableItem moveItem(final int from, final int to) {
        return moveItemAndNotify(from, to, true);
    }


    /**
     * Moves an item from one position to another.
     *
     * @param from move from adapter position
     * @param to target move adapter position
     * @param callback if true notify hosting RecyclerView
     * */
    public IXwDiffableItem moveItemAndNotify(int from, int to, boolean callback) {
        int currentPosition = getItemCount();
        IXwDiffableItem item = null;
        // Both indexes must lie in [0, count). Otherwise the list is unchanged and null is
        // returned.
        if (from < 0 || from >= currentPosition || to < 0 || to >= currentPosition) {
            return item;
        }

        // Focus follows the moved item.
        if (selectedPosition == from) {
            selectedPosition = to;
        }

        // From 1 to 3 in [A,B,C,D,E], removing gives [A,C,D,E] and inserting at 3 gives
        // [A,C,D,B,E]. B ends at index 3, matching notifyItemMoved(1, 3).
        item = getItems().remove(from);
        getItems().add(to, item);

        if (callback) {
            notifyItemMoved(from, to);
        }

        return item;
    }

    public IXwDiffableItem removeItem(final int position) {

        return removeItemAt(position, true);
    }


    /**
     * Removes an item at the given position and notifies the adapter.
     *
     * @param position item position
     * @param result passed on, not used
     * */
    public IXwDiffableItem removeItemWithResult(final int position, final int result) {
        return removeItemAndNotify(position, result, true);
    }


    /**
     * Removes an item at the given position.
     *
     * @param position item position
     * @param callback whether to notify
     * */
    public IXwDiffableItem removeItemAt(final int position, boolean callback) {
        return removeItemAndNotify(position, 0, callback);
    }


    /**
     * Removes an item at the given position.
     *
     * @param position item position
     * @param result not used
     * @param callback whether to notify
     * */
    public IXwDiffableItem removeItemAndNotify(final int position, int result, boolean callback) {
        // An out-of-range position leaves the list untouched and returns null.
        if (position >= 0 && position < getItemCount()) {
            if (selectedPosition == position) {
                selectedPosition = RecyclerView.NO_POSITION;
            }

            // This runs while the item still exists. It notifies a change at position even when
            // callback is false.
            setSelected(position, false);

            IXwDiffableItem item = getItems().remove(position);
            if (callback) {
                notifyItemRemoved(position);
            }

            return item;
        }

        return null;
    }


    /**
     * Replaces the current dataset without notifying the adapter.
     *
     * @param data replacement dataset
     * */
    public void setItems(List<? extends IXwDiffableItem> data) {
        // Nothing is notified here, so the caller must refresh the view. count becomes the size of
        // data.
        clearItems();
        addItems(data);
    }


    public void setCount(final List<? extends IXwDiffableItem> data) {
        // data must be non-null.
        this.count = data.size();
    }


    /**
     * Returns a diff callback between the current items and the given ones.
     *
     * @param items new dataset
     * @param item item passed to the diff callback
     * @param previous item passed to the diff callback
     * */
    public ItemDiffCallback createDiffCallback(final List<? extends IXwDiffableItem> items,
                                               final IXwDiffableItem item, final IXwDiffableItem previous) {
        // The old list is the current backing list, compared against items.
        return new ItemDiffCallback(getItems(), items, item, previous);
    }


    /**
     * Inserts an item at the given index and notifies the adapter.
     * */
    public int addItem(IXwDiffableItem child, final int index) {

        return insertItem(child, index, true);
    }


    public void selectAll() {
        if (getItemCount() == 0) {
            return;
        }

        // Each row is notified on its own, and setSelected skips non-selectable rows.
        for (int i = 0; i < getItemCount(); i++) {
            setSelected(i, true);
        }
    }

    /**
     * Returns selected items from selection state.
     *
     * @return selected data
     * */
    public final List<IXwDiffableItem> getSelectedItems() {
        if (positionsById == null || positionsById.isEmpty()) {
            // A new list on every call, so changing it never alters the selection.
            return new ArrayList<>();
        }

        List<IXwDiffableItem> result = new ArrayList<>();
        // Order follows the map's iteration, not adapter position.
        for (Map.Entry<Long, Integer> entry : positionsById.entrySet()) {
            IXwDiffableItem item = getItem(entry.getValue());
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    public final long newStableId() {
        // Masking clears the sign bit, so the result lies in [0, Long.MAX_VALUE].
        return (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    }


    /**
     * Flips select-all state for the full dataset.
     *
     * @return number of selected rows
     * */
    public int toggleSelectAll() {
        if (getItemCount() == 0) {
            return 0;
        }

        // Only a full selection is cleared. A partial one is extended to all rows.
        if (getSelectedCount() == getItemCount()) {
            clearSelections();
            return 0;
        }

        selectAll();

        // This can be less than the item count when some rows are not selectable.
        return getSelectedCount();
    }


    /**
     * Returns the size of the list last passed to setCount.
     *
     * @return counter
     * */
    public int getCount() {
        return this.count;
    }


    /**
     * Clears the selection and the selected position.
     * */
    public void resetSelection() {
        clearSelections();
        // Cleared rows are redrawn by clearSelections. The focus reset itself redraws nothing.
        selectedPosition = RecyclerView.NO_POSITION;
    }


    /**
     * Applies a new dataset and allows scrolling to the first inserted item.
     *
     * @param data new dataset
     * @param list recycler to scroll
     * */
    public final void updateItems(final List<? extends IXwDiffableItem> data, final XwRecyclerView list) {
        applyUpdates(data, list, null, null, true);
    }


    /**
     * Applies a new dataset.
     *
     * @param data new dataset
     * @param list recycler to scroll
     * @param animate whether scrolling to the first inserted item is allowed
     * */
    public final void updateItemsWithScroll(final List<? extends IXwDiffableItem> data, final XwRecyclerView list,
                                            boolean animate) {
        applyUpdates(data, list, null, null, animate);
    }



    public void clearItems() {
        getItems().clear();
    }

    public void addItems(List<? extends IXwDiffableItem> source) {
        // count becomes the size of source alone. After appending to a non-empty list it is
        // smaller than getItemCount.
        setCount(source);
        getItems().addAll(source);
    }

    public int insertItem(IXwDiffableItem item, int index, boolean callback) {
        // index may equal the count, which appends. An invalid index inserts nothing and returns
        // the current count.
        if (index < 0 || index > getItemCount()) {
            return getItemCount();
        }

        getItems().add(index, item);
        if (callback) {
            notifyItemInserted(index);
        }

        return getItemCount();
    }

    public final int getSelectedCount() {
        if (positionsById == null) return 0;

        return positionsById.size();
    }

    public void clearSelections() {
        if (positionsById == null || positionsById.isEmpty()) {
            return;
        }

        // Positions are copied before clearing, so rows rebound by the notifications already see
        // themselves as unselected.
        List<Integer> removed = new ArrayList<>();

        for (java.util.Map.Entry<Long, Integer> entry : positionsById.entrySet()) {
            removed.add(entry.getValue());
        }

        positionsById.clear();

        for (Integer currentPosition : removed) {
            notifyItemChanged(currentPosition);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder must be a StatefulViewHolder, otherwise the cast throws ClassCastException.
        onBindItem((StatefulViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(getItem(position));
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // From NO_POSITION (-1), pressing down lands on row 0.
            int i = selectedPosition;
            while (!isSelectable(++i) && i < getItemCount()) ;

            if (i < getItemCount() && isSelectable(i)) {
                setSelectedPosition(i);
                scrollToPositionAndClick(v, selectedPosition);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            int i = selectedPosition;
            while (!isSelectable(--i) && i > 0) ;

            if (i >= 0 && isSelectable(i)) {
                setSelectedPosition(i);
                scrollToPositionAndClick(v, selectedPosition);
                return true;
            }
        }
        // Keys other than up and down are left for the caller.
        return false;
    }
}
