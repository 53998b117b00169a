/*
 * Stores a cloud content type, with its numeric id, name and default flag, and moves it through a
 * Parcel.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

public class XwCloudContentType implements IXwSqliteEntity {

    public static final Parcelable.Creator<XwCloudContentType> CREATOR = new Parcelable.Creator<XwCloudContentType>() {
        @Override
        public XwCloudContentType createFromParcel(Parcel in) {
            return new XwCloudContentType(in);
        }

        @Override
        public XwCloudContentType[] newArray(int size) {
            return new XwCloudContentType[size];
        }
    };

    public long typeId;
    public String typeName;
    public boolean isDefault;

    /**
     * Fields are read in the order writeToParcel writes them. The flag travels as an int, and any
     * value other than 1 reads back as false.
     */
    public XwCloudContentType(Parcel in) {
        typeId = in.readLong();
        typeName = in.readString();
        isDefault = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(typeId);
        dest.writeString(typeName);
        dest.writeInt(isDefault ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
