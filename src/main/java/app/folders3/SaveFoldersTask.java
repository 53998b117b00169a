/*
 * Writes a server folder response into the local folder table on a background thread, then asks
 * FolderSync to reload from the database. The import and the stale-row deletion run in one
 * transaction, so either both take effect or neither does. saveFolders returns null on every path;
 * its result only serves to trigger onFoldersSaved, which starts a forced reload whenever the
 * parent is still reachable.
 */
package app.folders3;

import android.os.AsyncTask;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.auth2.SessionManager;
import app.folder.FolderTable;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveFoldersTask extends AsyncTask {

    public final WeakReference parentRef;

    public SaveFoldersTask(FolderSync parent) {
        this.parentRef = new WeakReference<>(parent);
    }

    public JSONArray saveFolders(JSONObject... responses) {
        final XwUser user = SessionManager.getCurrentUser();
        final FolderTable folderTable = new FolderTable();

        // Only the first response is used. A null or empty array counts as no response.
        final JSONObject response = responses != null && responses.length > 0 ? responses[0] : null;
        final FolderSync parent = (FolderSync) parentRef.get();

        // Any missing input ends the background step early. The post-execute step still starts a
        // reload if the parent is reachable.
        if (response == null || parent == null || parent.getContext() == null || user == null) {
            return null;
        }

        final long userId = user.getId();
        final long timestamp = parent.getTimestamp2();
        // The time of this import. Both the import and the stale deletion receive it, so rows
        // written in this pass can be told apart from rows that are no longer sent.
        final long currentTimestamp = System.currentTimeMillis();

        // A null or absent folderList skips all database work, so the stored folders stay as they
        // are.
        if (!response.isNull("folderList")) {
            final SQLiteDatabase db = SessionManager.getWritableDatabase();
            try {
                db.beginTransaction();
                // Guarda carpetas
                folderTable.importFolders(db, currentTimestamp, response.getJSONArray("folderList"), userId);
                // Elimina carpetas que ya no se reciben en la respuesta
                folderTable.deleteStaleFolders(db, currentTimestamp, userId, timestamp);
                // Marked successful only after both steps. If either throws, endTransaction rolls
                // back both.
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // A failure is only logged. The task still completes, and the reload still runs.
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        return null;
    }

    public void onFoldersSaved(JSONArray folders) {
        super.onPostExecute(folders);
        final FolderSync parent = (FolderSync) parentRef.get();
        if (parent == null) {
            return;
        }
        // Reloads with force true, so the listener can tell this list came after a save.
        parent.startSync(true);
    }

    @Override
    public Object doInBackground(Object[] params) {
        return saveFolders((JSONObject[]) params);
    }

    @Override
    public void onPostExecute(Object folders) {
        onFoldersSaved((JSONArray) folders);
    }
}
