/*
 * Sends one assignTag request for the given file ids and tag, then caches the files the server
 * returns. call() builds the request from fileIds, tagId and a fixed crcFlags value, saves any
 * returned fileList into CloudFileTable inside a transaction, and posts a result to the manager's
 * listener. Both notify methods load the files by id from the readable database when the posted
 * runnable runs, so the listener sees the cache as it stands then, together with the enable value
 * and any error message.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enables/disables a cloud tag on a given list of file UUIDs ...
 */

public class TagFilesTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final long tagId;
    public final boolean enable;
    /**
     * Holds the varargs array as passed; with no ids, the request carries an empty id list.
     */
    public final String[] fileIds;

    public TagFilesTask(CloudSyncManager activity, long tagId, boolean enable, String ...fileIds) {
        this.activityRef = new WeakReference<>(activity);
        this.tagId = tagId;
        this.enable = enable;
        this.fileIds = fileIds;
    }

    @Override
    public Void call() {

        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        CloudFileTable table = new CloudFileTable();

        try {

            JSONObject tagModel = new JSONObject();

            JSONArray idList = new JSONArray();
            for (String fileId : fileIds) {
                idList.put(fileId);
            }

            tagModel.put("fileIdList", idList);
            tagModel.put("tagId", tagId);
            tagModel.put("crcFlags", "None");

            // enable is handed to assignTag as a separate argument rather than placed in the
            // request body.
            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .assignTag(tagModel, enable)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            // A reply that is not a JSONObject posts nothing.
            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;
                if (!json.isNull("fileList")) {

                    SQLiteDatabase db = SessionManager.getWritableDatabase();

                    // A single timestamp is passed for the whole fileList of this reply.
                    long cacheTimeStamp = System.currentTimeMillis();

                    try {

                        db.beginTransaction();

                        table.saveFilesFromJson(activity.getContext(), db, json.getJSONArray("fileList"), currentUserId, cacheTimeStamp);

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        // A save failure rolls back the whole list; success is still posted and
                        // reports whatever the cache holds.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }

                // Notify UI that the cloud files were tagged ...

                activity.getMainHandler().post(() -> notifySuccess(activity, table));

            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.getMainHandler().post(() -> notifyError(activity, table, e));
        }

        return null;
    }

    public final void notifySuccess(CloudSyncManager activity, CloudFileTable table) {
        // The lookup runs inside the posted runnable, not in call(), so the database is read on
        // the handler's thread.
        activity.getListener().onSyncChanged(table.getFilesByIds(SessionManager.getReadableDatabase(), fileIds), enable, null);
    }

    public final void notifyError(CloudSyncManager activity, CloudFileTable table, Exception e) {
        activity.getListener().onSyncChanged(table.getFilesByIds(SessionManager.getReadableDatabase(), fileIds), enable, e.getMessage());
    }

}
