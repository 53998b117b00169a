/*
 * Holds one message attachment's metadata together with its in-memory download state. Stored
 * fields come from a database cursor row through readFromCursor, or from a Parcel through the
 * constructor that mirrors writeToParcel. The progress view, thumbnail view and running task are
 * attached by callers and are never stored. showProgress and reset switch the downloading flag and
 * the progress view together, and reset also cancels the task. Helper methods derive the file
 * extension and the thumbnail path from the stored names, and report whether a cloud id or a URI
 * is present.
 */
package de.almelor.project.android.xworks.components.message.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;
import de.almelor.project.android.xworks.view.MKCircularProgressView;

import java.util.concurrent.Future;

import net.sqlcipher.Cursor;

public class XwMessageAttachment implements IXwDiffableItem, IXwSqliteEntity {
    public long id;
    public long size;
    public String contentType;
    public int status;
    public String fileName;
    public String localPath;
    public String remoteUrl;
    public String uri;
    public long timestamp;
    /**
     * progressView, thumbView and task live only in memory: neither the cursor reader nor the
     * Parcel constructor fills them, so a copy rebuilt from either starts with all three null.
     */
    public MKCircularProgressView progressView;
    public ImageView thumbView;
    public Future task;
    /**
     * Set by showProgress and cleared by reset; it travels through the Parcel but is not part of
     * the cursor columns.
     */
    public boolean downloading;
    public String messageId;
    public int attachmentId;
    public String cloudId;

    public XwMessageAttachment() {

    }

    public void setName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMimeType(String contentType) {
        this.contentType = contentType;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setThumbView(ImageView thumbView) {
        this.thumbView = thumbView;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String getUri() {
        return uri;
    }

    public Future getTask() {
        return task;
    }

    /**
     * Takes the text after the last dot and lowercases it, for example "Report.PDF" gives "pdf",
     * "archive.tar.gz" gives "gz", and "name." or a name with no dot gives "".
     */
    public String getExtension() {
        if (this.fileName == null) {
            return "";
        }
        int extensionIndex = fileName.lastIndexOf(".");
        return extensionIndex < 0 ? "" : fileName.substring(extensionIndex + 1).toLowerCase();
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Two attachments match when their status and file name are equal; id, paths and size are
     * ignored, so the same file at a new status counts as a different item.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XwMessageAttachment)) {
            return false;
        }

        XwMessageAttachment item = (XwMessageAttachment) obj;
        return item.status == status && item.fileName.equals(fileName);
    }

    public long getStatus() {
        return status;
    }

    public String getMimeType() {
        return contentType;
    }

    public long getId() {
        return id;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public MKCircularProgressView getProgressView() {
        return progressView;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replaces the last extension of the local path with "_thumb.png", for example
     * "/files/photo.jpg" becomes "/files/photo_thumb.png" and "/files/photo" becomes
     * "/files/photo_thumb.png"; with no local path there is no thumbnail path.
     */
    public String getThumbnailPath() {
        if (localPath == null) {
            return null;
        }
        int extIndex = localPath.lastIndexOf(".");
        String filenameNoExt = extIndex < 0 ? localPath : localPath.substring(0, extIndex);
        return filenameNoExt + "_thumb.png";
    }

    // Reads nine consecutive columns starting at index; returns the next unread column index
    public int readFromCursor(Cursor cursor, int index) {
        // Column order must match the query that built the cursor (MessageAttachmentTable): _id,
        // user_fk, message_fk, cloud_id, attachment_index, name, path, type, size.
        setId(cursor.getLong(index));
        // The column at index + 1 (the user key) is skipped because this class has no field for
        // it.
        setMessageId(cursor.getString(index + 2));
        setCloudId(cursor.getString(index + 3));
        setAttachmentId(cursor.getInt(index + 4));
        setName(cursor.getString(index + 5));
        setLocalPath(cursor.getString(index + 6));
        setMimeType(cursor.getString(index + 7));
        setSize(cursor.getLong(index + 8));
        // The returned index points just past the nine columns, so a caller reading a joined row
        // can pass it on as the start of the next entity's columns.
        return index + 9;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    // A file picked from the cloud is sent by its id and has no local copy to upload.
    public boolean isCloudFile() {
        return cloudId != null && !cloudId.isEmpty();
    }

    public boolean hasUri() {
        return uri != null && !uri.isEmpty();
    }

    /**
     * Always reports a change, so any diff that uses this method never treats an attachment as
     * unchanged, even when equals holds.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem other) {
        return true;
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    /**
     * Undoes showProgress. It zeroes and hides the progress view if one is attached and clears
     * downloading. It then cancels the pending task, allowing interruption, and drops the
     * reference so that a later setTask starts without a stale future.
     */
    public void reset() {
        if (progressView != null) {
            progressView.setMainProgressAnimated(0);
            progressView.setVisibility(View.GONE);
        }
        downloading = false;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Restarts the progress view at zero and makes it visible before marking the download active;
     * the flag is set even when no view is attached.
     */
    public void showProgress() {
        if (progressView != null) {
            progressView.setMainProgressAnimated(0);
            progressView.setVisibility(View.VISIBLE);
        }
        downloading = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order differs from the cursor order and must stay in step
        // with the Parcel constructor field by field.
        dest.writeLong(id);
        dest.writeLong(size);
        dest.writeString(contentType);
        dest.writeInt(status);
        dest.writeString(fileName);
        dest.writeString(localPath);
        dest.writeString(remoteUrl);
        dest.writeLong(timestamp);
        dest.writeString(uri);
        // The boolean is written as 1 or 0, and the Parcel constructor reads only 1 as true.
        dest.writeInt(downloading ? 1 : 0);
        dest.writeString(messageId);
        dest.writeInt(attachmentId);
        dest.writeString(cloudId);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setTask(Future task) {
        this.task = task;
    }

    /**
     * Android finds this static CREATOR when unparcelling and hands each Parcel to the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<XwMessageAttachment> CREATOR = new Parcelable.Creator<XwMessageAttachment>() {
        public XwMessageAttachment createFromParcel(Parcel in) {
            return new XwMessageAttachment(in);
        }

        public XwMessageAttachment[] newArray(int size) {
            return new XwMessageAttachment[size];
        }
    };


    /**
     * Reads the thirteen values in exactly the writeToParcel order; any change to one side must be
     * made to the other.
     */
    public XwMessageAttachment(Parcel in) {
        id = in.readLong();
        size = in.readLong();
        contentType = in.readString();
        status = in.readInt();
        fileName = in.readString();
        localPath = in.readString();
        remoteUrl = in.readString();
        timestamp = in.readLong();
        uri = in.readString();
        downloading = in.readInt() == 1;
        messageId = in.readString();
        attachmentId = in.readInt();
        cloudId = in.readString();
    }
}
