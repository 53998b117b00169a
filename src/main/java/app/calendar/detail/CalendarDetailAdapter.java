/*
 * Turns one calendar event into a list of property rows. setEvent asks the event for its
 * properties, and getItemViewType maps each property type to a header, plain property,
 * attachment-list or loader layout. Every row uses a CalendarPropertyViewHolder. Clicks flow from
 * the holders to this adapter, which forwards them to the CalendarDetailListener. The adapter also
 * serves as the SpacingProvider for DividerDecoration, insetting dividers after the first row.
 */
package app.calendar.detail;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.calendar.data.Attachment;
import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;

import java.util.ArrayList;
import java.util.List;

public class CalendarDetailAdapter extends SelectableListAdapter implements CalendarPropertyViewHolder.CalendarPropertyListener, DividerDecoration.SpacingProvider {

    public interface CalendarDetailListener
    {
        void onPropertyClick(View v, XwCalendarEventProperty item, int index);
        void onAttachmentClick(View v, Attachment item, int index);
        void onDataChanged();
    }

    final CalendarDetailListener listener;

    private final FileIconHelper thumbnailResolver;

    /**
     * Named selector, but it is the date formatter shared with every holder.
     */
    private final DateFormatter selector;

    /**
     * Set by setEvent, and also given to each holder at creation and on every bind.
     */
    private XwCalendarEvent event;

    public CalendarDetailAdapter(Context context, CalendarDetailListener listener)
    {
        super(context);

        this.listener = listener;
        this.thumbnailResolver = new FileIconHelper();
        this.selector = new DateFormatter();
    }

    /**
     * Hands the current event to the holder before the base binding, because holders keep the
     * event they were created with and may have been created before a later setEvent call.
     */
    @Override
    public void onBindItem(StatefulViewHolder holder, int index)
    {
        ((CalendarPropertyViewHolder)holder).setEvent(event);

        super.onBindItem(holder, index);
    }

    // view types: 1 header, 17 property, 18 attachment list, 33 loader
    @Override
    public StatefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;

        switch (viewType)
        {
            case 33:
                view = inflater.inflate(R.layout.list_item_loader, parent, false);
                break;

            case 1:
                view = inflater.inflate(R.layout.fragment_calendar_detail_item_header, parent, false);
                break;

            case 18:
                view = inflater.inflate(R.layout.fragment_calendar_detail_item_attachments, parent, false);
                break;

            case 17:
                view = inflater.inflate(R.layout.fragment_calendar_detail_item, parent, false);
                break;

            // Unknown view types fall back to the plain property layout.
            default:
                view = inflater.inflate(R.layout.fragment_calendar_detail_item, parent, false);
        }

        // Every view type uses one holder class, which receives the viewType together with the
        // current event, listener, icon resolver and formatter.
        return new CalendarPropertyViewHolder(context, viewType, view, event, this, thumbnailResolver, selector);
    }

    public void setEvent(XwCalendarEvent event)
    {
        // Only the change from no event to an event triggers onDataChanged. Replacing one event
        // with another, or clearing it, does not.
        boolean shouldNotify = this.event == null && event != null;

        this.event = event;

        clearItems();

        // A null event leaves the list empty; buildProperties is always called with false here.
        addItems(event == null ? new ArrayList<>() : event.buildProperties(false));
        notifyDataSetChanged();

        if (shouldNotify)
            listener.onDataChanged();
    }

    @Override
    public int getSpacing(int index) {

        // The first row gets no inset, so the divider below it starts at the list's start padding.
        // Every later row is inset by the defaultBorder dimension, truncated to whole pixels (for
        // example, 16.5 becomes 16).
        if (index == 0 )
            return 0;

        return (int)context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public long getItemId(int position) {

        XwCalendarEventProperty property = (XwCalendarEventProperty) getItem(position);

        // Rows without a property fall back to the base id; otherwise the property's own id is
        // used.
        if (property == null)
            return super.getItemId(position);

        return property.getId();
    }

    @Override
    public int getItemViewType(int index) {

        List<?> data = getItems();

        // With no items, the loader layout is reported.
        if (data.isEmpty())
            return 33;

        XwCalendarEventProperty item = (XwCalendarEventProperty) getItem(index);

        if (item == null)
            return 33;

        // Property type 10 gets the attachment list, and types 1 and 3 through 9 get the plain
        // property layout. Anything else, such as type 2, gets the header. For example, a property
        // of type 5 maps to view type 17.
        switch (item.getType())
        {
            case 10:
                return 18;

            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return 17;

            default:
                return 1;
        }
    }

    @Override
    public void onPropertyClick(View v, XwCalendarEventProperty item, int index) {

        // listener is final but may still be null, in which case clicks are dropped.
        if (listener != null)
            listener.onPropertyClick(v, item, index);
    }

    @Override
    public void onAttachmentClick(View v, Attachment item, int index) {

        if (listener != null)
            listener.onAttachmentClick(v, item, index);

    }

    @Override
    public void onAttachmentContextMenu(Attachment item, View v, int index, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View rootView) {

    }
}
