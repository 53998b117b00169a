/*
 * bindState hands the bound property to bindProperty, which draws the row by property type and
 * wires the click or text listeners for that type. Handlers read the bound item back from
 * savedState and write straight into the shared event. They then report through notifyChanged, and
 * after a dialog choice they rebind the row first. Times are picked in a fixed order: start date,
 * start time, end date, end time. Each step ends in setTimes.
 */
package app.calendar.detail;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.auth2.SessionManager;
import app.calendar.data.Attachment;
import app.calendar.data.CalendarTable;
import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.dialog.DatePickerFragment;
import app.recycler.StatefulViewHolder;

import java.util.Calendar;
import java.util.List;

/**
 * Binds one row of the event editor and writes the user's changes into the event: the summary,
 * location and description fields, the calendar and category choice, the start and end (a start
 * date and time, then an end date and time; an end before the start is refused) and the
 * attachment list. Each change is reported through onPropertyChanged; a tap on the recurrence
 * text or the attachment row through onPropertyAction.
 */
public class CalendarEventHolder extends StatefulViewHolder implements View.OnClickListener, TextWatcher, AttachmentAdapter.AttachmentListener {

    /// Public -------------------------------------------------------------------------------------
    public interface Listener {
        void onPropertyAction(View view, XwCalendarEventProperty item, int position);
        void onPropertyChanged(View view, XwCalendarEventProperty item, int position);
        void onItemSelected(View view, Attachment item, int position);
        void onContextMenu(Attachment item, View itemView, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View v);
        /**
         * A null result means no date picker is shown.
         */
        FragmentManager getFragmentManager(View view, XwCalendarEventProperty item, int position);
    }

    /**
     * Nothing is rebound here; the rows show the new event on their next bind.
     */
    public void setEvent(XwCalendarEvent event) {
        this.event = event;
    }

    /// Protected ----------------------------------------------------------------------------------
    public final Context context;
    public final Listener listener;
    public final DateFormatter formatter;
    public final FileIconHelper iconHelper;

    public final View iconView;
    public final TextInputLayout textLayout;
    public final TextView titleView;
    public final TextView subtitleView;
    public final XwRecyclerView inlineRecyclerView;
    public XwCalendarEvent event;

    /// Lifecycle ----------------------------------------------------------------------------------
    public CalendarEventHolder(Context context, int viewType, View itemView, XwCalendarEvent event, Listener listener, FileIconHelper iconHelper, DateFormatter formatter) {
        super(itemView);

        this.context = context;
        this.listener = listener;
        this.event = event;
        this.iconHelper = iconHelper;
        this.formatter = formatter;

        // Some row layouts lack some of these views, hence the null checks on the text layout,
        // subtitle and inline list.
        iconView           = itemView.findViewById(R.id.icon_leading);
        textLayout         = itemView.findViewById(R.id.tfd_1);
        titleView          = itemView.findViewById(R.id.lbl_title);
        subtitleView       = itemView.findViewById(R.id.lbl_subtitle);
        inlineRecyclerView = itemView.findViewById(R.id.inline_recycler_view);
    }

    /// Implementation -----------------------------------------------------------------------------
    @Override
    public void bindState(Parcelable state, int position, int viewType, Resources resources) {
        bindProperty((XwCalendarEventProperty) state, position, viewType, resources);
    }

