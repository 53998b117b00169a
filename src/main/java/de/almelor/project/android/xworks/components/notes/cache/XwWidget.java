/*
 * Models one notes widget as a mutable record that a diffing list can compare, search can list by
 * name and Android can pass between components as a Parcelable. Identity is widgetId alone, used
 * by equals, hashCode and getId, while isContentChanged decides whether an item with the same id
 * has new content. The subtitle field holds a checksum, and the displayed subtitle is built from
 * timestamp and label instead.
 */
package de.almelor.project.android.xworks.components.notes.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

import app.util2.DateUtils;

public class XwWidget implements IXwDiffableItem, IXwSearchable {

    public long widgetId;
    public long syncTime;
    public long sortOrder;
    public long version;
    public String title;
    public String subtitle;
    public long timestamp;
    public boolean visible;
    public boolean pinned;
    public String label;
    public boolean hidden;
    public boolean locked;
    public String footer;

    public XwWidget() {
    }

    /**
     * Leaves locked false and footer null; the longer constructor sets those two as well.
     */
    public XwWidget(long widgetId, long syncTime, long sortOrder, long version, String title, String subtitle, long timestamp, boolean visible, boolean pinned, String label, boolean hidden) {
        this.widgetId = widgetId;
        this.syncTime = syncTime;
        this.sortOrder = sortOrder;
        this.version = version;
        this.title = title;
        this.subtitle = subtitle;
        this.timestamp = timestamp;
        this.visible = visible;
        this.pinned = pinned;
        this.label = label;
        this.hidden = hidden;
    }

    public XwWidget(long widgetId, long syncTime, long sortOrder, long version, String title, String subtitle, long timestamp, boolean visible, boolean pinned, String label, boolean hidden, boolean locked, String footer) {
        this.widgetId = widgetId;
        this.syncTime = syncTime;
        this.sortOrder = sortOrder;
        this.version = version;
        this.title = title;
        this.subtitle = subtitle;
        this.timestamp = timestamp;
        this.visible = visible;
        this.pinned = pinned;
        this.label = label;
        this.hidden = hidden;
        this.locked = locked;
        this.footer = footer;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public String getLabel() {
        return label;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The server checksum, which is kept in the subtitle field.
     */
    public String getChecksum() {
        return subtitle;
    }


    @Override
    public boolean equals(Object obj) {
        // Equal only to an object of exactly this class with the same widgetId; a subclass
        // instance never matches, and all other fields are ignored.
        return !(obj == null || getClass() != obj.getClass()) && widgetId == ((XwWidget) obj).widgetId;
    }

    public boolean isPinned() {
        return pinned;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public long getId() {
        return widgetId;
    }

    @Override
    public int hashCode() {
        // Hashes widgetId alone, matching what equals compares.
        return Objects.hash(widgetId);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public String getSubtitle() {
        // Joins the formatted timestamp and the label with a spaced dash, e.g. "<date>  -  Work"
        // for label Work; the subtitle field plays no part, and a null label shows as "null".
        return String.format("%s  -  %s", DateUtils.formatDisplayDate(timestamp, false, true), label);
    }

    @Override
    public String getName() {
        return getTitle();
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem oldItem) {
        // oldItem must be an XwWidget, or the cast throws ClassCastException.
        XwWidget item = (XwWidget) oldItem;

        // A text field counts as changed only when this item's value is non-null and differs, so a
        // new null title against an old "A" reads as unchanged, while timestamp is always
        // compared. Example: same title and label but timestamps 100 and 200 gives true.
        return (subtitle != null && !subtitle.equals(item.subtitle)) ||
                timestamp != item.timestamp ||
                (title != null && !title.equals(item.title)) ||
                (label != null && !label.equals(item.label));
    }

    public void setWidgetId(long widgetId) {
        this.widgetId = widgetId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(widgetId);
        dest.writeLong(syncTime);
        dest.writeLong(sortOrder);
        dest.writeLong(version);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeLong(timestamp);
        // Booleans are written as 1 or 0 ints and read back by comparing to 1.
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(pinned ? 1 : 0);
        dest.writeString(label);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeString(footer);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other.
     */
    public XwWidget(Parcel in) {
        widgetId = in.readLong();
        syncTime = in.readLong();
        sortOrder = in.readLong();
        version = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        timestamp = in.readLong();
        visible = in.readInt() == 1;
        pinned = in.readInt() == 1;
        label = in.readString();
        hidden = in.readInt() == 1;
        locked = in.readInt() == 1;
        footer = in.readString();
    }

    /**
     * Lets Android rebuild single widgets and arrays of widgets from a Parcel, as the Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<XwWidget> CREATOR = new Parcelable.Creator<XwWidget>() {
        @Override
        public XwWidget createFromParcel(Parcel in) {
            return new XwWidget(in);
        }

        @Override
        public XwWidget[] newArray(int size) {
            return new XwWidget[size];
        }
    };


    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }
}
