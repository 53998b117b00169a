/*
 * Takes the local media folders MediaLoader found, marks those the user picked for backup from the
 * preferences, and asks MediaLoader for the media in only those folders, handing the result to
 * UploadCallback. Its fields carry the observer, preferences, user and context on, since
 * UploadCallback reads them through its parent.
 */
package app.backup;

import android.content.Context;

import app.core.AppLog;
import app.files.MediaLoader;
import app.files.SyncItem;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import app.helper.FileSelectCallback;

public class LocalFolderCallback extends FileSelectCallback {

    public final BackupObserver observer;
    public final XwUserPreferenceSet settings;
    public final MediaLoader scanner;
    public final XwUser user;
    public final Context context;

    public LocalFolderCallback(final BackupObserver observer,
                               final XwUserPreferenceSet settings,
                               final MediaLoader scanner,
                               final XwUser user,
                               final Context context) {
        this.observer = observer;
        this.settings = settings;
        this.scanner = scanner;
        this.user = user;
        this.context = context;
    }

    @Override
    public void onLoaded(final List list) {
        AppLog.logDebug(BackupObserver.class, "Starting backup\n-----------------------------------------------------------");
        final List<SyncItem> scanners = new ArrayList<>();
        try {
            for (final Object o : list) {
                // Every loaded entry must be a SyncItem.
                final SyncItem syncItem = (SyncItem) o;

                // Image folders count as chosen when their id is in the indexOfSender list, all
                // other folders when it is in the indexOfRecipient list; a non-negative index
                // marks the folder checked.
                if (syncItem.getMediaType() == BackupItem.MediaType.IMAGE) {
                    syncItem.setSubtitle("backup_photos_sources");
                    syncItem.setChecked(this.settings.indexOfSender(syncItem.getId()) >= 0);
                } else {
                    syncItem.setSubtitle("backup_videos_sources");
                    syncItem.setChecked(settings.indexOfRecipient(syncItem.getId()) >= 0);
                }

                // Only checked folders are scanned and logged.
                if (syncItem.getValue()) {
                    scanners.add(syncItem);

                    AppLog.logDebug(
                            BackupObserver.class,
                            String.format(Locale.getDefault(), "analyze %d users of local folder=%s (type=%s) for backup",
                                    syncItem.getCount(), syncItem.toString(), syncItem.getMediaType().name()));
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        // When no folder is checked, an empty array is passed.
        this.scanner.loadItems(
                BackupItem.MediaType.IMAGE,
                new UploadCallback(this),
                scanners.toArray(new SyncItem[scanners.size()]));
    }

}
