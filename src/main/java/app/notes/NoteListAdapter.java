/*
 * Adapts note widgets to a RecyclerView list, creating NoteViewHolder rows and passing their
 * clicks and long clicks on to an outer AdapterListener. A long click switches on selection mode,
 * flips the row's selected state and reports the new state outward; resetSelection clears the
 * selection and leaves selection mode. Each new holder copies the current listId and sortMode, so
 * holders created before a later setListId call keep the old values. One FileIconHelper created
 * here is shared by every holder.
 */
package app.notes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import app.auth2.SessionManager;

import app.core.FileIconHelper;

import app.folder.FolderTable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

public class NoteListAdapter extends SelectableListAdapter implements NoteViewHolder.ItemActionListener {

    /** adapter listener object */
    public final AdapterListener listener;

    /**
     * A single instance, created in the constructor and handed to every holder this adapter
     * creates.
     */
    public final FileIconHelper selectionState;

    public long listId;

    public int sortMode;

    /**
     * adapter listener
     */
    public interface AdapterListener {

        /**
         * adapter item view click listener
         */
        void onItemClick(@NonNull View view, XwWidget data, int position);

        /**
         * adapter item view long click listener
         */
        void onItemSelectionChanged(@NonNull View view, XwWidget data, int position, boolean selected);
    }

    public NoteListAdapter(Context context, AdapterListener listener) {
        super(context);
        this.listener = listener;
        this.selectionState = new FileIconHelper();
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_note, parent, false);
        return new NoteViewHolder(context, viewType, view, listId, sortMode, this, selectionState);
    }

    public void setListId(long id) {
        this.listId = id;
        // sortMode comes from the folder table for this id and the current user's id, with 3 as
        // the last argument, so a current user must exist when this is called.
        this.sortMode = FolderTable.getFolderType(id, SessionManager.getCurrentUser().getId(), 3L);
    }

    /**
     * Flips the stored state and returns the new one; an unselected row becomes selected and true
     * is returned.
     */
    public boolean toggleSelection(int position) {
        boolean selected = isSelected(position);
        setSelected(position, !selected);

        return !selected;
    }

    @Override
    public long getItemId(int position) {
        XwWidget widget =(XwWidget) getItem(position);
        // A position with no widget gets its id from newStableId instead of a widget id.
        return widget == null ? newStableId() : widget.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares view type 1, which is also passed to each holder as its type.
        return 1;
    }

    @Override
    public void onItemClick(@NonNull View view, XwWidget data, int position) {
        if(listener == null) {
            return;
        }

        listener.onItemClick(view, data, position);
    }

    @Override
    public void onItemLongClick(View view, XwWidget data, int position) {
        // Selection mode is switched on even without a listener, but then the row's selection is
        // not toggled.
        if(!this.selectionMode) {
            // first mark list as in selection mode
            this.selectionMode = true;
        }

        if(listener == null) {
            return;
        }

        boolean selected = toggleSelection(position);
        listener.onItemSelectionChanged(view, data, position, selected);
    }

    /**
     * reset selection state
     */
    @Override
    public void resetSelection() {
        super.resetSelection();
        // Set after the base reset so the adapter also leaves selection mode.
        this.selectionMode = false;
    }
}
