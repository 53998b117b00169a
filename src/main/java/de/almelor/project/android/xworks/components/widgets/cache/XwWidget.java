/*
 * Holds one widget entry (ids, ordering, display texts, a date and state flags) for a diffing list
 * and for search, and moves it across Parcels. Identity and change are kept apart: equals and
 * hashCode use widgetId only, while isContentChanged compares description, date, title and
 * summary. Search reads getId, getName and getSubtitle, which give widgetId, title, and a line of
 * date plus summary. writeToParcel and the Parcel constructor share one field order and must
 * change together.
 */
package de.almelor.project.android.xworks.components.widgets.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import app.util2.DateUtils;

import java.util.Objects;

public class XwWidget implements IXwDiffableItem, IXwSearchable {

    /**
     * This is the only field that equals, hashCode and getId use.
     */
    public long widgetId;

    public long timestamp;

    public long position;

    public long parentId;

    public String title;

    public String description;

    public long date;

    public boolean enabled;

    public boolean visible;

    public String summary;

    public boolean hidden;

    public boolean starred;

    public String extra;

    public XwWidget() {
    }

    /**
     * This constructor leaves starred false and extra null, the Java defaults.
     */
    public XwWidget(long widgetId, long timestamp, long position, long parentId, String title, String description, long date, boolean enabled, boolean visible, String summary, boolean hidden) {
        this.widgetId = widgetId;
        this.timestamp = timestamp;
        this.position = position;
        this.parentId = parentId;
        this.title = title;
        this.description = description;
        this.date = date;
        this.enabled = enabled;
        this.visible = visible;
        this.summary = summary;
        this.hidden = hidden;
    }

    public XwWidget(long widgetId, long timestamp, long position, long parentId, String title, String description, long date, boolean enabled, boolean visible, String summary, boolean hidden, boolean starred, String extra) {
        this.widgetId = widgetId;
        this.timestamp = timestamp;
        this.position = position;
        this.parentId = parentId;
        this.title = title;
        this.description = description;
        this.date = date;
        this.enabled = enabled;
        this.visible = visible;
        this.summary = summary;
        this.hidden = hidden;
        this.starred = starred;
        this.extra = extra;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Because getClass() is used instead of instanceof, a subclass instance never equals an
        // XwWidget, even with the same widgetId.
        if (o == null || getClass() != o.getClass())
            return false;
        XwWidget widget = (XwWidget) o;
        // Only widgetId counts: two widgets with id 7 but different titles are equal, so a caller
        // can match an old and a new copy and then ask isContentChanged.
        return widgetId == widget.widgetId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String getSubtitle() {
        // Builds "<formatted date>  -  <summary>" with two spaces on each side of the dash; a null
        // summary prints as "null".
        return String.format("%s  -  %s", DateUtils.formatDisplayDate(this.date, false, true), this.summary);
    }

    @Override
    public long getId() {
        return widgetId;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    public long getParentId() {
        return parentId;
    }

    /**
     * Objects.hash wraps the id in a one-element array, so the hash is 31 +
     * Long.hashCode(widgetId). Id 7 gives 38, and equal ids always give equal hashes, matching
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(widgetId);
    }

    public long getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public long getPosition() {
        return position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setWidgetId(long widgetId) {
        this.widgetId = widgetId;
    }

    // Returns true when one of the displayed values differs
    @Override
    public boolean isContentChanged(IXwDiffableItem newItem) {
        // newItem must be an XwWidget, because any other type throws ClassCastException here.
        XwWidget that = (XwWidget) newItem;
        // A null field is compared like any other value, so a change to or from null is reported.
        if (!Objects.equals(this.description, that.description)) {
            return true;
        }

        // Position, flags, timestamp, parentId and extra are not compared, so a change to only
        // those reports no change.
        if (this.date != that.date) {
            return true;
        }

        if (!Objects.equals(this.title, that.title)) {
            return true;
        }

        return !Objects.equals(this.summary, that.summary);
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.widgetId);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.position);
        dest.writeLong(this.parentId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeLong(this.date);
        // Booleans travel as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeString(this.summary);
        dest.writeInt(this.hidden ? 1 : 0);
        dest.writeInt(this.starred ? 1 : 0);
        dest.writeString(this.extra);
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Reads in the order writeToParcel writes: four longs, title, description, date, two flags,
     * summary, two more flags, then extra.
     */
    public XwWidget(Parcel in) {
        this.widgetId = in.readLong();
        this.timestamp = in.readLong();
        this.position = in.readLong();
        this.parentId = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.date = in.readLong();
        this.enabled = in.readInt() == 1;
        this.visible = in.readInt() == 1;
        this.summary = in.readString();
        this.hidden = in.readInt() == 1;
        this.starred = in.readInt() == 1;
        this.extra = in.readString();
    }

    public static final Parcelable.Creator<XwWidget> CREATOR = new Parcelable.Creator<XwWidget>() {
        @Override
        public XwWidget createFromParcel(Parcel source) {
            return new XwWidget(source);
        }

        @Override
        public XwWidget[] newArray(int size) {
            return new XwWidget[size];
        }
    };
}
