/*
 * Gives every CloudListener callback an empty body, so a subclass overrides only the events it
 * handles. An event the subclass does not override is dropped without effect. The class is
 * abstract and is used only through subclasses.
 */
package app.cloud.sync;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.util.List;

/**
 * No-op {@link CloudListener} implementation so consumers only override the
 * callbacks they care about.
 */
public abstract class CloudEventAdapter implements CloudListener {
    @Override
    public void onStateChanged(CloudSyncManager.StorageQuota quota, boolean fromNetwork) {}
    /**
     * refreshed is false for the cache delivery and true for the delivery after a server fetch, as
     * FolderLoadTask posts them.
     */
    @Override
    public void onFolderUpdated(XwCloudFolder cachedFolder, boolean refreshed, String error) {}
    @Override
    public void onFolderFailed(XwCloudFolder folder, String error) {}
    /**
     * FileLoadTask posts this twice per load: refreshed false from the cache, then true after the
     * optional fetch.
     */
    @Override
    public void onFileUpdated(XwCloudFile file, boolean refreshed, String error) {}
    @Override
    public void onSyncChanged(List<XwCloudFile> files, boolean synced, String error) {}
    @Override
    public void onFolderListed(XwCloudFolder folder, List<XwCloudFile> files, boolean fromNetwork, String error) {}
    @Override
    public void onFilesListed(List folders, boolean fromNetwork, String error) {}
    @Override
    public void onTagsListed(List tags, String error) {}
    @Override
    public void onTagDeleted(XwTag tag, String error) {}
    @Override
    public void onTagUpdated(XwTag tag, String error) {}
    @Override
    public void onFileStarred(XwCloudFile file, boolean undo, String error) {}
    @Override
    public void onFavoritesChanged(List<XwTag> files, boolean ok, String error) {}
    @Override
    public void onSearchResult(List results, boolean byName, String error) {}
    @Override
    public void onThumbnailLoaded(Bitmap cachedBitmap, String fileUuid, boolean refreshed, String error) {}
    @Override
    public void onItemsMoved(List<XwCloudFile> folders, boolean refreshed, String error) {}
    @Override
    public void onItemsRestored(List items, String error) {}
    @Override
    public void onItemsShared(List<XwCloudFolder> shares, String error) {}
    /**
     * Unlike the callbacks around it, this one carries no error string.
     */
    @Override
    public void onItemsEnabled(List<XwCloudFolder> items, boolean refreshed) {}
    @Override
    public void onItemsDeleted(List shares, String error) {}

    /**
     * Single-file actions arrive here with a ChangeKind naming the action, such as FILE_RENAME; a
     * non-null error marks a failed action.
     */
    @Override
    public void onActionDone(List<XwCloudFile> changed, CloudSyncManager.ChangeKind action, boolean refreshed, String error) {}

    /**
     * The boolean's meaning depends on the kind: FolderCategorizeTask posts false for the local
     * update and true for the server step, while FileOfflineTask posts false only on failure.
     */
    @Override
    public void onBatchDone(List<XwCloudFolder> items, CloudSyncManager.ChangeKind kind, boolean refreshedOrFinal, String error) {}
}
