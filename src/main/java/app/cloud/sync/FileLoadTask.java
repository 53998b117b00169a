/*
 * Delivers one file to the listener twice through the manager's main handler: first as read from
 * the cache, then as read again after an optional server fetch of its full text. Fetched text is
 * written into the cached row inside a transaction before the second read, so the second callback
 * sees it. The second delivery happens whether or not refresh was set or the fetch succeeded. It
 * is flagged refreshed=true in every case.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import app.auth2.SessionManager;
import api.request.ApiRequest2;

/**
 * Loads a single file from cache, optionally refreshes its full text from the
 * server, and then pushes another notification with the cached file.
 */
public class FileLoadTask implements Callable<Void> {
    public final WeakReference<CloudSyncManager> contextRef;
    public final String fileId;
    public final boolean refresh;

    public FileLoadTask(CloudSyncManager manager, String fileId, boolean refresh) {
        this.contextRef = new WeakReference<>(manager);
        this.fileId = fileId;
        this.refresh = refresh;
    }

    public static void deliverFile(CloudSyncManager manager, XwCloudFile file) {
        manager.getListener().onFileUpdated(file, false, null);
    }

    public static void deliverFileRemote(CloudSyncManager manager, XwCloudFile remoteFile) {
        manager.getListener().onFileUpdated(remoteFile, true, null);
    }

    @Override
    public Void call() {
        // No signed-in user becomes id 0, which the guard below rejects along with negative ids.
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = contextRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final CloudFileTable fileTable = new CloudFileTable();
        // May be null when the file is not cached; the null is still delivered.
        XwCloudFile cachedFile = fileTable.loadFileWithContents(SessionManager.getReadableDatabase(), fileId);
        // Posted before the blocking request below, so the cached state reaches the listener
        // first.
        manager.getMainHandler().post(() -> deliverFile(manager, cachedFile));

        if (refresh) {
            // executeSync blocks this worker thread; a response that is not a JSONObject skips the
            // update entirely.
            Object response = ApiRequest2.newBuilder(manager.getContext())
                .getFileContent(fileId).withDefaultToken()
                .build().executeSync();
            if (response instanceof JSONObject) {
                JSONObject obj = (JSONObject) response;
                if (cachedFile != null && !obj.isNull("fullText")) {
                    final SQLiteDatabase database = SessionManager.getWritableDatabase();
                    // The full text is stored through setThumbnailPath; nothing is stored when
                    // the file is not cached.
                    cachedFile.setThumbnailPath(obj.optString("fullText", ""));
                    try {
                        database.beginTransaction();
                        // Any exception while persisting is logged only, and the transaction rolls
                        // back because it was never marked successful.
                        fileTable.updateFileFlags(database, cachedFile);
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        }

        // Read again rather than reusing cachedFile, so the second callback reflects the stored
        // row.
        XwCloudFile remoteFile = fileTable.loadFileWithContents(SessionManager.getReadableDatabase(), fileId);
        manager.getMainHandler().post(() -> deliverFileRemote(manager, remoteFile));
        return null;
    }
}
