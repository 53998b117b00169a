/*
 * Read-only counterpart of the edit adapter. setContact flattens the sections from
 * getSections(false) into rows using the contact's plain getters, so nothing is added to the
 * contact, and each row is shown by a ContactPropertyViewHolder2 built with the given mode. Row
 * clicks come back through onItemClick and go to the optional listener. getItemViewType and
 * onCreateViewHolder share the codes 33 for the loader, 1 for the name layout and any other value
 * for the default property layout.
 */
package app.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.FileIconHelper;
import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ContactPropertyAdapter extends SelectableListAdapter implements ContactPropertyViewHolder2.PropertyClickCallback, DividerDecoration.OffsetProvider {

    public final OnPropertyActionListener listener;
    /**
     * Passed unchanged into every holder. The adapter itself never branches on it.
     */
    public final int mode;
    public final FileIconHelper pool;
    public XwContact contact;
    /**
     * Holds the section list, not the rows. It is null until setContact runs, and while it is null
     * every row shows the loader.
     */
    public List properties;

    public ContactPropertyAdapter(Context context, OnPropertyActionListener listener, int mode) {
        super(context);
        this.listener = listener;
        this.mode = mode;
        this.pool = new FileIconHelper();
    }


    /**
     * Sets the current contact on each bind, because a reused holder keeps the contact it was
     * created with.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindItem(StatefulViewHolder holder, int position) {
        ((ContactPropertyViewHolder2) holder).setContact(contact);
        super.onBindItem(holder, position);
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Only codes 33 and 1 have their own layouts. The 17 that getItemViewType returns for list
        // entries lands in the default branch.
        switch (viewType) {
            default:
                v = inflater.inflate(R.layout.list_item_contact_property, parent, false);
                break;
            case 33:
                v = inflater.inflate(R.layout.list_item_loader, parent, false);
                break;
            case 1:
                v = inflater.inflate(R.layout.list_item_contact_name, parent, false);
                break;
        }
        return new ContactPropertyViewHolder2(context, viewType, v, contact, mode, this, pool);
    }

    public void setContact(XwContact contact, XwRecyclerView recyclerView) {
        this.contact = contact;
        this.properties = contact == null
                ? new ArrayList()
                : contact.getSections(false);
        List propertiesToAdd = new ArrayList();
        for (XwContact.Section s : (List<XwContact.Section>) properties) {
            // Sections 4 and 2 each get one placeholder property that carries the section type.
            // The other listed sections add every entry the contact already has. Section 3, which
            // the edit adapter turns into a row, adds nothing here.
            switch (s.getType()) {
                case 16:
                    if (contact != null) {
                        propertiesToAdd.addAll(contact.getDates());
                    }
                    break;
                case 4:
                case 2:
                    XwContactProperty name = new XwContactProperty();
                    name.setType(s.getType());
                    propertiesToAdd.add(name);
                    break;
                case 17:
                    if (contact != null) {
                        propertiesToAdd.addAll(contact.getEmails());
                    }
                    break;
                case 19:
                    if (contact != null) {
                        propertiesToAdd.addAll(contact.getNumbers());
                    }
                    break;
                case 22:
                    if (contact != null) {
                        propertiesToAdd.addAll(contact.getAddresses());
                    }
                    break;
                case 18:
                    if (contact != null) {
                        propertiesToAdd.addAll(contact.getUrls());
                    }
                    break;
            }
        }
        this.updateItems(propertiesToAdd, recyclerView);
    }

    @Override
    public int getOffset(int position) {
        // The divider below the first row starts at the padding edge. Later dividers are inset by
        // the defaultBorder dimension, converted to int pixels.
        if (position == 0) {
            return 0;
        }
        return (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onItemClick(View sender, XwContactProperty property, int position) {
        // Clicks are dropped when no listener was given.
        if (listener != null) {
            listener.onPropertyAction(sender, property, position);
        }
    }

    public interface OnPropertyActionListener {
        void onPropertyAction(View sender, XwContactProperty item, int position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its property's id. A null slot falls back to the base adapter's id.
        final XwContactProperty m = (XwContactProperty) getItem(position);
        if (m == null) {
            return super.getItemId(position);
        }
        return m.getId();
    }

    @Override
    public int getItemViewType(int position) {
        if (properties == null) {
            return 33;
        }
        final XwContactProperty m = (XwContactProperty) getItem(position);
        if (m == null) {
            return 1;
        }
        // Unlike the edit adapter, type 4 rows get code 17 and the default layout, and type 2 and
        // unlisted types fall to the name layout (1).
        switch (m.getType()) {
            default:
                return 1;
            case 22:
                return 17;
            case 4:
            case 19:
            case 17:
            case 18:
            case 16:
                return 17;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Every holder comes from onCreateViewHolder as a StatefulViewHolder, so binding always
        // goes through onBindItem above.
        onBindItem((StatefulViewHolder) holder, i);
    }
}
