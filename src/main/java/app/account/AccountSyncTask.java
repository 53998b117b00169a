/*
 * Syncs cached rooms with an account list on a background thread. It reads the first argument's
 * "accountList", upserts it into the room table under the parent user (the current user's parent,
 * or the user itself), then deletes that user's rooms whose ids were not synced. It also records
 * whether the parent id was among the synced ids. On the main thread it then asks the
 * AccountManager to reload its user. The AccountManager is held weakly, and the work is skipped if
 * it is gone or has no context.
 */
package app.account;

import android.os.AsyncTask;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;

import app.cache.TeamRoomTable;
import app.cache.UserTable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth2.SessionManager;

public class AccountSyncTask extends AsyncTask<JSONObject, Void, JSONArray> {

    /**
     * Assigned only when the upsert and deletion block finishes without throwing; true when no
     * synced id equals parentUserId, otherwise it keeps its previous value (false initially).
     */
    public boolean userMissingFromAccounts;
    public final WeakReference<AccountManager> activityRef;

    public AccountSyncTask(AccountManager activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public JSONArray doInBackground(JSONObject... accounts) {
        // Only the first vararg is used; any further objects are ignored.
        JSONObject data = (accounts != null && accounts.length > 0) ? accounts[0] : null;
        final AccountManager activity = this.activityRef.get();
        if (data == null || activity == null || activity.getContext() == null) {
            return null;
        }

        JSONArray rooms = data.optJSONArray("accountList");

        long computedUserId = activity.getUserId();
        XwUser currentUser = new UserTable().getUserById(SessionManager.getReadableDatabase(), computedUserId);
        if (currentUser == null) return null;

        // Rooms are stored and pruned under this id, e.g. a parent id of 5 gives 5, while a parent
        // id of 0 with computed id 17 gives 17.
        long parentUserId = currentUser.getParentId() != 0 ? currentUser.getParentId() : computedUserId;
        // Without an account list nothing is written or deleted, so existing cached rooms stay as
        // they are.
        if (rooms == null) return null;

        // One timestamp is shared by every row written in this sync.
        long lastSeen = System.currentTimeMillis();
        TeamRoomTable roomTable = new TeamRoomTable();
        SQLiteDatabase database = SessionManager.getWritableDatabase();

        try {
            long[] syncedIds = roomTable.upsertFromJson(
                    database, rooms, activity.getToken(), parentUserId, lastSeen);

            boolean userFound = false;
            for (long id : syncedIds) {
                if (id == parentUserId) userFound = true;
            }
            // A failure inside deleteRoomsExcept is logged and the transaction ends without
            // success, so the deletion is rolled back, yet the flag below is still assigned.
            try {
                database.beginTransaction();
                roomTable.deleteRoomsExcept(database, parentUserId, syncedIds);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }

            userMissingFromAccounts = !userFound;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(JSONArray result) {
        super.onPostExecute(result);
        final AccountManager activity = this.activityRef.get();
        if (activity != null) {
            activity.loadUser(true);
        }
    }
}
