package app.sync;

import android.os.AsyncTask;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Keeps the server's task summary as the cached summary of the module (its label, which
 * CachedSummaryLoader reads back), then has the controller reload the summary.
 */
public class SummaryResponseTask extends AsyncTask<JSONObject, Void, Void> {

    public final WeakReference<TaskController> controllerRef;

    public SummaryResponseTask(TaskController controller) {
        this.controllerRef = new WeakReference<TaskController>(controller);
    }

    @Override
    public Void doInBackground(JSONObject... json) {
        XwUser user = SessionManager.getCurrentUser();
        TaskController controller = controllerRef.get();
        JSONObject data = (json != null && json.length > 0) ? json[0] : null;

        if (data != null && controller != null && user != null) {
            ModuleTable moduleTable = new ModuleTable();
            XwModule module = moduleTable.findModule(SessionManager.getReadableDatabase(), controller.getCalendarUid(), user.getId());
            // an unknown module has no place for a summary
            if (module != null) {
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                try {
                    db.beginTransaction();
                    module.setLabel(data.toString());
                    // The stamp is the local time of saving, not a time from the server.
                    module.setUpdatedAt(System.currentTimeMillis());
                    moduleTable.saveData(db, module);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        TaskController controller = controllerRef.get();
        if (controller != null) {
            // This reloads even when no module was found or the save failed.
            controller.loadCalendarModule(true);
        }
    }
}
