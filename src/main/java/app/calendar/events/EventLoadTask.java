/*
 * Loads one cached event in full for the event id and optional uid stored on CalendarController,
 * joining its calendar for color and name, and reports it through notifyEventList as a list of
 * zero or one event. selectEvent and the event update methods set the ids this task reads, so they
 * must be set before the task starts.
 */
package app.calendar.events;

import android.database.Cursor;
import android.os.AsyncTask;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class EventLoadTask extends AsyncTask<Void, Void, XwCalendarEvent> {
    public final WeakReference<CalendarController> controller;
    public final boolean notify;

    public EventLoadTask(CalendarController controller, boolean notify) {
        this.controller = new WeakReference<>(controller);
        this.notify = notify;
    }

    /**
     * Returns null when the controller is gone, no user is signed in, or no row matches.
     */
    public XwCalendarEvent loadEvent(Void... voids) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarController controller = this.controller.get();
        if (controller == null || user == null) {
            return null;
        }

        XwCalendarEvent evt = null;
        long eventId = controller.getEventId();
        String eventUid = controller.getEventUid();
        // With a uid, the query adds a match of that uid against the _id column and binds it as a
        // third argument; without one, only the user and event id are bound. Ordering by modified,
        // newest first, with LIMIT 1 picks the most recently modified matching row, so the loop
        // below runs at most once.
        Cursor c = SessionManager.getWritableDatabase().rawQuery("SELECT tbl_calendar_event._id,tbl_calendar_event.uid,tbl_calendar_event.event_id,tbl_calendar_event.user_fk,tbl_calendar_event.calendar_fk,tbl_calendar_event.state,tbl_calendar_event.type,tbl_calendar_event.timezone,tbl_calendar_event.status,tbl_calendar_event.description,tbl_calendar_event.summary,tbl_calendar_event.organizer,tbl_calendar_event.location,tbl_calendar_event.private,tbl_calendar_event.priority,tbl_calendar_event.v_event,tbl_calendar_event.creator,tbl_calendar_event.modifier,tbl_calendar_event.date,tbl_calendar_event.start,tbl_calendar_event.end,tbl_calendar_event.duration,tbl_calendar_event.categories,tbl_calendar_event.created,tbl_calendar_event.modified,tbl_calendar_event.attendees,tbl_calendar_event.recurrence_dates,tbl_calendar_event.recurrence_rules,tbl_calendar_event.recurrence_exceptions,tbl_calendar_event.recurrence_index,tbl_calendar_event.recurrence_id,tbl_calendar_event.alarms,tbl_calendar_event.resources,tbl_calendar_event.relationships,tbl_calendar_event.comments,tbl_calendar_event.geo_position,tbl_calendar_event.attachments,tbl_calendar_event.time_transparency,tbl_calendar_event.cal_file_id,tbl_calendar_event.url,tbl_calendar_event.event_ref,tbl_calendar.color,tbl_calendar.name FROM tbl_calendar_event JOIN tbl_calendar ON tbl_calendar._id = tbl_calendar_event.calendar_fk WHERE tbl_calendar_event.user_fk = ? AND tbl_calendar_event.event_id = ?"
                + (eventUid == null ? "" : " AND tbl_calendar_event._id = ?") + " ORDER BY " +
                "tbl_calendar_event" + "." + "modified" + " DESC LIMIT 1;",
                eventUid == null ? new String[]{Long.toString(user.getId()), Long.toString(eventId)} : new String[]{Long.toString(user.getId()), Long.toString(eventId), eventUid});
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    // evt is assigned before any column is read, so if a later read throws, the
                    // partly filled event is still returned.
                    evt = new XwCalendarEvent();
                    // Each index names the column at that position in the SELECT list, which ends
                    // with tbl_calendar.color at 41 and tbl_calendar.name at 42; adding or
                    // removing a column shifts every later index.
                    evt.setGlobalId(c.getString(0));
                    evt.setUid(c.getString(1));
                    evt.setEventId(c.getLong(2));
                    evt.setLastModified(c.getLong(3));
                    evt.setInstanceId(c.getLong(4));
                    evt.setEventState(c.getString(5));
                    evt.setEventType(c.getString(6));
                    evt.setTimeZoneId(c.getString(7));
                    evt.setStatus(c.getString(8));
                    evt.setDescription(c.getString(9));
                    evt.setSummary(c.getString(10));
                    evt.setOrganizer(c.getString(11));
                    evt.setLocation(c.getString(12));
                    // Any positive stored value counts as private; zero or a negative value does
                    // not.
                    evt.setPrivate(c.getInt(13) > 0);
                    evt.setPriority(c.getInt(14));
                    evt.setExtraData(c.getString(15));
                    evt.setCreatedAt(c.getLong(16));
                    evt.setUpdatedAt(c.getLong(17));
                    evt.setDtStamp(c.getLong(18));
                    evt.setDtStart(c.getLong(19));
                    evt.setDtEnd(c.getLong(20));
                    // Duration is derived as end minus start from columns 20 and 19, e.g.
                    // 7,200,000 minus 3,600,000 gives 3,600,000.
                    evt.setTotalDuration(c.getLong(20) - c.getLong(19));
                    evt.setCategories(c.getString(22));
                    evt.setOriginalStart(c.getLong(23));
                    evt.setOriginalEnd(c.getLong(24));
                    evt.setAttendees(c.getString(25));
                    evt.setRecurrenceDates(c.getString(26));
                    evt.setRecurrenceRules(c.getString(27));
                    evt.setExceptionDates(c.getString(28));
                    evt.setSequenceNumber(c.getInt(29));
                    evt.setRecurrenceId(c.getString(30));
                    evt.setAlarms(c.getString(31));
                    evt.setResources(c.getString(32));
                    evt.setRelatedTo(c.getString(33));
                    evt.setComments(c.getString(34));
                    evt.setGeographicalPosition(c.getString(35));
                    evt.setAttachments(c.getString(36));
                    evt.setTimeTransparency(c.getString(37));
                    evt.setICalFileId(c.getString(38));
                    evt.setUrl(c.getString(39));
                    evt.setReferenceEventId(c.getString(40));
                    evt.setColorHex(c.getString(41));
                    evt.setDateLabel(c.getString(42));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        // Closed whether or not a row was found.
        if (c != null) {
            c.close();
        }

        return evt;
    }

    public void deliverEvent(XwCalendarEvent result) {
        super.onPostExecute(result);
        CalendarController controller = this.controller.get();
        if (controller != null) {
            // Collections.singletonList gives an immutable one-item list, so a listener must copy
            // it before changing it; null becomes a mutable empty list.
            controller.notifyEventList(result == null ? new ArrayList<>() : Collections.singletonList(result), this.notify);
        }
    }

    @Override
    public XwCalendarEvent doInBackground(Void... voids) {
        return loadEvent(voids);
    }

    @Override
    public void onPostExecute(XwCalendarEvent aVoid) {
        deliverEvent(aVoid);
    }
}
