/*
 * Loads the current user's folder list from the local cache and, if asked, refreshes it from the
 * server. call() posts the cached list first. When fetchRemote is set, it fetches the folders
 * under folderId, imports them into CloudFolderTable and deletes obsolete rows in one transaction,
 * then posts the reloaded list. A null folderId refreshes the root list; otherwise only the
 * children of the matching cached parent are imported and pruned. Unlike SyncEventsTask and
 * SyncFileTask, this task makes the second post only when fetchRemote is true.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class SyncFoldersTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final String folderId;
    public final boolean fetchRemote;

    public SyncFoldersTask(CloudSyncManager activity, String folderId, boolean fetchRemote) {
        this.activityRef = new WeakReference<>(activity);
        this.folderId = folderId;
        this.fetchRemote = fetchRemote;
    }

    @Override
    public Void call() {

        XwUser currentUser = SessionManager.getCurrentUser();

        final CloudSyncManager activity = activityRef.get();
        // This guard checks for a null user rather than a non-positive id, so a user whose id is 0
        // passes it.
        if (activity == null || activity.getContext() == null || currentUser == null) {
            return null;
        }

        final long currentUserId = currentUser.getId();

        // Taken once, before the cached read, and passed to both the import call and
        // deleteObsolete, so the two use the same stamp.
        long cacheTimeStamp = System.currentTimeMillis();

        // Load cached data from the database and notify the UI thread ...

        CloudFolderTable folderTable = new CloudFolderTable();

        // Covers every folder of the user, not just the children of folderId; the same query is
        // repeated after the refresh.
        List<XwCloudFolder> folderList = folderTable.getFolderList(activity.getContext(), SessionManager.getReadableDatabase(), currentUserId);

        activity.getMainHandler().post(() -> notifyLocal(activity, folderList));

        // Fetch remote data from the server and update the local cache ...

        if (fetchRemote) {

            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .getFolderList(folderId)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;
                if (!json.isNull("folderList")) {

                    SQLiteDatabase db = SessionManager.getWritableDatabase();
                    try {

                        db.beginTransaction();

                        if (folderId == null) {
                            // Root folder?
                            folderTable.importFolders(activity.getContext(), db, cacheTimeStamp, json.getJSONArray("folderList"), currentUserId);
                            // In the root case -1 and -1L are passed where the other branch passes
                            // the parent's position and id.
                            folderTable.deleteObsolete(db, cacheTimeStamp, currentUserId, -1, -1L);
                        }
                        else {
                            // Looks up the parent through the readable database while the write
                            // transaction is open on the writable one.
                            XwCloudFolder parent = folderTable.getFolderByCloudId(activity.getContext(), SessionManager.getReadableDatabase(), currentUserId, folderId);
                            // When the parent is not cached, nothing is imported, the empty
                            // transaction is committed, and the reload still runs.
                            if (parent != null) {
                                // Import only the list of subfolders under this particular parent ...
                                int parentDimension = parent.getPosition();
                                int parentFolderType = parent.getSortOrder();
                                folderTable.importFolderList(activity.getContext(), db, cacheTimeStamp, json.getJSONArray("folderList"), currentUserId, parentDimension, parentFolderType);
                                folderTable.deleteObsolete(db, cacheTimeStamp, currentUserId, parentDimension, parent.getId());
                            }
                        }

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        // An import or delete failure rolls both back; the error is only printed.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }
            }

            // Posted even when the request returned no folderList or the import failed, in which
            // case this task left the cache unchanged.
            List<XwCloudFolder> resultList = folderTable.getFolderList(activity.getContext(), SessionManager.getReadableDatabase(), currentUserId);

            activity.getMainHandler().post(() -> notifyRemote(activity, resultList));

        }

        return null;
    }

    public static void notifyLocal(CloudSyncManager activity, List<XwCloudFolder> folderList) {
        activity.getListener().onItemsEnabled(folderList, false);
    }

    public static void notifyRemote(CloudSyncManager activity, List<XwCloudFolder> folderList) {
        activity.getListener().onItemsEnabled(folderList, true);
    }

}
