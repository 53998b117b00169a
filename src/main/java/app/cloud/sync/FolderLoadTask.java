/*
 * Reads the folder by cloud id for the current user, posts it, and stops there unless refresh is
 * set. The refresh path imports the server's folder JSON in one transaction, placing it at the
 * cached entry's position plus one with that entry's sort order. It then reads the folder again so
 * the second callback reflects whatever was stored. That callback is posted with refreshed=true
 * even when the request or import failed, in which case it carries the unchanged cached data.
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

/**
 * Loads a folder from the local cache and, when {@code refresh} is true, fetches
 * the folder from the server and merges it into the cache before notifying the
 * listener again.
 * <p>
 * Listener callbacks are posted on {@link CloudSyncManager#getMainHandler()}.
 */
public class FolderLoadTask implements Callable<Void> {
    public final WeakReference<CloudSyncManager> contextRef;
    public final String folderId;
    public final boolean refresh;

    public FolderLoadTask(CloudSyncManager manager, String folderId, boolean refresh) {
        this.contextRef = new WeakReference<>(manager);
        this.folderId = folderId;
        this.refresh = refresh;
    }

    public static void deliverFolder(CloudSyncManager manager, XwCloudFolder folder) {
        manager.getListener().onFolderUpdated(folder, false, null);
    }

    public static void deliverFolderRemote(CloudSyncManager manager, XwCloudFolder remoteFolder) {
        manager.getListener().onFolderUpdated(remoteFolder, true, null);
    }

    @Override
    public Void call() {
        final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudSyncManager manager = contextRef.get();
        if (manager == null || manager.getContext() == null || userId <= 0) return null;

        final CloudFolderTable folderTable = new CloudFolderTable();
        XwCloudFolder folder = folderTable.getFolderByCloudId(manager.getContext(), SessionManager.getReadableDatabase(), userId, folderId);
        manager.getMainHandler().post(() -> deliverFolder(manager, folder));

        // Without refresh, only the cached callback is posted.
        if (!refresh) return null;

        Object response = ApiRequest2.newBuilder(manager.getContext())
            .getFolderInfo(folderId).withDefaultToken()
            .build().executeSync();
        if (response instanceof JSONObject) {
            JSONObject obj = (JSONObject) response;
            // One timestamp per fetch, passed to importFolder as the update time.
            final long timeUpdated = System.currentTimeMillis();
            if (!obj.isNull("folder")) {
                final SQLiteDatabase database = SessionManager.getWritableDatabase();
                database.beginTransaction();
                try {
                    JSONObject folderJson = obj.getJSONObject("folder");
                    // A null lookup here ends in the catch below, so an uncached folder is never
                    // imported.
                    XwCloudFolder parentFolder = folderTable.getFolderByCloudId(manager.getContext(), SessionManager.getReadableDatabase(), userId, folderId);
                    // e.g. a cached position of 3 imports at position 4, keeping the cached sort
                    // order.
                    folderTable.importFolder(manager.getContext(), database, timeUpdated, folderJson, userId, parentFolder.getPosition() + 1, parentFolder.getSortOrder());
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            }
        }

        // Fresh read so the second callback sees the imported row.
        XwCloudFolder remoteFolder = folderTable.getFolderByCloudId(manager.getContext(), SessionManager.getReadableDatabase(), userId, folderId);
        manager.getMainHandler().post(() -> deliverFolderRemote(manager, remoteFolder));
        return null;
    }
}
