/*
 * Changes a flag on a set of cached folders and then reports the same change to the server. call()
 * first writes the flag into the local folder table inside one transaction and posts a first
 * onBatchDone of kind FOLDER_FAVORITE. It then sends the id list in a synchronous request and
 * posts a second onBatchDone carrying either success or the server's error code. All callbacks run
 * on the manager's main handler. The task does nothing if the manager has been collected, has no
 * Context, or no user is signed in.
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

public class FolderFavoriteTask implements Callable<Void> {

    /**
     * Weak, so a queued task does not keep the manager alive; call() reads it once and stops if it
     * is gone.
     */
    public final WeakReference<CloudSyncManager> managerRef;

    public final String[] fileIds;
    public final boolean favorite;

    public FolderFavoriteTask(CloudSyncManager manager, boolean favored, String... fileIds) {
        this.managerRef = new WeakReference<>(manager);

        this.favorite = favored;
        this.fileIds = fileIds;
    }

    @Override
    public Void call() {
        // A missing user yields 0, which fails the loginId > 0 check below.
        final long loginId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
        final CloudSyncManager manager = managerRef.get();

        if (manager != null && manager.getContext() != null && loginId > 0L) {
            final CloudFolderTable folderTable = new CloudFolderTable();
            final List<XwCloudFolder> folders = folderTable.getFoldersByCloudIds(SessionManager.getReadableDatabase(), fileIds);
            final SQLiteDatabase database = SessionManager.getWritableDatabase();

            try {
                database.beginTransaction();

                // The loop covers the folders returned by getFoldersByCloudIds, while the request
                // below sends every id in fileIds unchanged.
                for (XwCloudFolder folder : folders) {
                    // The new value is stored through setOffline.
                    folder.setOffline(favorite);
                    folderTable.updateFolderFields(SessionManager.getWritableDatabase(), folder);
                }

                database.setTransactionSuccessful();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // endTransaction without setTransactionSuccessful rolls the updates back. The
                // first callback is posted from finally, so it fires even then, before any server
                // call.
                database.endTransaction();

                manager.getMainHandler().post(() -> {
                    notifyFavoriteCleared(manager, folders);
                });
            }

            try {
                JSONObject requestBody = new JSONObject();
                JSONArray fileArray = new JSONArray();

                for (String id : fileIds) {
                    fileArray.put(id);
                }

                requestBody.put("idList", fileArray);
                requestBody.put("isFavorite", this.favorite);
                requestBody.put("crcFlags", "None");

                Object result = ApiRequest2
                        .newBuilder(manager.getContext())
                        .markFolderFavorite(requestBody)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                // A result that is not a JSONObject posts nothing further. The local change stays
                // in place whether the server call succeeds or fails.
                if (result instanceof JSONObject) {
                    JSONObject response = (JSONObject) result;

                    if (!"SUCCESS".equalsIgnoreCase(response.optString("state"))) {
                        if (!response.isNull("error")) {
                            JSONObject errorObject = response.getJSONObject("error");
                            throw new Exception(errorObject.optString("code", "E_UNKNOWN_ERROR"));
                        } else {
                            throw new Exception("E_UNKNOWN_ERROR");
                        }
                    }

                    manager.getMainHandler().post(() -> {
                        notifyFavoriteSet(manager, folders);
                    });
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                manager.getMainHandler().post(() -> {
                    notifyFavoriteFailed(manager, folders, ex);
                });
            }
        }

        return null;
    }

    /**
     * The third onBatchDone argument is false only here, for the local-update report. Both server
     * outcomes pass true, with the error code as the last argument on failure.
     */
    public static void notifyFavoriteCleared(CloudSyncManager manager, List items) {
        manager.getListener().onBatchDone(items, CloudSyncManager.ChangeKind.FOLDER_FAVORITE, false, null);
    }

    public static void notifyFavoriteFailed(CloudSyncManager manager, List items, Exception ex) {
        manager.getListener().onBatchDone(items, CloudSyncManager.ChangeKind.FOLDER_FAVORITE, true, ex.getMessage());
    }

    public static void notifyFavoriteSet(CloudSyncManager manager, List items) {
        manager.getListener().onBatchDone(items, CloudSyncManager.ChangeKind.FOLDER_FAVORITE, true, null);
    }

}
