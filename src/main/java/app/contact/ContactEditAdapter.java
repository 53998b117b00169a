/*
 * Feeds an editable contact form into a RecyclerView. setContact turns the contact's sections into
 * a flat row list and hands it to updateItems: one row for each property the contact's getOrAdd
 * methods return for sections 16, 17, 18, 19 and 22, and one placeholder row for each section 2, 3
 * or 4. getItemViewType maps each row's property type to a layout code, and onCreateViewHolder
 * inflates the layout for that code. Holders report edits and removals back through the listener
 * interface this class implements, so onPropertyUpdated can grow the list and onPropertyRemoved
 * can shrink it. The adapter and its holders share one contact object, and both list mutations
 * change that contact as well as the row list.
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

public class ContactEditAdapter extends SelectableListAdapter implements ContactPropertyViewHolder.ContactPropertyListener, DividerDecoration.OffsetProvider {

    /**
     * Receives every edit a holder reports. It may be null, and then onPropertyUpdated does
     * nothing at all, including appending new rows.
     */
    public final PropertyActionListener listener;
    /**
     * One helper instance is created here and handed to every holder, so all rows share it.
     */
    public final FileIconHelper pool;
    /**
     * The contact being edited. Holders get it when they are created and again on every bind, and
     * onPropertyUpdated and onPropertyRemoved change it directly.
     */
    public XwContact contact;
    /**
     * Holds the section list returned by getSections, not the rows. While it is still null, before
     * the first setContact, every position reports view type 33 and shows the loader layout.
     */
    public List properties;

    public ContactEditAdapter(Context context, PropertyActionListener listener) {
        super(context);
        this.listener = listener;
        this.pool = new FileIconHelper();
        // With stable ids off, RecyclerView does not rely on getItemId to match rows across
        // changes. The explicit notify calls in onPropertyUpdated and onPropertyRemoved are what
        // report changed positions.
        setHasStableIds(false);
    }


    /**
     * Sets the current contact on the holder before the base binding, because a recycled holder
     * still carries the contact it was created with, which may come from before the latest
     * setContact.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindItem(StatefulViewHolder holder, int position) {
        ((ContactPropertyViewHolder) holder).setContact(contact);
        super.onBindItem(holder, position);
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are layout codes from getItemViewType, not property types. Code 1 inflates
        // the name layout, 2 the note layout, 18 the postal address layout and 33 the loader. Any
        // other code, including the 17 returned for list entries, falls to the default property
        // edit layout.
        View v;
        switch (viewType) {
            default:
                v = inflater.inflate(R.layout.list_item_contact_property_edit, parent, false);
                break;
            case 33:
                v = inflater.inflate(R.layout.list_item_loader, parent, false);
                break;
            case 1:
                v = inflater.inflate(R.layout.list_item_contact_name_edit, parent, false);
                break;
            case 2:
                v = inflater.inflate(R.layout.list_item_contact_note_edit, parent, false);
                break;
            case 18:
                v = inflater.inflate(R.layout.list_item_contact_postal_address_edit, parent, false);
                break;
        }
        return new ContactPropertyViewHolder(context, viewType, v, contact, this, pool);
    }

    public void setContact(XwContact contact, XwRecyclerView recyclerView, boolean allowAdd) {
        this.contact = contact;
        // A null contact yields an empty section list, so the loop below never touches contact and
        // the list ends up empty rather than showing the loader.
        this.properties = contact == null
                ? new ArrayList()
                : contact.getSections(true);
        List propertiesToAdd = new ArrayList();
        for (XwContact.Section s : (List<XwContact.Section>) properties) {
            switch (s.getType()) {
                // Sections 16, 17, 19, 22 and 18 expand to every entry the contact returns, with
                // allowAdd passed through to the getOrAdd call. Sections 2, 3 and 4 each add one
                // new property that carries only the section type.
                case 16:
                    propertiesToAdd.addAll(contact.getOrAddDates(allowAdd));
                    break;
                case 4:
                    XwContactProperty note = new XwContactProperty();
                    note.setType(s.getType());
                    propertiesToAdd.add(note);
                    break;
                case 2:
                case 3:
                    XwContactProperty name = new XwContactProperty();
                    name.setType(s.getType());
                    propertiesToAdd.add(name);
                    break;
                case 17:
                    propertiesToAdd.addAll(contact.getOrAddEmails(allowAdd));
                    break;
                case 19:
                    propertiesToAdd.addAll(contact.getOrAddNumbers(allowAdd));
                    break;
                case 22:
                    propertiesToAdd.addAll(contact.getOrAddAddresses(allowAdd));
                    break;
                // Section type 18 selects getOrAddUrls here. It is unrelated to view type 18,
                // which getItemViewType returns for property type 22.
                case 18:
                    propertiesToAdd.addAll(contact.getOrAddUrls(allowAdd));
                    break;
            }
        }
        this.updateItems(propertiesToAdd, recyclerView);
    }

    @Override
    public void onPropertyUpdated(View sender, XwContactProperty property, int position) {
        if (listener != null) {
            listener.onPropertyAction(sender, property, position);
            // once the last row of a repeatable type is filled, append a fresh empty row below it
            if (((property.getType() == 17) ||
                    (property.getType() == 19) ||
                    (property.getType() == 18)) &&
                    !property.getData().isEmpty() &&
                    indexOfType(property.getType()) == position) {
                // Example: rows are [name, 17, 17] and an edit fills the type 17 row at position
                // 2. indexOfType(17) returns 2, which equals position, so a default entry is added
                // to the contact and inserted at position 3. Filling position 1 instead does
                // nothing, because the last type 17 row is at 2.
                switch (property.getType()) {
                    default:
                        break;
                    case 17:
                        final XwContactProperty newProperty = contact.newDefaultEmail();
                        // The new property goes into the contact first, then into the adapter
                        // list, and only then is the insertion announced, so RecyclerView finds
                        // the item count already grown. Cases 19 and 18 repeat the same order.
                        contact.addProperty(newProperty);
                        final List l = getItems();
                        l.add(position + 1, newProperty);
                        notifyItemInserted(position + 1);
                        break;
                    case 19:
                        final XwContactProperty newNumberProperty = contact.newDefaultNumber();
                        contact.addProperty(newNumberProperty);
                        final List n = getItems();
                        n.add(position + 1, newNumberProperty);
                        notifyItemInserted(position + 1);
                        break;
                    case 18:
                        final XwContactProperty newURLProperty = contact.newDefaultUrl();
                        contact.addProperty(newURLProperty);
                        final List l2 = getItems();
                        l2.add(position + 1, newURLProperty);
                        notifyItemInserted(position + 1);
                        break;
                }
            }
        }
    }

    /**
     * Scans the whole list and overwrites lastIndex on each match, so it returns the last matching
     * position, or -1 when no row matches. Every item is cast to XwContactProperty.
     */
    public final int indexOfType(int type) {
        final List l = getItems();
        int lastIndex = -1;
        for (int i = 0; i < l.size(); i++) {
            if (((XwContactProperty) l.get(i)).getType() == type) {
                lastIndex = i;
            }
        }
        return lastIndex;
    }

    @Override
    public int getOffset(int position) {
        // DividerDecoration reads this as the left inset of the divider below this row. The first
        // row gets 0, and every other row gets the defaultBorder dimension in pixels, truncated to
        // int.
        if (position == 0) {
            return 0;
        }
        return (int) context.getResources().getDimension(R.dimen.defaultBorder);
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
        // Property type 4 selects the note layout (2) and 22 the postal address layout (18). Type
        // 2, type 3 and any unlisted type select the name layout (1). Types 16, 17, 18 and 19
        // return code 17, which onCreateViewHolder sends to its default edit layout.
        switch (m.getType()) {
            case 4:
                return 2;
            default:
            case 2:
                return 1;
            case 22:
                return 18;
            case 19:
            case 17:
            case 18:
            case 16:
                return 17;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Every holder comes from onCreateViewHolder as a StatefulViewHolder, so the cast holds,
        // and binding always goes through onBindItem above.
        onBindItem((StatefulViewHolder) holder, i);
    }

    /**
     * The property is marked deleted on the contact, removed from the adapter list and the
     * removal is announced.
     */
    @Override
    public void onPropertyRemoved(View sender, XwContactProperty property, int position) {
        contact.markDeleted(property);
        getItems().remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Implemented by the hosting screen to hear about each edited row, with the view that sent it
     * and the row's adapter position.
     */
    public interface PropertyActionListener {
        void onPropertyAction(View sender, XwContactProperty item, int position);
    }
}
