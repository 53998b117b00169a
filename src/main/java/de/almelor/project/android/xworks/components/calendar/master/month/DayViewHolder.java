/*
 * Shows one day cell of a month grid: a day label and a vertical stack of one-line event views.
 * bind stores the day, styles the label and wires the click handlers, then calls bindEvents, which
 * asks the listener for that day's events and rebuilds the stack. Clicks go back through
 * DayClickListener: to onEventDayClick when the day has events and to onDayClick otherwise, while
 * a long click always goes to onDayClick. The day field set by bind is shared by all of these, so
 * taps do nothing until a non-null day is bound.
 */
package de.almelor.project.android.xworks.components.calendar.master.month;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.core.DateFormatter;
import app.core.FileIconHelper;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Stateful view holder for calendar day data.
 */
public class DayViewHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Callbacks the holder uses to report taps and to fetch events; MonthAdapter implements it.
     * Each call passes the holder's itemView, not the view the system handed to the click handler.
     */
    public interface DayClickListener {
        void onDayClick(View view, XwCalendarModel.Day day, int position);

        void onEventDayClick(View view, XwCalendarModel.Day day, int position);

        List<XwCalendarEvent> getDayEvents(View view, XwCalendarModel.Day day, int position);
    }

    public final Context context;
    public final DayClickListener listener;
    public final FileIconHelper cache;
    public final DateFormatter eventPool;

    /**
     * Day shown by this holder and set on every bind. A bind with a null day leaves it null, which
     * makes onClick ignore taps.
     */
    public XwCalendarModel.Day day;
    public LinearLayout eventFrame;
    public TextView dayLabel;

    public DayViewHolder(Context context, int viewType, View view, DayClickListener listener, FileIconHelper cache, DateFormatter eventPool) {
        super(view);
        this.context = context;
        this.listener = listener;
        this.eventPool = eventPool;
        this.cache = cache;
        this.dayLabel = view.findViewById(R.id.lbl_day);
        this.eventFrame = view.findViewById(R.id.calendar_day_frame);
    }

    public void bind(XwCalendarModel.Day day, int position, int selected, DateFormatter eventPool, Calendar currentCalendar, Resources resources, String application, boolean normalized) {
        this.day = day;
        // A null day returns before any view is touched, so the label and event views keep
        // whatever an earlier binding left.
        if (day == null) {
            return;
        }
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // The first of a month also shows the month's first three letters, e.g. day 1 with the
        // month entry "January" shows "1 Jan". getMonth() indexes listMonths directly, so it must
        // fall inside that array.
        if (day.getDayOfMonth() == 1) {
            String[] listMonths = resources.getStringArray(R.array.listMonths);
            dayLabel.setText(String.format(Locale.getDefault(),
                    "%d %s",
                    day.getDayOfMonth(),
                    listMonths[day.getMonth()].substring(0, 3)));
            dayLabel.setTypeface(null, Typeface.BOLD);
            dayLabel.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.colorTextPrimary, context.getTheme())));
        } else if (day.matchesCalendar(currentCalendar)) {
            String[] listMonths = resources.getStringArray(R.array.listMonths);
            dayLabel.setText(String.format(Locale.getDefault(),
                    "%d %s",
                    day.getDayOfMonth(),
                    listMonths[day.getMonth()].substring(0, 3)));
            dayLabel.setTypeface(null, Typeface.BOLD);
            dayLabel.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.colorRed, context.getTheme())));
        } else {
            // Typeface and colour are reset here because the holder may be reused after showing a
            // bold or red label.
            dayLabel.setText(String.valueOf(day.getDayOfMonth()));
            dayLabel.setTypeface(null, Typeface.NORMAL);
            dayLabel.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.colorTextPrimary, context.getTheme())));
        }
        itemView.setTransitionName("item-" + position);

        bindEvents(day, resources, application, normalized);

    }

    @Override
    public void onClick(View view) {
        if (listener == null || day == null) {
            return;
        }
        int index = getAdapterPosition();
        if (day.hasEvents()) {
            listener.onEventDayClick(itemView, day, index);
        } else {
            listener.onDayClick(itemView, day, index);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a listener this returns false, so the long press is not consumed. Otherwise it
        // is always reported as a plain day click, with day passed as it is, even when null.
        if (listener == null) {
            return false;
        }
        int index = getAdapterPosition();
        listener.onDayClick(itemView, day, index);
        return true;
    }

    public void bindEvents(XwCalendarModel.Day day, Resources resources, String application, boolean normalized) {
        final XwUser user = SessionManager.getCurrentUser();
        // Without a listener or a signed-in user, the frame is left unchanged.
        if (listener == null || user == null) {
            return;
        }
        // Old event views are dropped first so a reused holder does not keep another day's events.
        eventFrame.removeAllViews();
        List<XwCalendarEvent> listEvents = listener.getDayEvents(itemView, this.day, getAdapterPosition());
        if (listEvents == null) {
            return;
        }
        for (XwCalendarEvent item : listEvents) {
            TextView textView = new TextView(context);
            textView.setBackgroundResource(R.drawable.bg_calendar_agenda);
            textView.setPadding(8, 2, 8, 2);
            if ("partnerbrand".equalsIgnoreCase(application)) {
                // Tint alpha is 0x1E (30 of 255) when normalized and 0x80 (128 of 255) otherwise,
                // so the primary-coloured text sits on a faint tint.
                textView.setBackgroundTintList(ColorStateList.valueOf(item.getColor2(context))
                                .withAlpha((normalized) ? 0x1E : 0x80));
                textView.setTextColor(ColorStateList.valueOf(context.getResources().getColor(R.color.colorTextPrimary, context.getTheme())));
            } else {
                textView.setBackgroundTintList(ColorStateList.valueOf(item.getColor2(context)));
                textView.setTextColor(ColorStateList.valueOf(context.getResources().getColor(R.color.colorWhite, context.getTheme())));
            }
            textView.setTextSize(14F);
            textView.setLines(1);
            eventFrame.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(item.getSummary());
        }
    }

}
