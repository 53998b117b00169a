/*
 * Loads one cloud file with its contents from the local cache and, if asked, refreshes it from the
 * server. call() posts the cached file right away and, when fetchRemote is set, requests the file
 * info and saves the returned file object into CloudFileTable inside a transaction. It then
 * reloads the file and posts it as the remote result. The listener's onFileStarred receives false
 * for the cached post and true for the reloaded one; the second post is made even when fetchRemote
 * is false.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncFileTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final String fileId;
    public final boolean fetchRemote;

    public SyncFileTask(CloudSyncManager activity, String fileId, boolean fetchRemote) {
        this.activityRef = new WeakReference<>(activity);
        this.fileId = fileId;
        this.fetchRemote = fetchRemote;
    }

    @Override
    public Void call() {

        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        // First, return local cache ...

        CloudFileTable table = new CloudFileTable();

        // Read before the network call so the listener sees cached data before any server delay.
        XwCloudFile cachedFile = table.loadFileWithContents(SessionManager.getReadableDatabase(), fileId);
        activity.getMainHandler().post(() -> notifyLocal(activity, cachedFile));

        // Fetch remote data from the server and update the local cache ...

        if (fetchRemote) {

            // No try block surrounds this request, so an exception thrown here leaves call()
            // without the second post.
            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .getFileInfo(fileId)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;

                long cacheTimeStamp = System.currentTimeMillis();

                if (!json.isNull("file")) {

                    SQLiteDatabase db = SessionManager.getWritableDatabase();
                    // beginTransaction sits outside the try, so the finally block only ends a
                    // transaction that was actually opened.
                    db.beginTransaction();
                    try {

                        JSONObject file = json.getJSONObject("file");

                        JSONArray list = new JSONArray();
                        // saveFilesFromJson takes an array, so the single file is wrapped in a
                        // one-element JSONArray.
                        list.put(file);

                        table.saveFilesFromJson(activity.getContext(), db, list, currentUserId, cacheTimeStamp);

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        // A failed save rolls back, and the reload below returns the version that
                        // was cached before.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }

            }

        }

        XwCloudFile resultFile = table.loadFileWithContents(SessionManager.getReadableDatabase(), fileId);

        activity.getMainHandler().post(() -> notifyRemote(activity, resultFile));

        return null;
    }

    public static void notifyLocal(CloudSyncManager activity, XwCloudFile file) {
        activity.getListener().onFileStarred(file, false, null);
    }

    public static void notifyRemote(CloudSyncManager activity, XwCloudFile file) {
        activity.getListener().onFileStarred(file, true, null);
    }

}
