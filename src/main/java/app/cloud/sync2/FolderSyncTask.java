/*
 * Imports a cloud folder from a JSON payload on a background thread, then refreshes a folder list
 * fragment. The constructor holds the fragment and the payload only through weak references, so
 * doInBackground hands off to syncFolder, which quietly does nothing if either has been collected
 * or no user is signed in. For the one handled action type, it finds the existing folder row by
 * the given name and imports the payload's "folder" object just after it. onPostExecute then asks
 * the fragment to refresh, but only while the fragment is still attached.
 */
package app.cloud.sync2;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.folders2.FolderListFragment;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class FolderSyncTask extends AsyncTask<Void, String, Void> {
    /**
     * Chooses what syncFolder does: only the value 6 starts an import, and any other value leaves
     * only the refresh in onPostExecute.
     */
    public final long actionType;

    public final String folderName;

    public final int requestCode;

    public final WeakReference<JSONObject> payloadRef;

    public final WeakReference<FolderListFragment> fragmentRef;

    public FolderSyncTask(FolderListFragment fragmentRef, JSONObject payloadRef, int requestCode, long actionType, String folderName) {
        this.requestCode = requestCode;
        this.actionType = actionType;
        this.folderName = folderName;
        this.fragmentRef = new WeakReference<FolderListFragment>(fragmentRef);
        this.payloadRef = new WeakReference<JSONObject>(payloadRef);
    }

    @Override
    public Void doInBackground(Void... params) {
        return syncFolder(params);
    }

    public Void syncFolder(Void[] params) {
        Void result = null;

        JSONObject payload = this.payloadRef.get();
        FolderListFragment fragment = this.fragmentRef.get();
        XwUser currentUser = SessionManager.getCurrentUser();

        if (payload != null && fragment != null && currentUser != null) {
            // A single timestamp is taken for the whole import and passed as its synchronization
            // entry.
            final long synchronizationEntry = System.currentTimeMillis();
            final long userId = currentUser.getId();

            if (actionType == 6L) {
                CloudFolderTable cloudFolderTable = new CloudFolderTable();
                // The lookup uses the readable database and the import uses the writable one; the
                // folder found here supplies the anchor position and the sort order.
                XwCloudFolder folder = cloudFolderTable.getFolderByCloudId(fragment.getContext(), SessionManager.getReadableDatabase(), userId, folderName);

                SQLiteDatabase db = SessionManager.getWritableDatabase();

                try {
                    // The position is the found folder's plus one, so the imported folder sits
                    // directly after it with the same sort order. Any failure is only printed, and
                    // the refresh in onPostExecute still runs.
                    cloudFolderTable.importFolder(null, db, synchronizationEntry, payload.optJSONObject("folder"), userId, folder.getPosition() + 1, folder.getSortOrder());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }


    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        FolderListFragment fragment = this.fragmentRef.get();
        // isAdded stops a refresh on a fragment that was detached while the task was running.
        if (fragment != null && fragment.isAdded()) {

            fragment.refreshState(false, false);
        }
    }

}
