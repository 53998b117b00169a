package app.adapter;

import android.content.Context;

import app.auth2.SessionManager;
import app.backup.BackupObserver;
import app.receivers.CloudTransferReceiver;
import app.usagedialog.FileActionListener;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.services.XwFileJob;
import de.almelor.project.android.xworks.components.cloud.services.XwFileOfflineWorker;
import de.almelor.project.android.xworks.components.cloud.services.XwFileUploadWorker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The broadcast actions the cloud workers and the backup send inside the app package, and the
 * main screen's transfer coordinator: it hands uploads to XwFileUploadWorker and restarts the
 * offline sync and the photo backup for the signed-in account.
 */
public class BroadcastActions {

    /**
     * Every action starts with this class's full name, so senders and receivers must use these
     * constants. Renaming or moving the class changes all the action strings.
     */
    private static final String PREFIX = BroadcastActions.class.getName() + ".";

    // Uploads (XwFileUploadWorker)
    public static final String ACTION_UPLOAD_START = PREFIX + "UPLOAD_START";
    public static final String ACTION_UPLOAD_SUCCESS = PREFIX + "UPLOAD_SUCCESS";
    public static final String ACTION_UPLOAD_FAILURE = PREFIX + "UPLOAD_FAILURE";
    public static final String ACTION_UPLOAD_CANCEL = PREFIX + "UPLOAD_CANCEL";

    // Downloads (XwFileDownloadWorker)
    public static final String ACTION_DOWNLOAD_STARTED = PREFIX + "DOWNLOAD_STARTED";
    public static final String ACTION_DOWNLOAD_FINISHED = PREFIX + "DOWNLOAD_FINISHED";
    public static final String ACTION_DOWNLOAD_FAILED = PREFIX + "DOWNLOAD_FAILED";
    public static final String ACTION_DOWNLOAD_STOPPED = PREFIX + "DOWNLOAD_STOPPED";

    // Offline sync (XwFileOfflineWorker); the per-file ones carry the file as extra
    public static final String offlineFilePending = PREFIX + "OFFLINE_FILE_PENDING";
    public static final String offlineSyncCompleted = PREFIX + "OFFLINE_SYNC_COMPLETED";
    public static final String offlineSyncFailed = PREFIX + "OFFLINE_SYNC_FAILED";
    public static final String offlineSyncStopped = PREFIX + "OFFLINE_SYNC_STOPPED";

    // Photo backup (BackupObserver)
    public static final String ACTION_BACKUP_UPDATED = PREFIX + "BACKUP_UPDATED";
    public static final String ACTION_NO_WIFI = PREFIX + "NO_WIFI";

    public final Context context;
    public FileActionListener listener;
    public CloudTransferReceiver receiver;

    public BroadcastActions(Context context) {
        this.context = context;
    }

    /**
     * Queues the upload of file into folder as fileName.extension. The worker removes the file it
     * was given once the upload has ended, so callers hand over a copy they own.
     */
    public void uploadToFolder(XwCloudFolder folder, File file, String fileName, String extension) {
        // Nothing is queued without a folder, a file or a signed-in user, and the caller is not
        // told.
        if (folder == null || file == null || SessionManager.getCurrentUser() == null) {
            return;
        }
        final Map<String, Object> data = new HashMap<>();
        data.put(XwFileUploadWorker.USER_ID_KEY, SessionManager.getCurrentUser().getId());
        // The mask keeps the id non-negative after the cast to int. For example, 1,700,000,000,000
        // ms gives 1,340,434,432. Two calls in the same millisecond get the same id.
        data.put(XwFileUploadWorker.NOTIFICATION_ID_KEY, (int) (System.currentTimeMillis() & 0x7fffffff));
        // Only the path is handed over, so the file must stay where it is until the worker has
        // read it.
        data.put(XwFileUploadWorker.FILE_PATH_KEY, file.getPath());
        data.put(XwFileUploadWorker.FILE_NAME_KEY, fileName);
        data.put(XwFileUploadWorker.FILE_EXTENSION_KEY, extension);
        data.put(XwFileUploadWorker.FOLDER_UUID_KEY, folder.getIdString());
        data.put(XwFileUploadWorker.IS_SILENT_KEY, false);

        XwFileUploadWorker.enqueueUpload(context, data, folder.getIdString());
    }

    /**
     * Joins the coordinator to the main screen while it is shown, and starts watching the photo
     * folders for the backup of the signed-in account.
     */
    public void bind(Context activity, FileActionListener listener, CloudTransferReceiver receiver) {
        this.listener = listener;
        this.receiver = receiver;
        // The listener and receiver are kept even without a signed-in user. Only the backup
        // watching is skipped.
        if (SessionManager.getCurrentUser() != null) {
            BackupObserver.getInstance().updateWatching(activity);
        }
    }

    /**
     * After the account changed: the offline files and the photo backup of the new account.
     */
    public void refresh() {
        // Without a signed-in user neither the offline sync nor the backup is restarted.
        if (SessionManager.getCurrentUser() == null) {
            return;
        }
        final Map<String, Object> data = new HashMap<>();
        // This is the same non-negative millisecond id as for uploads.
        data.put(XwFileJob.notificationIdKey, (int) (System.currentTimeMillis() & 0x7fffffff));
        XwFileOfflineWorker.enqueue(context, data);
        BackupObserver.getInstance().updateWatching(context);
    }
}
