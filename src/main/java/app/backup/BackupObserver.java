/*
 * Runs a two-way media backup for the current user from one shared instance. updateWatching starts
 * or stops watching external storage according to preferences and passes a media scan to
 * LocalFolderCallback, whose chain ends in startBackup. startBackup uploads one pending entry;
 * when none starts, it can refresh the table from a remote folder and download from it. Uploads
 * end asynchronously: onUploadDone must report the outcome, and a success starts the next round,
 * so entries go up one per call. Context, lastUpload and uploading are shared across calls, and
 * most table work holds lock.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.FileObserver;

import app.adapter.BroadcastActions;
import app.adapter.FileActions;
import app.auth2.SessionManager;
import app.backup.db.BackupEntryTable;
import app.core.AppLog;
import app.core.NetworkChecker;
import app.files.MediaLoader;
import app.files.SyncItem;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.backup.cache.XwBackupEntry;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackupObserver extends FileObserver implements SelectionListener {

    /**
     * Shared instance created lazily by getInstance.
     */
    public static BackupObserver instance;

    public XwBackupEntry lastUpload;
    public XwBackupEntry lastDownload;
    public BackupItem.MediaType[] pendingTypes;
    public ConnectivityManager connectivityManager;
    public Context context;

    /**
     * Volatile and read without lock by isUploading and uploadNext; while true, uploadNext starts
     * nothing, so at most one upload runs at a time.
     */
    public volatile boolean uploading;
    /**
     * Tracks whether startWatching was called, so watching is started or stopped only on a real
     * change.
     */
    public boolean watching;
    /**
     * Guards table work; synchronized methods also hold the instance monitor, always taking it
     * before lock.
     */
    public final Object lock;

    public BackupObserver(final String path) {
        super(path);
        this.lock = new Object();
    }

    public static synchronized BackupObserver getInstance() {
        if (instance == null)
            instance = new BackupObserver(Environment.getExternalStorageDirectory() != null ?
                    Environment.getExternalStorageDirectory().getAbsolutePath() : null);
        return instance;
    }

    /**
     * Returns true at once unless backups are Wi-Fi only; then NetworkChecker decides, and a
     * missing Wi-Fi connection is announced by an ACTION_NO_WIFI broadcast limited to the app's
     * own package.
     */
    public boolean canSync(Context context, XwUserPreferenceSet preferences) {
        if (preferences.isBackupWifiOnly()) {
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkChecker networkChecker = new NetworkChecker(context);
            final boolean result = networkChecker.isWifiConnected();
            if (!result) {
                final Intent list = new Intent(BroadcastActions.ACTION_NO_WIFI);
                list.setPackage(SessionManager.getAppPackageName());
                context.sendBroadcast(list);
            }
            return result;
        }
        return true;
    }

    /**
     * Any failure is logged and reported as the two-element array {0, 0}, so callers can always
     * read two counts.
     */
    public final int[] countItems(final long userId, final BackupItem.MediaType... types) {
        synchronized (lock) {
            final BackupEntryTable backupTable = new BackupEntryTable();
            try {
                return backupTable.countByUser(SessionManager.getReadableDatabase(), userId, types);
            } catch (final Exception e) {
                AppLog.logDebug(BackupObserver.class, e.getMessage());
                return new int[]{0, 0};
            }
        }
    }

    public final synchronized void updateWatching(Context context, Integer... mediaTypes) {
        synchronized (lock) {
            final XwUser user = SessionManager.loadCurrentUser(true);
            if (user == null) return;
            final XwUserPreferenceSet preferences = user.getPreferences();

            // Stored so onEvent, which gets no context, can call back in with the last one seen.
            this.context = context;

            // Watching runs only while backup is enabled together with photo or video backup;
            // otherwise it is stopped.
            if (preferences.isBackupEnabled()
                    && (preferences.isPhotoBackupEnabled() || preferences.isVideoBackupEnabled())) {
                final MediaLoader scanner = new MediaLoader(context);
                if (!watching) {
                    startWatching();
                    watching = true;
                }
                if (preferences.isPhotoBackupEnabled() || preferences.isVideoBackupEnabled())
                    scanner.loadBuckets(BackupItem.MediaType.MEDIA, new LocalFolderCallback(this, preferences, scanner, user, context));
            } else {
                if (watching) {
                    stopWatching();
                    watching = false;
                }
            }
        }
    }

    @Override
    public void onEvent(int event, String path) {
        // FileObserver delivers events on its own thread and only for the watched directory
        // itself, not its subfolders; only file creation triggers a new scan.
        if (event == FileObserver.CREATE)
            updateWatching(context);
    }

    @Override
    public void onSelectionChanged(int position, boolean selected) {
    }

    public final synchronized void startBackup(final Context context, final long userId) {
        synchronized (lock) {
            // Receivers are told a run began before anything else happens, even if nothing ends up
            // being uploaded.
            final Intent start = new Intent(BroadcastActions.ACTION_BACKUP_UPDATED);
            start.setPackage(SessionManager.getAppPackageName());
            context.sendBroadcast(start);
            pendingTypes = new BackupItem.MediaType[]{BackupItem.MediaType.IMAGE, BackupItem.MediaType.VIDEO};
            // A false result means no upload began (nothing pending, no Wi-Fi, an upload already
            // running, or an error); only then is the remote folder considered, otherwise remote
            // sync waits for the round onUploadDone starts.
            if (!uploadNext(context, userId, pendingTypes)) {
                final XwUser user = SessionManager.loadCurrentUser(true);
                if (user == null) return;
                final XwUserPreferenceSet preferences = user.getPreferences();
                if (preferences.isPhotoSyncEnabled())
                    syncRemoteFolder(context, preferences, userId);
                else
                    AppLog.logDebug(BackupObserver.class, "Backup completed, nothing to do ;)\n-----------------------------------------------------------");
            }
        }
    }

    public final void syncRemoteFolder(Context context, XwUserPreferenceSet preferences, long userId) {
        // The folder is found by the cloud id stored in preferences.getGreetingText(), the same
        // folder uploadNext targets; any exception below, a folder missing from the cache
        // included, is printed and ends the sync without downloading.
        final XwCloudFolder currentFolder = new CloudFolderTable().getFolderByCloudId(context, SessionManager.getReadableDatabase(), userId, preferences.getGreetingText());
        List<XwCloudFile> allFiles;
        final BackupEntryTable backupTable = new BackupEntryTable();
        try {
            allFiles = new CloudFileTable().listRecentFiles(currentFolder.getIdString(), 9999);
            final List<XwBackupEntry> backupUsers = backupTable.getAllByUser(SessionManager.getReadableDatabase(), userId);
            // Numbers the rows of the debug dump, e.g. "(001) …".
            int y = 0;
            AppLog.logDebug(BackupObserver.class, "<--- BEGIN BACKUP TABLE ---------------------");
            for (final XwBackupEntry backupEntry : backupUsers)
                AppLog.logDebug(BackupObserver.class, String.format(Locale.getDefault(), "(%03d) %s", ++y, backupEntry.toString()));
            AppLog.logDebug(BackupObserver.class, "---- END BACKUP TABLE ---------------------->");

            AppLog.logDebug(BackupObserver.class, String.format(Locale.getDefault(), "analyze %d users of remote folder=%s for sync", allFiles.size(), currentFolder.getName()));

            final List<String> allRemoteIds = new ArrayList<>();
            // Each remote file either refreshes the download time of its matching entry or becomes
            // a new entry whose upload time is set to now.
            for (final XwCloudFile xwCloudFile : allFiles) {
                allRemoteIds.add(xwCloudFile.getUuid());

                final XwBackupEntry existingUser = backupTable.findByRemoteId(SessionManager.getReadableDatabase(), userId, xwCloudFile.getUuid());

                if (existingUser != null) {
                    existingUser.setDownloadTimestamp(System.currentTimeMillis());
                    backupTable.updateWithMode(SessionManager.getWritableDatabase(), existingUser, 1);
                } else {
                    final XwBackupEntry backupEntry = new XwBackupEntry(xwCloudFile, userId);

                    backupEntry.setUploadTimestamp(System.currentTimeMillis());
                    backupTable.insert(SessionManager.getWritableDatabase(), backupEntry);
                }
            }

            // Every remote uuid seen in this pass is handed over, so the table can keep just those
            // entries of this user.
            final int deleteCount = backupTable.deleteExceptRemoteIds(SessionManager.getWritableDatabase(), allRemoteIds, userId);
            AppLog.logDebug(BackupObserver.class, String.format(Locale.getDefault(),
                    "Deleted %d obsolete users for download", deleteCount));

            // Downloads start only after the table reflects the remote folder.
            startBackupAndSync(context, userId);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void startBackupAndSync(Context context, long userId) {
        synchronized (lock) {
            // A false result means no download started.
            if (!downloadNext(context, userId, new BackupItem.MediaType[]{BackupItem.MediaType.MEDIA})) {
                AppLog.logDebug(BackupObserver.class, "Backup and sync completed, nothing to do ;)\n-----------------------------------------------------------");
            }
        }
    }

    /**
     * Returns true once a pending entry is found and its upload attempted, even when the upload
     * call threw one of the two caught exceptions; returns false on a null context, a running
     * upload, no Wi-Fi, no pending entry or any other error.
     */
    public final boolean uploadNext(final Context context, final long userId, final BackupItem.MediaType... mediaTypes) {
        if (context != null && !uploading) {
            this.context = context;

            final XwUser user = SessionManager.loadCurrentUser(true);
            final XwUserPreferenceSet preferences = user.getPreferences();
            if (!canSync(context, preferences)) return false;

            final XwCloudFolder currentFolder = new CloudFolderTable().getFolderByCloudId(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), preferences.getGreetingText());
            final FileActions fileActions = new FileActions(context);
            fileActions.setCurrentFolder(currentFolder);
            final BackupEntryTable backupTable = new BackupEntryTable();
            try {
                final Intent upload = new Intent(BroadcastActions.ACTION_BACKUP_UPDATED);
                upload.setPackage(SessionManager.getAppPackageName());
                context.sendBroadcast(upload);
                // Only the single latest entry not yet uploaded is handled per call.
                final XwBackupEntry backupEntry = backupTable.findLatestNotUploaded(SessionManager.getReadableDatabase(), userId, mediaTypes);
                if (backupEntry != null) {
                    // Set before the upload starts; onUploadDone clears it when the upload ends.
                    uploading = true;
                    AppLog.logDebug(
                            BackupObserver.class,
                            String.format("upload %s", backupEntry));
                    try {
                        this.lastUpload = backupEntry;
                        // getNameParts must return at least three parts; indexes 1 and 2 are
                        // passed to the upload.
                        String[] names = backupEntry.getNameParts();
                        fileActions.uploadFileToCurrentFolder(
                                backupEntry.getFile(), names[1], names[2],
                                currentFolder.getGroupId());
                    } catch (final IllegalStateException e) {
                        // Clearing the flag lets a later call start another upload even though
                        // this one never began.
                        uploading = false;
                        AppLog.logDebug(BackupObserver.class, e.getMessage());
                    } catch (final UnsupportedOperationException e) {
                        uploading = false;
                        AppLog.logDebug(BackupObserver.class, e.getMessage());
                    }
                    return true;
                } else {
                    uploading = false;
                    return false;
                }
            } catch (final Exception e) {
                // Any other failure, the table lookup included, clears the flag and reports that
                // nothing started.
                uploading = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Does not check uploading; walks local-only entries, marks those whose file is already
     * present, and starts at most one download per call, returning true after it.
     */
    public final boolean downloadNext(final Context context, final long userId, final BackupItem.MediaType... mediaTypes) {
        if (context != null) {
            this.context = context;

            final XwUser user = SessionManager.loadCurrentUser(true);
            final XwUserPreferenceSet preferences = user.getPreferences();

            if (!canSync(context, preferences)) return false;

            final XwCloudFolder currentFolder = new CloudFolderTable().getFolderByCloudId(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), preferences.getGreetingText());
            final FileActions fileActions = new FileActions(context);
            fileActions.setCurrentFolder(currentFolder);
            final BackupEntryTable backupTable = new BackupEntryTable();
            try {
                final Intent upload = new Intent(BroadcastActions.ACTION_BACKUP_UPDATED);
                upload.setPackage(SessionManager.getAppPackageName());
                context.sendBroadcast(upload);
                XwBackupEntry backupEntry;
                // The query is re-run each time, so the loop moves on only because a marked entry
                // stops matching it; an entry that kept matching would be returned again.
                while ((backupEntry = backupTable.findLatestLocalOnly(SessionManager.getReadableDatabase(), userId, mediaTypes)) != null) {
                    AppLog.logDebug(
                            BackupObserver.class,
                            String.format("download %s", backupEntry.toString()));
                    try {
                        final XwCloudFile file = CloudFileTable.loadFileSummary(backupEntry.getRemoteId());
                        // Downloads land in a folder under external storage named by
                        // SyncItem.syncImagesTag, created on first use.
                        File syncDir = new File(Environment.getExternalStorageDirectory() + "/" + SyncItem.syncImagesTag);
                        if (!syncDir.exists()) {
                            syncDir = new File(Environment.getExternalStorageDirectory() + "/" + SyncItem.syncImagesTag + "/");
                            syncDir.mkdirs();
                            String dir = syncDir.getAbsolutePath();
                            AppLog.logDebug(BackupObserver.class, "created sync directory @" + dir);
                        }
                        final File checkFile = new File(syncDir, file.getName());
                        // A remote name such as "../x.jpg" resolves outside syncDir and is
                        // refused; the exception is logged below and the call still returns true
                        // without downloading it.
                        if (!isInsideDirectory(syncDir, checkFile))
                            throw new IllegalStateException("file name leaves sync directory: " + file.getName());
                        // When the file already exists, the entry is marked synced and the loop
                        // moves on to the next entry.
                        if (checkFile.exists()) {
                            // already present locally: mark as synced and continue with the next entry
                            backupEntry.setId("");
                            backupEntry.setName(file.getName());
                            backupEntry.setUploadTimestamp(System.currentTimeMillis());
                            backupEntry.setDownloadTimestamp(System.currentTimeMillis());
                            backupTable.updateWithMode(SessionManager.getWritableDatabase(), backupEntry, 1);
                            continue;
                        }
                        this.lastDownload = backupEntry;
                        fileActions.downloadFileWithName(file, syncDir.getAbsolutePath(), 0);
                    } catch (final IllegalStateException e) {
                        AppLog.logDebug(BackupObserver.class, e.getMessage());
                    } catch (final UnsupportedOperationException e) {
                        AppLog.logDebug(BackupObserver.class, e.getMessage());
                    }
                    // Reached after the first entry that needed downloading, whether the download
                    // started or failed, so each call handles one file.
                    return true;
                }
            } catch (final Exception e) {
                // any failure ends this download run
            }
        }
        return false;
    }

    /**
     * The main screen hands on the end of an upload: a finished one stores the upload time of
     * lastUpload and starts the next run, a failed one only clears uploading.
     */
    public final void onUploadDone(final boolean success) {
        uploading = false;
        if (success && lastUpload != null) {
            lastUpload.setUploadTimestamp(System.currentTimeMillis());
            new BackupEntryTable().update(SessionManager.getWritableDatabase(), lastUpload);
            // Starts the next round for the entry's user with the last stored context; when no
            // uploads remain, that round moves on to remote sync.
            startBackup(context, lastUpload.getUserFk());
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * keeps a sibling such as /sdcard/SyncX from passing for base /sdcard/Sync. An IOException
     * here reaches downloadNext's outer catch and ends the run with false.
     */
    private static boolean isInsideDirectory(final File dir, final File child) throws IOException {
        final String base = dir.getCanonicalPath();
        final String target = child.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

}
