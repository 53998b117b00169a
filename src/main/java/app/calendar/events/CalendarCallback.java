/*
 * Callback contract through which CalendarController reports cached and remote calendars, events,
 * module summaries, sync completion, errors and warnings to a single listener.
 */
package app.calendar.events;

import java.util.Calendar;
import java.util.List;

public interface CalendarCallback {
    void onSummaryLoaded(CalendarController.EventSummary summary, boolean byUser);

    void onCalendarsLoaded(List list, boolean byUser, String message);

    void onError(String message);

    void onEventsLoaded(List list, boolean byUser, Calendar now, String message);

    void onSyncFinished(boolean immediate, String message);

    void onWarning(String message);
}
