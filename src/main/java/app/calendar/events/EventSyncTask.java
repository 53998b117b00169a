/*
 * Saves a single event received as JSON for the current user on a background thread, then asks the
 * controller to reload that event on the UI thread. The "event" object is put into a one-element
 * array and handed to saveEventsFromJson, and no deleteStaleEvents call follows. The write runs in
 * one transaction on the session's writable database. The weakly referenced controller must still
 * exist for anything to happen.
 */
package app.calendar.events;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth2.SessionManager;
import app.calendar.data.CalendarEventTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSyncTask extends AsyncTask<JSONObject, Object, JSONArray> {

    public final WeakReference<CalendarController> hostRef;

    public EventSyncTask(@NonNull CalendarController host) {
        this.hostRef = new WeakReference<>(host);
    }

    @Override
    public JSONArray doInBackground(@Nullable JSONObject... jo) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarEventTable eventTable = new CalendarEventTable();
        // Only jo[0] is read; with no arguments the save is skipped, but the reload still happens
        // if the controller is alive.
        JSONObject data = (jo != null && jo.length > 0 ? jo[0] : null);
        CalendarController host = this.hostRef.get();
        if (data != null && host != null && host.getContext() != null && user != null) {
            // update data
            if (!data.isNull("event")) {
                // Wrapping the single object lets it go through the list-based save, e.g.
                // {"event": E} becomes [E].
                JSONArray dataList = new JSONArray();
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                // begin
                db.beginTransaction();
                // Begun before the try, so finally only closes an opened transaction; an "event"
                // value that is not a JSON object makes getJSONObject throw here, and the write is
                // rolled back.
                try {
                    // add event data to update data
                    dataList.put(data.getJSONObject("event"));
                    // save list
                    eventTable.saveEventsFromJson(
                            host.getContext(),
                            db,
                            dataList,
                            user.getId()
                    );
                    // commit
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
            // Reloads the single event, and does so even after a failed save, because the null
            // result carries no outcome.
            host.loadEvent(true);
        }
    }

}
