/*
 * Formats epoch milliseconds with SimpleDateFormat in the default locale and zone, builds
 * timestamped names for media files, and parses server date strings back into milliseconds. The
 * parsers try a chain of patterns and reshape the string between attempts; when nothing matches
 * they return 0 instead of throwing. Period counting relies on calendarFieldDuration to measure
 * one step of a Calendar field from the current moment. Each call builds its own formatter, so no
 * SimpleDateFormat instance is shared between calls.
 */
package app.util2;

import app.core.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils {


    /**
     * Both the target and the current time are divided by the field's length in milliseconds, and
     * the whole-period indices are subtracted, so the result counts period boundaries crossed. For
     * example, with HOUR_OF_DAY (3,600,000 ms), a target at 10:05 UTC and a current time of 09:55
     * UTC give 1, although only ten minutes lie between them. A target in the past gives a
     * negative count.
     */
    public static long countPeriodsUntil(long targetInMillis, int calendarField) {
        long fieldValInMillis = calendarFieldDuration(calendarField);

        Calendar cal2 = Calendar.getInstance();
        long value2 = cal2.getTimeInMillis();

        return (targetInMillis / fieldValInMillis) - (value2 / fieldValInMillis);
    }

    public static String formatTimestamp(long timeInMillis) {
        // The pattern includes milliseconds and an RFC 822 offset such as "+0100", and formats in
        // the device's default zone.
        return formatMillis(timeInMillis, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public static String formatMillis(long millis, String format) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(millis);

        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        return formatter.format(calendar.getTime());
    }

    /**
     * Produces "yyyyMMdd-image-HHmmss.jpg" from the current time, so two calls within the same
     * second return the same name.
     */
    public static String imageFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String dateStr = sdf.format(date);

        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String timeStr = sdfTime.format(date);

        return String.format("%s-image-%s.jpg", dateStr, timeStr);
    }

    /**
     * Formats as "HH:mm" when blnTimeOnly is set, as "dd. MMM yyyy HH:mm" when inputInGMT is set,
     * and otherwise as "dd. MMM yyyy". Every branch formats in the default zone, because a new
     * SimpleDateFormat already uses it.
     */
    public static String formatDisplayDate(long millis, boolean blnTimeOnly, boolean inputInGMT) {
        String result;
        Date dateInput = new Date(millis);
        if (blnTimeOnly) {
            // Time only
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            result = sdf.format(dateInput);
        } else {
            if (inputInGMT) {
                SimpleDateFormat sdf =
                        new SimpleDateFormat("dd. MMM yyyy HH:mm", Locale.getDefault());
                result = sdf.format(dateInput);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                result = sdf.format(dateInput);
            }
        }
        return result;
    }

    public static String videoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String dateStr = sdf.format(date);

        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String timeStr = sdfTime.format(date);

        // Uses the same naming scheme as imageFileName, but with "video" and ".mp4".
        return String.format("%s-video-%s.mp4", dateStr, timeStr);
    }

    // Always yields 0
    public static long parseMillis(String s) {
        return 0L;
    }

    /**
     * Adds one unit of the field to a calendar set to now and measures the difference, so units of
     * varying length depend on today's date. For MONTH the result is 28 to 31 days, and a DAY that
     * spans a daylight-saving change is 23 or 25 hours.
     */
    public static long calendarFieldDuration(int field) {
        Calendar cal1 = Calendar.getInstance();
        long value1 = cal1.getTimeInMillis();

        cal1.add(field, 1);
        long value2 = cal1.getTimeInMillis();

        return value2 - value1;
    }

    /**
     * Tries three forms in order and returns on the first success. First comes an ISO date-time
     * with a trailing Z or an offset. Next comes the same form with fractional seconds or a
     * missing zone reshaped. Last comes "dd.MM.yyyy HH:mm:ss" in local time. If all three fail,
     * the result is 0.
     */
    public static long parseDate(String s) {
        long processedDate = 0L;
        String originalValue = s;
        try {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            // Replace a timezone Z with +00:00
            s = s.replaceAll("Z$", "+00:00");
            Date createdDate = simpleDate.parse(s);

            if (createdDate != null) {
                processedDate = createdDate.getTime();
            }
            return processedDate;
        } catch (ParseException ignored) {
        }
        try {
            // Check notification format Z convention
            if (!s.endsWith("Z") && s.lastIndexOf(".") >= 0) {
                s = s.substring(0, s.lastIndexOf(".")) + "Z";
            } else if (!s.endsWith("Z")) {
                s = s.concat("Z");
            }
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            Date createdDate = simpleDate.parse(s.replaceAll("Z$", "+00:00"));

            if (createdDate != null) {
                processedDate = createdDate.getTime();
            }
        } catch (ParseException ignored) {
            try {
                // Just try ours ...
                SimpleDateFormat sdf =
                        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

                // This attempt parses originalValue, so the rewrites made above do not affect the
                // day-first pattern.
                Date notifDate = sdf.parse(originalValue);
                if (notifDate != null) {
                    processedDate = notifDate.getTime();
                }

            } catch (ParseException ignored1) {
                // Last resort failed, so the result stays 0
                AppLog.logDebug(DateUtils.class, "Could not parse date: " + s);
            }
        }

        return processedDate;
    }

    /**
     * Tries the pattern with whole seconds and an offset first, then the one with milliseconds.
     */
    public static long parseDateWithZone(String dateString, String timeZoneId) {
        return parseDateWithFormats(dateString, timeZoneId, "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Returns 0 for null, for an empty string and for the text "null". Otherwise it normalizes
     * fractional seconds, then parses with primaryFormat and then with fallbackFormat, in the
     * given zone or in UTC when none is given.
     */
    public static long parseDateWithFormats(String dateString, String timeZoneId,
                                            String primaryFormat, String fallbackFormat) {
        long processedDate = 0L;
        if (dateString == null
                || dateString.isEmpty()
                || dateString.equalsIgnoreCase("null"))
            return processedDate;

        // Drop fractional seconds; without an explicit offset or Z assume +0100
        int indexOfDot = dateString.indexOf(".");
        int indexOfPlus = dateString.indexOf("+");
        // Some examples: "…30.123+0200" keeps "+0200" and drops ".123"; "…30.123Z" ends in
        // "+0000"; "…30.123-0500" keeps "-0500"; and "…30.123" with no marker gets "+0100". A
        // string with no dot is left as it is.
        if (indexOfDot >= 0 && indexOfPlus >= 0) {
            dateString = String.format(Locale.getDefault(), "%s%s",
                    dateString.substring(0, indexOfDot), dateString.substring(indexOfPlus));
        } else if (indexOfDot >= 0) {
            String offset = "+0100";
            if (dateString.endsWith("Z")) {
                offset = "+0000";
            } else if (dateString.lastIndexOf("-") > indexOfDot) {
                offset = dateString.substring(dateString.lastIndexOf("-"));
            }
            dateString = String.format(Locale.getDefault(), "%s%s",
                    dateString.substring(0, indexOfDot), offset);
        }

        try {
            SimpleDateFormat simpleDate = new SimpleDateFormat(primaryFormat, Locale.getDefault());
            if (timeZoneId != null && !timeZoneId.isEmpty()) {
                // Cuts the ID off where "Timezone" begins, so "Europe/BerlinTimezone" becomes
                // "Europe/Berlin". An unknown ID gives GMT from TimeZone.getTimeZone, and an
                // offset in the string itself overrides this zone.
                int indexOfZone = timeZoneId.indexOf("Timezone");
                if (indexOfZone >= 0) {
                    timeZoneId = timeZoneId.substring(0, indexOfZone);
                }

                simpleDate.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            } else {
                simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            Date createdDate = simpleDate.parse(dateString);
            if (createdDate != null) {
                processedDate = createdDate.getTime();
            }
            return processedDate;
        } catch (ParseException ignored) {
            try {
                SimpleDateFormat simpleDate = new SimpleDateFormat(fallbackFormat, Locale.getDefault());
                if (timeZoneId != null && !timeZoneId.isEmpty()) {
                    int indexOfZone = timeZoneId.indexOf("Timezone");
                    if (indexOfZone >= 0) {
                        timeZoneId = timeZoneId.substring(0, indexOfZone);
                    }

                    simpleDate.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                } else {
                    simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                Date createdDate = simpleDate.parse(dateString);

                if (createdDate != null) {
                    processedDate = createdDate.getTime();
                }
                return processedDate;
            } catch (ParseException e) {
                // Last resort failed, so the result stays 0
                AppLog.logDebug(DateUtils.class, "Could not parse date: " + dateString);
                e.printStackTrace();
            }
        }

        return processedDate;
    }

}
