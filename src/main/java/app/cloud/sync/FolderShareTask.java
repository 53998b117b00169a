/*
 * Sends a request to delete one share of a folder, passing the share's token as shareId and its
 * owner value as folderId. It then brings the cached share list in line with the folder the server
 * returns. When that folder has no shareList, the folder's cached shares go through
 * deleteStaleItems with an empty list; otherwise the list is upserted. The folder's and its files'
 * shared flags are then set from whether any cached shares remain, and the remaining shares are
 * reported through onItemsDeleted. An exception anywhere in the flow instead reports the shares
 * read before the request, together with the exception message.
 */
package app.cloud.sync;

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

import app.auth2.SessionManager;
import api.request.ApiRequest2;

/**
 * Fetches the shares of a folder from the server, stores them in the cache,
 * updates the shared flags of the folder and its files and notifies the listener.
 */
public class FolderShareTask implements Callable<Void> {
    public final WeakReference<CloudSyncManager> contextRef;
    /**
     * Its token and owner drive the request, and the owner also keys every cache query and flag
     * update below.
     */
    public final XwCloudShare share;

    public FolderShareTask(CloudSyncManager manager, XwCloudShare share) {
        this.contextRef = new WeakReference<>(manager);
        this.share = share;
    }

    public static void deliverShares(CloudSyncManager manager, List<XwCloudShare> shares) {
        manager.getListener().onItemsDeleted(shares, null);
    }

    public static void deliverSharesFailure(CloudSyncManager manager, List<XwCloudShare> shares, Exception e) {
        manager.getListener().onItemsDeleted(shares, e.getMessage());
    }

    @Override
    public Void call() {
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = contextRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final XwCloudSharedCache sharingCache = new XwCloudSharedCache();
        final CloudFolderTable folderTable = new CloudFolderTable();
        final CloudFileTable fileTable = new CloudFileTable();

        // Filled from the cache before the request so the failure callback has something to
        // report; it stays empty if an exception comes earlier.
        List<XwCloudShare> shares = new ArrayList<>();
        try {
            JSONObject params = new JSONObject();
            params.put("shareId", share.getShareToken());
            params.put("folderId", share.getOwner());
            params.put("crcFlags", "None");
            shares.addAll(sharingCache.queryShares(manager.getContext(), SessionManager.getReadableDatabase(), share.getOwner(), 999));

            Object response = ApiRequest2.newBuilder(manager.getContext())
                .deleteFolderShare(params).withDefaultToken()
                .build().executeSync();
            // A response that is not a JSONObject reaches no callback.
            if (response instanceof JSONObject) {
                JSONObject responseObj = (JSONObject) response;
                if (!responseObj.isNull("folder")) {
                    final SQLiteDatabase database = SessionManager.getWritableDatabase();
                    JSONObject folder = responseObj.getJSONObject("folder");
                    try {
                        database.beginTransaction();
                        if (folder.isNull("shareList")) {
                            sharingCache.deleteStaleItems(manager.getContext(), database, new ArrayList<>(), share.getOwner(), XwCloudShare.CloudItemKind.FOLDER);
                        } else {
                            JSONArray shareList = folder.getJSONArray("shareList");
                            // Keyed by the id in the returned folder JSON, or an empty string if
                            // absent, whereas the other calls use share.getOwner().
                            sharingCache.upsertFromJson(manager.getContext(), SessionManager.getWritableDatabase(), shareList, folder.optString("id"), XwCloudShare.CloudItemKind.FOLDER);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }

                // Re-read after the transaction, even when no folder record came back, so the
                // flags and the callback use the stored state.
                List<XwCloudShare> freshShares = sharingCache.queryShares(manager.getContext(), SessionManager.getReadableDatabase(), share.getOwner(), 999);
                try {
                    // Both flags come from the same test: true while at least one share remains
                    // for the folder.
                    folderTable.updateSharedFlag(SessionManager.getWritableDatabase(), share.getOwner(), !freshShares.isEmpty());
                    fileTable.updateSharedInFolder(SessionManager.getWritableDatabase(), share.getOwner(), !freshShares.isEmpty());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted for any JSONObject response, including one without a folder record.
                manager.getMainHandler().post(() -> deliverShares(manager, freshShares));
            }
        } catch (Exception e) {
            e.printStackTrace();
            manager.getMainHandler().post(() -> deliverSharesFailure(manager, shares, e));
        }
        return null;
    }
}
