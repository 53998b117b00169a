/*
 * Holds one cached tag so it can serve as a database row, a parcel and a list item for diffing.
 * readFromCursor fills eight consecutive columns. writeToParcel and the Parcel constructor carry
 * the same eight fields, while title is set only through setTitle. equals and hashCode use tagId
 * alone, but isContentChanged compares sort key, version, visibility and name. A diff therefore
 * treats a tag with the same id and a new version as the same item with changed content, which is
 * what bumpVersion produces.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import net.sqlcipher.Cursor;

/**
 * Cached cloud tag row, diffable in lists; identity is tagId alone, so two tags with the same id
 * are equal whatever their name, version or visibility.
 */
public class XwTag implements IXwSqliteEntity, IXwDiffableItem {
    /**
     * The only field used by equals and hashCode, and hasFlag also tests it bit by bit.
     */
    public long tagId;
    public String name;
    /**
     * Written to parcels as 1 or 0, and read back as true for any positive column or parcel value.
     */
    public boolean visible;

    /**
     * Carried through the cursor and the parcel, but isContentChanged never looks at it.
     */
    public long createdAt;
    public long version; // version id to follow changes
    public long itemCount;
    public long sortKey;

    public long lastModified;
    /**
     * Neither read from the cursor nor parcelled, so it stays null until setTitle runs.
     * TagViewHolder parses it as a colour string.
     */
    public String title; // helper var

    /**
     * Reads fields in exactly the order writeToParcel writes them; title is not parcelled and
     * comes back null.
     */
    public XwTag(Parcel in) {
        tagId = in.readLong();
        name = in.readString();
        // Visibility travels as an int, and any positive value counts as visible.
        visible = in.readInt() > 0;
        createdAt = in.readLong();
        version = in.readLong();
        itemCount = in.readLong();
        sortKey = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * Rebuilds each tag through the Parcel constructor, so title is null in every tag that comes
     * out of a parcel.
     */
    public static final Parcelable.Creator<XwTag> CREATOR = new Parcelable.Creator<XwTag>() {
        @Override
        public XwTag createFromParcel(Parcel in) {
            return new XwTag(in);
        }

        @Override
        public XwTag[] newArray(int size) {
            return new XwTag[size];
        }
    };

    public long getSortKey() {
        return sortKey;
    }

    /**
     * A change of sort key alone makes isContentChanged report a change.
     */
    public void setSortKey(long _sortKey) {
        this.sortKey = _sortKey;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public XwTag(){
        // New tags start with tagId 3 rather than 0, so an unsaved tag equals any stored tag whose
        // id is 3.
        setTagId(3); // default tag id
    }



    /**
     * Reads eight consecutive columns starting at index and returns the next free column, so a
     * caller can read a joined row further on. For example, index 2 reads columns 2 to 9 and
     * returns 10.
     */
    public int readFromCursor(Cursor cursor, int index) {
        int offsetIndex = index;
        setTagId(cursor.getLong(offsetIndex++));
        setName(cursor.getString(offsetIndex++));
        // An integer column counts as visible only when it is positive, so 0 and negative values
        // mean hidden.
        setVisible(cursor.getInt(offsetIndex++) > 0);
        createdAt = cursor.getLong(offsetIndex++);
        version = cursor.getLong(offsetIndex++);
        itemCount = cursor.getLong(offsetIndex++);
        setSortKey(cursor.getLong(offsetIndex++));
        setLastModified(cursor.getLong(offsetIndex++));
        return offsetIndex;
    }

    /**
     * True only when every bit set in tagId is also set in tagFlag. For example, tagId 3 with flag
     * 7 gives true, and with flag 1 gives false. A tagId of 0 always matches.
     */
    public boolean hasFlag(int tagFlag) {
        return (tagId & tagFlag) == tagId;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwTag that = (XwTag) o;
        return this.tagId == that.tagId;
    }
    @Override
    public int hashCode() {
        // Hashes the id alone, in step with equals, so a tag stays findable in a hashed set after
        // its name or version changes.
        return Objects.hash( this.tagId);
    }

    public boolean getVisible() {
        return visible;
    }
    public long getId() {
        return this.tagId;
    }


    public String getName() {
        return name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    /**
     * Returns the same object so a caller can bump it and pass it on in one expression. For
     * example, version 4 becomes 5, and a comparison with an earlier copy still at 4 makes
     * isContentChanged return true.
     */
    public XwTag bumpVersion(){
        version++;
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The cast throws if the other item is not an XwTag. itemCount, createdAt and
     * lastModified are ignored, so changes to them alone do not count as a change.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem _other) {
        XwTag other = (XwTag) _other;
        if(sortKey != other.sortKey)return true; // sort key changed
        if(version != other.version)return true; // version changed
        if(visible != other.visible)return true; // visibility changed
        // A null local name never counts as changed, even when the other name is set.
        if(name != null && !name.equals(other.name))return true; // name changed
        return false;
    }

    /**
     * The field order here must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tagId);
        dest.writeString(name);
        // The reader turns this back into a boolean with a greater-than-zero test.
        dest.writeInt(visible ? 1 : 0);
        dest.writeLong(createdAt);
        dest.writeLong(version);
        dest.writeLong(itemCount);
        dest.writeLong(sortKey);
        dest.writeLong(lastModified);

    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }


}
