/*
 * No-op base for CalendarCallback, so subclasses override only the callbacks they need; they must
 * still implement onSummaryLoaded, which this abstract class leaves undefined.
 */
package app.calendar.events;

import java.util.Calendar;
import java.util.List;

public abstract class CalendarCallbackAdapter implements CalendarCallback {
    @Override
    public void onCalendarsLoaded(List result, boolean byUser, String message) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onEventsLoaded(List result, boolean byUser, Calendar now, String message) {

    }

    @Override
    public void onSyncFinished(boolean immediate, String message) {

    }

    @Override
    public void onWarning(String message) {

    }
}
