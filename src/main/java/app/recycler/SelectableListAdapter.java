/*
 * Holds the adapter's dataset in a lazily created list and replaces it through a diff, with both
 * paths synchronized on one lock. applyUpdates diffs the current list against the new data, swaps
 * in the new list, replays the diff into the shared update callback and may scroll back to the
 * first inserted row.
 */
package app.recycler;

import android.content.Context;

import androidx.recyclerview.widget.DiffUtil;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableListAdapter extends BaseRecyclerAdapter {

    public List<IXwDiffableItem> items;
    /**
     * Guards the items reference; getItems takes it again inside applyUpdates, which works because
     * Java monitors are reentrant.
     */
    public final Object lock;

    /**
     * On while rows are being picked (started by a long press); while it is on, rows can be neither
     * dragged nor swiped.
     */
    public boolean selectionMode;


    public SelectableListAdapter(final Context context) {
        super(context);
        this.lock = new Object();
    }


    @Override
    public final void applyUpdates(final List<? extends IXwDiffableItem> data,
                                   final XwRecyclerView list, final IXwDiffableItem item,
                                   final IXwDiffableItem snapshot, boolean initial) {
        synchronized (lock) {
            // The diff must run before items is replaced, since createDiffCallback reads the old
            // list through getItems.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(createDiffCallback(data, item, snapshot));
            // The caller's list itself becomes the backing list, so later moves and removals
            // change it.
            this.items = (List<IXwDiffableItem>) data;
            setCount(data);
            callback.resetFirstInsertedPosition();
            result.dispatchUpdatesTo(callback);

            int startPosition = callback.getFirstInsertedPosition();

            // Example: if row 2 is the first inserted and row 5 is the first visible, the list
            // scrolls to row 2. A negative start, or one past the first visible row, leaves the
            // scroll alone.
            if (startPosition >= 0 && startPosition <= list.getFirstVisibleItemPosition()) {
                if (initial) {
                    list.scrollToPosition(startPosition);
                }
            }
        }
    }


    public boolean isSelectionMode() {
        return selectionMode;
    }


    /**
     * Provides the backing dataset.
     *
     * @return item list, created on first use
     **/
    @Override
    public final List<IXwDiffableItem> getItems() {
        synchronized (lock) {
            if (this.items == null) {
                return this.items = new ArrayList<>();
            }

            return this.items;
        }
    }
}
