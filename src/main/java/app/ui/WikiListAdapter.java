/*
 * Adapter for the wiki list that tracks one expanded row and, separately, a selection.
 * getItemViewType returns 2 only at expandedPosition, so changing that index and notifying the old
 * and new rows makes them rebind with the expanded or collapsed layout through a fresh
 * WikiItemViewHolder. Long clicks turn on selectionMode and flip the row's selection. isExpanded,
 * which the holders use for highlighting, reports that selection rather than expandedPosition.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;

import app.core.DateFormatter;
import app.core.FileIconHelper;

public class WikiListAdapter extends SelectableListAdapter implements WikiItemViewHolder.Listener {
    public final Listener callback;
    /**
     * -1 means no row is expanded; at most one position holds the expanded type at a time.
     */
    public int expandedPosition = -1;
    public final FileIconHelper helper;
    public final DateFormatter selectionHelper;

    public interface Listener {
        void onItemClicked(View view, XwWikiItem xwWikiItem, int i);

        void onSelectionChanged(View view, XwWikiItem xwWikiItem, int i, boolean z);
    }

    public WikiListAdapter(Context context, Listener callback) {
        super(context);
        this.callback = callback;
        this.helper = new FileIconHelper();
        this.selectionHelper = new DateFormatter();
    }

    @Override // app.recycler.SelectableListAdapter
    public void resetSelection() {
        super.resetSelection();
        this.selectionMode = false;
    }

    // toggles the expanded item and refreshes the old and new positions
    @Override // app.ui.WikiItemViewHolder.Listener
    public void onItemClick(View view, XwWikiItem item, int position) {
        // Nothing changes when no callback is set. Example: with row 3 expanded, clicking 5 sets 5
        // and refreshes 5 and 3; clicking 5 again sets -1 and refreshes 5.
        Listener listener = this.callback;
        if (listener != null) {
            int previous = this.expandedPosition;
            if (previous == position) {
                this.expandedPosition = -1;
            } else {
                this.expandedPosition = position;
            }
            notifyItemChanged(position);
            int current = this.expandedPosition;
            if (previous != current) {
                notifyItemChanged(previous);
            }
            listener.onItemClicked(view, item, position);
        }
    }

    @Override // app.ui.WikiItemViewHolder.Listener
    public void onItemLongClick(View view, XwWikiItem item, int position) {
        if (!this.selectionMode) {
            this.selectionMode = true;
        }
        if (this.callback != null) {
            // The returned value is the row's new selected state, which is passed on to the
            // callback.
            boolean toggled = toggleSelection(position);
            this.callback.onSelectionChanged(view, item, position, toggled);
        }
    }

    private boolean toggleSelection(int position) {
        // isExpanded reads isSelected, so this flips the selection and returns it: an unselected
        // row becomes selected and reports true.
        boolean selected = isExpanded(position);
        setSelected(position, !selected);
        return !selected;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 2) {
            view = this.inflater.inflate(R.layout.list_item_wiki_expanded, parent, false);
        } else {
            view = this.inflater.inflate(R.layout.list_item_wiki, parent, false);
        }
        return new WikiItemViewHolder(this.context, viewType, view, this, this.helper, this.selectionHelper);
    }

    @Override // app.ui.WikiItemViewHolder.Listener
    public boolean isExpanded(int position) {
        return isSelected(position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int position) {
        XwWikiItem item = (XwWikiItem) getItem(position);
        if (item == null) {
            // Rows with no item fall back to the base id; others use the item's own id.
            return super.getItemId(position);
        }
        return item.getId();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        if (position == this.expandedPosition) {
            return 2;
        }
        return 1;
    }
}
