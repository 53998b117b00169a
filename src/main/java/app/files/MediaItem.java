/*
 * Holds one MediaStore row as a backup item. MediaLoader fills its fields through the setters, and
 * the BackupItem methods expose them with thumbPath as the key, path as the display name and the
 * content URI as the description. Natural ordering is by dateTaken ascending, which is the order
 * MediaLoader's Collections.sort produces. setContentUri must be called before getDescription or
 * toString, because both read contentUri.
 */
package app.files;

import android.content.ContentUris;
import android.content.res.Resources;
import android.net.Uri;

import app.backup.BackupItem;

public class MediaItem implements Comparable, BackupItem {

    public String thumbPath;
    public String displayName;
    public final String path;
    public final long mediaId;
    public long dateTaken;
    public long dateAdded;
    public long dateModified;
    public long size;
    public MediaType type;
    public Uri contentUri;

    public MediaItem(long id, String path) {
        this.mediaId = id;
        this.path = path;
    }

    @Override
    public String getKey() {
        return thumbPath;
    }

    @Override
    public String getDisplayName(Resources resources) {
        // Returns path rather than the displayName field.
        return path;
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public String getDescription(Resources resources) {
        return contentUri.toString();
    }

    @Override
    public int compareTo(Object o) {
        return compareByDate((MediaItem) o);
    }

    public int compareByDate(MediaItem item) {
        // Compares with < instead of subtracting, so large long timestamps cannot overflow the int
        // result; for example 100 against 200 gives -1, and equal values give 0.
        return dateTaken == item.dateTaken ? 0 : dateTaken < item.dateTaken ? -1 : 1;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    @Override
    public long getId() {
        return mediaId;
    }

    /**
     * Returns the largest of the three timestamps; taken 5, added 9 and modified 7 gives 9.
     */
    public long getLatestTime() {
        long latestAdded = Math.max(dateAdded, dateModified);
        return Math.max(dateTaken, latestAdded);
    }

    public MediaType getType() {
        return type;
    }

    @Override
    public MediaItem getValue() {
        return this;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setContentUri(Uri root) {
        // Stores root with mediaId appended as its last path segment, so the item's URI is derived
        // from the root, not stored as passed.
        this.contentUri = ContentUris.withAppendedId(root, mediaId);
    }

    @Override
    public String toString() {
        return contentUri.toString() + (thumbPath == null ? "" : " thumb=" + thumbPath);
    }
}
