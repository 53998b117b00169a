/*
 * Holds one cached cloud folder row for folder lists. readFromCursor fills a subset of the fields,
 * while the Parcel constructor and writeToParcel carry a larger set in a shared order, and the
 * IXwFolder accessors present some fields under the interface's names. Identity for equals and
 * hashCode is the path alone, while isContentChanged flags rows that need redrawing. Icons are
 * chosen first by folder type and then by category. toCloudFile copies the folder into an
 * XwCloudFile with mainType "directory", so XwCloudFile code treats it as a directory.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Locale;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class XwCloudFolder implements IXwDiffableItem, IXwFolder, IXwSqliteEntity
{
    public long     id;
    public long     parentId;
    public String   path;
    public String   subtitle;
    public long     groupId;
    public long     lastSync;
    public int      type;
    public String   name;
    public boolean  readOnly;
    public int      level;
    public int      sortOrder;
    public int      childCount;
    public long     modifiedAt;
    public long     version;
    public int      category;
    public boolean  offline;
    public boolean  shared;
    public boolean  pinned;
    public boolean  hidden;
    public int      rank;
    public int      flags;
    public long     size;
    public String   description;
    public long     accessedAt;
    public long     createdAt;
    public long     ownerId;
    public String   comment;
    public int      status;
    public int      extra;
    public String   etag;
    /**
     * protectedFolder and displayType are set only through their setters. Neither is read from the
     * cursor nor carried through the parcel, so a parceled copy starts unprotected with
     * displayType 0.
     */
    public boolean  protectedFolder;
    public int      displayType;

    public XwCloudFolder() {
    }


    // Reads the columns starting at columnIndex and returns the index of the next unread column.
    public int readFromCursor(Cursor cursor, int columnIndex) {
        // Consumes 12 columns, so starting at 0 it returns 12. Fields not listed here, such as
        // version, readOnly, shared and accessedAt, keep their defaults, and offline and hidden
        // are true for any positive column value.
        int     index = columnIndex;

        setId(cursor.getLong(index++));
        setPath(cursor.getString(index++));
        setName(cursor.getString(index++));
        setLevel(cursor.getInt(index++));
        setParentId(cursor.getLong(index++));
        setSubtitle(cursor.getString(index++));
        setType(cursor.getInt(index++));
        setCategory(cursor.getInt(index++));
        setOffline(cursor.getInt(index++) > 0);
        setSortOrder(cursor.getInt(index++));
        setChildCount(cursor.getInt(index++));
        setHidden(cursor.getInt(index++) > 0);


        return index;
    }



    public static final Parcelable.Creator<XwCloudFolder> CREATOR = new Parcelable.Creator<XwCloudFolder>() {
        @Override
        public XwCloudFolder createFromParcel(Parcel in) {
            return new XwCloudFolder(in);
        }

        @Override
        public XwCloudFolder[] newArray(int size) {
            return new XwCloudFolder[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both, or every later field is read from the wrong slot.
     */
    public XwCloudFolder(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        path = in.readString();
        subtitle = in.readString();
        groupId = in.readLong();
        lastSync = in.readLong();
        type = in.readInt();
        name = in.readString();
        readOnly = in.readInt() == 1;
        level = in.readInt();
        sortOrder = in.readInt();
        childCount = in.readInt();
        modifiedAt = in.readLong();
        version = in.readLong();
        category = in.readInt();
        offline = in.readInt() == 1;
        shared = in.readInt() == 1;
        pinned = in.readInt() == 1;
        hidden = in.readInt() == 1;
        rank = in.readInt();
        flags = in.readInt();
        size = in.readLong();
        description = in.readString();
        accessedAt = in.readLong();
        createdAt = in.readLong();
        ownerId = in.readLong();
        etag = in.readString();
        comment = in.readString();
        status = in.readInt();
        extra = in.readInt();
    }



    @Override
    public long getId() {
        return id;
    }


    @Override
    public String getIdString() {
        // The IXwFolder id string is the path, the same value that equals and hashCode use.
        return path;
    }

    @Override
    public String getParentIdString() {
        // The parent id string comes from subtitle, which readFromCursor fills from the column
        // right after parentId.
        return subtitle;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getPosition() {
        // The interface position is the tree level, the same value toString prints after "@level".
        return level;
    }

    @Override
    public boolean isExpanded() {
        // isExpanded and isSpecial both derive from readOnly and are always opposite.
        // readFromCursor leaves readOnly false, so a freshly loaded folder reports not expanded
        // and special.
        return readOnly;
    }

    @Override
    public boolean isSpecial() {
        return !readOnly;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getCategory() {
        return category;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public long getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public long getAccessedAt() {
        return accessedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Same value as getType under another name; toCloudFile uses it to copy the type.
     */
    public int getTypeId() {
        return type;
    }

    public int getRank() {
        return rank;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getParentId() {
        return parentId;
    }



    public void setId(long id) {
        this.id = id;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Protected folders (section rows, and folders picked for a move in the folder list) cannot be
     * chosen as a target.
     */
    public boolean isProtected() {
        return protectedFolder;
    }

    public void setProtected(boolean protectedFolder) {
        this.protectedFolder = protectedFolder;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public boolean isArchive() {
        return type == 27;
    }



    @Override
    public String toString() {
        // For name "Docs", id 5, category 4 and level 2 this gives "Docs (id=5, category=4) @level
        // 2". Locale.getDefault() governs how the numbers are formatted.
        return String.format(Locale.getDefault(),
                             "%s (id=%d, category=%d) @level %d",
                             this.name,
                             this.id,
                             this.category,
                             this.level);
    }





    public final int getCategoryIcon() {
        // Categories 1 to 4 have dedicated list icons. Zero, negative and every other value fall
        // back to the plain folder icon.
        switch (getCategory()) {
            case 1:
                return R.drawable.va_ic_folder_list_item_picture;

            case 2:
                return R.drawable.va_ic_folder_list_item_music;

            case 3:
                return R.drawable.va_ic_folder_list_item_video;

            case 4:
                return R.drawable.va_ic_folder_list_item_document;

            default:
                return R.drawable.va_ic_folder_list_item;
        }
    }



    // Special folder types get their own icon, all others fall back to the category icon.
    public int getIcon() {
        // Type is checked before category, so a folder of type 27 shows the archive icon even when
        // its category is 1.
        switch (getType()) {
            case 0:
                return R.drawable.va_ic_cloud_black_32dp;

            case 10:
                return R.drawable.va_ic_delete_black_32dp;

            case 27:
                return R.drawable.va_ic_folder_list_item_archive;

            default:
                return getCategoryIcon();
        }
    }





    @Override
    public boolean isContentChanged(IXwDiffableItem item) {
        // The cast throws ClassCastException for any other item type. Only version, offline,
        // archive status, category and name are compared, so a change limited to shared, pinned,
        // hidden or childCount reports no content change.
        XwCloudFolder	other = (XwCloudFolder) item;

        if (this.version != other.version) {
            return true;
        }


        if (this.offline != other.offline) {
            return true;
        }

        if (this.isArchive() != other.isArchive()) {
            return true;
        }

        if (this.category != other.category) {
            return true;
        }

        // name is compared only when this side is non-null.
        if (this.name != null && !this.name.equals(other.name)) {
            return true;
        }


        return false;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals an XwCloudFolder.
        if (o == null || getClass() != o.getClass()) return false;
        XwCloudFolder that = (XwCloudFolder) o;
        // path must be non-null on this side because equals is called on it. hashCode, through
        // Objects.hash, tolerates a null path.
        return path.equals(that.path);
    }



    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match XwCloudFolder(Parcel) field for field, with booleans written as 1 or 0.
        out.writeLong(id);
        out.writeLong(parentId);
        out.writeString(path);
        out.writeString(subtitle);
        out.writeLong(groupId);
        out.writeLong(lastSync);
        out.writeInt(type);
        out.writeString(name);
        out.writeInt(readOnly ? 1 : 0);
        out.writeInt(level);
        out.writeInt(sortOrder);
        out.writeInt(childCount);
        out.writeLong(modifiedAt);
        out.writeLong(version);
        out.writeInt(category);
        out.writeInt(offline ? 1 : 0);
        out.writeInt(shared ? 1 : 0);
        out.writeInt(pinned ? 1 : 0);
        out.writeInt(hidden ? 1 : 0);
        out.writeInt(rank);
        out.writeInt(flags);
        out.writeLong(size);
        out.writeString(description);
        out.writeLong(accessedAt);
        out.writeLong(createdAt);
        out.writeLong(ownerId);
        out.writeString(etag);
        out.writeString(comment);
        out.writeInt(status);
        out.writeInt(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }



    public XwCloudFile toCloudFile() {
        // Folder fields land in differently named file fields: path from getIdString, sortIndex
        // from category, permissions from rank, and lastModified from modifiedAt. Fixed values
        // fill the rest, including state 1 and mainType "directory", so isDirectory is true and
        // getLink takes its directory branch.
        XwCloudFile     cloudFile = new XwCloudFile();

        cloudFile.setId(getId());
        cloudFile.setUuid("");
        cloudFile.setPath(getIdString());
        cloudFile.setName(getName());
        cloudFile.setAccessedAt(getAccessedAt());
        cloudFile.setCreatedAt(getCreatedAt());
        cloudFile.setState(1);
        cloudFile.setType(getTypeId());
        cloudFile.setLastModified(getModifiedAt());
        cloudFile.setVersion(getVersion());
        cloudFile.setSortIndex(getCategory());
        cloudFile.setOffline(isOffline());
        cloudFile.setShared(isShared());
        cloudFile.setPinned(isPinned());
        cloudFile.setHidden(isHidden());
        cloudFile.setPermissions(getRank());
        cloudFile.setSize(getSize());
        cloudFile.setEtag("");
        cloudFile.setComment("");
        cloudFile.setSubType("");
        cloudFile.setMainType("directory");

        return cloudFile;
    }

}
