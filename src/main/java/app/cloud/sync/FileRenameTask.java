/*
 * Renames a file on the server and stores the returned file record in the cache. The file is
 * loaded from the cache before the request, and that object, not a fresh read, is passed to the
 * listener as a FILE_RENAME action. The error is null on success and the exception message on
 * failure. A response without a file record becomes an exception carrying the server's error code,
 * so it takes the failure path.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth2.SessionManager;
import api.request.ApiRequest2;

public class FileRenameTask implements Callable<Void> {
    public final WeakReference<CloudSyncManager> contextRef;
    public final String fileId;
    /**
     * Sent as the name parameter, with fileId as id.
     */
    public final String newName;

    public FileRenameTask(CloudSyncManager manager, String fileId, String newName) {
        this.contextRef = new WeakReference<>(manager);
        this.fileId = fileId;
        this.newName = newName;
    }

    public static void deliverRename(CloudSyncManager manager, XwCloudFile renamedFile) {
        manager.getListener().onActionDone(RenameListUtil.toList(renamedFile), CloudSyncManager.ChangeKind.FILE_RENAME, true, null);
    }

    public static void deliverRenameFailure(CloudSyncManager manager, XwCloudFile renamedFile, Exception e) {
        manager.getListener().onActionDone(FileRenameListUtil.toList(renamedFile), CloudSyncManager.ChangeKind.FILE_RENAME, true, e.getMessage());
    }

    @Override
    public Void call() {
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = contextRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final CloudFileTable fileTable = new CloudFileTable();
        // Read before the request and never reloaded, so the delivered object does not reflect the
        // record saved below.
        XwCloudFile renamedFile = fileTable.loadFileWithContents(SessionManager.getReadableDatabase(), fileId);
        try {
            JSONObject params = new JSONObject();
            params.put("name", newName);
            params.put("id", fileId);

            Object response = ApiRequest2.newBuilder(manager.getContext())
                .renameFile(params).withDefaultToken()
                .build().executeSync();
            // A response that is not a JSONObject posts no callback at all.
            if (response instanceof JSONObject) {
                JSONObject responseObj = (JSONObject) response;
                if (!responseObj.isNull("file")) {
                    final SQLiteDatabase database = SessionManager.getWritableDatabase();
                    JSONObject fileObj = responseObj.getJSONObject("file");
                    // Wrapped in a one-element array because saveFilesFromJson takes an array of
                    // records.
                    final JSONArray files = new JSONArray();
                    files.put(fileObj);
                    try {
                        database.beginTransaction();
                        // The timestamp is taken at save time, after the response arrived.
                        fileTable.saveFilesFromJson(manager.getContext(), database, files, userId, System.currentTimeMillis());
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                } else {
                    // Falls back to E_UNKNOWN_ERROR when there is no error object or it lacks a
                    // code; the message becomes the listener's error string.
                    throw new Exception(responseObj.isNull("error") ? "E_UNKNOWN_ERROR" : responseObj.getJSONObject("error").optString("code", "E_UNKNOWN_ERROR"));
                }
                // Posted only for a response with a file record.
                manager.getMainHandler().post(() -> deliverRename(manager, renamedFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
            manager.getMainHandler().post(() -> deliverRenameFailure(manager, renamedFile, e));
        }
        return null;
    }
}
