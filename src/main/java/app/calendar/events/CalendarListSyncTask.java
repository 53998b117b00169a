/*
 * Replaces the stored calendar list of the current user with a JSON payload on a background
 * thread, then asks the controller to reload its calendar list on the UI thread. doInBackground
 * reads the payload's "calendarList" array and saves every entry. It then deletes stored calendars
 * whose ids were not among the ids just saved, with both steps in one transaction on the session's
 * writable database. The controller is held weakly, so once it has been collected both steps do
 * nothing.
 */
package app.calendar.events;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth2.SessionManager;
import app.calendar.data.CalendarTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarListSyncTask extends AsyncTask<JSONObject, Object, JSONArray> {

    /**
     * Weak so a pending task does not keep the controller alive; each step re-reads it and skips
     * its work when get() returns null.
     */
    public final WeakReference<CalendarController> hostRef;

    public CalendarListSyncTask(@NonNull CalendarController host) {
        this.hostRef = new WeakReference<>(host);
    }

    @Override
    public JSONArray doInBackground(@Nullable JSONObject... jo) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarTable calendarTable = new CalendarTable();
        // Only the first argument is used, so execute(a, b) ignores b; no arguments or a null
        // array leaves data null and skips the database work.
        JSONObject data = (jo != null && jo.length > 0 ? jo[0] : null);
        CalendarController host = this.hostRef.get();
        // All four must be present, since the save and the delete both need the context and the
        // user's id.
        if (data != null && host != null && host.getContext() != null && user != null) {
            // list updates
            if (!data.isNull("calendarList")) {
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                // The delete must follow the save because it takes the ids returned by
                // saveFromJson as its id list. Both run in one transaction, so if either throws,
                // the earlier rows stay as they were.
                try {
                    // begin
                    db.beginTransaction();
                    // save new calendar list
                    List<String> idList = calendarTable.saveFromJson(
                            host.getContext(),
                            db,
                            data.getJSONArray("calendarList"),
                            true,
                            user.getId()
                    );
                    // delete invisible ids
                    calendarTable.deleteIds(
                            host.getContext(),
                            db,
                            true,
                            user.getId(),
                            idList,
                            1
                    );
                    // Reached only if both calls returned without throwing; otherwise it is
                    // skipped and endTransaction rolls the changes back.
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
            // Runs even after a failed save, because the result is always null and carries no
            // success flag.
            host.loadCalendarList(true);
        }
    }

}
