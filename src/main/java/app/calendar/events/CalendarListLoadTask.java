/*
 * Loads the signed-in user's cached calendars in the background and passes them, on the main
 * thread, to CalendarController.notifyCalendarList with the task's notify flag as byUser.
 */
package app.calendar.events;

import android.os.AsyncTask;

import app.calendar.data.CalendarTable;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;

public class CalendarListLoadTask extends AsyncTask<Void, Void, List> {
    public final WeakReference<CalendarController> controller;
    public final boolean notify;

    public CalendarListLoadTask(CalendarController controller, boolean notify) {
        this.controller = new WeakReference<>(controller);
        this.notify = notify;
    }

    /**
     * Returns null rather than an empty list when the controller has been collected or no user is
     * signed in, so listeners can receive a null list.
     */
    public List loadCalendars(Void... voids) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarController controller = this.controller.get();
        if (controller == null || user == null) {
            return null;
        }
        CalendarTable table = new CalendarTable();
        controller.getFilter();
        // Type value 1 is the same one the controller uses when creating, renaming and fetching
        // calendars.
        return table.findByUserAndType(controller.getContext(), SessionManager.getWritableDatabase(),
                user.getId(), 1);
    }

    public void deliverCalendars(List list) {
        super.onPostExecute(list);
        CalendarController controller = this.controller.get();
        if (controller != null) {
            controller.notifyCalendarList(list, this.notify);
        }
    }

    @Override
    public List doInBackground(Void... voids) {
        return loadCalendars(voids);
    }

    @Override
    public void onPostExecute(List list) {
        deliverCalendars(list);
    }
}
