/*
 * Looks up the single calendar selected on CalendarController in the background and reports it
 * through the same calendar-list callback, as a list of zero or one item.
 */
package app.calendar.events;

import android.os.AsyncTask;

import app.calendar.data.CalendarTable;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class CalendarLoadTask extends AsyncTask<Void, Void, XwCalendar> {
    /**
     * The weak reference lets the controller be collected while the task runs; a collected
     * controller means no lookup and no callback.
     */
    public final WeakReference<CalendarController> controller;
    public final boolean notify;

    public CalendarLoadTask(CalendarController controller, boolean notify) {
        this.controller = new WeakReference<>(controller);
        this.notify = notify;
    }

    public XwCalendar loadCalendar(Void... voids) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarController controller = this.controller.get();
        if (controller == null || user == null) {
            return null;
        }
        // Read at run time, so the id that selectCalendar sets just before starting this task is
        // the one used.
        long calendarId = controller.getCalendarId();
        CalendarTable table = new CalendarTable();
        return table.findById(controller.getContext(), SessionManager.getWritableDatabase(), calendarId, user.getId());
    }

    public void deliverCalendar(XwCalendar calendar) {
        super.onPostExecute(calendar);
        CalendarController controller = this.controller.get();
        if (controller != null) {
            // A missing calendar becomes an empty list rather than null, unlike
            // CalendarListLoadTask.
            controller.notifyCalendarList(calendar == null ? new ArrayList<>() : Arrays.asList(new IXwFolder[]{calendar}), this.notify);
        }
    }

    @Override
    public XwCalendar doInBackground(Void... voids) {
        return loadCalendar(voids);
    }

    @Override
    public void onPostExecute(XwCalendar module) {
        deliverCalendar(module);
    }
}
