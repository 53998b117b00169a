/*
 * Writes a JSON payload into the cached module record of the current user on a background thread,
 * then asks the controller to reload its module summary on the UI thread. The module is looked up
 * on the readable database by the controller's module id and the user id. Only when a record
 * exists is the whole payload, as a string, stored through setLabel together with the current
 * time, then saved in a transaction on the writable database. The module object becomes the task
 * result, or null when the inputs were missing or no record was found.
 */
package app.calendar.events;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class ModuleSyncTask extends AsyncTask<JSONObject, Object, XwModule> {

    public final WeakReference<CalendarController> hostRef;

    public ModuleSyncTask(@NonNull CalendarController host) {
        this.hostRef = new WeakReference<>(host);
    }

    @Override
    public XwModule doInBackground(@Nullable JSONObject... jo) {
        XwUser user = SessionManager.getCurrentUser();
        ModuleTable moduleTable = new ModuleTable();
        JSONObject data = (jo != null && jo.length > 0 ? jo[0] : null);
        CalendarController host = this.hostRef.get();
        if (data != null && host != null && host.getContext() != null && user != null) {
            // store data
            String moduleId = host.getModuleId();
            long userId = user.getId();
            // Captured before the lookup and the save, so the stored update time marks when this
            // run began.
            long now = System.currentTimeMillis();
            // The lookup uses the readable handle before any transaction is opened; a null result
            // skips the write and the task returns null.
            XwModule module = moduleTable.findModule(SessionManager.getReadableDatabase(), moduleId, userId);
            if (module != null) {
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                try {
                    // set data
                    db.beginTransaction();
                    // The label receives the entire payload as produced by JSONObject.toString(),
                    // not a single field of it.
                    module.setLabel(data.toString());
                    module.setUpdatedAt(now);
                    // update data
                    moduleTable.saveData(db, module);
                    // commit
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                // Returned after endTransaction whether or not saveData threw, carrying the label
                // and time set above.
                return module;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(@Nullable XwModule result) {
        super.onPostExecute(result);
        CalendarController host = this.hostRef.get();
        if (host != null) {
            // The result value is not used here; the summary is reloaded whenever the controller
            // is still alive.
            host.loadModuleSummary(true);
        }
    }

}
