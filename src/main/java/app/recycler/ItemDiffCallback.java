/*
 * Tells DiffUtil how an old and a new list of IXwDiffableItem relate: items match by equals, and
 * contents match unless isContentChanged reports a change. An optional pinned item for each side
 * acts as a global switch: if they differ, no pair counts as the same item, so the update becomes
 * removal and re-insertion of every row. Null lists report a size of zero.
 */
package app.recycler;

import androidx.recyclerview.widget.DiffUtil;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.List;

public class ItemDiffCallback extends DiffUtil.Callback {

    public final List<? extends IXwDiffableItem> oldItems;
    public final List<? extends IXwDiffableItem> newItems;

    public final IXwDiffableItem pinnedOld;
    public final IXwDiffableItem pinnedNew;

    public ItemDiffCallback(List<? extends IXwDiffableItem> oldItems, List<? extends IXwDiffableItem> newItems) {
        this(oldItems, newItems, null, null);
    }

    public ItemDiffCallback(List<? extends IXwDiffableItem> oldItems, List<? extends IXwDiffableItem> newItems, IXwDiffableItem pinnedOld, IXwDiffableItem pinnedNew) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.pinnedOld = pinnedOld;
        this.pinnedNew = pinnedNew;
    }

    @Override
    public int getOldListSize() {
        return (oldItems == null) ? 0 : oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return (newItems == null) ? 0 : newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Handle pinned item moved
        if (pinnedOld != null && pinnedNew == null) return false;
        if (pinnedOld == null && pinnedNew != null) return false;
        // Pinned items that are both null, or equal on both sides, let the per-item comparison
        // run.
        if (pinnedOld != null && !pinnedOld.equals(pinnedNew)) return false;

        // Positions at or past the list end are read as null instead of throwing.
        IXwDiffableItem oldItem = oldItemPosition < oldItems.size() ? oldItems.get(oldItemPosition) : null;
        IXwDiffableItem newItem = newItemPosition < newItems.size() ? newItems.get(newItemPosition) : null;

        if (oldItem == null && newItem != null) return false;
        // Matching relies on the old item's equals; two null entries never count as the same item.
        if (oldItem != null) return oldItem.equals(newItem);
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        IXwDiffableItem oldItem = oldItemPosition < oldItems.size() ? oldItems.get(oldItemPosition) : null;
        IXwDiffableItem newItem = newItemPosition < newItems.size() ? newItems.get(newItemPosition) : null;

        if (oldItem == null && newItem != null) return false;
        if (oldItem != null && newItem == null) return false;
        // Contents match when isContentChanged is false; two null entries count as matching here,
        // unlike in areItemsTheSame.
        if (oldItem != null) return !oldItem.isContentChanged(newItem);
        return true;
    }

}
