/*
 * Turns the properties of one calendar event into rows of a selectable list. setEvent stores the
 * event and replaces the items with the property list the event builds. getItemViewType picks a
 * layout per property type; onCreateViewHolder inflates that layout and creates a
 * CalendarEventHolder that shares this adapter's icon helper and date formatter. Row actions from
 * the holders come back through the Listener methods and are forwarded to
 * CalendarPropertyAdapterListener when one is set.
 */
package app.calendar.detail;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;

import app.calendar.data.Attachment;
import app.core.DateFormatter;
import app.core.FileIconHelper;

import java.util.ArrayList;

public class CalendarPropertyAdapter extends SelectableListAdapter implements CalendarEventHolder.Listener, DividerDecoration.SpacingProvider {

    /// Public -------------------------------------------------------------------------------------
    public interface CalendarPropertyAdapterListener {
        void onPropertyClick(View view, XwCalendarEventProperty item, int position);
        void onPropertyLongClick(View view, XwCalendarEventProperty item, int position);
        void onAttachmentClick(View view, Attachment attachment, int position);

    }

    /**
     * Set the event to show
     * @param event A database object
     */

    public void setEvent(XwCalendarEvent event) {
        this.event = event;
        // The old count is read before clearing. An empty list gets an insert notice, anything
        // else a full change, as the new list may be shorter or longer.
        int itemCount = getItemCount();
        clearItems();
        // A null event yields an empty list, so the adapter never holds null items from a missing
        // event.
        setItems(event == null ? new ArrayList() : event.buildProperties(true));

        if(itemCount == 0) {
            notifyItemRangeInserted(0, getItemCount());
        }else{
            notifyDataSetChanged();
        }
    }

    /// Private ------------------------------------------------------------------------------------
    public final FileIconHelper attachmentCache;
    /**
     * One helper and one formatter are made per adapter and passed to every holder it creates.
     */
    public final DateFormatter                formatter;
    public final CalendarPropertyAdapterListener listener;

    public XwCalendarEvent event;

    /// Lifecycle ----------------------------------------------------------------------------------
    public CalendarPropertyAdapter(Context context, CalendarPropertyAdapterListener listener) {
        super(context);
        this.listener        = listener;
        this.attachmentCache = new FileIconHelper();
        this.formatter       = new DateFormatter();
        // With stable ids switched off, RecyclerView does not use getItemId to match rows across
        // data changes.
        setHasStableIds(false);
    }

    /// Implementation -----------------------------------------------------------------------------
    @Override
    public int getSpacing(int position) {
        // The first row gets no spacing; every other row gets the defaultBorder dimension, cut to
        // whole pixels.
        return position == 0? 0 : (int)context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onPropertyAction(View view, XwCalendarEventProperty item, int position) {
        if(listener != null) {
            listener.onPropertyClick(view, item, position);
        }
    }

    @Override
    public void onItemSelected(View view, Attachment item, int position) {
        if(listener != null) {
            // An attachment selection reaches the listener as onAttachmentClick.
            listener.onAttachmentClick(view, item, position);
        }
    }

    @Override
    public void onPropertyChanged(View view, XwCalendarEventProperty item, int position) {
        if(listener != null) {
            // A property change from a holder reaches the listener as a long click.
            listener.onPropertyLongClick(view, item, position);
        }
    }

    @Override
    public long getItemId(int position) {
        XwCalendarEventProperty item = (XwCalendarEventProperty) getItem(position);
        // A missing item falls back to the base class id.
        return item == null? super.getItemId(position) : item.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // With no items, or a null item at the position, the loader layout is used. Each listed
        // property type maps to one of three row layouts, and any unlisted type gets the plain
        // layout.
        if(this.getItems().isEmpty()) {
            return 33; // loader
        }
        XwCalendarEventProperty property = (XwCalendarEventProperty) getItem(position);
        if(property == null) {
            return 33; // loader
        }

        int viewType;

        switch (property.getType()) {
            case 1:
            case 4:
                viewType = 18; // select item
                break;

            case 8:
                viewType = 19; // date item
                break;

            case 10:
                viewType = 20; // attachment list
                break;

            default:
                viewType = 17; // plain item
                break;
        }
        return viewType;
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Each view type from getItemViewType has its own layout; any other value falls back to
        // the plain item layout.
        switch (viewType) {
            case 33:
                view = this.inflater.inflate(R.layout.list_item_loader, parent, false);
                break;

            case 18:
                view = this.inflater.inflate(R.layout.fragment_calendar_edit_item_select, parent, false);
                break;

            case 19:
                view = this.inflater.inflate(R.layout.fragment_calendar_edit_item_date, parent, false);
                break;

            case 20:
                view = this.inflater.inflate(R.layout.fragment_calendar_edit_item_attachments, parent, false);
                break;

            default:
                view = this.inflater.inflate(R.layout.fragment_calendar_edit_item, parent, false);
                break;
        }

        // Holders start with the current event, and onBindItem sets it again because the event can
        // change after the holder was created.
        return new CalendarEventHolder(context, viewType, view, event, this, attachmentCache, formatter);
    }

    @Override
    public void onBindItem(StatefulViewHolder holder, int position) {
        ((CalendarEventHolder)holder).setEvent(this.event);
        // The event is set before super.onBindItem, so the base binding already sees the current
        // event.
        super.onBindItem(holder, position);
    }

    @Override
    public void onContextMenu(Attachment item, View itemView, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View v) {
        // Adds a single Remove entry with item id 1, using the row position as the group id.
        menu.add(position, 1, 0, R.string.actionRemove);
    }

    @Override
    public FragmentManager getFragmentManager(View view, XwCalendarEventProperty item, int position) {
        // Only an EventDetailFragment listener supplies a fragment manager, namely its child
        // manager; any other listener yields null.
        if(listener instanceof EventDetailFragment) {
            return ((EventDetailFragment)listener).getChildFragmentManager();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Casts the plain RecyclerView holder and sends the binding through onBindItem, so the
        // event is always set first.
        onBindItem((StatefulViewHolder) holder, position);
    }
}
