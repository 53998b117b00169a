package app.cloud.sync;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.util.List;

/**
 * Results of the {@link CloudSyncManager} tasks, delivered on the main thread. The error argument
 * is null on success and carries the server's error code or the exception message otherwise.
 * {@link CloudEventAdapter} implements every callback as a no-op.
 */
public interface CloudListener {
    /** Storage quota of the account; fromNetwork is false for the cached or empty figures. */
    void onStateChanged(CloudSyncManager.StorageQuota quota, boolean fromNetwork);

    /** A folder's info, first from the cache (refreshed false), then from the server. */
    void onFolderUpdated(XwCloudFolder folder, boolean refreshed, String error);

    /** A folder was created (error null) or could not be. */
    void onFolderFailed(XwCloudFolder folder, String error);

    /** A file's full text, first from the cache, then from the server. */
    void onFileUpdated(XwCloudFile file, boolean refreshed, String error);

    /** A tag was assigned to (synced true) or removed from the files. */
    void onSyncChanged(List<XwCloudFile> files, boolean assigned, String error);

    /** The files of a folder, first from the cache, then from the server. */
    void onFolderListed(XwCloudFolder folder, List<XwCloudFile> files, boolean fromNetwork, String error);

    /** The tag colours, first from the cache, then from the server. */
    void onFilesListed(List colours, boolean fromNetwork, String error);

    /** The attributes of an item were saved. */
    void onTagsListed(List attributes, String error);

    /** A tag was created, updated or deleted on the server. */
    void onTagDeleted(XwTag tag, String error);

    /** A tag was removed through the tag list. */
    void onTagUpdated(XwTag tag, String error);

    /** A file's info, first from the cache, then from the server. */
    void onFileStarred(XwCloudFile file, boolean refreshed, String error);

    /** The tags, first from the cache, then from the server. */
    void onFavoritesChanged(List<XwTag> tags, boolean refreshed, String error);

    /** The activity entries of an item, first from the cache, then from the server. */
    void onSearchResult(List events, boolean refreshed, String error);

    /** A thumbnail; error carries the request URL when only the placeholder could be shown. */
    void onThumbnailLoaded(Bitmap bitmap, String fileUuid, boolean refreshed, String error);

    /** Files were moved or deleted; refreshed is false while the request is still running. */
    void onItemsMoved(List<XwCloudFile> files, boolean finished, String error);

    /** The shares of a file after a share was created or removed. */
    void onItemsRestored(List shares, String error);

    /** Folders were moved or deleted. */
    void onItemsShared(List<XwCloudFolder> folders, String error);

    /** The folder list, first from the cache (refreshed false), then from the server. */
    void onItemsEnabled(List<XwCloudFolder> folders, boolean refreshed);

    /** The shares of a folder after a share was created or removed. */
    void onItemsDeleted(List shares, String error);

    /** A change of the given kind to files (offline, favourite, rename). */
    void onActionDone(List<XwCloudFile> files, CloudSyncManager.ChangeKind kind, boolean finished, String error);

    /** A change of the given kind to folders (offline, favourite, rename, category). */
    void onBatchDone(List<XwCloudFolder> folders, CloudSyncManager.ChangeKind kind, boolean finished, String error);
}
