/*
 * Sends a deleteFileShare request for one share and brings the local share cache of the affected
 * file in line with the server's reply. call() first reads the cached shares for the share's
 * recipient and then sends the request. When the reply contains a file object, that object's
 * shareList is upserted into XwCloudSharedCache, or the cached shares are cleared if the list is
 * null. The task then re-reads the shares, stores on the file row whether any remain, and reports
 * the list through onItemsRestored. On an exception, the listener gets the earlier cached list and
 * the message.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudSharedCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncShareTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final XwCloudShare share;

    public SyncShareTask(CloudSyncManager activity, XwCloudShare share) {
        this.activityRef = new WeakReference<>(activity);
        this.share = share;
    }

    @Override
    public Void call() {

        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        XwCloudSharedCache sharedCache = new XwCloudSharedCache();
        CloudFileTable cloudFileTable = new CloudFileTable();

        // Filled with the cached shares before the request, so an error report still carries the
        // list as it stood; it stays empty if the failure comes before that read.
        List<XwCloudShare> shareList = new ArrayList<>();

        try {

            JSONObject obj = new JSONObject();
            obj.put("shareId", share.getShareToken());
            // getRecipient() serves as the file id here and in the share queries and shared-flag
            // update below.
            obj.put("fileId", share.getRecipient());
            obj.put("crcFlags", "None");

            // Cached shares, reported if the request fails ...

            shareList.addAll(sharedCache.queryShares(activity.getContext(), SessionManager.getReadableDatabase(), share.getRecipient(), 999));

            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .deleteFileShare(obj)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            // Any other reply, including null, posts nothing to the listener.
            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;

                if (!json.isNull("file")) {

                    SQLiteDatabase db = SessionManager.getWritableDatabase();

                    JSONObject file = json.getJSONObject("file");

                    try {

                        db.beginTransaction();

                        JSONArray list = new JSONArray();
                        list.put(file);

                        if (file.isNull("shareList")) {
                            // The server returned no share list for this file: clear the cached shares.
                            sharedCache.deleteStaleItems(activity.getContext(), db, new ArrayList<>(), share.getRecipient(), XwCloudShare.CloudItemKind.FILE);
                        }
                        else {
                            // The file key here comes from the reply's id field, while the queries
                            // before and after use getRecipient().
                            sharedCache.upsertFromJson(activity.getContext(), db, file.getJSONArray("shareList"), file.optString("id"), XwCloudShare.CloudItemKind.FILE);
                        }

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }

                // Notify UI that the cloud file has been shared ...

                List<XwCloudShare> resultList = sharedCache.queryShares(activity.getContext(), SessionManager.getReadableDatabase(), share.getRecipient(), 999);
                // Kept in its own try so a failed flag update does not stop the success post; the
                // flag is true only if at least one share remains, so 0 shares sets it to false.
                try {
                    cloudFileTable.updateShared(SessionManager.getWritableDatabase(), share.getRecipient(), !resultList.isEmpty());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.getMainHandler().post(() -> notifySuccess(activity, resultList));

            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.getMainHandler().post(() -> notifyError(activity, shareList, e));
        }

        return null;
    }

    public static void notifySuccess(CloudSyncManager activity, List<XwCloudShare> resultList) {
        activity.getListener().onItemsRestored(resultList, null);
    }

    public static void notifyError(CloudSyncManager activity, List<XwCloudShare> resultList, Exception e) {
        activity.getListener().onItemsRestored(resultList, e.getMessage());
    }

}
