/*
 * Turns user requests on cloud files into work: it queues offline, download and upload jobs
 * through property maps handed to MailComposer or XwFileOfflineWorker, and it runs local actions
 * on a stored file. performFileAction loads the file record from the session database, resolves a
 * local copy, and then opens, shares, prints, exports or emails it. currentFolder is shared state
 * that setCurrentFolder fills and every upload checks, so it must be set before any upload call.
 * The CloudSyncManager is built on first use by getService and reused after that.
 */
package app.adapter;

import app.db.message.MessageType;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Parcelable;
import android.widget.Toast;

import com.melrolix.directbox.R;

import app.mail.MailComposer;
import app.auth2.BaseActivity;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.cache3.OfflineStorage;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.core.AppLog;
import app.files.FileShareHelper;
import mail.compose.AnalyticsTracker;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.services.XwFileDownloadWorker;
import de.almelor.project.android.xworks.components.cloud.services.XwFileJob;
import de.almelor.project.android.xworks.components.cloud.services.XwFileOfflineWorker;
import de.almelor.project.android.xworks.components.cloud.services.XwFileUploadWorker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileActions {

    /**
     * Starts as null and is created and given the listener by getService, so callers should go
     * through getService instead of reading this field.
     */
    public CloudSyncManager service;

    public final Context context;
    /**
     * An empty CloudEventAdapter subclass, so events from the sync manager are received but not
     * acted on here.
     */
    public final CloudListener listener = new CloudEventAdapter() {
    };
    public XwCloudFolder currentFolder;

    public FileActions(Context context) {
        this.context = context;
    }

    public final void enqueueOffline(final boolean action, final Parcelable ...files) {
        // The job is described only by this map: the offline tag carries the action flag, and the
        // job type is set to 3.
        final Map<String, Object> properties = new HashMap<>();
        properties.put(XwFileOfflineWorker.offlineTag, action);
        properties.put(XwFileJob.KEY_JOB_TYPE, 3);

        XwFileOfflineWorker.enqueue(context, properties);
    }

    public void updateTransfer(final long id, final String etag, final long size) {
        // The service is created on the first call if it does not exist yet.
        getService().updateFolderSize(id, etag, size);
    }

    public void downloadFile(XwCloudFile file, int id) {
        final MailComposer composer = new MailComposer(context);
        final Map<String, Object> properties = new HashMap<>();
        // With KEY_WITH_FILENAME false, no directory path is put in the map. downloadFileWithName
        // sets it to true and adds one.
        properties.put(XwFileDownloadWorker.KEY_WITH_FILENAME, false);
        properties.put(XwFileDownloadWorker.fileUuidKey, file.getUuid());

        composer.enqueueDownload(properties, file.getUuid(), 2, id);

    }

    public void downloadFileWithName(XwCloudFile file, String filename, int id) {
        final MailComposer composer = new MailComposer(context);
        final Map<String, Object> properties = new HashMap<>();
        properties.put(XwFileDownloadWorker.KEY_WITH_FILENAME, true);
        properties.put(XwFileDownloadWorker.fileUuidKey, file.getUuid());
        // The filename argument is stored under the directory path key.
        properties.put(XwFileDownloadWorker.directoryPathKey, filename);

        composer.enqueueDownload(properties, file.getUuid(), 2, id);

    }

    public boolean performFileAction(BaseActivity activity, int action, String fileId) {
        final FileShareHelper f = new FileShareHelper(context);
        final CloudFileTable table = new CloudFileTable();
        // The record is looked up by UUID. A missing record is logged and reported as false
        // without showing anything to the user.
        final XwCloudFile file = table.loadFileWithContents(SessionManager.getWritableDatabase(), fileId);
        if (file == null) {
            AppLog.logDebugSimple(this.getClass(), "Found no matching file in local database with UUID=" + fileId);
            return false;
        }

        // File actions use the cached copy and fall back to the offline copy
        switch (action) {
            // Opens the file: the resolved copy is first copied with a prefix into the cache, and
            // that copy is handed to FileShareHelper.
            case 1:
                File cachedSourceFile = CacheStorage.getCacheFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());

                if (!cachedSourceFile.exists()) {
                    cachedSourceFile = OfflineStorage.getOfflineFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());
                    if (!cachedSourceFile.exists()) {
                        return false;
                    }
                }

                try {
                    f.openFile(
                            CacheStorage.copyToCacheWithPrefix(context, cachedSourceFile, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName())
                    );
                    return true;
                } catch (IOException | ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.lblMissingApp, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    return false;
                }
                return true;

            case 2:
                // The context must be a BaseActivity or the cast throws. The tracker is cleared
                // first, so the mail carries this file as its only attachment.
                final MailComposer composer = new MailComposer(context);
                AnalyticsTracker.getInstance().clear();
                AnalyticsTracker.getInstance().addCloudFile(file);
                composer.compose((BaseActivity) context, 1, MessageType.EMAIL, null, null, AnalyticsTracker.getInstance().getAttachments(), false);

            return true;
            // Exports the resolved copy to Downloads under its own name and shows a formatted
            // success toast.
            case 5:

                File cachedSourceFile2 = CacheStorage.getCacheFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());

                if (!cachedSourceFile2.exists()) {
                    cachedSourceFile2 = OfflineStorage.getOfflineFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());
                    if (!cachedSourceFile2.exists()) {
                        return false;
                    }
                }

                try {
                    CacheStorage.exportToDownloads(context, cachedSourceFile2, file.getName());
                    Toast.makeText(
                            context,
                            String.format(Locale.getDefault(),context.getResources().getString(R.string.actionDownloadSuccessF), file.getName()),
                            Toast.LENGTH_SHORT
                    ).show();
                    // The copy that was exported is deleted afterwards, whether it came from the
                    // cache or from offline storage.
                    cachedSourceFile2.delete();
                    return true;
                } catch (Exception e) {
                    Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
                    return false;
                }

            // Shares the file, with the same lookup, prefixed copy and error handling as the open
            // case.
            case 4:

                File cachedSourceFile3 = CacheStorage.getCacheFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());

                if (!cachedSourceFile3.exists()) {
                    cachedSourceFile3 = OfflineStorage.getOfflineFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());
                    if (!cachedSourceFile3.exists()) {
                        return false;
                    }
                }

                try {
                    f.shareFile(
                            CacheStorage.copyToCacheWithPrefix(context, cachedSourceFile3, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName())
                    );
                    return true;
                } catch (IOException | ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.lblMissingApp, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    return false;
                }
                return true;

            case 18:

                // Print action; same lookup and error handling as view.
                File cachedSourceFile4 = CacheStorage.getCacheFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());

                if (!cachedSourceFile4.exists()) {
                    cachedSourceFile4 = OfflineStorage.getOfflineFile(context, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName(), file.getEtag());
                    if (!cachedSourceFile4.exists()) {
                        return false;
                    }
                }

                try {
                    f.printFile(
                            CacheStorage.copyToCacheWithPrefix(context, cachedSourceFile4, SessionManager.getCurrentUser().getId(), file.getUuid(), file.getName())
                    );
                    return true;
                } catch (IOException | ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.lblMissingApp, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    return false;
                }
                return true;

            default:
                // Any other action code does nothing and reports false.
                return false;
        }
    }

    public XwCloudFolder findFolder(String uuid) {
        final CloudFolderTable table = new CloudFolderTable();
        // A null UUID selects the current user's root folder without a database lookup.
        if (uuid == null) {
            return table.getRootFolder(SessionManager.getCurrentUser().getId());
        }
        XwCloudFolder folder = table.getFolderByCloudId(context, SessionManager.getWritableDatabase(), SessionManager.getCurrentUser().getId(), uuid);

        // Fall back to the root folder when no matching folder is stored
        if (folder == null) {
            return table.getRootFolder(SessionManager.getCurrentUser().getId());
        }
        return folder;
    }

    public CloudSyncManager getService() {
        if (service != null) {
            return service;
        }
        // Built lazily, so creating a FileActions does not create the sync manager.
        service = new CloudSyncManager(context);
        service.setListener(listener);

        return service;
    }

    public void sendByEmail(final File file) {
        final MailComposer composer = new MailComposer(context);
        // Clearing first keeps attachments from an earlier compose out of this mail. The context
        // must be a BaseActivity.
        AnalyticsTracker.getInstance().clear();
        AnalyticsTracker.getInstance().addLocalFile(file);
        composer.compose((BaseActivity) context, 1, MessageType.EMAIL, null, null, AnalyticsTracker.getInstance().getAttachments(), false);
    }

    public void setCurrentFolder(final XwCloudFolder folder) {
        CloudFolderTable table = new CloudFolderTable();
        // A null folder resolves to the root folder, so after this call currentFolder is never
        // null.
        if (folder == null) {
            this.currentFolder = table.getRootFolder(SessionManager.getCurrentUser().getId());
        } else {
            this.currentFolder = folder;
        }
    }

    public void sync() {
        // Delegates to the service, creating it on first use.
        getService().setFolderFavoriteFlag(true, null);
    }

    public void syncFolder() {
        getService().setAutoSync(true);
    }

    public File uploadFile(final File _file, final String uuidInternal, final String fileName, final String contentType, final long size, final long lastModified) {

        // Fails with IllegalStateException when currentFolder is unset or unnamed, even though the
        // target folder comes from uuidInternal.
        final File file = validateUploadFile(_file);

        final MailComposer composer = new MailComposer(context);
        final Map<String, Object> properties = new HashMap<>();
        // The size goes in the map as a long, but enqueueUpload gets it cast to int, which keeps
        // only the low 32 bits. A size above 2147483647 is passed in changed.
        properties.put(XwFileUploadWorker.KEY_SIZE, size);
        properties.put(XwFileUploadWorker.KEY_LAST_MODIFIED, lastModified);
        // KEY_TO_FOLDER is false here and true in uploadFileTo, which also omits KEY_SIZE and
        // passes 1 instead of the size.
        properties.put(XwFileUploadWorker.KEY_TO_FOLDER, false);
        properties.put(XwFileUploadWorker.FILE_PATH_KEY, file.getPath());
        properties.put(XwFileUploadWorker.FILE_NAME_KEY, fileName);
        properties.put(XwFileUploadWorker.FILE_EXTENSION_KEY, contentType);
        properties.put(XwFileUploadWorker.FOLDER_UUID_KEY, uuidInternal);

        composer.enqueueUpload(properties, file.getPath(), (int) size);

        return file;
    }

    public File uploadFileToCurrentFolder (final File _file, final String fileName, final String contentType, final long lastModified) {
        // currentFolder is read before any validation, so setCurrentFolder must have been called,
        // or this throws a NullPointerException.
        return uploadFileTo(
                _file,
                currentFolder.getIdString(),
                fileName,
                contentType,
                lastModified
        );
    }

    public File uploadFileTo(final File _file, final String uuidInternal, final String fileName, final String contentType, final long lastModified) {

        final File file = validateUploadFile(_file);

        final MailComposer composer = new MailComposer(context);
        final Map<String, Object> properties = new HashMap<>();
        properties.put(XwFileUploadWorker.KEY_LAST_MODIFIED, lastModified);
        properties.put(XwFileUploadWorker.KEY_TO_FOLDER, true);
        properties.put(XwFileUploadWorker.FILE_PATH_KEY, file.getPath());
        properties.put(XwFileUploadWorker.FILE_NAME_KEY, fileName);
        properties.put(XwFileUploadWorker.FILE_EXTENSION_KEY, contentType);
        properties.put(XwFileUploadWorker.FOLDER_UUID_KEY, uuidInternal);

        composer.enqueueUpload(properties, file.getPath(), 1);

        return file;
    }

    public final File validateUploadFile(final File file) {

        // Both checks throw instead of returning a flag, so callers of the upload methods must
        // catch IllegalStateException. On success the same File is returned unchanged.
        if (currentFolder == null || currentFolder.getName() == null) {
            throw new IllegalStateException("Illegal folder state: not existing");
        }

        if (!file.exists()) {
            throw new IllegalStateException("Illegal file state: not existing");
        }

        return file;
    }
}
