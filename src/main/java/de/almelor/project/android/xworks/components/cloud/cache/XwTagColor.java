/*
 * Holds one cached tag colour row, which is read from a cursor, parcelled and diffed in lists.
 * readFromCursor, writeToParcel and the Parcel constructor all walk the same four fields in the
 * same order: tagId, name, color and lastModified. equals and hashCode rest on tagId alone, while
 * isContentChanged looks only at the name.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import net.sqlcipher.Cursor;

/**
 * Cached tag color row, compared only by tagId like XwTag.
 */
public class XwTagColor implements IXwSqliteEntity, IXwDiffableItem {
    public long tagId;
    public String name;
    /**
     * Kept as a long through getLong and writeLong, and left out of isContentChanged.
     */
    public long color;
    public long lastModified;

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public XwTagColor(Parcel in) {
        tagId = in.readLong();
        name = in.readString();
        color = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * Rebuilds each entry through the Parcel constructor, so a parcelled colour comes back with
     * all four fields.
     */
    public static final Parcelable.Creator<XwTagColor> CREATOR = new Parcelable.Creator<XwTagColor>() {
        @Override
        public XwTagColor createFromParcel(Parcel in) {
            return new XwTagColor(in);
        }

        @Override
        public XwTagColor[] newArray(int size) {
            return new XwTagColor[size];
        }
    };


    /**
     * Leaves every field at its default, which means tagId, color and lastModified are 0 and name
     * is null until readFromCursor fills them.
     */
    public XwTagColor(){
    }


    public String getName() {
        return name;
    }


    /**
     * Reads four consecutive columns from index and returns the index after the last one. For
     * example, index 0 returns 4.
     */
    public int readFromCursor(Cursor cursor, int index) {
        int offsetIndex = index;
        this.tagId = cursor.getLong(offsetIndex++);
        this.name = cursor.getString(offsetIndex++);
        this.color = cursor.getLong(offsetIndex++);
        this.lastModified = cursor.getLong(offsetIndex++);
        return offsetIndex;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwTagColor that = (XwTagColor) o;
        // Two colours with the same tagId are equal even when their names or colours differ.
        return this.tagId == that.tagId;
    }

    public long getId() {
        return this.tagId;
    }



    /**
     * Only the name is compared; a change of color or lastModified alone is not reported. A null
     * local name never counts as changed.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem _other) {
        // The cast throws if the other item is not an XwTagColor.
        XwTagColor other = (XwTagColor) _other;
        if(name != null && !name.equals(other.name))return true; // name changed
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes tagId alone, in step with equals.
        return Objects.hash( this.tagId);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tagId);
        dest.writeString(name);
        dest.writeLong(color);
        dest.writeLong(lastModified);

    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }


}
