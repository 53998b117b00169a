/*
 * Turns timestamps into display strings. Every pattern and label comes from Android string, plural
 * or array resources, and formatting uses the default locale. formatTimeAgo gives an hours or
 * minutes label for recent times and a full date for older ones. formatDateOrRelative and
 * formatWeekDay can first swap in a today, tomorrow or yesterday label by comparing calendar
 * fields. The other methods either fix a resource id and delegate, or format a single time or a
 * start-to-end time range. No state is kept, and each call builds a new SimpleDateFormat.
 */
package app.core;

import android.content.res.Resources;

import com.melrolix.directbox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    
    public String formatDate(Resources resources, Date date) {
        return this.formatTimeAgo(resources, date, R.string.formatDateLong);
    }
    
    /**
     * A null date is treated as the epoch. The elapsed time is then large, so the method takes the
     * absolute branch, which prints the current time.
     */
    public String formatTimeAgo(Resources resources, Date date, int format) {
        long diff = System.currentTimeMillis() - (date == null ? 0 : date.getTime());
        // Whole hours, truncated: 90 minutes (5,400,000 ms) gives 1, which selects the plural
        // hours label for 1.
        int hours = (int) (diff / (60 * 60 * 1000));
        
        if (hours > 0 && hours < 10) {
            return resources.getQuantityString(R.plurals.lblTimestampHours, hours, hours);
        }
        
        // Reached for times less than an hour old, and for future dates, whose negative difference
        // truncates to zero or fewer hours.
        if (hours <= 0) {
            // Minutes left over after whole hours: 25 minutes (1,500,000 ms) gives 25. A future
            // date gives a negative remainder, so it ends at the zero label.
            int minutes = (int) ((diff % (60 * 60 * 1000)) / (60 * 1000));
            if (minutes > 0) {
                return resources.getQuantityString(R.plurals.lblTimestampMinutes, minutes, minutes);
            }
            return resources.getString(R.string.lblTimestampZero);
        }
        
        // Ten hours or more: the resource id passed in as format supplies the date pattern.
        DateFormat formatter = new SimpleDateFormat(resources.getString(format), Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        
        return formatter.format(date == null ? new Date() : date);
    }
    
    public String formatDateOrRelative(Resources resources, int dateTimeFormat, int dateFormat, 
                                       long dateMilliseconds, boolean showTime, boolean showRelative) {
        String formatted;
        Date date = new Date(dateMilliseconds);
        
        // Day of month, month and year are compared separately. With today the 14th, a date on the
        // 13th of the same month and year gives the yesterday label. Any match returns before a
        // pattern is applied.
        if (showRelative) {
            Calendar today = Calendar.getInstance(Locale.getDefault());
            Calendar calDate = Calendar.getInstance(Locale.getDefault());
            calDate.setTime(date);
            
            if (today.get(Calendar.DATE) == calDate.get(Calendar.DATE) &&
                today.get(Calendar.MONTH) == calDate.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)) {
                return resources.getString(R.string.lblTimestampToday);
            }
            
            if (today.get(Calendar.DATE) + 1 == calDate.get(Calendar.DATE) &&
                today.get(Calendar.MONTH) == calDate.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)) {
                return resources.getString(R.string.lblTimestampTomorrow);
            }
            
            if (today.get(Calendar.DATE) - 1 == calDate.get(Calendar.DATE) &&
                today.get(Calendar.MONTH) == calDate.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)) {
                return resources.getString(R.string.lblTimestampYesterday);
            }
        }
        
        // showTime chooses between the two pattern resource ids the caller supplies.
        formatted = new SimpleDateFormat(
                showTime ? 
                    resources.getString(dateTimeFormat) : 
                    resources.getString(dateFormat),
                Locale.getDefault()).format(date);
        return formatted;
    }
    
    public String formatDateTime(Resources resources, long dateMilliseconds, boolean showTime) {
        return this.formatDateTimeOptions(resources, dateMilliseconds, showTime, false);
    }
    
    public String formatDateTimeOptions(Resources resources, long dateMilliseconds, 
                                       boolean showTime, boolean showRelative) {
        return this.formatDateOrRelative(resources, R.string.formatDateTime, R.string.formatDate, 
                dateMilliseconds, showTime, showRelative);
    }
    
    public String formatTimeRange(Resources resources, int timeFormat, long startMilliseconds, 
                                 long endMilliseconds) {
        DateFormat formatter = new SimpleDateFormat(
                resources.getString(timeFormat),
                Locale.getDefault());
        
        Date startDate = new Date(startMilliseconds);
        Date endDate = new Date(endMilliseconds);
        
        // The range label resource is a format string. It is filled with the formatted start and
        // end times, in that order, both using the same time pattern.
        return String.format(
                resources.getString(R.string.lblCalendarFromToTimeF),
                formatter.format(startDate),
                formatter.format(endDate));
    }
    
    public String formatDefaultTimeRange(Resources resources, long startMilliseconds, 
                                        long endMilliseconds) {
        return this.formatTimeRange(resources, R.string.formatTime, startMilliseconds, endMilliseconds);
    }
    
    public String formatTime(Resources resources, long milliseconds) {
        DateFormat formatter = new SimpleDateFormat(
                resources.getString(R.string.formatTime),
                Locale.getDefault());
        return formatter.format(new Date(milliseconds));
    }
    
    public String formatWeekDay(Resources resources, long milliseconds, boolean showRelative) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(milliseconds);
        
        if (showRelative) {
            Calendar today = Calendar.getInstance(Locale.getDefault());
            
            if (today.get(Calendar.DATE) == cal.get(Calendar.DATE) &&
                today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return resources.getString(R.string.lblTimestampToday);
            }
            
            // As in formatDateOrRelative, day-of-month, month and year must all match.
            if (today.get(Calendar.DATE) + 1 == cal.get(Calendar.DATE) &&
                today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return resources.getString(R.string.lblTimestampTomorrow);
            }
            
            if (today.get(Calendar.DATE) - 1 == cal.get(Calendar.DATE) &&
                today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return resources.getString(R.string.lblTimestampYesterday);
            }
        }
        
        // The array is indexed from the calendar's first day of week, not from Calendar.SUNDAY.
        String[] weekDays = resources.getStringArray(R.array.listWeekDays);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int firstDay = cal.getFirstDayOfWeek();
        // Shifts the day to a zero-based position in the week. With Monday first (2), a Sunday (1)
        // gives (1 + 7 - 2) % 7 = 6, the last entry. With Sunday first, a Sunday gives 0. Adding 7
        // keeps the sum non-negative before the modulo.
        int index = (dayOfWeek + 7 - firstDay) % 7;
        
        return weekDays[index];
    }
}
