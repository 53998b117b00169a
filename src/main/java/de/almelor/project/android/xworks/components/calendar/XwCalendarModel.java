package de.almelor.project.android.xworks.components.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The date range the calendar views show and load events for, and the day lists built from it.
 * The range runs from the first day of a month (inclusive) to the first day of a later month
 * (exclusive), local time.
 */
public class XwCalendarModel {

    /** Page id of the agenda: its list holds a month row before each month's days. */
    public static final long PAGE_AGENDA = Long.MAX_VALUE - 1;
    /** Page id of the month grid: whole weeks, starting on Monday as the day names do. */
    public static final long PAGE_MONTH = Long.MAX_VALUE - 5;

    public final Calendar rangeStart;
    public final Calendar rangeEnd;

    /**
     * Starts with the month before, the current and the next month.
     */
    public XwCalendarModel() {
        this.rangeStart = Calendar.getInstance(Locale.getDefault());
        this.rangeEnd = Calendar.getInstance(Locale.getDefault());
        // E.g. in May this gives April 1 up to July 1, exclusive.
        adjustRange(null, 1);
    }

    public Date getRangeStart() {
        return rangeStart.getTime();
    }

    public Date getRangeEnd() {
        return rangeEnd.getTime();
    }

    /**
     * Centres the range on the month of the given day (today when null): that month plus the given
     * number of months before and after it.
     */
    public synchronized void adjustRange(Day day, int months) {
        // Both branches give a new calendar, so the steps below never change the given day.
        Calendar month = (day == null) ? Calendar.getInstance(Locale.getDefault()) : day.toCalendar();
        // Time fields are cleared before the first of the month is set, so both bounds fall on
        // local midnight.
        setMidnight(month);
        month.set(Calendar.DAY_OF_MONTH, 1);

        rangeStart.setTimeInMillis(month.getTimeInMillis());
        // A negative count acts as 0, leaving only the month itself; e.g. months 2 for a day in
        // March gives January 1 up to June 1.
        rangeStart.add(Calendar.MONTH, -Math.max(0, months));

        rangeEnd.setTimeInMillis(month.getTimeInMillis());
        rangeEnd.add(Calendar.MONTH, Math.max(0, months) + 1);
    }

    /**
     * Widens the range by the given number of months: a negative count moves its start back, a
     * positive one moves its end forward, so the days already shown stay in it.
     */
    public synchronized void shiftMonths(int months) {
        // A count of 0 adds nothing to the end.
        if (months < 0) {
            rangeStart.add(Calendar.MONTH, months);
        } else {
            rangeEnd.add(Calendar.MONTH, months);
        }
    }

    /**
     * Builds the day list of a page from the loaded events. The month page (PAGE_MONTH) gets whole
     * weeks covering the range; the agenda (PAGE_AGENDA) gets, for each month, a month row and the
     * days that have events, plus today and the given day; any other page gets every day of the
     * range. Each day holds the events that overlap it.
     */
    public MonthGrid buildGrid(List events, Day day, long pageId) {
        Calendar start, end;
        // Both bounds are copied under the lock, so adjustRange or shiftMonths running at the same
        // time cannot mix the start of one range with the end of another.
        synchronized (this) {
            start = (Calendar) rangeStart.clone();
            end = (Calendar) rangeEnd.clone();
        }
        Calendar now = Calendar.getInstance(Locale.getDefault());

        if (pageId == PAGE_MONTH) {
            // back to the first day of the week, forward to the end of the last week
            while (start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                start.add(Calendar.DATE, -1);
            }
            while (end.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                end.add(Calendar.DATE, 1);
            }
        }

        List<Day> days = new ArrayList<>();
        int todayIndex = -1;
        int selectedIndex = -1;
        int lastMonth = -1;

        // The end is exclusive, so the last day built is the one before it.
        for (Calendar cal = (Calendar) start.clone(); cal.before(end); cal.add(Calendar.DATE, 1)) {
            Day item = new Day(cal);
            item.collectEvents(events);

            boolean isToday = item.matchesCalendar(now);
            boolean isSelected = day != null && item.isSameDate(day);

            if (pageId == PAGE_AGENDA) {
                // Today and the selected day stay in the agenda even without events, so their
                // positions exist to scroll to.
                if (!item.hasEvents() && !isToday && !isSelected) {
                    continue;
                }
                // lastMonth starts at -1, so the first kept day always gets a month row.
                if (cal.get(Calendar.MONTH) != lastMonth) {
                    lastMonth = cal.get(Calendar.MONTH);
                    days.add(Day.monthRow(cal));
                }
            }

            // The positions are taken before the day is added, so they point at the day, not at a
            // month row.
            if (isToday) {
                todayIndex = days.size();
            }
            if (isSelected) {
                selectedIndex = days.size();
            }
            days.add(item);
        }

        // Without a selected day in the list it falls back to today; both are -1 when the range
        // holds neither.
        return new MonthGrid(days, now, todayIndex, selectedIndex < 0 ? todayIndex : selectedIndex);
    }