    public void bindProperty(XwCalendarEventProperty item, int position, int viewType, Resources resources) {
        super.bindState(item, position, viewType, resources);

        if(item == null || event == null) {
            return;
        }

        // Holders are reused across types, so the listeners of an earlier type are dropped before
        // the current type sets its own.
        itemView.setOnClickListener(null);
        if(subtitleView != null) {
            subtitleView.setOnClickListener(null);
        }

        // Types 2, 7 and 6 are edited in the text field; 1, 4, 8 and 10 react to taps. Any other
        // type draws nothing here.
        switch (item.getType()) {
            case 2:
                setIcon(R.drawable.va_ic_event_black_32dp);
                // The tint uses the event colour, which chooseCalendar replaces.
                iconView.setBackgroundTintList(ColorStateList.valueOf(event.getColor2(context)));
                bindText(event.getSummary(), null);
                break;

            case 7:
                setIcon(R.drawable.va_ic_location_black_32dp);
                bindText(event.getLocation(), resources.getString(R.string.lblCalendarAppointmentLocation));
                break;

            case 6:
                setIcon(R.drawable.va_ic_info_black_32dp);
                bindText(event.getDescription(), resources.getString(R.string.lblCalendarAppointmentDescription));
                break;

            case 1:
                setIcon(R.drawable.va_ic_event_black_32dp);
                // The calendar row shows the date label, which chooseCalendar fills with the
                // chosen calendar's name.
                titleView.setText(event.getDateLabel());
                subtitleView.setText(R.string.lblCalendar);
                itemView.setOnClickListener(this);
                break;

            case 4:
                setIcon(R.drawable.va_ic_label_black_32dp);
                titleView.setText(event.getCategoriesProperty().getLabel(resources));
                subtitleView.setText(R.string.lblCalendarAppointmentCategories);
                itemView.setOnClickListener(this);
                break;

            case 8:
                setIcon(R.drawable.va_ic_time_black_32dp);
                titleView.setText(formatter.formatTimeRange(resources, R.string.formatDateTimeShort, event.getDtStart(), event.getDtEnd()));
                // the recurrence text opens the recurrence choice
                subtitleView.setText(event.buildRecurrence().describe(resources));
                // A tap on the title starts the date pickers; a tap on the subtitle goes to the
                // listener.
                titleView.setOnClickListener(this);
                subtitleView.setOnClickListener(this);
                break;

            case 10:
                setIcon(R.drawable.va_ic_attachment_hor_black_32dp);
                titleView.setText(R.string.lblCalendarAttachments);
                itemView.setOnClickListener(this);

                if(inlineRecyclerView != null) {
                    List<Attachment> dataSet = event.getAttachmentObjects();
                    AttachmentAdapter adapter;
                    RecyclerView.Adapter recyclerViewAdapter = inlineRecyclerView.getAdapter();

                    // An existing adapter is reused, so a rebind only swaps its items; the layout
                    // manager is set once, with the first adapter.
                    if(recyclerViewAdapter instanceof AttachmentAdapter) {
                        adapter = (AttachmentAdapter)recyclerViewAdapter;
                    }else{
                        adapter = new AttachmentAdapter(this.context, this);
                        inlineRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                        inlineRecyclerView.setAdapter(adapter);
                    }
                    adapter.setItems(dataSet);
                }
                break;
        }
    }

    private void setIcon(int drawableId) {
        // Other icon views keep their image.
        if(iconView instanceof ImageView) {
            ((ImageView)iconView).setImageResource(drawableId);
        }
    }

    /**
     * The watcher is removed while the text is set, so filling the field reports no change.
     */
    private void bindText(String text, String hint) {
        if(textLayout == null || textLayout.getEditText() == null) {
            return;
        }
        EditText editText = textLayout.getEditText();
        editText.removeTextChangedListener(this);
        editText.setText(text);
        // A null hint keeps the layout's current hint, as for the summary row.
        if(hint != null) {
            textLayout.setHint(hint);
        }
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the text rows carry this watcher, so the type here is 2, 7 or 6.
        XwCalendarEventProperty item = (XwCalendarEventProperty) savedState;
        if(item == null || event == null) {
            return;
        }
        switch (item.getType()) {
            case 2:
                event.setSummary(s.toString());
                break;
            case 7:
                event.setLocation(s.toString());
                break;
            case 6:
                event.setDescription(s.toString());
                break;
        }
        // The change is reported on every edit of the text, not only when the field is left.
        notifyChanged();
    }

    @Override
    public void onClick(View view) {
        XwCalendarEventProperty item = (XwCalendarEventProperty) savedState;
        // Without a listener no tap does anything, not even the dialogs that need none.
        if(item == null || event == null || listener == null) {
            return;
        }
        switch (item.getType()) {
            case 1:
                chooseCalendar();
                break;
            case 4:
                chooseCategory();
                break;
            case 8:
                if(view == subtitleView) {
                    listener.onPropertyAction(itemView, item, getAdapterPosition());
                }else{
                    pickStart();
                }
                break;
            case 10:
                listener.onPropertyAction(itemView, item, getAdapterPosition());
                break;
        }
    }

    @Override
    public void onAttachmentClick(Attachment item, View itemView, int position) {
        if(listener != null) {
            listener.onItemSelected(itemView, item, position);
        }
    }

    @Override
    public void onAttachmentContextMenu(Attachment item, View itemView, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, View v) {
        if(listener != null) {
            listener.onContextMenu(item, itemView, position, menu, menuInfo, v);
        }
    }

    private void notifyChanged() {
        if(listener != null) {
            listener.onPropertyChanged(itemView, (XwCalendarEventProperty) savedState, getAdapterPosition());
        }
    }

    /// Choices ------------------------------------------------------------------------------------

