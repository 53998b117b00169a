package app.recycler;

import android.content.Context;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.List;

/**
 * A selectable list whose rows can be swiped away (SwipeDeleteCallback, SwipeArchiveCallback).
 * While selectionMode is on no row can be swiped; a swipe removes the row through
 * removeItemWithResult, which gets the swipe direction (-1 START, 1 END) as its result.
 */
public abstract class BaseSelectableAdapter<T extends IXwDiffableItem> extends SelectableListAdapter {

    /**
     * Set once the first dataset has been applied; resetState clears the rows and the flag.
     */
    public boolean initialized;

    public BaseSelectableAdapter(final Context context) {
        super(context);
    }

    public boolean isSwipeable(final int position) {
        // A position with no item is never swipeable.
        return getItem(position) != null;
    }

    public boolean canSwipe(final int position, final int direction) {
        return !selectionMode && isSwipeable(position);
    }

    public void performSwipe(final int position, final int direction) {
        removeItemWithResult(position, direction);
    }

    /**
     * Counts the rows of a new dataset that hold content, into count (getCount, which the paging
     * list reads); every row counts unless a subclass says otherwise.
     */
    public void updateContentCount(final List<T> data) {
        count = data.size();
    }

    @Override
    public void setCount(final List<? extends IXwDiffableItem> data) {
        // updateContentCount runs after super.setCount, so its count is the one kept.
        super.setCount(data);
        // The cast is unchecked; a list of another item type fails only where a subclass reads it
        // as T.
        updateContentCount((List<T>) data);
        // Set for an empty dataset too.
        initialized = true;
    }

    public void resetState() {
        resetSelection();
        // Selection mode is turned off so rows can be swiped again; notifyDataSetChanged comes
        // last, after all state is cleared.
        selectionMode = false;
        clearItems();
        initialized = false;
        notifyDataSetChanged();
    }
}
