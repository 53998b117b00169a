/*
 * Sets a folder's category in the local cache first and then on the server, reporting both steps
 * to the listener as FOLDER_CATEGORIZE batches. The local step posts false from a finally block,
 * so it is reported even if the cache write failed. The server step posts true with a null error
 * when the response state is SUCCESS, ignoring case, and true with an error code otherwise. The
 * same cached folder object is passed to every callback.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import app.auth2.SessionManager;
import api.request.ApiRequest2;

public class FolderCategorizeTask implements Callable<Void> {
    public final WeakReference<CloudSyncManager> contextRef;
    public final String folderId;
    /**
     * Stored on the cached folder and sent as the request's category parameter.
     */
    public final int category;

    public FolderCategorizeTask(CloudSyncManager manager, String folderId, int category) {
        this.contextRef = new WeakReference<>(manager);
        this.folderId = folderId;
        this.category = category;
    }

    public static void deliverCategorizeLocal(CloudSyncManager manager, XwCloudFolder renamedFolder) {
        // false marks the local update made before the server answers.
        manager.getListener().onBatchDone(ObjectListUtil.toList(renamedFolder), CloudSyncManager.ChangeKind.FOLDER_CATEGORIZE, false, null);
    }

    public static void deliverCategorizeSuccess(CloudSyncManager manager, XwCloudFolder renamedFolder) {
        manager.getListener().onBatchDone(ObjectListUtil.toList(renamedFolder), CloudSyncManager.ChangeKind.FOLDER_CATEGORIZE, true, null);
    }

    public static void deliverCategorizeFailure(CloudSyncManager manager, XwCloudFolder renamedFolder, Exception e) {
        manager.getListener().onBatchDone(ObjectListUtil.toList(renamedFolder), CloudSyncManager.ChangeKind.FOLDER_CATEGORIZE, true, e.getMessage());
    }

    @Override
    public Void call() {
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = contextRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final CloudFolderTable folderTable = new CloudFolderTable();
        // Looked up by cloud id within the current user's data.
        XwCloudFolder folder = folderTable.getFolderByCloudId(manager.getContext(), SessionManager.getReadableDatabase(), userId, folderId);
        // Update folder in database
        final SQLiteDatabase database = SessionManager.getWritableDatabase();
        try {
            database.beginTransaction();
            folder.setCategory(category);

            folderTable.updateFolderFields(SessionManager.getWritableDatabase(), folder);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            // In finally, so the local callback is posted whether the update committed or rolled
            // back.
            manager.getMainHandler().post(() -> deliverCategorizeLocal(manager, folder));
        }

        try {
            JSONObject params = new JSONObject();
            params.put("category", category);
            params.put("id", folderId);

            Object response = ApiRequest2.newBuilder(manager.getContext())
                .changeFolderCategory(params).withDefaultToken()
                .build().executeSync();
            // A response of another type posts no server callback, leaving only the local one.
            if (response instanceof JSONObject) {
                JSONObject responseObj = (JSONObject) response;
                // optString yields an empty string when state is absent, which fails this test.
                if ("SUCCESS".equalsIgnoreCase(responseObj.optString("state"))) {
                    manager.getMainHandler().post(() -> deliverCategorizeSuccess(manager, folder));
                } else if (!responseObj.isNull("error")) {
                    JSONObject errorObj = responseObj.getJSONObject("error");
                    // An error object without a code still produces E_UNKNOWN_ERROR.
                    throw new Exception(errorObj.optString("code", "E_UNKNOWN_ERROR"));
                } else {
                    throw new Exception("E_UNKNOWN_ERROR");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            manager.getMainHandler().post(() -> deliverCategorizeFailure(manager, folder, e));
        }
        return null;
    }
}
