/*
 * Deletes cloud files on the server in batches and removes each accepted batch from the local
 * cache. call() cuts files into slices of batchSize, sends each slice's UUIDs with the expunge
 * flag as one delete request, and, when the reply carries a resultList, deletes that slice through
 * CloudFileTable inside a database transaction. After each JSON reply it posts the slice to the
 * manager's listener through the main handler, and marks the last slice as done. Any exception
 * ends the loop and reports the whole file list with the error message.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpungeFilesTask implements Callable<Void> {

    /**
     * Held weakly so a queued task does not keep the manager alive; call() does nothing once the
     * manager is collected.
     */
    public final WeakReference<CloudSyncManager> activityRef;
    public final List<XwCloudFile> files;
    public final boolean expunge;
    /**
     * Must be at least 1, because the loop index advances by it; zero would never move past the
     * first slice.
     */
    public final int batchSize;

    public ExpungeFilesTask(CloudSyncManager activity, List<XwCloudFile> files, boolean expunge, int batchSize) {
        this.activityRef = new WeakReference<>(activity);
        this.files = files;
        this.expunge = expunge;
        this.batchSize = batchSize;
    }

    @Override
    public Void call() {

        // With no session user the id is 0, so the guard below stops the task and posts nothing,
        // just as it does for a collected manager or a null context.
        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        CloudFileTable cloudFileTable = new CloudFileTable();

        try {

            List<XwCloudFile> batch = new ArrayList<>(batchSize);
            for (int i = 0; i < files.size(); i += batchSize) {

                batch.clear();
                // Example with 25 files and batchSize 10: the slices are 0–10, 10–20 and 20–25,
                // and Math.min keeps the last slice from running past the end.
                batch.addAll(files.subList(i, Math.min(i + batchSize, files.size())));

                JSONObject obj = new JSONObject();

                JSONArray idList = new JSONArray();
                for (int j = 0; j < batch.size(); j++) {
                    XwCloudFile file = batch.get(j);
                    idList.put(file.getUuid());
                }

                obj.put("idList", idList);
                obj.put("expunge", expunge);

                Object response = ApiRequest2.newBuilder(activity.getContext())
                        .deleteFile(obj)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                // A batch whose reply is not a JSONObject is neither cached nor reported.
                if (response instanceof JSONObject) {

                    JSONObject json = (JSONObject) response;

                    if (!json.isNull("resultList")) {

                        // Remove expunged entries from cache ...

                        SQLiteDatabase db = SessionManager.getWritableDatabase();
                        try {

                            db.beginTransaction();

                            // If deleteFiles throws, setTransactionSuccessful is skipped and
                            // endTransaction rolls the slice back; the error is only printed, and
                            // the slice is still reported below.
                            cloudFileTable.deleteFiles(activity.getContext(), db, batch, expunge);

                            db.setTransactionSuccessful();

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }

                    }

                    // True only for the slice that reaches the end; in the 25-file example that is
                    // i = 20, since 30 >= 25.
                    final boolean finalDone = i + batchSize >= files.size();
                    // Copied because batch is cleared and refilled by the next iteration, possibly
                    // before the posted runnable runs.
                    final List<XwCloudFile> finalBatch = new ArrayList<>(batch);
                    activity.getMainHandler().post(() -> notifyBatch(activity, finalBatch, finalDone));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Slices posted earlier stay reported; the listener then gets every file, done set to
            // true, and the message.
            activity.getMainHandler().post(() -> notifyError(activity, e));
        }

        return null;
    }

    public static void notifyBatch(CloudSyncManager activity, List<XwCloudFile> batch, boolean done) {
        activity.getListener().onItemsMoved(batch, done, null);
    }

    public final void notifyError(CloudSyncManager activity, Exception e) {
        activity.getListener().onItemsMoved(files, true, e.getMessage());
    }

}
