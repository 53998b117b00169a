package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores one task from the server ("toDo"), then has the controller reload it from the cache.
 */
public class TodoResponseTask extends AsyncTask<JSONObject, Void, Void> {

    public final WeakReference<TaskController> controllerRef;

    public TodoResponseTask(TaskController controller) {
        this.controllerRef = new WeakReference<TaskController>(controller);
    }

    @Override
    public Void doInBackground(JSONObject... json) {
        XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();
        // Only the first argument is read; a null or empty argument array leaves data null, and
        // the save is skipped.
        JSONObject data = (json != null && json.length > 0) ? json[0] : null;

        if (data != null && controller != null && user != null && !data.isNull("toDo")) {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            // Beginning before the try pairs this call with the endTransaction in finally. Without
            // setTransactionSuccessful, which an exception skips, the partial save is rolled back.
            db.beginTransaction();
            try {
                JSONArray list = new JSONArray();
                list.put(data.getJSONObject("toDo"));
                new TaskTable().saveFromJson(controller.getContext(), db, list, user.getId(), controller.getTimestamp());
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
            // This reload happens whether or not the save succeeded.
            controller.loadSingleTask(true);
        }
    }
}
