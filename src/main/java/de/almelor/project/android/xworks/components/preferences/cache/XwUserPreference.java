/*
 * XwUserPreference holds one stored preference: an id, a version that acts as the preference key,
 * a numeric type code and the value as a string. loadFromCursor fills it from four consecutive
 * cursor columns. resolveValue turns the string into an Integer, a JSONArray or the plain string
 * according to the type. Identity for equals and hashCode is id plus version, while
 * isContentChanged compares only the value. Parcel writing and reading use the same field order.
 */
package de.almelor.project.android.xworks.components.preferences.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import net.sqlcipher.Cursor;

import org.json.JSONArray;

/**
 * Class serves as an entity representation of the
 * preference table
 */
public class XwUserPreference implements IXwSqliteEntity, IXwDiffableItem {
    /**
     * XwUserPreferenceSet.savePreference fills this with the account id, while version carries the
     * preference key it is cached under.
     */
    public long id;
    public int version;
    public int type;
    public String value;

    public XwUserPreference() { }

    public long getId() {
        return id;
    }
    public int getVersion() {
        return this.version;
    }
    public int getType() {
        return type;
    }
    public String getValue() {
        return value;
    }
    /**
     * A null value returns defaultValue whatever the type. A parse failure, such as type 0 with
     * value "abc", prints the stack trace and also returns defaultValue.
     */
    public Object resolveValue(Object defaultValue) {
        if (this.value == null) {
            return defaultValue;
        }

        // types 0 and 1 hold integers, 3 a JSON array, any other the raw string
        try {
            switch (this.type) {
                case 3:
                    // An empty string under type 3 becomes an empty array instead of failing to
                    // parse.
                    return new JSONArray(this.value.isEmpty() ? "[]" : this.value);
                case 0:
                case 1:
                    // Non-integer text such as "1.5" or "" throws NumberFormatException, which the
                    // catch below turns into defaultValue.
                    return Integer.valueOf(this.value);
                default:
                // Because default sits directly above case 2, unknown type codes fall through to
                // the same raw-string return.
                case 2:
                    return this.value;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setValue(String value) {
        this.value = value;
    }
    /**
     * Reads id, version, type and value from four consecutive columns starting at offset. It
     * returns the index after the last column so a caller can keep reading; for example, offset 0
     * reads columns 0 to 3 and returns 4.
     */
    public int loadFromCursor(Cursor cursor, int offset) {
        this.id = cursor.getLong(offset);
        this.version = cursor.getInt(++offset);
        this.type = cursor.getInt(++offset);
        this.value = cursor.getString(++offset);

        return ++offset;
    }
    @Override
    public boolean isContentChanged(IXwDiffableItem other) {
        // The cast assumes an XwUserPreference. Only value is compared, and a null value on this
        // side never counts as a change.
        XwUserPreference item = (XwUserPreference) other;

        if (this.value != null && !this.value.equals(item.value)) {
            return true;
        }

        return false;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwUserPreference that = (XwUserPreference) o;
        // Type and value take no part here, so an updated value under the same id and version
        // still compares equal; isContentChanged is what detects that.
        return id == that.id && version == that.version;
    }
    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor below.
        dest.writeLong(this.id);
        dest.writeInt(this.version);
        dest.writeInt(this.type);
        dest.writeString(this.value);
    }

    public XwUserPreference(Parcel in) {
        this.id = in.readLong();
        this.version = in.readInt();
        this.type = in.readInt();
        this.value = in.readString();
    }

    public static final Parcelable.Creator<XwUserPreference> CREATOR = new Parcelable.Creator<XwUserPreference>() {
        @Override
        public XwUserPreference createFromParcel(Parcel source) {
            return new XwUserPreference(source);
        }

        @Override
        public XwUserPreference[] newArray(int size) {
            return new XwUserPreference[size];
        }
    };
}
