/*
 * Fetches folder status for a request from the server on a worker thread and applies it to the
 * current user's stored folder rows. It holds its FolderManager only through a weak reference, so
 * a pending task does not keep the manager from being collected. It quits early when that manager,
 * its context or the signed-in user is gone, and writes the update in a single database
 * transaction.
 */
package app.folders;

import api.request.ApiRequest2;

import app.auth2.SessionManager;
import app.mail.types.MessageFolderTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderSyncTask implements Callable<Void> {
    public final WeakReference<FolderManager> ownerRef;
    public final JSONObject folderRequest;

    public FolderSyncTask(FolderManager ctx, JSONObject folderRequest) {
        this.ownerRef = new WeakReference<>(ctx);
        this.folderRequest = folderRequest;
    }

    @Override
    public Void call() {
        XwUser session = SessionManager.getCurrentUser();
        FolderManager ctx = ownerRef.get();
        // Returning null here skips the request, yet the caller's wait still completes normally,
        // so awaitAndRefresh still posts a reload.
        if (ctx == null || ctx.getContext() == null || session == null) return null;

        long userId = session.getId();
        long sourceId = ctx.getSourceId();
        MessageFolderTable table = new MessageFolderTable();

        // executeSync blocks this worker thread; the result is used only when it is a JSONObject.
        Object response = ApiRequest2.newBuilder(ctx.getContext())
                .getMessageFolderStatus(folderRequest)
                .enableLogging()
                .withDefaultToken()
                .build()
                .executeSync();

        if (response instanceof JSONObject) {
            JSONObject results = (JSONObject) response;
            // isNull is true both when the key is missing and when it holds JSON null; either case
            // leaves the database untouched.
            if (!results.isNull("folderList")) {
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                try {
                    db.beginTransaction();
                    JSONArray folders = results.getJSONArray("folderList");
                    table.updateCounts(db, folders, userId, sourceId);
                    // If getJSONArray or updateCounts throws, this line is skipped and
                    // endTransaction rolls the changes back.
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
}
