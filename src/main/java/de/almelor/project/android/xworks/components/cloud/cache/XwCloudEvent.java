/*
 * Holds one cloud calendar event: its id, recurrence rule, location, description, title, notes,
 * times, colour, status and raw data, filled from a twelve-column cursor row. In list diffs events
 * match by eventId alone, and a matched event counts as changed when its start or end time, notes
 * or title differ.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Objects;

import net.sqlcipher.Cursor;

public class XwCloudEvent implements IXwDiffableItem, IXwSqliteEntity {

    public static final Parcelable.Creator<XwCloudEvent> CREATOR = new Parcelable.Creator<XwCloudEvent>() {
        @Override
        public XwCloudEvent createFromParcel(Parcel in) {
            return new XwCloudEvent(in);
        }

        @Override
        public XwCloudEvent[] newArray(int size) {
            return new XwCloudEvent[size];
        }
    };

    public String eventId;
    public String recurrenceRule;
    public String location;
    public String description;
    public String title;
    public String notes;
    public long lastModified;
    public long startTime;
    public long endTime;
    public int color;
    public int status;
    public String rawData;

    public XwCloudEvent() {

    }

    public XwCloudEvent(Parcel in) {
    }

    public String getEventId() {
        return eventId;
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    public String getLocation() {
        return location;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getTitle() {
        return title;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashes only eventId, so objects that equals treats as equal get the same hash.
        return Objects.hash(eventId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        XwCloudEvent item = (XwCloudEvent) obj;
        // Two events whose eventId is null count as equal.
        return Objects.equals(eventId, item.eventId);
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem newItem) {
        XwCloudEvent item = (XwCloudEvent) newItem;
        // Times are compared exactly, but notes and title only when the old value is non-null,
        // e.g. an old null title against a new "Lunch" does not count as a change by itself.
        if (endTime != item.endTime) {
            return true;
        }
        if (startTime != item.startTime) {
            return true;
        }
        if ((notes != null) && (!notes.equals(item.notes))) {
            return true;
        }
        return (title != null) && (!title.equals(item.title));
    }

    /**
     * Column order is id, recurrence rule, location, description, last modified, end time, title,
     * colour, status, start time, notes, raw data, so end time comes before start time. Starting
     * at 0 it reads columns 0 to 11 and returns 12, the first column after this entity.
     */
    public int readFromCursor(Cursor cursor, int index) {
        setEventId(cursor.getString(index));
        setRecurrenceRule(cursor.getString(++index));
        setLocation(cursor.getString(++index));
        setDescription(cursor.getString(++index));
        setLastModified(cursor.getLong(++index));
        setEndTime(cursor.getLong(++index));
        setTitle(cursor.getString(++index));
        setColor(cursor.getInt(++index));
        setStatus(cursor.getInt(++index));
        setStartTime(cursor.getLong(++index));

        setNotes(cursor.getString(++index));
        setRawData(cursor.getString(++index));
        return ++index;
    }

}
