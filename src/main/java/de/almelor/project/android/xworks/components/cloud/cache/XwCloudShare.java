/*
 * Holds one cached share record, identified by shareToken together with targetPath. The same nine
 * fields are read from a cursor row, written to a Parcel and read back, all in one order.
 * isContentChanged compares version, status and message to tell whether an equal record needs
 * redrawing. Two nested enums list share actions and whether an item is a file or a folder.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import net.sqlcipher.Cursor;

public class XwCloudShare implements IXwDiffableItem, IXwSqliteEntity
{

    public enum ShareAction {
        NONE,
        SEND,
        SEND_EXTERNAL,
        COPY,
        VIEW
    }


    public enum CloudItemKind {
        FILE,
        FOLDER
    }

    public String shareToken;
    public String owner;
    public String recipient;
    public String targetPath;
    public int permission;
    public String message;
    public int status;
    public long createdAt;
    public long version;


    public XwCloudShare() {
    }



    /**
     * Reads in exactly the order writeToParcel writes. Adding a field means adding it at the same
     * position in both, and in readFromCursor if it comes from the database.
     */
    public XwCloudShare(Parcel in) {
        shareToken = in.readString();
        owner = in.readString();
        recipient = in.readString();
        targetPath = in.readString();
        permission = in.readInt();
        message = in.readString();
        status = in.readInt();
        createdAt = in.readLong();
        version = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shareToken);
        dest.writeString(owner);
        dest.writeString(recipient);
        dest.writeString(targetPath);
        dest.writeInt(permission);
        dest.writeString(message);
        dest.writeInt(status);
        dest.writeLong(createdAt);
        dest.writeLong(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<XwCloudShare> CREATOR = new Parcelable.Creator<XwCloudShare>() {
        @Override
        public XwCloudShare createFromParcel(Parcel in) {
            return new XwCloudShare(in);
        }

        @Override
        public XwCloudShare[] newArray(int size) {
            return new XwCloudShare[size];
        }
    };


    public String getRecipient() {
        return recipient;
    }

    public String getOwner() {
        return owner;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getShareToken() {
        return shareToken;
    }



    @Override
    public boolean isContentChanged(IXwDiffableItem item) {
        // The cast throws ClassCastException for other item types. message counts only when it is
        // non-null on this side, and owner, recipient, permission and createdAt are never
        // compared.
        XwCloudShare	other = (XwCloudShare) item;

        if (this.version != other.version) {
            return true;
        }


        if (this.status != other.status) {
            return true;
        }

        if (this.message != null && !this.message.equals(other.message)) {
            return true;
        }


        return false;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwCloudShare that = (XwCloudShare) o;
        // Either shareToken or targetPath may be null; two null values compare as equal.
        return Objects.equals(shareToken, that.shareToken) && Objects.equals(targetPath, that.targetPath);
    }



    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal shares hash alike, and null fields are
        // allowed.
        return Objects.hash(shareToken, targetPath);
    }



    // Reads the columns starting at columnIndex and returns the index of the next unread column.
    public int readFromCursor(Cursor cursor, int columnIndex) {
        // Consumes nine columns in the same field order as the parcel, so starting at 0 it returns
        // 9.
        int     index = columnIndex;

        setShareToken(cursor.getString(index++));
        setOwner(cursor.getString(index++));
        setRecipient(cursor.getString(index++));
        setTargetPath(cursor.getString(index++));
        setPermission(cursor.getInt(index++));
        setMessage(cursor.getString(index++));
        setStatus(cursor.getInt(index++));
        setCreatedAt(cursor.getLong(index++));
        setVersion(cursor.getLong(index++));


        return index;
    }




    public void setShareToken(String shareToken) {
        this.shareToken = shareToken;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getTargetPath() {
        return targetPath;
    }
}
