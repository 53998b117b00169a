/*
 * Syncs the stored events of the controller's current date range with an "eventList" JSON array on
 * a background thread, then has the controller reload its events on the UI thread. The events are
 * saved first. The ids the save returns are then passed to deleteStaleEvents together with the
 * range bounds and the user id, all in one transaction on the writable session database. The range
 * is read from the controller before any database work starts. The controller is held weakly, so
 * once it has been collected both steps do nothing.
 */
package app.calendar.events;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth2.SessionManager;
import app.calendar.data.CalendarEventTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventListSyncTask extends AsyncTask<JSONObject, Object, JSONArray> {

    public final WeakReference<CalendarController> hostRef;

    public EventListSyncTask(@NonNull CalendarController host) {
        this.hostRef = new WeakReference<>(host);
    }

    @Override
    public JSONArray doInBackground(@Nullable JSONObject... jo) {
        XwUser user = SessionManager.getCurrentUser();
        CalendarEventTable eventTable = new CalendarEventTable();
        JSONObject data = (jo != null && jo.length > 0 ? jo[0] : null);
        CalendarController host = this.hostRef.get();
        if (data != null && host != null && host.getContext() != null && user != null) {
            // get calendar range
            final long rangeStart = host.getRange().getRangeStart().getTime();
            final long rangeEnd = host.getRange().getRangeEnd().getTime();
            // list updates
            if (!data.isNull("eventList")) {
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                // deleteStaleEvents needs savedIds from the save, so the two calls cannot be
                // swapped. An exception in either skips setTransactionSuccessful and rolls both
                // back.
                try {
                    // begin
                    db.beginTransaction();
                    // save list
                    List<String> savedIds = eventTable.saveEventsFromJson(
                            host.getContext(),
                            db,
                            data.getJSONArray("eventList"),
                            user.getId()
                    );
                    // delete invisible ids
                    eventTable.deleteStaleEvents(
                            host.getContext(),
                            db,
                            true,
                            user.getId(),
                            savedIds,
                            rangeStart,
                            rangeEnd
                    );
                    // commit
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    // Failures are only printed; onPostExecute still runs and reloads whatever is
                    // stored.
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
            // Reloads whenever the controller is alive, since the always-null result gives no
            // success signal.
            host.loadEventList(true);
        }
    }

}
