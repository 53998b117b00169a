/*
 * Brings the local backup table in line with the media MediaLoader found, then starts a backup
 * round. Each media item becomes an entry for the user; known entries are kept and reset for
 * upload when the file changed, new ones are inserted, and all ids seen are passed on so the table
 * can drop the rest.
 */
package app.backup;

import app.auth2.SessionManager;
import app.backup.db.BackupEntryTable;
import app.core.AppLog;
import app.files.MediaItem;

import de.almelor.project.android.xworks.components.backup.cache.XwBackupEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.helper.FileSelectCallback;

public class UploadCallback extends FileSelectCallback {

    public final LocalFolderCallback parent;

    public UploadCallback(final LocalFolderCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onLoaded(final List entries) {
        final BackupEntryTable backupTable = new BackupEntryTable();
        try {
            final List<String> allMediaIds = new ArrayList<>();
            for (final Object o : entries) {
                final MediaItem mediaItem = (MediaItem) o;
                // The entry built from the media item and user id supplies the id used to find the
                // stored row.
                final XwBackupEntry backupEntry = new XwBackupEntry(mediaItem, this.parent.user.getId());
                allMediaIds.add(backupEntry.getId());

                final XwBackupEntry existingUser = backupTable.findById(SessionManager.getReadableDatabase(), backupEntry);

                if (existingUser != null) {
                    // A file modified after its stored row gets upload time 0 and the new modified
                    // time, so it waits to be uploaded again; unchanged rows are still written
                    // back.
                    if (backupEntry.isModifiedAfter(existingUser)) {
                        existingUser.setUploadTimestamp(0);
                        existingUser.setModifiedTimestamp(backupEntry.getModifiedTimestamp());
                    }
                    backupTable.update(SessionManager.getWritableDatabase(), existingUser);
                } else
                    backupTable.insert(SessionManager.getWritableDatabase(), backupEntry);
            }
            // Every id seen in this scan is passed; an exception earlier in the loop skips this
            // step.
            final int deleteCount = backupTable.deleteExceptIds(SessionManager.getWritableDatabase(), allMediaIds, this.parent.user.getId());
            AppLog.logDebug(
                    BackupObserver.class,
                    String.format(Locale.getDefault(),
                            "Deleted %d obsolete users for upload", deleteCount));

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so a backup round starts even after a failed refresh and entries already
            // pending still upload.
            this.parent.observer.startBackup(this.parent.context, this.parent.user.getId());
        }
    }

}
