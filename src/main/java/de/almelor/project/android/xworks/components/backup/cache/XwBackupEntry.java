package de.almelor.project.android.xworks.components.backup.cache;

import android.content.ContentValues;

import app.backup.BackupItem;
import app.files.MediaItem;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.io.File;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * One row of tbl_backup_entry. A local media file has its media id as id and no remote id until
 * it is known remotely; a file found in the remote backup folder has an empty id and its cloud
 * uuid as remote id. Upload and download timestamps stay 0 until the file was sent or fetched.
 */
public class XwBackupEntry {

    public static final int OPTION_ALL = 0;
    /** Leaves out the columns updateWithMode matches on (_id, user_fk). */
    public static final int OPTION_VALUES_ONLY = 1;

    /**
     * Ids start empty, not null, so remote-only entries all share the empty id in _id.
     */
    private String id = "";
    private String remoteId = "";
    private String name;
    private String remoteName;
    private long uploadTimestamp;
    private long downloadTimestamp;
    private long modifiedTimestamp;
    private long size;
    private String type;
    private String path;
    private long userFk;

    public XwBackupEntry() {
    }

    /** A local photo or video found by the media scan. */
    public XwBackupEntry(MediaItem item, long userId) {
        this.id = String.valueOf(item.getId());
        // Without a display name the last segment of the path is used.
        this.name = item.getDisplayName() != null ? item.getDisplayName() : new File(item.getPath()).getName();
        this.path = item.getPath();
        this.size = item.size;
        // Media without a type are stored as MEDIA.
        this.type = item.getType() == null ? BackupItem.MediaType.MEDIA.name() : item.getType().name();
        this.modifiedTimestamp = item.getLatestTime();
        this.userFk = userId;
    }

    /** A file of the remote backup folder. */
    public XwBackupEntry(XwCloudFile file, long userId) {
        this.remoteId = file.getUuid();
        this.remoteName = file.getName();
        this.size = file.getSize();
        // Remote files are always stored as MEDIA.
        this.type = BackupItem.MediaType.MEDIA.name();
        this.modifiedTimestamp = file.getLastModified();
        this.userFk = userId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public long getUserFk() {
        return userFk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public void setUploadTimestamp(long uploadTimestamp) {
        this.uploadTimestamp = uploadTimestamp;
    }

    public void setDownloadTimestamp(long downloadTimestamp) {
        this.downloadTimestamp = downloadTimestamp;
    }

    public File getFile() {
        return path == null ? null : new File(path);
    }

    /**
     * The name, the name without its extension and the extension, e.g. {"a.b.jpg", "a.b", "jpg"};
     * a name without a dot gives an empty extension.
     */
    public String[] getNameParts() {
        // The local name wins over the remote one; with neither, all three parts are empty.
        String fullName = name != null ? name : (remoteName != null ? remoteName : "");
        int dot = fullName.lastIndexOf('.');
        // A leading dot is no extension, e.g. ".nomedia" gives {".nomedia", ".nomedia", ""}; "a."
        // gives {"a.", "a", ""}.
        if (dot <= 0) {
            return new String[]{fullName, fullName, ""};
        }
        return new String[]{fullName, fullName.substring(0, dot), fullName.substring(dot + 1)};
    }

    public boolean isModifiedAfter(XwBackupEntry other) {
        // Equal timestamps or a null entry give false.
        return other != null && modifiedTimestamp > other.modifiedTimestamp;
    }

    /**
     * Reads the columns in table order (_id, remote_id, name, remote_name, upload_timestamp,
     * download_timestamp, modified_timestamp, size, type, path, user_fk) from columnIndex on and
     * returns the index of the next unread column.
     */
    public int readFromCursor(Cursor cursor, int columnIndex) {
        // The query must select these columns in this order; the returned index lets a caller go
        // on reading a joined row.
        int index = columnIndex;
        id = cursor.getString(index++);
        remoteId = cursor.getString(index++);
        name = cursor.getString(index++);
        remoteName = cursor.getString(index++);
        uploadTimestamp = cursor.getLong(index++);
        downloadTimestamp = cursor.getLong(index++);
        modifiedTimestamp = cursor.getLong(index++);
        size = cursor.getLong(index++);
        type = cursor.getString(index++);
        path = cursor.getString(index++);
        userFk = cursor.getLong(index++);
        return index;
    }

    public ContentValues toContentValues() {
        return toContentValuesWithOptions(OPTION_ALL);
    }

    public ContentValues toContentValuesWithOptions(int options) {
        ContentValues values = new ContentValues();
        // Every option other than OPTION_VALUES_ONLY writes the key columns.
        if (options != OPTION_VALUES_ONLY) {
            // A null id is stored as the empty id.
            values.put("_id", id == null ? "" : id);
            values.put("user_fk", userFk);
        }
        values.put("remote_id", remoteId == null ? "" : remoteId);
        values.put("name", name);
        values.put("remote_name", remoteName);
        values.put("upload_timestamp", uploadTimestamp);
        values.put("download_timestamp", downloadTimestamp);
        values.put("modified_timestamp", modifiedTimestamp);
        values.put("size", size);
        values.put("type", type);
        values.put("path", path);
        return values;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the %d digits plain ASCII whatever the device locale.
        return String.format(Locale.ROOT, "XwBackupEntry(id=%s, remoteId=%s, name=%s, type=%s, uploaded=%d, downloaded=%d, modified=%d)",
                id, remoteId, name != null ? name : remoteName, type, uploadTimestamp, downloadTimestamp, modifiedTimestamp);
    }
}
