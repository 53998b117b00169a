/*
 * Reads cached events for the controller's calendar ids and date range in the background, building
 * lightweight events that carry their calendar's color, and hands the list to
 * CalendarController.notifyEventList on the main thread.
 */
package app.calendar.events;

import android.database.Cursor;
import android.os.AsyncTask;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventListLoadTask extends AsyncTask<Void, Void, List> {
    public final WeakReference<CalendarController> controller;
    public final boolean notify;

    public EventListLoadTask(CalendarController controller, boolean notify) {
        this.controller = new WeakReference<>(controller);
        this.notify = notify;
    }

    /**
     * Needs range and calendar ids set on the controller, as selectEventList does; a null range or
     * id array throws here. Returns null when the controller is gone or no user is signed in.
     */
    public List loadEvents(Void... voids) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarController controller = this.controller.get();
        if (controller == null || user == null) {
            return null;
        }
        Long[] calendarIds = controller.getCalendarIds();
        long rangeStart = controller.getRange().getRangeStart().getTime();
        long rangeEnd = controller.getRange().getRangeEnd().getTime();
        StringBuilder filterString = new StringBuilder();
        // Joins the ids for the IN list, e.g. {3, 7} gives "3,7"; an empty array gives an empty IN
        // list, which SQLite accepts and which matches no rows.
        for (long l : calendarIds) {
            if (filterString.length() > 0) {
                filterString.append(",");
            }
            filterString.append(l);
        }

        List list = new ArrayList<>();
        String[] selectionArgs = new String[]{Long.toString(user.getId()), Long.toString(rangeStart), Long.toString(rangeEnd)};

        // Only events wholly inside the range match: with a range from 9:00 to 17:00, an event
        // from 16:00 to 18:00 is left out. Rows come ordered by start, then end.
        Cursor c = SessionManager.getWritableDatabase().rawQuery("SELECT tbl_calendar_event._id,tbl_calendar_event.uid,tbl_calendar_event.event_id,tbl_calendar_event.user_fk,tbl_calendar_event.calendar_fk,tbl_calendar_event.state,tbl_calendar_event.type,tbl_calendar_event.status,tbl_calendar_event.summary,tbl_calendar_event.organizer,tbl_calendar_event.location,tbl_calendar_event.private,tbl_calendar_event.priority,tbl_calendar_event.start,tbl_calendar_event.end,tbl_calendar_event.duration,tbl_calendar.color FROM tbl_calendar_event JOIN tbl_calendar ON tbl_calendar._id = tbl_calendar_event.calendar_fk WHERE tbl_calendar_event.user_fk = ? AND tbl_calendar_event.calendar_fk IN ("
                + filterString
                + ") AND tbl_calendar_event.start >= ? AND tbl_calendar_event.end <= ? ORDER BY tbl_calendar_event.start,tbl_calendar_event.end;",
                selectionArgs);
        if (c != null && c.moveToFirst()) {
            do {
                // A row whose reading throws is skipped, and the remaining rows are still added.
                try {
                    XwCalendarEvent evt = new XwCalendarEvent();
                    // Indices follow the SELECT column order, with color last at 16; changing that
                    // list means shifting these indices.
                    evt.setGlobalId(c.getString(0));
                    evt.setUid(c.getString(1));
                    evt.setEventId(c.getLong(2));
                    evt.setLastModified(c.getLong(3));
                    evt.setInstanceId(c.getLong(4));
                    evt.setFlags(22);
                    evt.setSummary(c.getString(8));
                    evt.setDtStart(c.getLong(13));
                    evt.setDtEnd(c.getLong(14));
                    // Duration is end minus start, e.g. an end of 4,600,000 and a start of
                    // 1,000,000 give 3,600,000.
                    evt.setTotalDuration(c.getLong(14) - c.getLong(13));
                    evt.setColorHex(c.getString(16));
                    list.add(evt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        // Closed whether or not any row matched.
        if (c != null) {
            c.close();
        }

        return list;
    }

    public void deliverEvents(List list) {
        super.onPostExecute(list);
        CalendarController controller = this.controller.get();
        if (controller != null) {
            controller.notifyEventList(list, this.notify);
        }
    }

    @Override
    public List doInBackground(Void... voids) {
        return loadEvents(voids);
    }

    @Override
    public void onPostExecute(List list) {
        deliverEvents(list);
    }
}
