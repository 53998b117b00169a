/*
 * Sends a share request for each folder id, stores the returned share lists and then reports the
 * resulting shares. Runs as a Callable on whatever executor the caller uses, and posts its single
 * result to the manager's main handler. The cached shares are read before any request, so they can
 * be reported if something fails. After all requests, the shares are read again, each folder's
 * shared flag and that of the files inside it are set from whether shares remain, and the combined
 * list is posted with no error.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudSharedCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a share of each given folder on the server (one per user, or a link when userIds is
 * null), stores the folders' returned share lists and shared flags, and hands the shares of all
 * folders, in the order of folderIds, to the listener's onItemsDeleted.
 */
public class FileUnshareTask implements Callable<Void> {

    /**
     * A weak reference keeps a queued task from holding the manager; once it is collected, call
     * returns without doing anything.
     */
    public final WeakReference<CloudSyncManager> managerRef;
    /**
     * Null means no users; each request then sends an empty userList.
     */
    public final String[] userIds;
    public final String[] folderIds;

    public FileUnshareTask(CloudSyncManager manager, String[] userIds, String... folderIds) {
        this.managerRef = new WeakReference<>(manager);
        this.userIds = userIds;
        this.folderIds = folderIds;
    }

    @Override
    public Void call() {
        // A missing user gives id 0, which ends the task early without posting any callback.
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = managerRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final XwCloudSharedCache sharingCache = new XwCloudSharedCache();
        final CloudFolderTable folderTable = new CloudFolderTable();
        final CloudFileTable fileTable = new CloudFileTable();

        // A snapshot taken before any request; it is what the error path reports.
        List<XwCloudShare> shares = new ArrayList<>();
        try {
            for (String folderId : folderIds) {
                // Up to 999 cached shares per folder, added in the order of folderIds.
                shares.addAll(sharingCache.queryShares(manager.getContext(), SessionManager.getReadableDatabase(), folderId, 999));
            }

            for (String folderId : folderIds) {
                JSONObject params = new JSONObject();
                params.put("folderId", folderId);
                JSONArray userArray = new JSONArray();
                if (userIds != null) {
                    for (String user : userIds) {
                        userArray.put(user);
                    }
                }
                params.put("userList", userArray);
                params.put("crcFlags", "None");

                Object response = ApiRequest2.newBuilder(manager.getContext())
                        .createFolderShare(params).withDefaultToken()
                        .build().executeSync();
                // A non-JSON response, or one whose folder is null, leaves that folder's cache
                // untouched, and the loop moves on to the next folder.
                if (response instanceof JSONObject) {
                    JSONObject responseObj = (JSONObject) response;
                    if (!responseObj.isNull("folder")) {
                        final SQLiteDatabase database = SessionManager.getWritableDatabase();
                        JSONObject folder = responseObj.getJSONObject("folder");
                        try {
                            database.beginTransaction();
                            // A folder that comes back without a shareList goes through
                            // deleteStaleItems with an empty list instead of an upsert.
                            if (folder.isNull("shareList")) {
                                sharingCache.deleteStaleItems(manager.getContext(), database, new ArrayList<>(), folderId, XwCloudShare.CloudItemKind.FOLDER);
                            } else {
                                sharingCache.upsertFromJson(manager.getContext(), database, folder.getJSONArray("shareList"), folderId, XwCloudShare.CloudItemKind.FOLDER);
                            }
                            // The transaction is marked successful only when the cache write
                            // finished; on an exception endTransaction rolls back that folder's
                            // write, and the other folders still go ahead.
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                    }
                }
            }

            // Read back from the cache after all requests, so the result reflects the stored state
            // and not the raw responses.
            List<XwCloudShare> freshShares = new ArrayList<>();
            for (String folderId : folderIds) {
                List<XwCloudShare> folderShares = sharingCache.queryShares(manager.getContext(), SessionManager.getReadableDatabase(), folderId, 999);
                try {
                    // A folder, and the files in it, count as shared when at least one cached
                    // share remains; a failure here is logged and that folder's shares are still
                    // reported.
                    folderTable.updateSharedFlag(SessionManager.getWritableDatabase(), folderId, !folderShares.isEmpty());
                    fileTable.updateSharedInFolder(SessionManager.getWritableDatabase(), folderId, !folderShares.isEmpty());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                freshShares.addAll(folderShares);
            }
            manager.getMainHandler().post(() -> notifyShares(manager, freshShares, null));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception that leaves the loops skips the remaining folders and reports the
            // snapshot from before the requests, with the exception message as the error.
            manager.getMainHandler().post(() -> notifyShares(manager, shares, e.getMessage()));
        }
        return null;
    }

    public static void notifyShares(CloudSyncManager manager, List<XwCloudShare> shares, String error) {
        // The listener is read at delivery time on the main thread; when none is set, the result
        // is dropped.
        CloudListener listener = manager.getListener();
        if (listener != null) {
            listener.onItemsDeleted(shares, error);
        }
    }
}
