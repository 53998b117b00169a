/*
 * Stores one calendar sent as JSON for the current user on a background thread, then has the
 * controller reload its calendar list on the UI thread. The "calendar" object is wrapped in a
 * one-element array so it can pass through the same saveFromJson call the list sync uses, here
 * with the flag set to false. No delete follows, and the write runs in a single transaction on the
 * writable session database. The controller is weakly held and must still exist for either step to
 * act.
 */
package app.calendar.events;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarSyncTask extends AsyncTask<JSONObject, Object, JSONArray> {

    public final WeakReference<CalendarController> hostRef;

    public CalendarSyncTask(@NonNull CalendarController host) {
        this.hostRef = new WeakReference<>(host);
    }

    @Override
    public JSONArray doInBackground(@Nullable JSONObject... jo) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarTable calendarTable = new CalendarTable();
        // Only the first argument is read; with a null or empty argument array data stays null and
        // only the reload happens.
        JSONObject data = (jo != null && jo.length > 0 ? jo[0] : null);
        CalendarController host = this.hostRef.get();
        if (data != null && host != null && host.getContext() != null && user != null) {
            // update data
            if (!data.isNull("calendar")) {
                // Built fresh on each run so it holds exactly this one calendar, e.g. {"calendar":
                // C} becomes [C].
                JSONArray dataList = new JSONArray();
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                // begin
                db.beginTransaction();
                // The transaction is opened before the try, so finally only closes a transaction
                // that was actually begun.
                try {
                    // add calendar data to update data
                    dataList.put(data.getJSONObject("calendar"));
                    // save list
                    calendarTable.saveFromJson(
                            host.getContext(),
                            db,
                            dataList,
                            false,
                            user.getId()
                    );
                    // Skipped when getJSONObject or the save throws, and endTransaction then rolls
                    // back the partial write.
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(@Nullable JSONArray result) {
        super.onPostExecute(result);
        CalendarController host = this.hostRef.get();
        if (host != null) {
            // Reloads the whole calendar list, not one calendar; the null result carries no
            // outcome, so this also runs after a failure.
            host.loadCalendarList(true);
        }
    }

}
