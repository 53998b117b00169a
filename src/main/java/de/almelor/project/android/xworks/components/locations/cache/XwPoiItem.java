/*
 * Carries a point-of-interest entry as an XwContact whose name is its title, and moves it across
 * processes with Android's Parcel mechanism. CREATOR builds items through the Parcel constructor,
 * which reads the flag and then the title, the same order writeToParcel writes them.
 */
package de.almelor.project.android.xworks.components.locations.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;

public class XwPoiItem extends XwContact {

    public boolean enabled;

    public String title;

    public XwPoiItem(Parcel parcel) {
        // The flag travels as an int, and only 1 reads back as true.
        this.enabled = parcel.readInt() == 1;
        this.title = parcel.readString();
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<XwPoiItem> CREATOR = new Parcelable.Creator<XwPoiItem>() {
        @Override
        public XwPoiItem createFromParcel(Parcel source) {
            return new XwPoiItem(source);
        }

        @Override
        public XwPoiItem[] newArray(int size) {
            return new XwPoiItem[size];
        }
    };
}
