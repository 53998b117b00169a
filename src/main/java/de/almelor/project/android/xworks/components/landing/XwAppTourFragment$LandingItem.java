package de.almelor.project.android.xworks.components.landing;

import android.os.Parcel;
import android.os.Parcelable;

public class XwAppTourFragment$LandingItem implements Parcelable {
    public int position;
    public String title;
    public String description;

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.position);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: position, title,
     * description.
     */
    public XwAppTourFragment$LandingItem(Parcel in) {
        this.position = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
    }

    /**
     * Creator that rebuilds items through the Parcel constructor.
     */
    public static final Creator<XwAppTourFragment$LandingItem> CREATOR = new Creator<XwAppTourFragment$LandingItem>() {
        @Override
        public XwAppTourFragment$LandingItem createFromParcel(Parcel source) {
            return new XwAppTourFragment$LandingItem(source);
        }

        @Override
        public XwAppTourFragment$LandingItem[] newArray(int size) {
            return new XwAppTourFragment$LandingItem[size];
        }
    };
}