    /**
     * Offers the user's event calendars (type 1) from the local table.
     */
    private void chooseCalendar() {
        // Without a signed-in user no dialog is shown.
        if(SessionManager.getCurrentUser() == null) {
            return;
        }
        final List calendars = new CalendarTable().findByUserAndType(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), 1);
        String[] names = new String[calendars.size()];
        // Stays -1, so nothing is preselected, when no calendar has the event's instance id.
        int checked = -1;
        for(int i = 0; i < calendars.size(); i++) {
            XwCalendar calendar = (XwCalendar) calendars.get(i);
            names[i] = calendar.getName();
            if(calendar.getId() == event.getInstanceId()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.lblCalendar)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    XwCalendar calendar = (XwCalendar) calendars.get(which);
                    // The id moves the event, the name becomes the calendar row's label, and the
                    // colour tints the summary icon.
                    event.setInstanceId(calendar.getId());
                    event.setDateLabel(calendar.getName());
                    event.setColorHex(calendar.getColorHex());
                    dialog.dismiss();
                    // Rebinding makes the row show the new name at once.
                    bindProperty((XwCalendarEventProperty) savedState, getAdapterPosition(), 0, context.getResources());
                    notifyChanged();
                })
                .show();
    }

    /**
     * Offers the fixed category list; NONE clears the categories.
     */
    private void chooseCategory() {
        final XwCalendarEventProperty.XwCalendarEventCategory[] categories = XwCalendarEventProperty.XwCalendarEventCategory.allCategories(event);
        String current = event.getCategoriesProperty().toString();
        String[] names = new String[categories.length];
        // The loop does not stop on a match, so the last category whose code starts the current
        // value is the one checked.
        int checked = -1;
        for(int i = 0; i < categories.length; i++) {
            names[i] = categories[i].getLabel(context.getResources());
            if(current.startsWith(categories[i].code)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.lblCalendarAppointmentCategories)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // The choice is stored as a JSON array of that single category.
                    event.setCategories(categories[which].toJsonArray().toString());
                    dialog.dismiss();
                    bindProperty((XwCalendarEventProperty) savedState, getAdapterPosition(), 0, context.getResources());
                    notifyChanged();
                })
                .show();
    }

    /// Start and end ------------------------------------------------------------------------------

    private void pickStart() {
        // "start" is both the picker's tag and the marker onDateSelected uses to tell start from
        // end.
        showDatePicker("start", event.getStartCalendar());
    }

    private void showDatePicker(String title, Calendar initial) {
        FragmentManager fragmentManager = listener.getFragmentManager(itemView, (XwCalendarEventProperty) savedState, getAdapterPosition());
        if(fragmentManager == null) {
            return;
        }
        DatePickerFragment picker = new DatePickerFragment(context, this::onDateSelected, title, initial);
        picker.show(fragmentManager, title);
    }

    /**
     * A start keeps the event's length; the end is asked for after the start.
     */
    private void onDateSelected(DatePicker view, String title, int year, int month, int dayOfMonth) {
        final boolean isStart = "start".equals(title);
        final Calendar calendar = isStart ? event.getStartCalendar() : event.getDtEndCalendar();
        // Only the date changes here; the old time of day seeds the time picker.
        calendar.set(year, month, dayOfMonth);

        new TimePickerDialog(context, R.style.XwTheme_PickerDialog_Overlay, (picker, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are cleared, so times fall on whole minutes.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if(isStart) {
                // The length is kept: start 10:00 and end 11:30 give 90 minutes, so a new start of
                // 14:00 gives an end of 15:30. Math.max turns a negative length into 0.
                long length = Math.max(0, event.getDtEnd() - event.getDtStart());
                setTimes(calendar.getTimeInMillis(), calendar.getTimeInMillis() + length);
                // The end picker then opens on the shifted end.
                showDatePicker("end", event.getDtEndCalendar());
            }else{
                // An end keeps the current start and goes through the same check.
                setTimes(event.getDtStart(), calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show();
    }

    /**
     * An end before the start is refused and the event keeps its times.
     */
    private void setTimes(long start, long end) {
        // An end equal to the start is allowed and gives a length of zero.
        if(end < start) {
            Toast.makeText(context, R.string.STR_InvalidInput, Toast.LENGTH_LONG).show();
            return;
        }
        event.setDtStart(start);
        event.setDtEnd(end);
        // The duration follows the times; for 90 minutes it is 5400000 milliseconds.
        event.setTotalDuration(end - start);
        bindProperty((XwCalendarEventProperty) savedState, getAdapterPosition(), 0, context.getResources());
        notifyChanged();
    }
}
