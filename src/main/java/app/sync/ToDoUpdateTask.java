package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries a changed task into the cached summary of the module (the controller's module key): the
 * entry with the task's id gets its state and priority. Then the summary is reloaded, so the card
 * shows the change before the server answers.
 */
public class ToDoUpdateTask extends AsyncTask<Void, Void, Void> {

    public final WeakReference<TaskController> controllerRef;
    public final XwTask todo;
    public final boolean notifyUi;

    public ToDoUpdateTask(TaskController controller, XwTask todo, boolean notify) {
        this.controllerRef = new WeakReference<TaskController>(controller);
        this.todo = todo;
        this.notifyUi = notify;
    }

    @Override
    public Void doInBackground(Void... voids) {
        XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();

        if (controller == null || user == null || todo == null) {
            return null;
        }

        ModuleTable moduleTable = new ModuleTable();
        XwModule module = moduleTable.findModule(SessionManager.getReadableDatabase(), controller.getCalendarUid(), user.getId());
        // Without a cached summary there is nothing to change. The summary is still reloaded
        // afterwards.
        if (module == null || module.getLabel() == null) {
            return null;
        }

        try {
            JSONObject summary = new JSONObject(module.getLabel());
            JSONArray list = summary.optJSONArray("toDoList");
            if (list == null) {
                return null;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                // optLong yields 0 for an entry without an id. Such an entry matches only a task
                // whose id is 0.
                if (entry.optLong("toDoId") == todo.getId()) {
                    // Every entry with this id is updated, not only the first one.
                    entry.put("toDoState", todo.getState());
                    entry.put("priority", todo.getPriority());
                }
            }
            // This changes only the object in memory. It is stored by the transaction below.
            module.setLabel(summary.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable summary is not saved, so the cache keeps the old text.
            return null;
        }

        SQLiteDatabase db = SessionManager.getWritableDatabase();
        try {
            db.beginTransaction();
            moduleTable.saveData(db, module);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        TaskController controller = controllerRef.get();
        if (controller != null) {
            // Passes on the caller's notify flag, unlike the response tasks, which always pass
            // true.
            controller.loadCalendarModule(notifyUi);
        }
    }
}
