/*
 * XwPreferenceItem is a list row that wraps one XwUserPreference and adds a row id, a group id and
 * display fields for position, title and subtitle. Diffing treats id plus groupId as the row's
 * identity through equals and hashCode. isContentChanged then compares title, subtitle and the
 * wrapped preference to decide whether the row must be redrawn. Only id, groupId and preference go
 * into a Parcel, so position, title and subtitle come back as 0 and null after unparceling.
 */
package de.almelor.project.android.xworks.components.preferences;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreference;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

public class XwPreferenceItem implements IXwDiffableItem {
    public final long id;
    public final long groupId;
    public final XwUserPreference preference;
    public int position;
    public String title;
    public String subtitle;

    public XwPreferenceItem(long id, long groupId, XwUserPreference preference) {
        this.id = id;
        this.groupId = groupId;
        this.preference = preference;
    }

    public long getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public XwUserPreference getPreference() {
        return preference;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwPreferenceItem item = (XwPreferenceItem) o;
        // Title, subtitle, position and preference are ignored here, so two items with the same id
        // and groupId count as the same row even when their contents differ.
        return id == item.id && groupId == item.groupId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, groupId);
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem other) {
        // The cast assumes the other item is also an XwPreferenceItem; any other type throws
        // ClassCastException.
        XwPreferenceItem item = (XwPreferenceItem) other;

        // A null title on this side never reports a change: if this title is null and the other is
        // "A", this check passes.
        if (title != null && !title.equals(item.title)) {
            return true;
        }

        if (subtitle != null && !subtitle.equals(item.subtitle)) {
            return true;
        }

        // XwUserPreference.equals compares only id and version, so this catches a different
        // preference; the next check catches a new value for the same preference.
        if (preference != null && !preference.equals(item.preference)) {
            return true;
        }

        if (preference != null && preference.isContentChanged(item.preference)) {
            return true;
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor below.
        dest.writeLong(this.id);
        dest.writeLong(this.groupId);
        dest.writeParcelable(this.preference, flags);
    }

    public XwPreferenceItem(Parcel in) {
        this.id = in.readLong();
        this.groupId = in.readLong();
        this.preference = in.readParcelable(XwUserPreference.class.getClassLoader());
    }

    public static final Parcelable.Creator<XwPreferenceItem> CREATOR = new Parcelable.Creator<XwPreferenceItem>() {
        @Override
        public XwPreferenceItem createFromParcel(Parcel source) {
            return new XwPreferenceItem(source);
        }

        @Override
        public XwPreferenceItem[] newArray(int size) {
            return new XwPreferenceItem[size];
        }
    };
}
