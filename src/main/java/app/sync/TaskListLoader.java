/*
 * Loads in the background every locally cached calendar of type 2 that belongs to the current
 * user. The list is reported to the controller through notifyListLoaded, which reaches the
 * listener as onListLoaded. The controller is held weakly, so a collected controller gets no
 * callback.
 */
package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Asynchroner Lader der Aufgabenlisten
 */
public class TaskListLoader extends AsyncTask<Void, Void, List> {

    public final WeakReference<TaskController> controllerRef;
    public final boolean notifyUi;

    public TaskListLoader(TaskController controller, boolean notify)
    {
        controllerRef = new WeakReference<TaskController>(controller);
        notifyUi = notify;
    }

	/**
	 * Liste der lokalen Aufgabenlisten im Hintergrund-Thread laden
	 * @param arg0
	 * @return
	 */

	@Override
	public List doInBackground(Void ... arg0)
	{
		XwUser user = SessionManager.getCurrentUser();

        TaskController controller = controllerRef.get();
        if (controller != null && user != null)
        {
            String listKey = controller.getListKey();
            CalendarTable calendarTable = new CalendarTable();

            // Type 2 is the same value used for the server's getCalendars(2) and for
            // createCalendar.
            return calendarTable.findByUserAndType(controller.getContext(), SessionManager.getWritableDatabase(), user.getId(), 2);
        }

		// Null when the controller or user is missing. Unlike CalendarLoader, this null is passed
		// on to the listener as it is.
		return null;
	}

	/**
	 * Aufgabenlisten zurückgeben
	 *
     * @param todos
	 */

	 @Override
	public void onPostExecute(List todos)
	{
		super.onPostExecute(todos);

        TaskController controller = controllerRef.get();
        if (controller != null) {
            // The list goes out with this loader's notify flag as manual; the listener must handle
            // a null list.
            controller.notifyListLoaded(todos, this.notifyUi);
        }
	}
}
