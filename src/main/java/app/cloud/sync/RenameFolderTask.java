/*
 * Renames a cloud folder locally and then on the server, reporting each stage through the
 * listener's batch callback with kind FOLDER_RENAME. call() loads the folder for the signed-in
 * user, writes the new name in a transaction, and posts a started notice from the finally block,
 * so that notice is sent whether or not the write committed. It then sends id and name in one
 * synchronous request and posts success when the reply's state matches SUCCESS, or failure with
 * the error text otherwise. The locally written name stays as it is in both cases.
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

public class RenameFolderTask implements Callable<Void>
{
    public final WeakReference<CloudSyncManager> activityRef;
    public final String folderId;
    public final String newName;

    public RenameFolderTask(CloudSyncManager activity, String folderId, String newName)
    {
        this.activityRef = new WeakReference<>(activity);
        this.folderId = folderId;
        this.newName = newName;
    }

    public static void notifyRenameStarted(CloudSyncManager activity, XwCloudFolder folder)
    {
        // The single folder is wrapped in a list to fit the batch callback; false marks the rename
        // as still in progress.
        activity.getListener().onBatchDone(
            ObjectListUtil.toList(folder),
            CloudSyncManager.ChangeKind.FOLDER_RENAME,
            false,
            null
            );
    }

    public static void notifyRenameSucceeded(CloudSyncManager activity, XwCloudFolder folder)
    {
        activity.getListener().onBatchDone(
            ObjectListUtil.toList(folder),
            CloudSyncManager.ChangeKind.FOLDER_RENAME,
            true,
            null
            );
    }

    public static void notifyRenameFailed(CloudSyncManager activity, XwCloudFolder folder, Exception e)
    {
        // The finished flag is true as on success; only the non-null message tells listeners the
        // rename failed.
        activity.getListener().onBatchDone(
            ObjectListUtil.toList(folder),
            CloudSyncManager.ChangeKind.FOLDER_RENAME,
            true,
            e.getMessage()
            );
    }

    @Override
    public Void call()
    {
        long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager activity = this.activityRef.get();

        if (activity == null || activity.getContext() == null) {
            return null;
        }

        if (userId <= 0) {
            return null;
        }

        // Save the new folder name in the database
        CloudFolderTable cloudFolderTable = new CloudFolderTable();
        // Looked up with the same cloud id that is sent to the server, scoped to the current
        // user's id.
        XwCloudFolder folder = cloudFolderTable.getFolderByCloudId(
            activity.getContext(),
            SessionManager.getReadableDatabase(),
            userId,
            this.folderId
        );

        SQLiteDatabase db = SessionManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Update
            folder.setName(this.newName);
            cloudFolderTable.updateFolderFields(SessionManager.getWritableDatabase(), folder);

            // Without this call endTransaction rolls the update back, which happens when setName
            // or the update throws.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();

            // notify
            activity.getMainHandler().post(() -> this.notifyRenameStarted(activity, folder));
        }

        try {
            JSONObject jsQuery = new JSONObject();
            jsQuery.put("name", this.newName);
            jsQuery.put("id", this.folderId);

            ApiRequest2 request = ApiRequest2.newBuilder(activity.getContext())
                .renameFolder(jsQuery)
                .withDefaultToken()
                .build();

            Object object = request.executeSync();

            if (object instanceof JSONObject) {
                // Check for request result
                JSONObject jsResult = (JSONObject)object;

                // A missing or different state counts as failure; "success" in any letter case
                // passes. On failure an error object with code E_X gives message E_X, otherwise
                // E_UNKNOWN_ERROR.
                if (!"SUCCESS".equalsIgnoreCase(jsResult.optString("state"))) {
                    if (!jsResult.isNull("error")) {
                        throw new Exception(jsResult.getJSONObject("error").optString("code", "E_UNKNOWN_ERROR"));
                    } else {
                        throw new Exception("E_UNKNOWN_ERROR");
                    }
                }

                activity.getMainHandler().post(() -> this.notifyRenameSucceeded(activity, folder));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Posted only for exceptions; a non-JSONObject result leaves listeners with just the
            // started notice.
            activity.getMainHandler().post(() -> this.notifyRenameFailed(activity, folder, e));
        }

        return null;
    }
}
