/*
 * Marks or unmarks cloud files as favorites, first in the local cache and then on the server,
 * reporting through the listener's action callback with kind FILE_FAVORITE. call() loads the files
 * by id, sets each one's offline flag to the requested value inside one transaction, and posts a
 * started notice from the finally block. It then sends the ids, the flag and a fixed crcFlags
 * value in one synchronous request, and posts success or failure depending on the reply's state.
 * The flags written locally stay as written when the server call fails.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth2.SessionManager;
import api.request.ApiRequest2;

public class SetFavoriteTask implements Callable<Void>
{
    public final WeakReference<CloudSyncManager> activityRef;
    public final String[] fileIds;
    public final boolean isFavorite;

    /**
     * Ids are varargs; the same array drives both the local lookup and the server's idList.
     */
    public SetFavoriteTask(CloudSyncManager activity, boolean isFavorite, String ...fileIds)
    {
        this.activityRef = new WeakReference<>(activity);
        this.isFavorite = isFavorite;
        this.fileIds = fileIds;
    }

    public static void notifyFavoriteStarted(CloudSyncManager activity, List<XwCloudFile> files)
    {
        // The false flag marks the change as in progress; the two other notifiers pass true, and
        // only failure adds a message.
        activity.getListener().onActionDone(
            files,
            CloudSyncManager.ChangeKind.FILE_FAVORITE,
            false,
            null
            );
    }

    public static void notifyFavoriteSucceeded(CloudSyncManager activity, List<XwCloudFile> files)
    {
        activity.getListener().onActionDone(
            files,
            CloudSyncManager.ChangeKind.FILE_FAVORITE,
            true,
            null
            );
    }

    public static void notifyFavoriteFailed(CloudSyncManager activity, List<XwCloudFile> files, Exception e)
    {
        activity.getListener().onActionDone(
            files,
            CloudSyncManager.ChangeKind.FILE_FAVORITE,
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

        // Save favorite change in database
        CloudFileTable cloudFileTable = new CloudFileTable();
        List<XwCloudFile> files = cloudFileTable.getFilesByIds(
            SessionManager.getReadableDatabase(),
            this.fileIds
        );

        SQLiteDatabase db = SessionManager.getWritableDatabase();

        try {
            db.beginTransaction();

            // The offline flag is where the favorite state is kept; if one update throws, the loop
            // stops and the transaction ends without being marked successful, so none of the batch
            // is committed.
            for (XwCloudFile file: files) {
                // Database update
                file.setOffline(this.isFavorite);

                cloudFileTable.updateFileFlags(SessionManager.getWritableDatabase(), file);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The started notice is posted from finally, so listeners get it even when the local
            // write was rolled back.
            db.endTransaction();

            // notify
            activity.getMainHandler().post(() -> this.notifyFavoriteStarted(activity, files));
        }

        try {
            JSONObject jsQuery = new JSONObject();

            JSONArray idList = new JSONArray();
            // Built from the constructor's ids, not from the loaded files.
            for (String fileId: this.fileIds)
                idList.put(fileId);

            jsQuery.put("idList", idList);
            jsQuery.put("isFavorite", this.isFavorite);
            jsQuery.put("crcFlags", "None");

            ApiRequest2 request = ApiRequest2.newBuilder(activity.getContext())
                .markFileFavorite(jsQuery)
                .withDefaultToken()
                .build();

            Object object = request.executeSync();

            if (object instanceof JSONObject) {
                // Check for request result
                JSONObject jsResult = (JSONObject)object;

                // A null or non-matching state is failure; "Success" passes because case is
                // ignored. An error object with code E_X yields message E_X, otherwise
                // E_UNKNOWN_ERROR.
                if (jsResult.isNull("state") || !"SUCCESS".equalsIgnoreCase(jsResult.getString("state"))) {
                    if (!jsResult.isNull("error")) {
                        throw new Exception(jsResult.getJSONObject("error").optString("code", "E_UNKNOWN_ERROR"));
                    } else {
                        throw new Exception("E_UNKNOWN_ERROR");
                    }
                }

                activity.getMainHandler().post(() -> this.notifyFavoriteSucceeded(activity, files));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Receives exceptions from the request as well as the thrown error codes above,
            // passing their message to listeners.
            activity.getMainHandler().post(() -> this.notifyFavoriteFailed(activity, files, e));
        }

        return null;
    }
}
