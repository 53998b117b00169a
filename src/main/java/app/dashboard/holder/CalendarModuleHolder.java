/*
 * Fills a dashboard calendar card with a sentence about today's event count and up to two event
 * rows. loadContent starts a CalendarController load for the card's module key when online. The
 * result arrives through the calendarListener field, which writes into the holder's inherited
 * cardContent, info1Label and context. The listener first sets the styled summary sentence, then
 * builds the card's rows. An empty list gets a message plus a link row; otherwise the first one or
 * two events fill event rows, reusing rows from an earlier load where it can.
 */
package app.dashboard.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import app.calendar.events.CalendarCallback;
import app.calendar.events.CalendarCallbackAdapter;
import app.calendar.events.CalendarController;
import app.core.DateFormatter;
import app.module.dashboard.ModuleAdapter;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarModuleHolder extends DashboardItemHolder
{

    public CalendarModuleHolder(View itemView, ModuleAdapter.ModuleItemListener moduleListener) {
        super(itemView, moduleListener);
    }

    /**
     * The body is empty, so asking this card for details does nothing.
     */
    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean isOnline) {
        // Nothing is requested offline, and the card keeps what it already shows. Each online call
        // creates a new controller, and the result comes back later through calendarListener
        // rather than as a return value.
        if(isOnline)
        {
            CalendarController controller = new CalendarController(context);
            // The listener is set before loadModule is called, so any callback raised during or
            // after the load reaches this holder.
            controller.setListener(calendarListener);
            controller.loadModule(true, item.getModule().getKey());
        }
    }

    /**
     * Only onSummaryLoaded is overridden; the other CalendarCallback methods keep the adapter's
     * behaviour. Being a field, this one instance receives the results of every load this holder
     * starts.
     */
    public final CalendarCallback calendarListener = new CalendarCallbackAdapter() {

        @Override
        public void onSummaryLoaded(CalendarController.EventSummary data, boolean isLocal)
        {
            // The result is dropped unless the holder still has an item whose uid equals the
            // view's tag, for example when the view now shows another item. It is also dropped
            // unless the card content is a LinearLayout that rows can be added to.
            if(item != null && item.getUid().equals(itemView.getTag()) && cardContent instanceof LinearLayout)
            {
                LinearLayout root = (LinearLayout)cardContent;

                // A null summary leaves the whole card untouched.
                if(data != null)
                {
                    int eventsToday = data.getEventsToday();
                    // Four cases pick the sentence: no events today with some ongoing, no events
                    // today, some today with some ongoing, and some today otherwise. The last two
                    // use a singular string when the count is 1 and a plural string for any other
                    // count.
                    SpannableString text;

                    // Summary text
                    if(eventsToday == 0 && data.getOngoingCount() > 0)
                    {
                        // The count is passed to format even though this template is used only for
                        // zero; whether it appears depends on the string resource.
                        String t = String.format(Locale.getDefault(), context.getResources().getString(R.string.lblDashboardCalendarTodayRemainingZero), eventsToday);
                        text = new SpannableString(t);

                        // The count is found by searching the formatted sentence for its digits,
                        // and the spans go on the first match. For a count of 0, that is the first
                        // '0' character in the sentence.
                        int index = t.indexOf(String.valueOf(eventsToday));
                        // If the digits are not found, for example because the template leaves the
                        // number out, the sentence is shown without emphasis.
                        if(index >= 0)
                        {
                            // All three spans cover the same range, from index to index plus the
                            // digit count: brand colour, bold and the extra-large text size, so
                            // the number stands out.
                            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBranding, context.getTheme())), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new StyleSpan(Typeface.BOLD), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimension(R.dimen.textSizeXxxLarge))), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        info1Label.setText(text);
                    }
                    else if(eventsToday == 0)
                    {
                        String t = String.format(Locale.getDefault(), context.getResources().getString(R.string.lblDashboardCalendarTodayZero), eventsToday);
                        text = new SpannableString(t);

                        int index = t.indexOf(String.valueOf(eventsToday));
                        if(index >= 0)
                        {
                            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBranding, context.getTheme())), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new StyleSpan(Typeface.BOLD), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimension(R.dimen.textSizeXxxLarge))), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        info1Label.setText(text);
                    }
                    else if(eventsToday > 0 && data.getOngoingCount() > 0)
                    {
                        // A count of 1 picks the One string and 5 picks the Many string. With 5
                        // the spans cover the single character '5'; with 12 they cover both
                        // digits.
                        String t = String.format(Locale.getDefault(), context.getResources().getString(eventsToday == 1 ? R.string.lblDashboardCalendarTodayRemainingOneF : R.string.lblDashboardCalendarTodayRemainingManyF), eventsToday);
                        text = new SpannableString(t);

                        int index = t.indexOf(String.valueOf(eventsToday));
                        if(index >= 0)
                        {
                            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBranding, context.getTheme())), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new StyleSpan(Typeface.BOLD), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimension(R.dimen.textSizeXxxLarge))), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        info1Label.setText(text);
                    }
                    else
                    {
                        // Reached when eventsToday is not zero and not both positive and ongoing;
                        // any count other than 1 takes the plural string.
                        String t = String.format(Locale.getDefault(), context.getResources().getString(eventsToday == 1 ? R.string.lblDashboardCalendarTodayOneF : R.string.lblDashboardCalendarTodayManyF), eventsToday);
                        text = new SpannableString(t);

                        int index = t.indexOf(String.valueOf(eventsToday));
                        if(index >= 0)
                        {
                            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBranding, context.getTheme())), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new StyleSpan(Typeface.BOLD), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimension(R.dimen.textSizeXxxLarge))), index, index + String.valueOf(eventsToday).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        info1Label.setText(text);
                    }

                    // Events
                    List<XwCalendarEvent> events = data.getEvents();
                    // These collect existing rows that can be reused. They stay null when a row
                    // must be inflated instead.
                    View event1 = null;
                    View event2 = null;
                    // An empty list replaces everything in the card with a message and a link row;
                    // the method then returns below, because ev1 is null.
                    if(events.isEmpty())
                    {
                        root.removeAllViews();

                        // Message
                        TextView text1 = new TextView(context);
                        text1.setTextAppearance(R.style.XwTheme_Title);
                        text1.setTypeface(ResourcesCompat.getFont(context, R.font.app_font), Typeface.NORMAL);
                        text1.setText(R.string.lblDashboardCalendarEmpty);
                        // The message fills the width with a small top margin. The link row below
                        // it wraps its content, is pushed to the end side and has default spacing
                        // beneath it.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, (int)context.getResources().getDimension(R.dimen.smallElementSpacing), 0, 0);
                        root.addView(text1, params);

                        // Link
                        View link = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_calendar_link, root,false);
                        // The link row carries the module as its tag and sends clicks to this
                        // holder, so the holder's click handler receives a view tagged with the
                        // module.
                        link.setTag(item.getModule());
                        link.setOnClickListener(CalendarModuleHolder.this);
                        link.setFocusable(false);
                        TextView lblLink = link.findViewById(R.id.lbl_title);
                        lblLink.setText(context.getResources().getString(R.string.lblDashboardCalendarEmptyLink));
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, 0, 0, (int)context.getResources().getDimension(R.dimen.defaultElementSpacing));
                        params.gravity = Gravity.END;
                        root.addView(link, params);
                    }
                    else if(!(root.getChildAt(0) instanceof TextView))
                    {
                        // Rows from an earlier load are reused in place when the first child is
                        // not a TextView, meaning the card is not showing the empty message. On an
                        // empty card getChildAt(0) returns null, which is not a TextView, so both
                        // rows stay null and are inflated below.
                        event1 = root.getChildAt(0);
                        if(root.getChildCount() > 1)
                        {
                            event2 = root.getChildAt(1);
                        }
                    }
                    else
                    {
                        // The first child is the empty-state message, so the old message and link
                        // are cleared before event rows are added.
                        root.removeAllViews();
                    }
                    XwCalendarEvent ev1 = events.isEmpty() ? null : events.get(0);

                    DateFormatter formatter = new DateFormatter();

                    // Event 1
                    if(ev1 == null)
                    {
                        // For an empty list the card ends here, showing only the message and the
                        // link.
                        return;
                    }
                    if(event1 == null)
                    {
                        event1 = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_calendar_item, root,false);
                    }

                    // The content area counts as compact when it is narrower than 67% of the item.
                    // For example, 600 px inside a 1000 px item gives 600 < 670, so the fallback
                    // info text shows only the start time.
                    boolean compactRange = root.getWidth() < itemView.getWidth() * 0.67f;
                    // Today is taken once from the current time and reused for the same-day checks
                    // of both rows.
                    XwCalendarModel.Day today = new XwCalendarModel.Day(Calendar.getInstance(Locale.getDefault()));

                    View eventIndicator = event1.findViewById(R.id.indicator);
                    // The row's indicator is tinted with the colour returned by getColor2.
                    eventIndicator.setBackgroundTintList(ColorStateList.valueOf(ev1.getColor2(context)));

                    TextView lbla = event1.findViewById(R.id.lbl_title);
                    // By default the title shows the start date and time and the subtitle shows
                    // the event summary; the happening-now case below replaces the title.
                    lbla.setText(formatter.formatDateTimeOptions(context.getResources(), ev1.getDtStart(), false, true));

                    lbla = event1.findViewById(R.id.lbl_subtitle);
                    lbla.setText(ev1.getSummary());

                    lbla = event1.findViewById(R.id.lbl_info);
                    // The info line takes the first case that matches: all-day span, happening
                    // now, a multi-day event starting today, or else a plain time.
                    if(ev1.isMidnightSpan())
                    {
                        lbla.setText(R.string.lblCalendarAllDay);
                    }
                    else if(ev1.isHappeningNow())
                    {
                        // While the event is running, the title becomes the today label and the
                        // info line gives its end. It shows only the time if the event ends today,
                        // otherwise the full date and time.
                        lbla = event1.findViewById(R.id.lbl_title);
                        lbla.setText(R.string.lblTimestampToday);
                        lbla = event1.findViewById(R.id.lbl_info);
                        if(today.matchesCalendar(ev1.getDtEndCalendar()))
                        {
                            lbla.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblCalendarToTimeF), formatter.formatTime(context.getResources(), ev1.getDtEnd())));
                        }
                        else
                        {
                            lbla.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblCalendarToTimeF), formatter.formatDateTimeOptions(context.getResources(), ev1.getDtEnd(), false, true)));
                        }
                    }
                    else if(ev1.spansMultipleDays() && today.matchesCalendar(ev1.getStartCalendar()))
                    {
                        // A multi-day event that started today shows its start time in the
                        // from-time template.
                        lbla.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblCalendarFromTimeF), formatter.formatTime(context.getResources(), ev1.getDtStart())));
                    }
                    else
                    {
                        // Every other event shows only its start time on a compact card, or its
                        // start-to-end range otherwise.
                        lbla.setText(compactRange ? formatter.formatTime(context.getResources(), ev1.getDtStart()) : formatter.formatDefaultTimeRange(context.getResources(), ev1.getDtStart(), ev1.getDtEnd()));
                    }
                    // A reused row still has the card as parent and keeps its place. Only a newly
                    // inflated row is added, with default spacing above and below it.
                    if(event1.getParent() == null)
                    {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, (int)context.getResources().getDimension(R.dimen.defaultElementSpacing), 0, (int)context.getResources().getDimension(R.dimen.defaultElementSpacing));
                        root.addView(event1, params);
                    }

                    // Event 2
                    XwCalendarEvent ev2 = events.size() > 1 ? events.get(1) : null;
                    // A second row appears only when the list has at least two events. It follows
                    // the same rules as the first row and shares the same compactRange and today
                    // values.
                    if(ev2 != null)
                    {
                        if(event2 == null)
                        {
                            // A row is inflated here only when none was reused, which happens
                            // unless the card already had at least two children.
                            event2 = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_calendar_item, root,false);
                        }
                        eventIndicator = event2.findViewById(R.id.indicator);
                        eventIndicator.setBackgroundTintList(ColorStateList.valueOf(ev2.getColor2(context)));

                        lbla = event2.findViewById(R.id.lbl_title);
                        lbla.setText(formatter.formatDateTimeOptions(context.getResources(), ev2.getDtStart(), false, true));

                        lbla = event2.findViewById(R.id.lbl_subtitle);
                        lbla.setText(ev2.getSummary());

                        lbla = event2.findViewById(R.id.lbl_info);
                        if(ev2.isMidnightSpan())
                        {
                            lbla.setText(R.string.lblCalendarAllDay);
                        }
                        else if(ev2.isHappeningNow())
                        {
                            lbla = event2.findViewById(R.id.lbl_title);
                            lbla.setText(R.string.lblTimestampToday);
                            lbla = event2.findViewById(R.id.lbl_info);
                            if(today.matchesCalendar(ev2.getDtEndCalendar()))
                            {
                                lbla.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblCalendarToTimeF), formatter.formatTime(context.getResources(), ev2.getDtEnd())));
                            }
                            else
                            {
                                lbla.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblCalendarToTimeF), formatter.formatDateTimeOptions(context.getResources(), ev2.getDtEnd(), false, true)));
                            }
                        }
                        else if(ev2.spansMultipleDays() && today.matchesCalendar(ev2.getStartCalendar()))
                        {
                            lbla.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblCalendarFromTimeF), formatter.formatTime(context.getResources(), ev2.getDtStart())));
                        }
                        else
                        {
                            lbla.setText(compactRange ? formatter.formatTime(context.getResources(), ev2.getDtStart()) : formatter.formatDefaultTimeRange(context.getResources(), ev2.getDtStart(), ev2.getDtEnd()));
                        }
                        // A new second row gets spacing only above it, since the first row already
                        // has spacing beneath.
                        if(event2.getParent() == null)
                        {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, (int) context.getResources().getDimension(R.dimen.defaultElementSpacing), 0, 0);
                            root.addView(event2, params);
                        }
                    }
                    else if(event2 != null)
                    {
                        // With just one event, a second row left from an earlier load is taken out
                        // so it does not show stale data.
                        root.removeView(event2);
                    }
                }
            }
        }
    };
}
