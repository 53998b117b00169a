/*
 * Sets or clears the offline flag of a list of cloud files on the server and, on success, in the
 * local cache. call() sends all file UUIDs with the enable value in a single markFileOffline
 * request. If the JSON reply has a resultList, each file object is marked pinned or unpinned and
 * its flags are written inside one transaction. The outcome reaches the manager's listener through
 * the main handler as an onActionDone call of kind FILE_OFFLINE, carrying the whole file list and
 * either success or the error message.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetFilesEnabledTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final List<XwCloudFile> files;
    public final boolean enable;

    public SetFilesEnabledTask(CloudSyncManager activity, List<XwCloudFile> files, boolean enable) {
        this.activityRef = new WeakReference<>(activity);
        this.files = files;
        this.enable = enable;
    }

    @Override
    public Void call() {

        // With no session user the id is 0, and the task stops without posting anything, as it
        // does for a collected manager or a missing context.
        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        CloudFileTable cloudFileTable = new CloudFileTable();

        try {

            JSONObject obj = new JSONObject();

            JSONArray idList = new JSONArray();
            for (int i = 0; i < files.size(); i++) {
                XwCloudFile file = files.get(i);
                idList.put(file.getUuid());
            }

            obj.put("idList", idList);
            obj.put("enable", enable);

            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .markFileOffline(obj)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;

                // Without a resultList the local flags stay as they are, but success is still
                // posted below.
                if (!json.isNull("resultList")) {

                    // Update the local flags ...

                    SQLiteDatabase db = SessionManager.getWritableDatabase();
                    try {

                        db.beginTransaction();

                        for (XwCloudFile file : files) {
                            // This changes the caller's XwCloudFile objects in memory as well as
                            // their rows.
                            file.setPinned(enable);
                            cloudFileTable.updateFileFlags(db, file);
                        }

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        // A failed row update rolls back every row of this call through the
                        // finally block; the failure is only printed.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }

                activity.getMainHandler().post(() -> notifySuccess(activity));

            } else {
                // Any reply that is not a JSONObject, including null, is reported as a failure.
                Exception error = new Exception("Unexpected response");
                activity.getMainHandler().post(() -> notifyError(activity, error));
            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.getMainHandler().post(() -> notifyError(activity, e));
        }

        return null;
    }

    public final void notifySuccess(CloudSyncManager activity) {
        activity.getListener().onActionDone(files, CloudSyncManager.ChangeKind.FILE_OFFLINE, true, null);
    }

    public final void notifyError(CloudSyncManager activity, Exception e) {
        activity.getListener().onActionDone(files, CloudSyncManager.ChangeKind.FILE_OFFLINE, false, e.getMessage());
    }

}
