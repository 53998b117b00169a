/*
 * Binds one row of calendar event properties. The holder keeps the event, looks up the title,
 * subtitle, icon and optional inline list views, and fills them according to the property's type.
 * bindState hands the stored property to bindProperty, and most of the shown text is read from the
 * event rather than from the property. For the attachment row it reuses or creates an
 * AttachmentAdapter on the inline list. Clicks and attachment actions go to
 * CalendarPropertyListener when one is set.
 */
package app.calendar.detail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwHyperlinkTextView;

import app.calendar.data.Attachment;
import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import java.util.List;
import java.util.Locale;

public class CalendarPropertyViewHolder extends StatefulViewHolder implements View.OnClickListener, AttachmentAdapter.AttachmentListener {

    /// Public -------------------------------------------------------------------------------------
    public interface CalendarPropertyListener {
        void onPropertyClick(View view, XwCalendarEventProperty item, int index);
        void onAttachmentClick(View view, Attachment attachment, int position);
        void onAttachmentContextMenu(Attachment attachment, View itemView, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View v);
    }

    public void setEvent(XwCalendarEvent event) {
        this.event = event;
    }

    /// Protected ----------------------------------------------------------------------------------
    public final Context context;
    public final CalendarPropertyListener itemListener;
    public final DateFormatter formatter;
    public final FileIconHelper dateFormatter;

    public final TextView titleView;
    public final TextView subtitleView;
    public final View iconView;
    public final XwRecyclerView inlineRecyclerView;
    public XwCalendarEvent event;

    /// Lifecycle ----------------------------------------------------------------------------------
    public CalendarPropertyViewHolder(Context context, int viewType, View itemView, XwCalendarEvent event, CalendarPropertyListener itemListener, FileIconHelper cache, DateFormatter formatter) {
        super(itemView);

        // dateFormatter holds the FileIconHelper passed in as cache; date text is built through
        // formatter.
        this.dateFormatter = cache;
        this.formatter = formatter;
        this.context = context;
        this.itemListener = itemListener;
        this.event = event;

        titleView         = itemView.findViewById(R.id.lbl_title);
        subtitleView      = itemView.findViewById(R.id.lbl_subtitle);
        iconView          = itemView.findViewById(R.id.icon_leading);
        // findViewById returns null for views a layout lacks; bindProperty checks
        // inlineRecyclerView for that case.
        inlineRecyclerView     = itemView.findViewById(R.id.inline_recycler_view);
    }

    /// Implementation -----------------------------------------------------------------------------
    @Override
    public void onAttachmentClick(Attachment item, View itemView, int position) {
        if(itemListener != null) {
            itemListener.onAttachmentClick(itemView, item, position);
        }
    }

    @Override
    public void onAttachmentContextMenu(Attachment item, View itemView, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View v) {
        if(itemListener != null) {
            itemListener.onAttachmentContextMenu(item, itemView, position, menu, menuInfo, v);
        }
    }

    @Override
    public void bindState(Parcelable state, int position, int viewType, Resources resources) {
        bindProperty(
                (XwCalendarEventProperty) state,
                position,
                viewType,
                resources
        );
    }

    public void bindProperty(XwCalendarEventProperty item, int position, int viewType, Resources resources) {
        // The base binding runs first, even when the item or the event is null.
        super.bindState(item, position, viewType, resources);

        // Without a property or an event, the views keep whatever they showed for the row's
        // previous binding.
        if(item == null || event == null) {
            return;
        }

        /// Compute data
        iconView.setTransitionName(null);

        // Rows are recycled, so the transition name is cleared above for every row and only the
        // case 2 branch sets it again. Types with no case, such as 8, change no views here.
        switch (item.getType()) {
            case 4:
                // Icons are set only when the icon view is an ImageView. Each of these branches
                // takes its title from the event and uses a fixed subtitle.
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_label_black_32dp);
                }
                titleView.setText(event.getCategoriesProperty().getLabel(resources));
                subtitleView.setText(R.string.lblCalendarAppointmentCategories);
                break;

