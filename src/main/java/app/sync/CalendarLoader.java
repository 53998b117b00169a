/*
 * Reads one calendar from the local cache in the background and reports it to the controller as a
 * list. The calendar id is taken from the controller when doInBackground runs, so callers set it
 * before starting the task. The result reaches the listener through notifyListLoaded as
 * onListLoaded, and a weakly held controller that has gone away gets nothing.
 */
package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asynchroner Lader eines Kalenders
 */
public class CalendarLoader extends AsyncTask<Void, Void, XwCalendar> {

    public final WeakReference<TaskController> controllerRef;
    public final boolean notifyUi;

    public CalendarLoader(TaskController controller, boolean notify)
    {
        controllerRef = new WeakReference<TaskController>(controller);
        notifyUi = notify;
    }

	/**
	 * Kalender im Hintergrund-Thread laden
	 * @param arg0
	 * @return
	 */

	@Override
	public XwCalendar doInBackground(Void ... arg0)
	{
		XwUser user = SessionManager.getCurrentUser();

        TaskController controller = controllerRef.get();
        if (controller != null && user != null)
        {
            // Read on the background thread, so a later change of the controller's calendarId
            // before the task runs is what gets loaded.
            long folderId = controller.getCalendarId();
            CalendarTable calendarTable = new CalendarTable();

            return calendarTable.findById(controller.getContext(), SessionManager.getWritableDatabase(), folderId, user.getId());
        }

		// Null when the controller is gone or no user is logged in; onPostExecute turns it into an
		// empty list.
		return null;
	}

	/**
	 * Kalender zurückgeben
	 *
     * @param calendar
	 */

	 @Override
	public void onPostExecute(XwCalendar calendar)
	{
		super.onPostExecute(calendar);

        TaskController controller = controllerRef.get();
        if (controller != null) {
            // A missing calendar becomes an empty list and a found one becomes a one-element list,
            // so the listener never gets null from this loader. The Arrays.asList list is
            // fixed-size.
            controller.notifyListLoaded(calendar == null ? new ArrayList<IXwFolder>() :
                    Arrays.asList((IXwFolder) calendar), this.notifyUi);
        }
	}
}
