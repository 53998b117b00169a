/*
 * Coordinates calendar data for the screens: select and load methods record the current selection
 * (module id, calendar id, event id and uid, calendar ids, range, filter) in public fields, start
 * a background task that reads the local database through those fields, and optionally send a
 * remote request with this object as both result and JSON listener. Remote replies arrive in
 * onResult or onResponse keyed by request code; successful payloads go to sync tasks, and other
 * outcomes go straight to the single CalendarCallback. The load tasks read the fields when they
 * run, so each select method sets its fields before starting its task.
 */
package app.calendar.events;

import android.content.Context;
import android.os.AsyncTask;

import app.calendar.data.CalendarEventTable;
import app.calendar.data.CalendarTable;
import app.util2.DateUtils;
import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarController extends ApiOperation {
    /**
     * Calendars whose cached events EventListLoadTask reads; selectEventList fills it from its
     * argument or the user's preferences and never leaves it null.
     */
    public Long[] calendarIds;
    /**
     * Shared by selectCalendar, selectEvent and the event update methods; CalendarLoadTask reads
     * it at run time to find the calendar.
     */
    public long calendarId;
    /**
     * Read with eventUid by EventLoadTask; a non-null uid adds a second match condition to its
     * query.
     */
    public long eventId;
    public String eventUid;
    public String filter;
    /**
     * Every notify path checks this for null, so results that arrive with no listener set are
     * dropped silently.
     */
    public CalendarCallback listener;
    /**
     * Captured once at construction and passed unchanged with every onEventsLoaded, so a
     * long-lived controller keeps reporting its creation time.
     */
    public final Calendar now = Calendar.getInstance(Locale.getDefault());
    public String moduleId;
    /**
     * Must be non-null before loadEventList runs, and before selectEventList is called with
     * requestModule, because both dereference it.
     */
    public XwCalendarModel range;

    public String getEventUid() {
        return this.eventUid;
    }

    public long getCalendarId() {
        return this.calendarId;
    }

    public Long[] getCalendarIds() {
        return this.calendarIds;
    }

    public XwCalendarModel getRange() {
        return this.range;
    }

    /**
     * Sets the module id before starting ModuleSummaryLoadTask, because the task reads it in the
     * background; the cached summary is always reported with byUser false, and the remote request
     * is sent only when requestModule is true.
     */
    public void loadModule(boolean requestModule, String moduleId) {
        this.moduleId = moduleId;
        loadModuleSummary(false);
        if (requestModule) {
            ApiRequest2.newBuilder(this.context).getEventAccountInfo().withResultListener(CalendarController.this).withJsonListener(CalendarController.this).enableLogging().withDefaultToken().build().executeAsync();
        }
    }

    public String getModuleId() {
        return this.moduleId;
    }

    public CalendarController(Context context) {
        super(context);
    }

    /**
     * Counters and up to four events for the module summary, built from cached JSON by
     * ModuleSummaryLoadTask.
     */
    public static class EventSummary {
        public int eventsToday;
        public int ongoingCount;
        public List<XwCalendarEvent> events;

        /**
         * Gives zero counters and a mutable empty list, so callers can always iterate events
         * without a null check.
         */
        public static EventSummary empty(Context context) {
            EventSummary sum = new EventSummary();
            sum.eventsToday = 0;
            sum.ongoingCount = 0;
            sum.events = new ArrayList<>();
            return sum;
        }

        /**
         * Starts eventsToday from countEventsToday (0 when absent), then walks eventList, building
         * each event and moving the counts for events that already ended; an event is kept only
         * while fewer than four are held.
         */
        public static EventSummary fromJson(Context context, JSONObject json) {
            EventSummary sum = new EventSummary();

            sum.eventsToday = json.optInt("countEventsToday", 0);
            sum.ongoingCount = 0;
            sum.events = new ArrayList<>();

            // org.json's isNull is true for a missing key as well as JSON null, so either leaves
            // events empty and ongoingCount at 0.
            if (!json.isNull("eventList")) {
                try {
                    CalendarTable table = new CalendarTable();
                    Calendar now = Calendar.getInstance(Locale.getDefault());
                    JSONArray array = json.getJSONArray("eventList");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // Looks up the event's calendar only for its color; when none is found the
                        // event gets a null color.
                        XwCalendar cal = table.findById(context, SessionManager.getWritableDatabase(), o.optLong("calendarId"), SessionManager.getCurrentUser().getId());
                        XwCalendarEvent evt = new XwCalendarEvent();
                        evt.setEventId(o.optLong("eventId"));
                        // The instance id holds the calendar id, matching how the load tasks fill
                        // it from calendar_fk and how updateEvent reads it back as calendarId.
                        evt.setInstanceId(o.optLong("calendarId"));
                        evt.setUid(o.optString("uid"));
                        evt.setSummary(o.optString("summary"));
                        evt.setDescription(o.optString("description"));
                        evt.setColorHex(cal == null ? null : cal.getColorHex());
                        // Each item's own tzId is used for both start and end.
                        evt.setDtStart(DateUtils.parseDateWithZone(o.optString("dtStart"), o.optString("tzId")));
                        evt.setDtEnd(DateUtils.parseDateWithZone(o.optString("dtEnd"), o.optString("tzId")));
                        // events that already ended today move from the today counter to the ongoing counter
                        if (now.get(Calendar.DAY_OF_MONTH) == evt.getDtEndCalendar().get(Calendar.DAY_OF_MONTH) && now.after(evt.getDtEndCalendar())) {
                            // Math.max keeps the counter at zero or above: with countEventsToday 3
                            // and two events that ended earlier today, the summary shows 1 today
                            // and 2 ongoing; with a count of 0 it stays 0 while ongoing still
                            // rises.
                            sum.eventsToday = Math.max(0, sum.eventsToday - 1);
                            sum.ongoingCount++;
                        }
                        // The first branch keeps midnight-spanning events that start on today's
                        // day of month even if already over; the second keeps events not yet
                        // started or not yet ended, e.g. at 14:00 an event from 9:00 to 12:00 is
                        // skipped and one from 13:00 to 15:00 is kept.
                        if (sum.events.size() < 4 && now.get(Calendar.DAY_OF_MONTH) == evt.getStartCalendar().get(Calendar.DAY_OF_MONTH) && evt.isMidnightSpan()) {
                            sum.events.add(evt);
                        } else if (sum.events.size() < 4 && (now.before(evt.getStartCalendar()) || now.before(evt.getDtEndCalendar()))) {
                            sum.events.add(evt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return sum;
        }

        public int getEventsToday() {
            return this.eventsToday;
        }


        public int getOngoingCount() {
            return this.ongoingCount;
        }

        public List<XwCalendarEvent> getEvents() {
            return this.events;
        }
    }

    public String getFilter() {
        return this.filter;
    }

    /**
     * Sends the controller's creation time and no message; byUser passes through unchanged.
     */
    public void notifyEventList(List result, boolean byUser) {
        if (this.listener != null) {
            this.listener.onEventsLoaded(result, byUser, this.now, null);
        }
    }

    public void notifyCalendarList(List result, boolean byUser) {
        if (this.listener != null) {
            this.listener.onCalendarsLoaded(result, byUser, null);
        }
    }

    public void notifySummary(EventSummary summary, boolean byUser) {
        if (this.listener != null) {
            this.listener.onSummaryLoaded(summary, byUser);
        }
    }

    /**
     * Only one listener is held; setting another replaces the previous one.
     */
    public void setListener(CalendarCallback listener) {
        this.listener = listener;
    }

    /**
     * Routes failed requests: 139 always becomes onWarning, 131 to 133 become onError, 135 clears
     * and reports events, 137 and 138 end a sync, and any other code is ignored.
     */
    @Override
    public void onResult(int requestCode, String requestTag, ApiCallback message) {
        if (requestCode != 139) {
            switch (requestCode) {
                // These codes break out of the switch to reach the onError call after it, the only
                // codes that do.
                case 131:
                case 132:
                case 133:
                    break;
                case 135:
                    long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
                    // Cached events are deleted only when a user with a positive id exists and the
                    // error code matches; either way the listener then gets an empty list with
                    // byUser true and the error code as message.
                    if (userId > 0 && "E_INSUFFICIENT_PERMISSIONS".equals(message.getErrorCode())) {
                        CalendarEventTable.deleteForUser(userId);
                    }
                    if (this.listener != null) {
                        this.listener.onEventsLoaded(new ArrayList<>(), true, this.now, message.getErrorCode());
                        return;
                    }
                    return;
                default:
                    // Codes other than 131 to 133 and 135 end here by returning, so they never
                    // reach onError.
                    switch (requestCode) {
                        case 137:
                            if (this.listener != null) {
                                this.listener.onSyncFinished(true, message.getErrorCode());
                                return;
                            }
                            return;
                        case 138:
                            if (this.listener != null) {
                                this.listener.onSyncFinished(false, message.getErrorCode());
                                return;
                            }
                            return;
                        default:
                            return;
                    }
            }
            if (this.listener != null) {
                this.listener.onError(message.getErrorCode());
                return;
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onWarning(message.getErrorCode());
        }
    }

    /**
     * Payloads for codes 129, 130, 134, 135 and 136 are handed to sync tasks on the shared thread
     * pool; this method sends the listener nothing for those codes.
     */
    @Override
    public void onResponse(int requestCode, String requestTag, JSONObject response) {
        if (requestCode != 139) {
            switch (requestCode) {
                case 129:
                    new ModuleSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{response});
                    return;
                case 130:
                    new CalendarListSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{response});
                    return;
                case 131:
                case 132:
                case 133:
                    // A JSON response for these codes reaches the listener through onError with no
                    // message, the same callback onResult uses for them.
                    if (this.listener != null) {
                        this.listener.onError(null);
                        return;
                    }
                    return;
                case 134:
                    new CalendarSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{response});
                    return;
                case 135:
                    new EventListSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{response});
                    return;
                case 136:
                    new EventSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{response});
                    return;
                case 137:
                    // A null message here is how listeners can tell a successful sync end from the
                    // onResult path, which passes the error code.
                    if (this.listener != null) {
                        this.listener.onSyncFinished(true, null);
                        return;
                    }
                    return;
                case 138:
                    if (this.listener != null) {
                        this.listener.onSyncFinished(false, null);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        // Code 139 becomes a warning whether the request succeeded or failed.
        if (this.listener != null) {
            this.listener.onWarning(null);
        }
    }

    public void createCalendar(String name) {
        // Passes 0 where renameCalendar passes the existing calendar id, with the same type value
        // 1 that the calendar queries use.
        ApiRequest2.newBuilder(this.context).createCalendar(XwCalendar.toJson(0, name, 1)).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).enableLogging().withDefaultToken().build().executeAsync();
    }

    /**
     * Records the event's ids before the request, so a later loadEvent reads this event.
     */
    public void updateEvent(XwCalendarEvent event) {
        this.eventId = event.getId();
        this.calendarId = event.getInstanceId();
        ApiRequest2.newBuilder(this.context).createEvent(event.toJson(0)).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).withDefaultToken().enableLogging().build().executeAsync();
    }

    public void deleteEvent(long eventId) {
        ApiRequest2.newBuilder(this.context).deleteCalendar(eventId).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).enableLogging().withDefaultToken().build().executeAsync();
    }

    /**
     * Records the ids, then sends calendar id, event id, the new state and the event's recurrence
     * id.
     */
    public void updateEventState(XwCalendarEvent event, int state) {
        this.eventId = event.getId();
        this.calendarId = event.getInstanceId();
        ApiRequest2.newBuilder(this.context).deleteEvent(this.calendarId, this.eventId, state, event.getRecurrenceId()).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).withDefaultToken().enableLogging().build().executeAsync();
    }

    public void renameCalendar(long calendarId, String name) {
        ApiRequest2.newBuilder(this.context).updateCalendar(XwCalendar.toJson(calendarId, name, 1)).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).enableLogging().withDefaultToken().build().executeAsync();
    }

    public void rescheduleEvent(XwCalendarEvent event, int updateMode) {
        this.eventId = event.getId();
        this.calendarId = event.getInstanceId();
        // The update mode goes both to the request and to toJson, so the body is built for the
        // same mode.
        ApiRequest2.newBuilder(this.context).updateEvent(this.calendarId, updateMode, event.toJson(updateMode)).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).withDefaultToken().enableLogging().build().executeAsync();
    }

    public void loadCalendar(boolean byUser) {
        // Each load method starts a new task on the shared thread pool, so several loads can run
        // at once and finish in any order; byUser travels as the task's notify flag.
        new CalendarLoadTask(CalendarController.this, byUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void loadEvent(boolean byUser) {
        new EventLoadTask(CalendarController.this, byUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void loadEventList(boolean byUser) {
        new EventListLoadTask(CalendarController.this, byUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void loadCalendarList(boolean byUser) {
        new CalendarListLoadTask(CalendarController.this, byUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void loadModuleSummary(boolean byUser) {
        new ModuleSummaryLoadTask(CalendarController.this, byUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Reports the cached calendar first with byUser false; the remote fetch follows only when
     * requestModule is true.
     */
    public void selectCalendar(boolean requestModule, long calendarId) {
        this.calendarId = calendarId;
        this.loadCalendar(false);

        if (requestModule) {
            ApiRequest2.newBuilder(this.context).getCalendar(calendarId).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).withDefaultToken().enableLogging().build().executeAsync();
        }
    }

    public void selectEvent(boolean requestModule, long calendarId, long eventId, String eventUid) {
        this.eventId = eventId;
        this.eventUid = eventUid;
        this.calendarId = calendarId;
        this.loadEvent(false);

        if (requestModule) {
            ApiRequest2.newBuilder(this.context).getEvent(calendarId, eventId).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).withDefaultToken().enableLogging().build().executeAsync();
        }
    }

    /**
     * A null calendarIds means the user's preferred calendars, or none when no user is signed in;
     * range must be non-null.
     */
    public void selectEventList(boolean requestModule, Long[] calendarIds, XwCalendarModel range, String filter) {
        this.filter = filter;
        this.range = range;
        if (calendarIds == null) {
            XwUser user = SessionManager.getCurrentUser();
            if (user == null) {
                this.calendarIds = new Long[0];
            } else {
                List<Long> ids = user.getPreferences().getCalendarIds();
                this.calendarIds = ids.toArray(new Long[ids.size()]);
            }
        } else {
            this.calendarIds = calendarIds;
        }
        this.loadEventList(false);

        if (requestModule) {
            // Uses the resolved field, not the argument, so the preference fallback also applies
            // to the remote request.
            ApiRequest2.newBuilder(this.context).getEvents(this.calendarIds, range.getRangeStart(), range.getRangeEnd()).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).enableLogging().withDefaultToken().build().executeAsync();
        }
    }

    public void selectFilter(boolean requestModule, String filter) {
        this.filter = filter;
        this.loadCalendarList(false);

        if (requestModule) {
            // Fetches calendars with the same type value 1 that CalendarListLoadTask reads from
            // the cache.
            ApiRequest2.newBuilder(this.context).getCalendars(1).withResultListener(CalendarController.this).withJsonListener(CalendarController.this).enableLogging().withDefaultToken().build().executeAsync();
        }
    }

    public long getEventId() {
        return this.eventId;
    }
}
