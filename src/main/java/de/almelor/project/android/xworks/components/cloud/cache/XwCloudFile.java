/*
 * Holds one cached cloud entry whose public fields are filled from a database cursor row in a
 * fixed column order, carried between components through a Parcel, and compared during list
 * diffing. readFromCursor and the Parcel constructor set most fields. getLink derives the link on
 * first use through CloudFolderTable and the current SessionManager user, then keeps it. Identity
 * for equals and hashCode is the uuid, compared without regard to case, while isContentChanged
 * decides whether an item with the same identity needs redrawing. Static helpers turn an int
 * bitmask into the list of its set high flag bits and into a JSON array of them.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

import app.util2.FileSizeFormatter;

public class XwCloudFile implements IXwDiffableItem, IXwSearchable, IXwSqliteEntity
{

    /**
     * Public fields. XwCloudFolder.toCloudFile fills them through the setters, and readFromCursor
     * and the Parcel pair decide which of them survive loading and transport.
     */
    public long     id;
    public String   uuid;
    public String   path;
    public long     accessedAt;
    public long     createdAt;
    public int      sortIndex;
    public long     size;
    public int      state;
    public int      type;
    public String   name;
    /**
     * Cache for getLink, where null means not yet computed. It is also parceled, so a copy keeps a
     * link that was already computed.
     */
    public String   link;
    public long     lastModified;
    public long     version;
    public long     cachedAt;
    public String   thumbnailPath;
    public boolean  offline;
    public boolean  shared;
    public boolean  pinned;
    public boolean  locked;
    public boolean  hidden;
    public boolean  downloaded;
    /**
     * Bitmask tested by hasAllTags; readFromCursor loads it as a plain int column.
     */
    public int      permissions;
    public String   mainType;
    public String   subType;
    public String   etag;
    public int      order;
    public int      depth;
    public String   comment;
    /**
     * Compared by isContentChanged but neither read from the cursor nor written to the parcel, so
     * it stays false unless set directly on this instance.
     */
    public boolean  favorite;

    /**
     * In-memory image only. No cursor column or parcel slot holds it, so a parceled copy starts
     * with null.
     */
    public Bitmap   thumbnail;

    public XwCloudFile() {
    }



    public Bitmap getThumbnail() {
        return thumbnail;
    }



    public boolean hasThumbnailPath() {
        return this.thumbnailPath != null && !this.thumbnailPath.isEmpty();
    }



    /**
     * Wraps each bit returned by flagsToList in an object under the key "id", keeping its
     * ascending order. For flags 3072 (1024 + 2048) the result is [{"id":1024},{"id":2048}]; for
     * any value below 1024 it is an empty array.
     */
    public static JSONArray flagsToJsonArray(int flags) throws JSONException {
        JSONArray	    jsonArray = new JSONArray();

        // flagsToList returns a raw List holding only the boxed long values it added, so the
        // unchecked cast to List<Long> holds.
        for (Long flag : (List<Long>) flagsToList(flags)) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("id", flag.longValue());
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }



    // Collects every flag bit from 1024 up to 536870912 that is set in the given value.
    public static List flagsToList(int flags) {
        // Each entry is a single bit from 2^10 through 2^29, so bits 0 to 9, 30 and 31 of the
        // input are never reported.
        long[]			flagIds = new long[] {1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
                                              1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864,
                                              134217728, 268435456, 536870912};
        List			result = new ArrayList();

        for (long flag : flagIds) {
            // The int is widened to long before masking. Every tested bit lies below bit 31, so
            // the sign extension of a negative int does not change which bits match.
            if (((flags & flag) == flag)) {
                result.add(flag);
            }
        }

        return result;
    }





    @Override
    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getVersion() {
        return version;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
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

    public boolean isLocked() {
        return locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getMainType() {
        return mainType;
    }

    public String getSubType() {
        return subType;
    }

    public String getEtag() {
        return etag;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public int getDepth() {
        return depth;
    }

    public int getPermissions() {
        return permissions;
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem item) {
        // The cast throws ClassCastException when given another item type, so only XwCloudFile
        // items may be compared here.
        XwCloudFile other = (XwCloudFile) item;

        if (this.version != other.version) {
            return true;
        }

        if (this.offline != other.offline) {
            return true;
        }

        if (this.shared != other.shared) {
            return true;
        }

        if (this.isArchive() != other.isArchive()) {
            return true;
        }

        if (this.favorite != other.favorite) {
            return true;
        }

        if (this.pinned != other.pinned) {
            return true;
        }

        if (this.locked != other.locked) {
            return true;
        }

        // etag and name count as changed only when this side is non-null and differs. A null on
        // this side never reports a change, even if the other side has a value.
        if (this.etag != null && !this.etag.equals(other.etag)) {
            return true;
        }

        if (this.name != null && !this.name.equals(other.name)) {
            return true;
        }

        return false;
    }




    // Reads the columns starting at columnIndex and returns the index of the next unread column.
    public int readFromCursor(Cursor cursor, int columnIndex) {
        // Consumes 25 columns in the order of the calls below, so starting at 0 it returns 25. The
        // query's column list must keep exactly this order, or every later field shifts.
        int     index = columnIndex;

        setId(cursor.getLong(index++));
        setUuid(cursor.getString(index++));
        setPath(cursor.getString(index++));
        setAccessedAt(cursor.getLong(index++));
        setCreatedAt(cursor.getLong(index++));
        setSize(cursor.getLong(index++));
        setState(cursor.getInt(index++));
        setType(cursor.getInt(index++));
        setName(cursor.getString(index++));
        setLastModified(cursor.getLong(index++));
        setVersion(cursor.getLong(index++));
        // offline, shared, pinned and downloaded are true only for the value 1, while locked below
        // is true for any positive value.
        setOffline(cursor.getInt(index++) == 1);
        setShared(cursor.getInt(index++) == 1);
        setPinned(cursor.getInt(index++) == 1);
        setDownloaded(cursor.getInt(index++) == 1);
        setPermissions(cursor.getInt(index++));
        setEtag(cursor.getString(index++));
        setComment(cursor.getString(index++));
        setMainType(cursor.getString(index++));
        setSubType(cursor.getString(index++));
        setLocked(cursor.getInt(index++) > 0);
        setType(cursor.getInt(index++));
        setOrder(cursor.getInt(index++));
        setDepth(cursor.getInt(index++));
        setCachedAt(cursor.getLong(index++));


        return index;
    }



    public boolean isArchive() {
        // Uses the same type code as XwCloudFolder.isArchive, and toCloudFile copies the type, so
        // a converted folder keeps its archive status.
        return type == 27;
    }



    public boolean isDirectory() {
        // mainType must be non-null here because equals is called on it. getLink instead uses the
        // null-tolerant "directory".equals form.
        return mainType.equals("directory");
    }



    public boolean isFileItem() {
        // Any mainType other than these three values counts as a file. A null mainType throws
        // NullPointerException.
        if (mainType.equals("directory") || mainType.equals("section") || mainType.equals("header")) {
            return false;
        }

        return true;
    }


    public boolean hasAllTags(XwTag... tags) {
        // Returns true only if every tag's hasFlag check passes against permissions. With no tags
        // passed the loop is skipped and the result is true.
        for (XwTag tag : tags) {
            if (!tag.hasFlag(this.permissions)) {
                return false;
            }
        }

        return true;
    }





    public void setId(long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAccessedAt(long accessedAt) {
        this.accessedAt = accessedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setMainType(String mainType) {
        this.mainType = mainType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setCachedAt(long cachedAt) {
        this.cachedAt = cachedAt;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCachedAt() {
        return cachedAt;
    }


    public long getPathHash() {
        try {
            // A path in UUID form yields its upper 64 bits with the sign bit cleared by the
            // Long.MAX_VALUE mask, so the value is never negative. For example, upper bits
            // 0x8000000000000001 give 1.
            UUID uuid = UUID.fromString(this.path);

            return uuid.getMostSignificantBits() & Long.MAX_VALUE;
        }
        catch (Exception ex) {}

        return mainType.hashCode();
    }

    public long getUuidHash() {
        try {
            // Same scheme as getPathHash, but parsed from uuid and with the same mainType
            // fallback.
            UUID uuid = UUID.fromString(this.uuid);

            return uuid.getMostSignificantBits() & Long.MAX_VALUE;
        }
        catch (Exception ex) {}

        return mainType.hashCode();
    }


    @Override
    public String getSubtitle() {
        // Joins getMimeType and the formatted size with two spaces on each side of the dash.
        return String.format("%s  -  %s", getMimeType(), FileSizeFormatter.formatFileSize(this.size, true));
    }


    public String getMimeType() {
        if (this.mainType == null || this.subType == null) {
            return "";
        }

        // Both parts are lowercased, so main type "Image" and sub type "PNG" give "image/png".
        return String.format(Locale.getDefault(), "%s/%s", this.mainType.toLowerCase(), this.subType.toLowerCase());
    }

    public String getLink() {
        // The link is computed once and stored, so later changes to path or mainType do not
        // refresh it. If getFolderPath yields null, the lookup runs again on the next call.
        if (this.link == null) {
            // Needs an active SessionManager session, since the readable database and the current
            // user's id are passed to the lookup.
            CloudFolderTable    table = new CloudFolderTable();

            // The two calls differ only in the last argument: true for directories, and false for
            // everything else, including a null mainType.
            if ("directory".equals(this.mainType)) {
                this.link = table.getFolderPath(null,
                                    SessionManager.getReadableDatabase(),
                                    SessionManager.getCurrentUser().getId(),
                                    this.path,
                                    true);
            }
            else {
                this.link = table.getFolderPath(null,
                                    SessionManager.getReadableDatabase(),
                                    SessionManager.getCurrentUser().getId(),
                                    this.path,
                                    false);
            }

        }

        return this.link;
    }


    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }



    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must stay identical to the read order in XwCloudFile(Parcel).
        // Booleans travel as the ints 1 or 0.
        out.writeLong(id);
        out.writeString(uuid);
        out.writeString(path);
        out.writeLong(accessedAt);
        out.writeLong(createdAt);
        out.writeInt(sortIndex);
        out.writeLong(size);
        out.writeInt(state);
        out.writeInt(type);
        out.writeString(name);
        out.writeString(link);
        out.writeLong(lastModified);
        out.writeLong(version);
        out.writeLong(cachedAt);
        out.writeString(thumbnailPath);
        out.writeInt(offline ? 1 : 0);
        out.writeInt(shared ? 1 : 0);
        out.writeInt(pinned ? 1 : 0);
        out.writeInt(locked ? 1 : 0);
        out.writeInt(hidden ? 1 : 0);
        out.writeInt(downloaded ? 1 : 0);
        out.writeInt(permissions);
        out.writeString(mainType);
        out.writeString(subType);
        out.writeString(etag);
        out.writeInt(order);
        out.writeInt(depth);
        out.writeString(comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<XwCloudFile> CREATOR = new Parcelable.Creator<XwCloudFile>() {
        @Override
        public XwCloudFile createFromParcel(Parcel in) {
            return new XwCloudFile(in);
        }

        @Override
        public XwCloudFile[] newArray(int size) {
            return new XwCloudFile[size];
        }
    };

    public XwCloudFile(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        path = in.readString();
        accessedAt = in.readLong();
        createdAt = in.readLong();
        sortIndex = in.readInt();
        size = in.readLong();
        state = in.readInt();
        type = in.readInt();
        name = in.readString();
        link = in.readString();
        lastModified = in.readLong();
        version = in.readLong();
        cachedAt = in.readLong();
        thumbnailPath = in.readString();
        // Only 1 maps to true, mirroring the 1 or 0 written by writeToParcel.
        offline = in.readInt() == 1;
        shared = in.readInt() == 1;
        pinned = in.readInt() == 1;
        locked = in.readInt() == 1;
        hidden = in.readInt() == 1;
        downloaded = in.readInt() == 1;
        permissions = in.readInt();
        mainType = in.readString();
        subType = in.readString();
        etag = in.readString();
        order = in.readInt();
        depth = in.readInt();
        comment = in.readString();
    }




    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XwCloudFile)) {
            return false;
        }

        // Comparison ignores case and throws NullPointerException if the other object's uuid is
        // null. hashCode folds case the same way to match.
        return ((XwCloudFile) o).uuid.equalsIgnoreCase(this.uuid);
    }

    @Override
    public int hashCode() {
        // A null uuid hashes to 0.
        if (uuid == null) {
            return 0;
        }

        int h = 0;

        for (int i = 0; i < uuid.length(); i++) {
            // Folding each character upper then lower matches how equalsIgnoreCase compares
            // characters, so strings equal under it hash alike. For "A1", h goes to 97 and then 31
            // * 97 + 49 = 3056, the same as for "a1".
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(uuid.charAt(i)));
        }

        return h;
    }

}
