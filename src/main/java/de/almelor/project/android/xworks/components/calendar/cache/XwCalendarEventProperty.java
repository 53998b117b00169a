/*
 * Holds one property of a calendar event (an int type and a string value) together with the owning
 * event and an id, and lets it cross process boundaries as a Parcelable and take part in list
 * diffing. Two items count as equal when their type and the id of the attached event match. The
 * nested category class wraps a comma-separated code string whose entries are wrapped in _$!< and
 * >!$_ markers. It turns that string into a JSON array of bare names or into a localized label for
 * the first entry.
 */
package de.almelor.project.android.xworks.components.calendar.cache;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

import org.json.JSONArray;

public class XwCalendarEventProperty implements IXwDiffableItem {
	
	/**
	 * Returned by getId and written to the parcel; it is set only through setCalendarEventId and
	 * is separate from event, so it can differ from getCalendarEventId.
	 */
	public long eventId;
	public XwCalendarEvent event;
	public int type;
	public String value;
	
	/**
	 * Wraps a raw code string that may list several marker-wrapped categories separated by commas.
	 */
	public static class XwCalendarEventCategory {
		
		public final String code;
		
		public XwCalendarEventCategory(String code) {
			this.code = code;
		}
		
		/**
		 * Builds a new array on each call with eleven entries, NONE first; the calendarEvent
		 * argument does not affect the result.
		 */
		public static XwCalendarEventCategory[] allCategories(XwCalendarEvent calendarEvent) {
			return new XwCalendarEventCategory[] {
				new XwCalendarEventCategory("_$!<NONE>!$_"),
				new XwCalendarEventCategory("_$!<IMPORTANT>!$_"),
				new XwCalendarEventCategory("_$!<HOLIDAY>!$_"),
				new XwCalendarEventCategory("_$!<ANNIVERSARY>!$_"),
				new XwCalendarEventCategory("_$!<BIRTHDAY>!$_"),
				new XwCalendarEventCategory("_$!<BUSINESS>!$_"),
				new XwCalendarEventCategory("_$!<PRIVATE>!$_"),
				new XwCalendarEventCategory("_$!<PARTICIPATION>!$_"),
				new XwCalendarEventCategory("_$!<PREPARATION>!$_"),
				new XwCalendarEventCategory("_$!<PHONECALL>!$_"),
				new XwCalendarEventCategory("_$!<TRAVEL>!$_")
			};
		}
		
		
		public JSONArray toJsonArray() {
			// A null code yields an empty JSON array; an empty code splits into one empty entry
			// that is dropped below, so the result is also empty.
			String[] arr = (code == null ? new String[0] : code.split(","));
			if (arr == null || arr.length == 0)
				return new JSONArray();
			JSONArray result = new JSONArray();
			for (String item : arr) {
				// The prefix _$!< is 4 characters long, so this keeps only the text between the
				// markers.
				// An entry without the closing marker loses its first and last character instead.
				String cat = (item.indexOf(">!$_") >= 0 ? item.substring(4, item.indexOf(">!$_")) : (item.length() > 1 ? item.substring(1, item.length() - 1) : ""));
				// NONE is dropped in any letter case, so "_$!<BUSINESS>!$_,_$!<NONE>!$_" gives
				// ["BUSINESS"].
				if (!cat.isEmpty() && !cat.equalsIgnoreCase("NONE"))
					result.put(cat);
			}
			return result;
		}
		
		
		public String getLabel(Resources res) {
			String[] arr = (code == null ? new String[0] : code.split(","));
			// Only the first comma-separated entry is used, and a null code falls back to NONE. A
			// one-character entry without the closing marker is kept as it is, unlike in
			// toJsonArray, where it becomes empty.
			String cat = (arr.length > 0 ? arr[0] : "_$!<NONE>!$_"), c = (cat.indexOf(">!$_") >= 0 ? cat.substring(4, cat.indexOf(">!$_")) : (cat.length() > 1 ? cat.substring(1, (cat.length() - 1)) : cat));
			
			// Names are matched ignoring case; "_$!<TRAVEL>!$_,_$!<BUSINESS>!$_" yields the travel
			// label.
			if (c.equalsIgnoreCase("IMPORTANT"))
				return res.getString(R.string.lblCalendarAppointmentCategoryImportant);
			if (c.equalsIgnoreCase("HOLIDAY"))
				return res.getString(R.string.lblCalendarAppointmentCategoryHolidays);
			if (c.equalsIgnoreCase("ANNIVERSARY"))
				return res.getString(R.string.lblCalendarAppointmentCategoryAnniversary);
			if (c.equalsIgnoreCase("BIRTHDAY"))
				return res.getString(R.string.lblCalendarAppointmentCategoryBirthday);
			if (c.equalsIgnoreCase("BUSINESS"))
				return res.getString(R.string.lblCalendarAppointmentCategoryBusiness);
			if (c.equalsIgnoreCase("PRIVATE"))
				return res.getString(R.string.lblCalendarAppointmentCategoryPrivate);
			if (c.equalsIgnoreCase("PARTICIPATION"))
				return res.getString(R.string.lblCalendarAppointmentCategoryParticipation);
			if (c.equalsIgnoreCase("PREPARATION"))
				return res.getString(R.string.lblCalendarAppointmentCategoryPreparation);
			if (c.equalsIgnoreCase("PHONECALL"))
				return res.getString(R.string.lblCalendarAppointmentCategoryPhoneCall);
			if (c.equalsIgnoreCase("TRAVEL"))
				return res.getString(R.string.lblCalendarAppointmentCategoryTravel);
			if (c.equalsIgnoreCase("NONE"))
				return res.getString(R.string.lblCalendarAppointmentCategoryNone);
			
				
			// An unknown category returns its stripped name unchanged, for example
			// "_$!<CUSTOM>!$_" gives "CUSTOM".
			return c;
		}
		
		
		@Override
		public String toString() {
			// Returns the raw code, which may be null.
			return code;
		}
		
	}
	
	
	/**
	 * Rebuilds items through the Parcel constructor, which reads fields in the same order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<XwCalendarEventProperty> CREATOR = new Parcelable.Creator<XwCalendarEventProperty>() {
		@Override
		public XwCalendarEventProperty createFromParcel(Parcel in) {
			return new XwCalendarEventProperty(in);
		}

		@Override
		public XwCalendarEventProperty[] newArray(int size) {
			return new XwCalendarEventProperty[size];
		}
	};

	public XwCalendarEventProperty() {
		super();
	}

	public long getId() {
		return eventId;
	}
	
	public long getCalendarEventId() {
		// Reads the id from the attached event rather than from eventId, and gives 0 when no event
		// is set.
		return (event == null ? 0L : event.getId());
	}
	
	public int getType() {
		return type;
	}
	
	public void setCalendarEvent(XwCalendarEvent calendarEvent) {
		this.event = calendarEvent;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setCalendarEventId(long calendarEventId) {
		this.eventId = calendarEventId;
	}
	
	@Override
	public int hashCode() {
		// Uses the same two values as equals, so equal items share a hash code; value does not
		// take part in identity.
		return Objects.hash(type, getCalendarEventId());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		XwCalendarEventProperty p = (XwCalendarEventProperty) o;
		return type == p.type && getCalendarEventId() == p.getCalendarEventId();
	}
	
	
	@Override
	public boolean isContentChanged(IXwDiffableItem otherItem) {
		// Always reports unchanged content, so a diff never marks a matching item as changed, even
		// when value differs.
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order long, parcelable, int, string must match the Parcel constructor exactly, or
		// fields are read into the wrong places.
		dest.writeLong(eventId);
		dest.writeParcelable(event, flags);
		dest.writeInt(type);
		dest.writeString(value);
	}

	public XwCalendarEventProperty(Parcel in) {
		eventId = in.readLong();
		// The event's class loader is needed so the nested XwCalendarEvent can be recreated.
		event = in.readParcelable(XwCalendarEvent.class.getClassLoader());
		type = in.readInt();
		value = in.readString();
	}
}
