package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Stores the server's task lists (calendars of type 2, "calendarList") and removes the stored task
 * lists it no longer holds, then has the controller reload the lists and the open list's tasks.
 */
public class CalendarListResponseTask extends AsyncTask<JSONObject, Void, Void> {

    public final WeakReference<TaskController> controllerRef;

    public CalendarListResponseTask(TaskController controller) {
        this.controllerRef = new WeakReference<TaskController>(controller);
    }

    @Override
    public Void doInBackground(JSONObject... json) {
        XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();
        JSONObject data = (json != null && json.length > 0) ? json[0] : null;

        if (data != null && controller != null && user != null && !data.isNull("calendarList")) {
            CalendarTable table = new CalendarTable();
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            try {
                db.beginTransaction();
                List ids = table.saveFromJson(controller.getContext(), db, data.getJSONArray("calendarList"), true, user.getId());
                table.deleteIds(controller.getContext(), db, true, user.getId(), ids, 2);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        TaskController controller = controllerRef.get();
        if (controller != null) {
            controller.loadTasksForCalendar(true);
            // the loader joins tbl_calendar, so tasks stored before their list show only now
            if (controller.getCalendarId() != 0)
                controller.reloadCurrentTask(true);
        }
    }
}