    private static void setMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The days of one page and the positions the views scroll to.
     */
    public static class MonthGrid {
        public final List<Day> days;
        public final Calendar start;
        public final int todayIndex;
        public final int selectedIndex;

        public MonthGrid(List<Day> days, Calendar start, int todayIndex, int selectedIndex) {
            this.days = days;
            this.start = start;
            this.todayIndex = todayIndex;
            this.selectedIndex = selectedIndex;
        }

        public List<Day> getDays() {
            return days;
        }

        /**
         * The time the grid was built at; the views mark the day it falls on as today.
         */
        public Calendar getStart() {
            return start;
        }

        /**
         * Position of today in the list, -1 when the range does not hold it.
         */
        public int getTodayIndex() {
            return todayIndex;
        }

        /**
         * Position of the day the grid was built for, or of today without one.
         */
        public int getSelectedIndex() {
            return selectedIndex;
        }
    }

    /**
     * One day of a page, or (day of week -1) the row that heads a month in the agenda.
     */
    public static class Day implements IXwDiffableItem {

        public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
            public Day createFromParcel(Parcel in) {
                return new Day(in);
            }

            public Day[] newArray(int size) {
                return new Day[size];
            }
        };

        public final int year;
        /** Zero-based, as Calendar.MONTH. */
        public final int month;
        public final int dayOfMonth;
        /** 0 for Monday up to 6 for Sunday; -1 for a month row. */
        public final int dayOfWeek;
        public final List<XwCalendarEvent> events = new ArrayList<>();

        public Day(Calendar calendar) {
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so e.g. Monday (2+5)%7 gives 0 and
            // Sunday (1+5)%7 gives 6.
            this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    (calendar.get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7);
        }

        public Day(int year, int month, int dayOfMonth, int dayOfWeek) {
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
            this.dayOfWeek = dayOfWeek;
        }

        public Day(Parcel in) {
            this(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        static Day monthRow(Calendar calendar) {
            return new Day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, -1);
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        /**
         * A stable id from the date; month rows get their own range.
         */
        public long getId() {
            // E.g. March 5, 2024 (month 2) gives 20240205, and its month row 120240201; the two
            // ranges stay apart for years below 10000.
            long date = (year * 100L + month) * 100L + dayOfMonth;
            return dayOfWeek < 0 ? 100000000L + date : date;
        }

        /**
         * The day at 00:00 local time, in a calendar whose week starts on Monday.
         */
        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // clear() also resets the milliseconds, so the time is exactly midnight.
            calendar.clear();
            calendar.set(year, month, dayOfMonth, 0, 0, 0);
            return calendar;
        }

        public boolean matchesCalendar(Calendar calendar) {
            return calendar != null
                    && calendar.get(Calendar.YEAR) == year
                    && calendar.get(Calendar.MONTH) == month
                    && calendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
        }

        boolean isSameDate(Day other) {
            return other.year == year && other.month == month && other.dayOfMonth == dayOfMonth;
        }

        public boolean hasEvents() {
            return !events.isEmpty();
        }

        public List<XwCalendarEvent> getEvents() {
            return events;
        }

        /**
         * Takes the events that overlap this day, in list order. An event without length counts
         * on the day it starts.
         */
        void collectEvents(List source) {
            // Month rows never get events.
            if (source == null || dayOfWeek < 0) {
                return;
            }
            long dayStart = toCalendar().getTimeInMillis();
            Calendar next = toCalendar();
            next.add(Calendar.DATE, 1);
            long dayEnd = next.getTimeInMillis();

            for (Object item : source) {
                if (!(item instanceof XwCalendarEvent)) {
                    continue;
                }
                XwCalendarEvent event = (XwCalendarEvent) item;
                long start = event.getDtStart();
                long end = event.getDtEnd();
                // An event ending exactly at midnight does not count on the following day; one of
                // zero length at midnight counts on that day.
                if (start < dayEnd && (end > dayStart || start >= dayStart)) {
                    events.add(event);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Day day = (Day) o;
            // dayOfWeek is compared, so a month row never equals the first day of its month.
            return year == day.year && month == day.month && dayOfMonth == day.dayOfMonth && dayOfWeek == day.dayOfWeek;
        }

        @Override
        public int hashCode() {
            return Objects.hash(year, month, dayOfMonth, dayOfWeek);
        }

        /**
         * A day changes when its list of events differs.
         */
        @Override
        public boolean isContentChanged(IXwDiffableItem other) {
            Day day = (Day) other;
            if (events.size() != day.events.size()) {
                return true;
            }
            // Events are compared in order, so the same events in a new order count as a change.
            for (int i = 0; i < events.size(); i++) {
                XwCalendarEvent a = events.get(i), b = day.events.get(i);
                if (!a.equals(b) || a.isContentChanged(b)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Only the date goes into the parcel; the events are rebuilt from the next load.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the reads in Day(Parcel).
            dest.writeInt(year);
            dest.writeInt(month);
            dest.writeInt(dayOfMonth);
            dest.writeInt(dayOfWeek);
        }
    }
}
