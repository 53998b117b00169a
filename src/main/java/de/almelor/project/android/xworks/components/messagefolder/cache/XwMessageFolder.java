/*
 * Holds one mail folder row as a mutable record that the SQLite cache, a folder list and Parcel
 * transport all read and write. Rows come in through readFromCursor, which fills fifteen fields
 * from consecutive cursor columns via the setters, and move between components through
 * writeToParcel and the Parcel constructor, which must handle the same fields in the same order.
 * Identity for equals, hashCode and getId is folderId alone, while isContentChanged decides
 * whether a row with the same id differs in shown content. getType, isExpanded, getChildCount and
 * getTypeTitle derive int codes, drawable ids and titles from the folder type, parentId and flags.
 */
package de.almelor.project.android.xworks.components.messagefolder.cache;

import android.content.res.Resources;
import android.os.Parcel;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import app.mail.types.FolderFlag;
import app.mail.types.FolderType;

import net.sqlcipher.Cursor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XwMessageFolder implements IXwDiffableItem, IXwFolder, IXwSqliteEntity {
    /**
     * Sole key for equals, hashCode, getId and getIdString.
     */
    public long folderId;
    public long accountId;
    public long syncId;
    /**
     * A value of -1 together with a CUSTOM type makes getType return 20.
     */
    public long parentId;
    public String name;
    public FolderType type;
    /**
     * Kept as text; isExpanded parses it as a decimal int and tests the FolderFlag.IS_PROTECTED
     * bits in it.
     */
    public String flags;
    public int unreadCount;
    public int messageCount;
    public int totalCount;
    public int position;
    public long lastSyncTime;
    public long lastUpdate;
    public int displayOrder;
    /**
     * Returned by getPosition in place of the position field.
     */
    public int rank;

    /**
     * Rebuilds instances through the Parcel constructor, so the parcel layout is fixed by that
     * constructor and writeToParcel together.
     */
    public static final Creator<XwMessageFolder> CREATOR = new Creator<XwMessageFolder>() {
        @Override
        public XwMessageFolder createFromParcel(@NotNull Parcel in) {
            return new XwMessageFolder(in);
        }

        @Override
        public XwMessageFolder[] newArray(int size) {
            return new XwMessageFolder[size];
        }
    };

    public XwMessageFolder() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later read. The type travels as a Serializable, so a
     * null type comes back as null.
     */
    public XwMessageFolder(@NotNull Parcel in) {
        folderId = in.readLong();
        accountId = in.readLong();
        syncId = in.readLong();
        parentId = in.readLong();
        name = in.readString();
        type = (FolderType) in.readSerializable();
        flags = in.readString();
        unreadCount = in.readInt();
        messageCount = in.readInt();
        totalCount = in.readInt();
        position = in.readInt();
        lastSyncTime = in.readLong();
        lastUpdate = in.readLong();
        displayOrder = in.readInt();
        rank = in.readInt();
    }

    /**
     * Returns the folders type title. If the folder is not one of the common folder types the default name is returned
     *
     * @param resources The resources of the context the title should be loaded
     * @param type The type of the folder
     * @param defaultName The default name of the folder
     * @return The folder type title
     */
    @NotNull
    public static String getTypeTitle(@NotNull Resources resources, @NotNull FolderType type, @NotNull String defaultName) {
        String result;

        // A null type makes this switch throw NullPointerException before any string lookup.
        switch (type) {
            case INBOX:
                result = resources.getString(R.string.mailboxInbox);
                break;

            case OUTBOX:
                result = resources.getString(R.string.mailboxOutbox);
                break;

            case SENT:
                result = resources.getString(R.string.mailboxSent);
                break;

            case DRAFT:
                result = resources.getString(R.string.mailboxDraft);
                break;

            case SPAM:
                result = resources.getString(R.string.mailboxSpam);
                break;

            case TRASH:
                result = resources.getString(R.string.mailboxTrash);
                break;

            case ARCHIVE:
                result = resources.getString(R.string.mailboxArchive);
                break;

            case NEWSLETTER:
                result = resources.getString(R.string.mailboxNewsletter);
                break;

            default:
                result = defaultName;
        }

        return result;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public boolean isSpecial() {
        // Every type except DRAFT, OUTBOX and SENT counts as special, including CUSTOM and a null
        // type; e.g. INBOX gives true, SENT gives false.
        return (type != FolderType.DRAFT && type != FolderType.OUTBOX && type != FolderType.SENT);
    }

    @Override
    public String getParentIdString() {
        return String.valueOf(parentId);
    }

    public int getMessageCount() {
        return messageCount;
    }

    public FolderType getFolderType() {
        return type;
    }

    /**
     * Reads fifteen consecutive columns starting at columnIndexDiff and returns the index just
     * past them, so a caller can go on reading other entities from the same joined row; e.g. a
     * start of 0 reads columns 0 to 14 and returns 15. The offsets must match the column order of
     * the query that produced the cursor.
     */
    public int readFromCursor(@NotNull Cursor cursor, int columnIndexDiff) {
        setFolderId(cursor.getLong(columnIndexDiff));
        setAccountId(cursor.getLong(columnIndexDiff + 1));
        setSyncId(cursor.getLong(columnIndexDiff + 2));
        setParentId(cursor.getLong(columnIndexDiff + 3));
        setName(cursor.getString(columnIndexDiff + 4));
        // The type column holds text that FolderType.typeOf converts, not an ordinal.
        setFolderType(cursor.getString(columnIndexDiff + 5));
        setFlags(cursor.getString(columnIndexDiff + 6));
        setUnreadCount(cursor.getInt(columnIndexDiff + 7));
        setMessageCount(cursor.getInt(columnIndexDiff + 8));
        setTotalCount(cursor.getInt(columnIndexDiff + 9));
        setPosition(cursor.getInt(columnIndexDiff + 10));
        setLastSyncTime(cursor.getLong(columnIndexDiff + 11));
        setLastUpdate(cursor.getLong(columnIndexDiff + 12));
        setDisplayOrder(cursor.getInt(columnIndexDiff + 13));
        setRank(cursor.getInt(columnIndexDiff + 14));

        columnIndexDiff += 15;

        return columnIndexDiff;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Equality uses folderId only, matching hashCode, so two snapshots of one folder with
        // different names or counts are equal; isContentChanged is what tells them apart.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwMessageFolder that = (XwMessageFolder) o;
        return folderId == that.folderId;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    @Override
    public long getId() {
        return folderId;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        // Any folder other than a top-level CUSTOM one yields 23, e.g. a CUSTOM folder with
        // parentId 5 or an INBOX with parentId -1.
        int result = 23;

        // Top-level custom folders use the expandable type
        if (parentId == -1 && type == FolderType.CUSTOM) {
            result = 20;
        }

        return result;
    }

    @Override
    public boolean isExpanded() {
        // Non-CUSTOM folders always stay expanded; a top-level CUSTOM folder does too, and a
        // nested CUSTOM folder stays expanded only if flags parses as an int with every
        // IS_PROTECTED bit set.
        boolean result = true;

        if (type == FolderType.CUSTOM && getType() == 20) {
            result = true;

        } else {
            try {
                // A null or non-numeric flags string throws NumberFormatException here, and the
                // catch then collapses a CUSTOM folder.
                int tmp = Integer.parseInt(flags);
                if (type == FolderType.CUSTOM && (tmp & FolderFlag.IS_PROTECTED.getIntValue()) != FolderFlag.IS_PROTECTED.getIntValue()) {
                    result = false;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                if (type == FolderType.CUSTOM) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes folderId alone to stay consistent with equals.
        return Objects.hash(folderId);
    }

    public void setFolderType(String foldertype) {
        type = FolderType.typeOf(foldertype);
    }

    public void setFolderId(long folderid) {
        folderId = folderid;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getChildCount() {
        @DrawableRes
        int resId;

        // Maps the same eight standard types as getTypeTitle to drawable resource ids, and CUSTOM
        // or any other type to the generic folder list drawable; a null type throws
        // NullPointerException in the switch.
        switch (getFolderType()) {
            case INBOX:
                resId = R.drawable.va_ic_inbox_black_32dp;
                break;

            case OUTBOX:
                resId = R.drawable.va_ic_outbox_black_32dp;
                break;

            case SENT:
                resId = R.drawable.va_ic_send_black_32dp;
                break;

            case DRAFT:
                resId = R.drawable.va_ic_drafts_black_32dp;
                break;

            case SPAM:
                resId = R.drawable.va_ic_spam_black_32dp;
                break;

            case TRASH:
                resId = R.drawable.va_ic_delete_black_32dp;
                break;

            case ARCHIVE:
                resId = R.drawable.va_ic_archive_black_32dp;
                break;

            case NEWSLETTER:
                resId = R.drawable.va_ic_news_black_32dp;
                break;

            default:
                resId = R.drawable.va_ic_folder_list_item;
        }

        return resId;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem newItem) {
        // The cast throws ClassCastException for any other item type, so both diffed lists must
        // hold only XwMessageFolder.
        XwMessageFolder newFolder = (XwMessageFolder) newItem;

        // Only a different name or messageCount counts as a change, and when this name is null
        // only messageCount is compared; unreadCount, flags and the other fields are ignored. E.g.
        // name "Work" against "Projects" gives true, while the same name with messageCount 4
        // against 4 gives false.
        return (name != null && !name.equals(newFolder.name)) || messageCount != newFolder.messageCount;
    }

    @Override
    public int getPosition() {
        // Ordering comes from rank, the last cursor column, not from the position field.
        return rank;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    public void setParentId(long parentid) {
        parentId = parentid;
    }

    public void setDisplayOrder(int displayorder) {
        displayOrder = displayorder;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Writes fields in the same order the Parcel constructor reads them.
        dest.writeLong(folderId);
        dest.writeLong(accountId);
        dest.writeLong(syncId);
        dest.writeLong(parentId);
        dest.writeString(name);
        dest.writeSerializable(type);
        // The qualifier picks the folder's flags string, because the int parameter named flags
        // shadows the field in this method.
        dest.writeString(this.flags);
        dest.writeInt(unreadCount);
        dest.writeInt(messageCount);
        dest.writeInt(totalCount);
        dest.writeInt(position);
        dest.writeLong(lastSyncTime);
        dest.writeLong(lastUpdate);
        dest.writeInt(displayOrder);
        dest.writeInt(rank);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String getIdString() {
        return String.valueOf(folderId);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
