/*
 * Holds one cloud attribute as key, value, type, name and revision, loaded from a database cursor
 * row or passed through a Parcel. In list diffs two attributes are the same item when their keys
 * match, and an item counts as changed when its revision differs.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import net.sqlcipher.Cursor;

public class XwCloudAttribute implements IXwDiffableItem, IXwSqliteEntity {

    public enum ItemType {

        FILE,
        FOLDER;

    }

    /**
     * Rebuilds attributes with the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<XwCloudAttribute> CREATOR = new Parcelable.Creator<XwCloudAttribute>() {
        @Override
        public XwCloudAttribute createFromParcel(Parcel in) {
            return new XwCloudAttribute(in);
        }

        @Override
        public XwCloudAttribute[] newArray(int size) {
            return new XwCloudAttribute[size];
        }
    };

    public String key;
    public String value;
    public String type;
    public String name;
    public String revision;

    public XwCloudAttribute() {

    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRevision() {
        return revision;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public XwCloudAttribute(Parcel in) {
        key = in.readString();
        value = in.readString();
        type = in.readString();
        name = in.readString();
        revision = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(revision);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, revision);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        XwCloudAttribute item = (XwCloudAttribute) obj;
        // Identity is the key alone, and this object's key must be non-null or the call throws
        // NullPointerException.
        return key.equals(item.key);
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem newItem) {
        XwCloudAttribute item = (XwCloudAttribute) newItem;
        // A null revision on the old item never counts as changed; otherwise any difference does,
        // e.g. "3" against "4" returns true.
        return ((revision != null) && (!revision.equals(item.revision)));
    }

    /**
     * Reads five consecutive columns starting at index and returns the index after them, e.g.
     * index 0 reads columns 0 to 4 and returns 5, so callers can read further data from the same
     * row.
     */
    public int readFromCursor(Cursor cursor, int index) {
        setKey(cursor.getString(index));
        setValue(cursor.getString(++index));
        setType(cursor.getString(++index));
        setName(cursor.getString(++index));
        setRevision(cursor.getString(++index));
        return ++index;
    }

}
