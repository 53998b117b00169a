/*
 * Carries a position and two strings through a parcel, writing and reading them in the same fixed
 * order.
 */
package de.almelor.project.android.xworks.components.landing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The only constructor takes a Parcel, so every instance comes from a parcel, and its public
 * fields can be changed afterwards.
 */
public class LandingItem implements Parcelable {
    public int position;
    public String title;
    public String description;

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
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
    public LandingItem(Parcel in) {
        this.position = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
    }

    /**
     * Creator that rebuilds items through the Parcel constructor.
     */
    public static final Creator<LandingItem> CREATOR = new Creator<LandingItem>() {
        @Override
        public LandingItem createFromParcel(Parcel source) {
            return new LandingItem(source);
        }

        @Override
        public LandingItem[] newArray(int size) {
            return new LandingItem[size];
        }
    };
}
