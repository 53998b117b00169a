/*
 * Adapts XwContact items into selectable rows, creating a ContactViewHolder per row and acting as
 * each holder's click listener. A long-press turns on selection mode, toggles the pressed position
 * and reports the new checked state to the SelectionListener; resetSelection clears both.
 * setContactId stores an id and derives state from FolderTable for the current user, and the id is
 * handed to holders as they are created.
 */
package app.contacts2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.auth2.SessionManager;
import app.core.FileIconHelper;
import app.folder.FolderTable;
import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;

public class ContactListAdapter extends SelectableListAdapter implements ContactViewHolder.ContactListener {

    /**
     * The folder id
     */
    public long contactId;


    /**
     * The folder state
     */
    public int state;

    public interface SelectionListener {

        void onSelectionChanged(View view, XwContact contact, int position, boolean checked);

        void onItemLongPressed(View view, XwContact contact, int position);

    }

    public final FileIconHelper selectionTracker;

    public final SelectionListener listener;

    public ContactListAdapter(Context context, SelectionListener listener) {
        super(context);
        this.listener = listener;
        this.selectionTracker = new FileIconHelper();
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
        // The result of getCurrentUser() is dereferenced without a check, so a current user must
        // exist when this is called.
        this.state = FolderTable.getFolderType(contactId, SessionManager.getCurrentUser().getId(), 2L);
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_contact, parent, false);
        // The id is read when the holder is built, so holders created before a later setContactId
        // call keep the earlier id.
        return new ContactViewHolder(context, viewType, view, this.contactId, this, this.selectionTracker);
    }


    @Override
    public boolean isPositionSelected(int position) {
        return this.isSelected(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        XwContact contact = (XwContact) this.getItem(position);
        // Falls back to the base id when the position has no contact, otherwise uses the contact's
        // own id.
        return (contact == null) ? super.getItemId(position) : contact.getId();
    }

    @Override
    public void onItemClick(View view, XwContact contact, int position) {
        if (this.listener != null) {
            this.listener.onItemLongPressed(view, contact, position);
        }
    }

    @Override
    public void onItemLongClick(View view, XwContact contact, int position) {
        // activate selection mode (sticky on demand)
        if (!this.selectionMode) {
            // Once set, the flag stays true across further long-presses until resetSelection
            // clears it.
            this.selectionMode = true;
        }
        // handle selection
        if (this.listener != null) {
            // Toggling happens only when a listener exists; without one the mode is still switched
            // on but no position changes.
            boolean checked = this.toggleSelection(position);
            this.listener.onSelectionChanged(view, contact, position, checked);
        }
    }

    /**
     * @return checked value
     */
    private boolean toggleSelection(int position) {
        // E.g. for an unselected position checked is false, the position becomes selected and true
        // is returned.
        boolean checked = this.isPositionSelected(position);
        this.setSelected(position, !checked);
        return !checked;
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        // Cleared after the base reset so that the next long-press enters selection mode again.
        this.selectionMode = false;
    }

}
