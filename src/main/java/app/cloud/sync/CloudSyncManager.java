/*
 * Entry point through which callers request cloud-storage changes. Most public actions pack their
 * arguments into a task object, pass it to the inherited submitTask and return at once without a
 * result. Results arrive later through the one CloudListener held in listener. Tasks such as
 * FolderSyncTask keep only a weak reference back to this manager and post their callbacks to its
 * main handler, where they call getListener or the notifyFolderLoaded and notifyStorageQuota
 * relays. searchTask and searchFuture remember the latest search so that the next call to search
 * can cancel it first. StorageQuota carries the account's space figures and turns them into a
 * ratio and display text.
 */
package app.cloud.sync;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import api.request.ApiCallback;
import api.request.ApiOperation;

import app.core.CollectionsKt;
import app.core.Paginator;
import app.util2.FileSizeFormatter;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttribute;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class CloudSyncManager extends ApiOperation {

    /**
     * Tells a listener which kind of change an onActionDone or onBatchDone callback reports.
     */
    public static enum ChangeKind {
        FILE_OFFLINE,
        FILE_FAVORITE,
        FILE_TAG,
        FILE_RENAME,
        FOLDER_OFFLINE,
        FOLDER_FAVORITE,
        FOLDER_RENAME,
        FOLDER_CATEGORIZE
    }

    /**
     * Holds total and used space plus an object count; callers read the public fields directly or
     * through the derived getters below.
     */
    public static class StorageQuota {

        public long diskSpace;
        public long usedSpace;
        public int objectCount;

        public static StorageQuota createEmpty(Context context) {
            StorageQuota quota = new StorageQuota();
            // An empty quota has a nonzero total, so getUsagePercent divides normally and returns
            // 0 instead of taking its zero-total branch.
            quota.diskSpace = 1048576L;
            quota.usedSpace = 0L;
            quota.objectCount = 0;

            return quota;
        }

        public static StorageQuota fromJson(Context context, JSONObject data) {
            StorageQuota quota = new StorageQuota();
            // optLong and optInt fall back to 0 for missing keys, so a response without diskSpace
            // gives a quota whose usage ratio reads as 0; the keys are matched exactly as written.
            quota.diskSpace = data.optLong("diskSpace", 0L);
            quota.usedSpace = data.optLong("usedDisKSpace", 0L);
            quota.objectCount = data.optInt("objectCount", 0);

            return quota;
        }

        public int getObjectCount() {
            return objectCount;
        }

        /**
         * Returns a fraction, not a percentage. Used 750 of 1000 gives 0.75, used 1500 of 1000 is
         * capped to 1.0, and a zero total returns 0 instead of dividing by zero.
         */
        public float getUsagePercent() {
            float percent = diskSpace != 0 ? (float) usedSpace / (float) diskSpace : 0.0F;
            percent = Math.min(1.0F, percent);

            return percent;
        }

        public String getDiskSpaceText(Resources res) {
            return FileSizeFormatter.formatFileSize(diskSpace, true);
        }

        public String getUsedSpaceText(Resources res) {
            // Used space is clamped to the total first, so an over-quota account shows the total
            // as its used text, matching the 1.0 cap in getUsagePercent.
            return FileSizeFormatter.formatFileSize(Math.min(usedSpace, diskSpace), true);
        }
    }

    /**
     * Receiver for the callbacks that tasks relay back; setListener replaces it, and it may be
     * null, which the notify relays check for.
     */
    public CloudListener listener;
    /**
     * Future of the most recent search task, kept so that search can cancel it when a newer query
     * arrives.
     */
    public Future searchFuture;
    /**
     * Set by startSearch before its task is submitted; search does not touch it.
     */
    public String searchQuery;
    /**
     * The search task itself, kept so that search can also ask it to cancel its request, not only
     * its Future.
     */
    public CloudSearchTask searchTask;

    public CloudSyncManager(Context context) {
        super(context);
    }

    /**
     * Array generator handed to Stream.toArray in removeTagFromFiles; the stream supplies the
     * element count as size.
     */
    public static String[] newIdArray(int size) {
        return new String[size];
    }

    // Waits for the submitted task so that its failure gets logged
    public static void awaitFuture(Future future) {
        try {
            // get blocks until the task ends. A task failure surfaces here wrapped in
            // ExecutionException, and an interrupt as InterruptedException; both are only printed.
            future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same generator role, used by addTagToFiles.
     */
    public static String[] newNameArray(int size) {
        return new String[size];
    }

    public void addTagToFiles(XwTag tag, XwCloudFile... files) {
        String[] fileIds = null;

        // Streams need API level 24 (N). Older devices take the CollectionsKt.map path, which
        // yields the same uuids in the same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileIds = Arrays.stream(files)
                    .map(XwCloudFile::getUuid)
                    .toArray(CloudSyncManager::newNameArray);
        } else {
            fileIds = CollectionsKt.map(Arrays.asList(files), it -> it.getUuid()).toArray(new String[0]);
        }

        // The false flag is the only difference from removeTagFromFiles, which passes true for the
        // same tag id and uuid list.
        submitTask(new TagFilesTask(this, tag.getId(), false, fileIds));
    }

    @Override
    public void onResponse(int httpStatus, String errorMessage, JSONObject json) {

    }

    @Override
    public void onResult(int httpStatus, String errorMessage, ApiCallback callback) {

    }

    public void createShare(XwCloudShare share) {
        submitTask(new FolderShareTask(this, share));
    }

    public void deleteFolder(String folderId) {
        submitTask(new RefreshFolderTask(this, folderId));
    }

    public void deleteTag(XwTag tag) {
        submitTask(new UpdateTagTask(this, tag));
    }

    public void moveFiles(String targetFolderId, String... fileIds) {
        submitTask(new MoveFilesTask(this, targetFolderId, fileIds));
    }

    public void moveFolders(String targetFolderId, String... folderIds) {
        submitTask(new FolderMoveTask(this, targetFolderId, folderIds));
    }

    /**
     * Either list may be null; the matching array is then passed on as null rather than as an
     * empty array.
     */
    public void moveItems(String targetFolderId, List fileAttributes, List folderAttributes) {
        XwCloudAttribute[] attributeArray = null;
        XwCloudAttribute[] folderArray = null;

        if (fileAttributes != null) {
            attributeArray = (XwCloudAttribute[]) fileAttributes.toArray(new XwCloudAttribute[0]);
        }

        if (folderAttributes != null) {
            folderArray = (XwCloudAttribute[]) folderAttributes.toArray(new XwCloudAttribute[0]);
        }

        submitTask(new UpdateAttributesTask(this, targetFolderId, attributeArray, folderArray));
    }

    public void removeShare(XwCloudShare share) {
        submitTask(new SyncShareTask(this, share));
    }

    public void removeTagFromFiles(XwTag tag, XwCloudFile... files) {
        String[] fileIds = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileIds = Arrays.stream(files)
                    .map(XwCloudFile::getUuid)
                    .toArray(CloudSyncManager::newIdArray);
        } else {
            fileIds = CollectionsKt.map(Arrays.asList(files), it -> it.getUuid()).toArray(new String[0]);
        }

        submitTask(new TagFilesTask(this, tag.getId(), true, fileIds));
    }

    public void renameFile(String fileId, String targetName) {
        submitTask(new FileRenameTask(this, fileId, targetName));
    }

    public void renameFolder(String folderId, String targetName) {
        submitTask(new RenameFolderTask(this, folderId, targetName));
    }

    public void setAutoSync(boolean syncTags) {
        submitTask(new RefreshTagsTask(this, syncTags));
    }

    public void setFileFavorite(boolean favored, String... fileIds) {
        submitTask(new SetFavoriteTask(this, favored, fileIds));
    }

    public void setFileOffline(boolean offline, String fileId) {
        submitTask(new SyncEventsTask(this, fileId, offline));
    }

    public void setFilesFavorite(List files, boolean offline) {
        submitTask(new FileOfflineTask(this, files, offline));
    }

    public void setFilesOffline(List files, boolean offline) {
        submitTask(new SetFilesEnabledTask(this, files, offline));
    }

    public void setFileFlag(boolean offline, String fileId) {
        submitTask(new SyncFileTask(this, fileId, offline));
    }

    public void setFilesStatus(List files, boolean offline) {
        submitTask(new ExpungeFilesTask(this, files, offline, 4));
    }

    public void setFolderFavorite(boolean favored, String... fileIds) {
        submitTask(new FolderFavoriteTask(this, favored, fileIds));
    }

    public void setFolderFlag(boolean favorite, String folderId) {
        submitTask(new FileLoadTask(this, folderId, favorite));
    }

    public void setFolderOffline(boolean offline, String folderId) {
        submitTask(new FolderLoadTask(this, folderId, offline));
    }

    public void setFolderFavoriteFlag(boolean favorite, String folderId) {
        submitTask(new SyncFoldersTask(this, folderId, favorite));
    }

    public void setOfflineMode(boolean offline) {
        submitTask(new OfflineModeTask(this, offline));
    }

    public void setSortOrder(String folderId, int sortIndex) {
        submitTask(new FolderCategorizeTask(this, folderId, sortIndex));
    }

    public void setSharePermission(String folderId, String userId, int permission) {
        submitTask(new CreateFolderTask(this, folderId, userId, permission));
    }

    public void unshareFiles(String[] userIds, final String... itemIds) {
        submitTask(new FileUnshareTask(this, userIds, itemIds));
    }

    public void updateFolderSize(long folderId, String fileId, long size) {
        submitTask(new CopyFileTask(this, folderId, fileId, size));
    }

    /**
     * Reads the field once into a local so that a concurrent setListener(null) between the null
     * check and the call cannot cause a NullPointerException; with no listener the result is
     * dropped.
     */
    public void notifyFolderLoaded(final XwCloudFolder folder, final List<XwCloudFile> files, final boolean refreshed, final String errorMessage) {
        CloudListener listener = this.listener;

        if (listener != null) {
            listener.onFolderListed(folder, files, refreshed, errorMessage);
        }
    }

    /**
     * Same single-read pattern as notifyFolderLoaded; forceRefresh goes to onStateChanged
     * unchanged.
     */
    public void notifyStorageQuota(final StorageQuota quota, final boolean forceRefresh) {
        CloudListener listener = this.listener;

        if (listener != null) {
            listener.onStateChanged(quota, forceRefresh);
        }
    }


    public void showNotification(String title, int icon, String description, Drawable image) {
        submitTask(new NotificationTask(this, title, icon, description, image));
    }



    public CloudListener getListener() {
        return this.listener;
    }

    public void startSearch(boolean externalSearch, String query) {
        this.searchQuery = query;
        // Submitted straight to the manager's executor instead of through submitTask; the returned
        // Future is then watched from a separate thread.
        final Future future = getExecutor().submit(new AccountInfoTask(this, externalSearch));
        // Each call starts one extra thread that only blocks in awaitFuture. A failing search task
        // still gets its stack trace printed, and the caller is not blocked.
        final Runnable runnable = () -> awaitFuture(future);

        (new Thread(runnable)).start();
    }

    public void refreshFolder(boolean onlyRefreshFlags, String targetFolderId, Paginator paging) {
        submitTask(new FolderSyncTask(this, targetFolderId, paging, onlyRefreshFlags));
    }

    public void search(String folderId, String query, Paginator paging, boolean showArchived, IXwSearchFilter[] fileFilters, IXwSearchFilter[] folderFilters) {
        // Cancels the previous search in two steps: first the task's own request, then its Future
        // with interruption allowed, skipped when that Future has already finished.
        if (searchTask != null) {
            searchTask.cancelRequest();
        }

        if (this.searchFuture != null && !this.searchFuture.isDone()) {
            this.searchFuture.cancel(true);
        }

        searchTask = new CloudSearchTask(this, folderId, query, paging, showArchived, fileFilters, folderFilters);
        // Both fields now refer to the new search, which the next call will cancel in turn.
        this.searchFuture = submitTask(searchTask);
    }

    public void saveTag(XwTag tag) {
        submitTask(new TagSaveTask(this, tag));
    }

    /**
     * Passing null detaches the receiver; notifyFolderLoaded and notifyStorageQuota then drop
     * their results.
     */
    public void setListener(CloudListener listener) {
        this.listener = listener;
    }

    public void shareFiles(String[] userIds, String... itemIds) {
        submitTask(new RefreshSharesTask(this, userIds, itemIds));
    }

    public void updateTag(XwTag tag) {
        submitTask(new TagUpdateTask(this, tag));
    }

}
