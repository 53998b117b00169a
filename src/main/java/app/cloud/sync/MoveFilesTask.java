/*
 * Moves cloud files into another folder, updating the local cache first so listeners can show the
 * change at once, then confirming it with the server. call() loads the files by id, moves them
 * locally, posts a started notice, and sends their uuids with the target folder id in one
 * synchronous request. A reply carrying resultList makes it repeat the local move inside a write
 * transaction and post success. Any failure moves each file back to its own path and posts the
 * failure with the error text. The three static notifiers share one listener callback and differ
 * only in the finished flag and the message.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth2.SessionManager;
import api.request.ApiRequest2;

public class MoveFilesTask implements Callable<Void>
{
    public final WeakReference<CloudSyncManager> activityRef;
    public final String[] fileIds;
    public final String folderId;

    public MoveFilesTask(CloudSyncManager activity, String folderId, String ...fileIds)
    {
        this.activityRef = new WeakReference<>(activity);
        this.folderId = folderId;
        this.fileIds = fileIds;
    }

    /**
     * The false flag marks the move as in progress; the success and failure notifiers pass true,
     * and only failure passes a message.
     */
    public static void notifyMoveStarted(CloudSyncManager activity, List<XwCloudFile> files)
    {
        activity.getListener().onItemsMoved(
            files,
            false,
            null
            );
    }

    public static void notifyMoveSucceeded(CloudSyncManager activity, List<XwCloudFile> files)
    {
        activity.getListener().onItemsMoved(
            files,
            true,
            null
            );
    }

    public static void notifyMoveFailed(CloudSyncManager activity, List<XwCloudFile> files, Exception e)
    {
        activity.getListener().onItemsMoved(
            files,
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

        // Move the files in the local cache
        CloudFileTable cloudFileTable = new CloudFileTable();
        // Files are looked up by the given ids, but the server request below is built from each
        // loaded file's uuid.
        List<XwCloudFile> files = cloudFileTable.getFilesByIds(
            SessionManager.getReadableDatabase(),
            this.fileIds
        );

        // Done before the request so the started notice already reflects the new folder.
        cloudFileTable.moveFiles(activity.getContext(), files, this.folderId);

        // notify
        activity.getMainHandler().post(() -> this.notifyMoveStarted(activity, files));

        try {
            JSONObject jsQuery = new JSONObject();

            JSONArray idList = new JSONArray();
            for (int i = 0; i < files.size(); i++)
                idList.put(files.get(i).getUuid());

            jsQuery.put("idList", idList);
            jsQuery.put("folderId", this.folderId);

            ApiRequest2 request = ApiRequest2.newBuilder(activity.getContext())
                .moveFile(jsQuery)
                .withDefaultToken()
                .build();

            Object object = request.executeSync();

            if (object instanceof JSONObject) {
                // Check for request result
                JSONObject jsResult = (JSONObject)object;

                // A missing resultList means failure: with an error object whose code is E_X the
                // message becomes E_X, and with no code or no error object it becomes
                // E_UNKNOWN_ERROR.
                if (jsResult.isNull("resultList")) {
                    if (!jsResult.isNull("error")) {
                        throw new Exception(jsResult.getJSONObject("error").optString("code", "E_UNKNOWN_ERROR"));
                    } else {
                        throw new Exception("E_UNKNOWN_ERROR");
                    }
                }

                // The move is written again inside a transaction; an exception there is only
                // printed and success is still posted afterwards.
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                try {
                    // If moveFiles throws, endTransaction runs without setTransactionSuccessful,
                    // so nothing from this second move is committed.
                    db.beginTransaction();

                    cloudFileTable.moveFiles(activity.getContext(), files, this.folderId);

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

                activity.getMainHandler().post(() -> this.notifyMoveSucceeded(activity, files));
            } else if (object instanceof Exception) {
                // A request that failed hands back its exception instead of throwing it.
                throw (Exception) object;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The local move made earlier is undone (path holds each file's folder as read
            // above); listeners get the files with the error message.
            for (XwCloudFile file : files)
                cloudFileTable.moveFiles(activity.getContext(), Collections.singletonList(file), file.getPath());
            activity.getMainHandler().post(() -> this.notifyMoveFailed(activity, files, e));
        }

        // When the result is neither a JSONObject nor an Exception, the started notice is the only
        // one listeners received.
        return null;
    }
}
