package de.almelor.project.android.xworks.components.calendar.cache;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar (an event calendar, type 1, or a task list, type 2) as the server lists it under
 * "calendar2" and as tbl_calendar stores it. In the folder lists it is a folder whose position is
 * the row type: 17 view entries, 20 headings, 21 the app entry, 22 (set by CalendarTable) the
 * user's calendars.
 */
public class XwCalendar implements IXwDiffableItem, IXwFolder {

	public long calendarId;
	/** The user_fk column: the user the calendar is cached for. */
	public long sourceId;
	public String calendarName;
	public int type;
	public int position;
	public String version;
	public String method;
	public String scale;
	public boolean isProtected;
	public String status;
	/** JSON array text of the server's "timeZones". */
	public String timeZones;
	/** The v_calendar column. */
	public String label;
	public String colorHex;
	public long creator;
	public long modifier;

	public static final Parcelable.Creator<XwCalendar> CREATOR = new Parcelable.Creator<XwCalendar>() {
		@Override
		public XwCalendar createFromParcel(Parcel in) {
			return new XwCalendar(in);
		}

		@Override
		public XwCalendar[] newArray(int size) {
			return new XwCalendar[size];
		}
	};

	public XwCalendar() {
	}

	/**
	 * Body of a calendar2 create (POST) or rename (PUT): the keys CalendarTable reads back from the
	 * server. An id of 0 or less is left out, so the server assigns one.
	 */
	public static JSONObject toJson(long calendarId, String name, int calendarType) {
		JSONObject json = new JSONObject();

		try {
			// The id is sent only when positive, so the same body serves both create and rename.
			if (calendarId > 0) {
				json.put("calendarId", calendarId);
			}
			json.put("commonName", name);
			json.put("calendarType", calendarType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public void setCalendarId(long calendarId) {
		this.calendarId = calendarId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTimeZones(String timeZones) {
		this.timeZones = timeZones;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setColorHex(String colorHex) {
		this.colorHex = colorHex;
	}

	public void setCreator(long creator) {
		this.creator = creator;
	}

	public void setModifier(long modifier) {
		this.modifier = modifier;
	}

	public String getColorHex() {
		return colorHex;
	}

	/**
	 * The stored "#rrggbb" colour; a calendar without one, or with one that does not parse, is
	 * grey.
	 */
	public int getColor() {
		if (colorHex != null) {
			try {
				// Any format Color accepts parses, so a colour name works as well as "#rrggbb".
				return Color.parseColor(colorHex);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return Color.GRAY;
	}

	@Override
	public long getId() {
		return calendarId;
	}

	@Override
	public String getIdString() {
		return String.valueOf(calendarId);
	}

	/**
	 * Calendars are not nested.
	 */
	@Override
	public String getParentIdString() {
		// "0" is the root parent, so every calendar sits at the top level.
		return "0";
	}

	@Override
	public String getName() {
		return calendarName;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public boolean isExpanded() {
		return false;
	}

	@Override
	public int getPosition() {
		return position;
	}

	/**
	 * Protected calendars (and the fixed view entries, which are marked protected) cannot be
	 * renamed or deleted.
	 */
	@Override
	public boolean isSpecial() {
		return isProtected;
	}

	@Override
	public int getChildCount() {
		// With no children and never expanded, a calendar row has nothing to open.
		return 0;
	}

	/**
	 * Same item when the id matches, so a rename or colour change keeps the row.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Only the id counts, so hashCode must hash the id alone to stay consistent with this.
		return calendarId == ((XwCalendar) o).calendarId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(calendarId);
	}

	@Override
	public boolean isContentChanged(IXwDiffableItem other) {
		XwCalendar o = (XwCalendar) other;
		// Only what the row shows is compared; changes to version, status or time zones do not
		// rebind. The other item must be an XwCalendar, or the cast throws.
		return position != o.position
				|| isProtected != o.isProtected
				|| !Objects.equals(calendarName, o.calendarName)
				|| !Objects.equals(colorHex, o.colorHex);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor field for field.
		dest.writeLong(calendarId);
		dest.writeLong(sourceId);
		dest.writeString(calendarName);
		dest.writeInt(type);
		dest.writeInt(position);
		dest.writeString(version);
		dest.writeString(method);
		dest.writeString(scale);
		// The boolean travels as 1 or 0 and is read back as greater than zero.
		dest.writeInt(isProtected ? 1 : 0);
		dest.writeString(status);
		dest.writeString(timeZones);
		dest.writeString(label);
		dest.writeString(colorHex);
		dest.writeLong(creator);
		dest.writeLong(modifier);
	}

	public XwCalendar(Parcel in) {
		calendarId = in.readLong();
		sourceId = in.readLong();
		calendarName = in.readString();
		type = in.readInt();
		position = in.readInt();
		version = in.readString();
		method = in.readString();
		scale = in.readString();
		isProtected = in.readInt() > 0;
		status = in.readString();
		timeZones = in.readString();
		label = in.readString();
		colorHex = in.readString();
		creator = in.readLong();
		modifier = in.readLong();
	}
}
