/*
 * Describes one cache entry: a key and page, a width and height, a stored path, and the response's
 * etag, content type and last-modified time. It is carried across Android parcels with the
 * Parcelable protocol and declared as a SQLite entity.
 */
package de.almelor.project.android.xworks.components.xmodular.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

public class XwCacheMapping implements IXwSqliteEntity {
    public String key;
    public int page;
    public int width;
    public int height;
    public String path;
    public String etag;
    public String contentType;
    public long lastModified;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side without
     * the other would shift every later value into the wrong field.
     */
    public XwCacheMapping(Parcel in) {
        key = in.readString();
        page = in.readInt();
        width = in.readInt();
        height = in.readInt();
        path = in.readString();
        etag = in.readString();
        contentType = in.readString();
        lastModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(page);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(path);
        dest.writeString(etag);
        dest.writeString(contentType);
        dest.writeLong(lastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel framework calls this to rebuild entries. Both methods delegate directly to the
     * Parcel constructor or to plain array allocation.
     */
    public static final Parcelable.Creator<XwCacheMapping> CREATOR = new Parcelable.Creator<XwCacheMapping>() {
        @Override
        public XwCacheMapping createFromParcel(Parcel in) {
            return new XwCacheMapping(in);
        }

        @Override
        public XwCacheMapping[] newArray(int size) {
            return new XwCacheMapping[size];
        }
    };
}
