/*
 * A list item for cloud activity that holds an id, wrapped diffable content, a type, a category
 * and an optional name, for lists that diff their rows. Identity for equals and hashCode is the id
 * alone, while isContentChanged compares the name and then hands over to the wrapped content's own
 * check.
 */
package de.almelor.project.android.xworks.components.cloud.event;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

public class XwCloudActivityItem<T> implements IXwDiffableItem{

    public long id;
    public IXwDiffableItem content;
    public int type;
    public int category;
    public String name;

    /**
     * The name is left null here and is set only through setName, which changes how
     * isContentChanged behaves.
     */
    public XwCloudActivityItem(long id, IXwDiffableItem content, int type, int category){
        super();

        this.id     = id;
        this.content= content;
        this.type   = type;
        this.category   = category;
    }

    public IXwDiffableItem getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwCloudActivityItem<?> that = (XwCloudActivityItem<?>) o;
        // Only the id decides equality, so two items with the same id but different content count
        // as the same row; content differences are left to isContentChanged.
        return id == that.id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // The hash uses id only, matching equals, so equal ids share a hash.
        return Objects.hash(id);
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem item){
        // The argument must be an XwCloudActivityItem, or this cast throws ClassCastException.
        XwCloudActivityItem wcai = (XwCloudActivityItem)item;

        // A name change is reported only when this item has a name; with this.name null, the other
        // item's name is never compared. Example: names "a" and "b" give true.
        if(this.name != null && !this.name.equals(wcai.name)){
            return  true;
        }

        // Falls through to the content's own comparison; when this item's content is null, no
        // change is reported.
        return  (this.content != null && this.content.isContentChanged(wcai.content));
    }

    // Parcels
    public XwCloudActivityItem(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<XwCloudActivityItem<?>> CREATOR = new Parcelable.Creator<XwCloudActivityItem<?>>() {
        @Override
        public XwCloudActivityItem<?> createFromParcel(Parcel in) {
            return new XwCloudActivityItem<>(in);
        }

        @Override
        public XwCloudActivityItem<?>[] newArray(int size) {
            return new XwCloudActivityItem[size];
        }
    };
}
