/*
 * Moves cached folders under a new parent on the server and then removes them from the local
 * folder table. call() looks up the folders by cloud id and sends their id strings together with
 * parentId in one synchronous request. On a response carrying resultList it deletes them locally
 * in a transaction. The outcome reaches the listener through onItemsShared on the main handler,
 * with a null message on success and the server's error code on failure.
 */
package app.cloud.sync;

import api.request.ApiRequest2;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth2.SessionManager;

public class FolderMoveTask implements Callable<Void> {

    /**
     * Weak reference; a collected manager makes call() a no-op.
     */
    public final WeakReference<CloudSyncManager> managerRef;

    public final String parentId;
    public final String[] folderIds;

    public FolderMoveTask(CloudSyncManager manager, String targetFolderId, String... folderIds) {
        this.managerRef = new WeakReference(manager);

        this.parentId = targetFolderId;
        this.folderIds = folderIds;
    }

    @Override
    public Void call() {
        final long loginId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
        final CloudSyncManager manager = managerRef.get();

        if (manager != null && manager.getContext() != null && loginId > 0L) {
            final CloudFolderTable folderTable = new CloudFolderTable();
            final List<XwCloudFolder> foldersToMove = folderTable.getFoldersByCloudIds(SessionManager.getReadableDatabase(), folderIds);

            try {
                JSONObject requestBody = new JSONObject();
                JSONArray fileArray = new JSONArray();

                // The ids come from the looked-up folders' getIdString, not from folderIds
                // directly.
                for (int i = 0; i < foldersToMove.size(); i++) {
                    fileArray.put(foldersToMove.get(i).getIdString());
                }

                requestBody.put("idList", fileArray);
                requestBody.put("parentId", this.parentId);

                Object result = ApiRequest2
                        .newBuilder(manager.getContext())
                        .moveFolder(requestBody)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                // A result that is not a JSONObject posts no callback at all.
                if (result instanceof JSONObject) {
                    JSONObject response = (JSONObject) result;

                    // A non-null resultList is the success signal; its contents are not read.
                    if (!response.isNull("resultList")) {
                        SQLiteDatabase database = SessionManager.getWritableDatabase();

                        try {
                            database.beginTransaction();
                            folderTable.deleteFolders(manager.getContext(), SessionManager.getWritableDatabase(), foldersToMove);
                            database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // If deleteFolders threw, endTransaction rolls back and the folders
                            // stay cached, yet the success callback below is still posted.
                            database.endTransaction();
                        }

                        manager.getMainHandler().post(() -> {
                            notifyFoldersMoved(manager, foldersToMove);
                        });
                    } else {
                        // Without resultList, the error code, or E_UNKNOWN_ERROR, becomes the
                        // exception message that notifyFoldersMoveFailed forwards.
                        if (!response.isNull("error")) {
                            JSONObject errorObject = response.getJSONObject("error");
                            throw new Exception(errorObject.optString("code", "E_UNKNOWN_ERROR"));
                        } else {
                            throw new Exception("E_UNKNOWN_ERROR");
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                manager.getMainHandler().post(() -> {
                    notifyFoldersMoveFailed(manager, foldersToMove, ex);
                });
            }
        }

        return null;
    }

    public static void notifyFoldersMoved(CloudSyncManager manager, List items) {
        manager.getListener().onItemsShared(items, null);
    }

    public static void notifyFoldersMoveFailed(CloudSyncManager manager, List items, Exception ex) {
        manager.getListener().onItemsShared(items, ex.getMessage());
    }
}
