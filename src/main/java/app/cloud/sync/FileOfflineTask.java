/*
 * Asks the server to set or clear the offline flag for a list of files, then mirrors the result
 * locally by setting the pinned flag on the matching cached folders. Those folders are looked up
 * by the files' uuids before the request. The same list is passed to the listener as a
 * FOLDER_OFFLINE batch: true with no error on success, false with the exception message on
 * failure. Local writes happen only when the response contains a resultList, and they run in one
 * transaction.
 */
package app.cloud.sync;

import android.os.Build;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CollectionsKt;
import app.auth2.SessionManager;
import api.request.ApiRequest2;

public class FileOfflineTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> contextRef;
    /**
     * Each element's uuid serves both as a folder lookup key and as an idList entry.
     */
    public final List<XwCloudFile> files;
    /**
     * Sent to the server as enable and written to each folder's pinned flag.
     */
    public final boolean enable;

    public FileOfflineTask(CloudSyncManager manager, List<XwCloudFile> files, boolean enable) {
        this.contextRef = new WeakReference<>(manager);
        this.files = files;
        this.enable = enable;
    }

    public static void deliverOffline(CloudSyncManager manager, List<XwCloudFolder> deleted) {
        manager.getListener().onBatchDone(deleted, CloudSyncManager.ChangeKind.FOLDER_OFFLINE, true, null);
    }

    public static void deliverOfflineFailure(CloudSyncManager manager, List<XwCloudFolder> deleted, Exception e) {
        manager.getListener().onBatchDone(deleted, CloudSyncManager.ChangeKind.FOLDER_OFFLINE, false, e.getMessage());
    }

    @Override
    public Void call() {
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = contextRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final CloudFolderTable folderTable = new CloudFolderTable();
        final List<XwCloudFolder> folders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Streams need API level 24; older devices take the CollectionsKt path, which yields
            // the same id array.
            folders = folderTable.getFoldersByCloudIds(SessionManager.getReadableDatabase(), files.stream().map(XwCloudFile::getUuid).toArray(String[]::new));
        } else {
            folders = folderTable.getFoldersByCloudIds(SessionManager.getReadableDatabase(), CollectionsKt.map(files, XwCloudFile::getUuid).toArray(new String[0]));
        }

        try {
            JSONObject params = new JSONObject();
            JSONArray idList = new JSONArray();
            // Ids keep list order; e.g. files with uuids a and b give
            // {"idList":["a","b"],"enable":true}.
            for (int i = 0; i < files.size(); i++) {
                idList.put(files.get(i).getUuid());
            }
            params.put("idList", idList);
            params.put("enable", enable);

            Object response = ApiRequest2.newBuilder(manager.getContext())
                .markFolderOffline(params).withDefaultToken()
                .build().executeSync();
            if (response instanceof JSONObject) {
                JSONObject responseObj = (JSONObject) response;
                // A response without resultList skips the local update but still reports success
                // below.
                if (!responseObj.isNull("resultList")) {
                    final SQLiteDatabase database = SessionManager.getWritableDatabase();
                    try {
                        database.beginTransaction();
                        // One transaction covers every folder, so a failure on any one rolls them
                        // all back; the failure is only logged and success is still posted.
                        for (XwCloudFolder folder: folders) {
                            folder.setPinned(enable);
                            folderTable.updateFolderFields(database, folder);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }
                // Posted for any JSONObject response; a response of another type posts nothing.
                manager.getMainHandler().post(() -> deliverOffline(manager, folders));
            }
        } catch (Exception e) {
            e.printStackTrace();
            manager.getMainHandler().post(() -> deliverOfflineFailure(manager, folders, e));
        }
        return null;
    }
}
