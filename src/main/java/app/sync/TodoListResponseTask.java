package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.core.Paginator;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable;

import java.lang.ref.WeakReference;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Stores a page of tasks from the server ("toDoList"), stamped with the controller's sync time.
 * The first page of a real task list also removes that list's stored tasks the server no longer
 * has. Then the controller reloads the list from the cache.
 */
public class TodoListResponseTask extends AsyncTask<JSONObject, Void, Void> {

    public final WeakReference<TaskController> controllerRef;

    public TodoListResponseTask(TaskController controller) {
        this.controllerRef = new WeakReference<TaskController>(controller);
    }

    @Override
    public Void doInBackground(JSONObject... json) {
        XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();
        JSONObject data = (json != null && json.length > 0) ? json[0] : null;

        if (data != null && controller != null && user != null && !data.isNull("toDoList")) {
            TaskTable table = new TaskTable();
            long calendarId = controller.getCalendarId();
            Paginator paginator = controller.paginator;
            // the fixed views (ids near Long.MAX_VALUE) show tasks of several lists
            boolean syncFull = (paginator == null || paginator.getOffset() == 0)
                    && calendarId > 0 && calendarId < Long.MAX_VALUE - 100;
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            try {
                // Save and removal share one transaction. A failure keeps the stored tasks as they
                // were.
                db.beginTransaction();
                // The saved tasks are stamped with the controller's sync time. The removal below
                // is given the same time.
                List<String> ids = table.saveFromJson(controller.getContext(), db, data.getJSONArray("toDoList"), user.getId(), controller.getTimestamp());
                if (syncFull) {
                    table.deleteUnlisted(controller.getContext(), db, true, user.getId(), calendarId, ids, controller.getTimestamp());
                }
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
            // This runs even when nothing was stored, so the view is rebuilt from the cache either
            // way.
            controller.reloadCurrentTask(true);
        }
    }
}