            case 1:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_event_black_32dp);
                }
                titleView.setText(event.getDateLabel());
                subtitleView.setText(R.string.lblCalendar);
                break;

            case 6:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_info_black_32dp);
                }
                // A hyperlink-aware title view renders links in the description; a plain TextView
                // shows it as text.
                if(titleView instanceof XwHyperlinkTextView){
                    ((XwHyperlinkTextView)titleView).setTextWithHyperlink(event.getDescription());
                }else{
                    titleView.setText(event.getDescription());
                }
                subtitleView.setText(R.string.lblCalendarAppointmentDescription);
                break;

            case 7:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_location_black_32dp);
                }
                titleView.setText(event.getLocation());
                subtitleView.setText(R.string.lblCalendarAppointmentLocation);
                break;

            case 5:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_person_black_32dp);
                }
                titleView.setText(event.getOrganizer());
                subtitleView.setText(R.string.lblCalendarAppointmentOrganizer);
                break;

            case 9:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_refresh_black_32dp);
                }
                titleView.setText(event.buildRecurrence().describe(resources));
                subtitleView.setText(R.string.lblCalendarRecurrenceEnabled);
                break;

            case 2:
                // This row names the icon after the event's global id, for a shared-element
                // transition, and tints its background with the event colour.
                iconView.setTransitionName(event.getGlobalId());
                iconView.setBackgroundTintList(ColorStateList.valueOf(event.getColor2(context)));
                titleView.setText(event.getSummary());
                // Three subtitle formats: an event spanning from midnight shows the start date
                // plus the all-day label; a multi-day event shows a start–end range in the short
                // date-time format; any other event shows the start date plus a time range.
                if(event.isMidnightSpan()) {
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s", formatter.formatDateTime(resources, event.getDtStart(), false), resources.getString(R.string.lblCalendarAllDay)));
                }else{
                    if(event.spansMultipleDays()) {
                        subtitleView.setText(String.format(Locale.getDefault(), "%s", formatter.formatTimeRange(resources, R.string.formatDateTimeShort, event.getDtStart(), event.getDtEnd())));
                    }else{
                        subtitleView.setText(String.format(Locale.getDefault(), "%s, %s", formatter.formatDateTime(resources, event.getDtStart(), false), formatter.formatDefaultTimeRange(resources, event.getDtStart(), event.getDtEnd())));
                    }
                }
                break;


            case 3:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_public_black_32dp);
                }
                titleView.setText(event.getTimeZoneId());
                subtitleView.setText(R.string.lblCalendarAppointmentTimezone);
                break;

            case 10:
                if(iconView instanceof ImageView) {
                    ((ImageView)iconView).setImageResource(R.drawable.va_ic_attachment_hor_black_32dp);
                }
                subtitleView.setText(R.string.lblCalendarAttachments);

                // Layouts without an inline list skip binding the attachments.
                if(this.inlineRecyclerView != null) {
                    List<Attachment> dataSet = event.getAttachmentObjects();
                    AttachmentAdapter adapter;
                    RecyclerView.Adapter recyclerViewAdapter = inlineRecyclerView.getAdapter();

                    // An adapter already on the inline list is reused, so rebinding a recycled row
                    // only swaps the items. Otherwise a new adapter is created with this holder as
                    // its listener and installed with a vertical LinearLayoutManager.
                    if(recyclerViewAdapter instanceof AttachmentAdapter) {
                        adapter = (AttachmentAdapter)recyclerViewAdapter;

                    }else{
                        adapter = new AttachmentAdapter(this.context, this);
                        inlineRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                        inlineRecyclerView.setHasFixedSize(true);
                        inlineRecyclerView.setAdapter(adapter);
                    }
                    adapter.setItems(dataSet);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Without a listener, clicks are dropped.
        if(itemListener == null) {
            return;
        }
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being removed
        // or rebound, and that value is passed on unchanged.
        int position = getAdapterPosition();
        itemListener.onPropertyClick(itemView, (XwCalendarEventProperty) savedState, position);
    }
}
