/*
 * Runs on a background thread. It wraps the server's single "calendar" object in a one-element
 * array so that CalendarTable.saveFromJson can store it inside one transaction. Back on the main
 * thread, it asks the controller to reload the calendar from the cache. The controller is held
 * weakly, so a controller that has already been collected gets neither the save nor the reload.
 */
package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores one task list from the server ("calendar"), then has the controller reload it.
 */
public class CalendarResponseTask extends AsyncTask<JSONObject, Void, Void> {

    public final WeakReference<TaskController> controllerRef;

    public CalendarResponseTask(TaskController controller) {
        this.controllerRef = new WeakReference<TaskController>(controller);
    }

    @Override
    public Void doInBackground(JSONObject... json) {
        XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();
        // Only the first argument is read; a null or empty argument array gives null, and nothing
        // is stored.
        JSONObject data = (json != null && json.length > 0) ? json[0] : null;

        // With no signed-in user or no "calendar" entry, nothing is written, but onPostExecute
        // still reloads.
        if (data != null && controller != null && user != null && !data.isNull("calendar")) {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            // The transaction begins before the try, so the finally's endTransaction always has
            // one to end. An exception leaves it unmarked, and its writes are rolled back.
            db.beginTransaction();
            try {
                JSONArray list = new JSONArray();
                list.put(data.getJSONObject("calendar"));
                new CalendarTable().saveFromJson(controller.getContext(), db, list, false, user.getId());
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
            // This runs even when the save failed, so the controller then shows whatever the cache
            // already held.
            controller.loadCalendar(true);
        }
    }
}
