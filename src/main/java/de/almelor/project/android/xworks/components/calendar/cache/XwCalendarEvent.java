package de.almelor.project.android.xworks.components.calendar.cache;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import app.calendar.data.Attachment;
import app.calendar.data.RecurrenceRule;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance of a calendar event, as tbl_calendar_event stores it (one row per instance, keyed
 * by the global id "eventId#start") and as the server's "event" endpoints send it. JSON-valued
 * fields (categories, attendees, recurrence, alarms, attachments ...) are kept as the JSON array
 * text the table stores.
 */
public class XwCalendarEvent implements IXwDiffableItem {

    public static final Parcelable.Creator<XwCalendarEvent> CREATOR = new Parcelable.Creator<XwCalendarEvent>() {
        public XwCalendarEvent createFromParcel(Parcel in) {
            return new XwCalendarEvent(in);
        }

        public XwCalendarEvent[] newArray(int size) {
            return new XwCalendarEvent[size];
        }
    };

    /** The table's row key, "eventId#start" for an instance with a start, else the uid. */
    public String globalId;
    public String uid;
    public long eventId;
    /** The user_fk column, the user the row is cached for. */
    public long userId;
    /** The calendar_fk column, the calendar the event belongs to. */
    public long calendarId;
    /** The calendar's name (tbl_calendar.name), shown on the calendar row. */
    public String calendarName;
    public int flags;
    public String eventState;
    public String eventType;
    public String timeZoneId;
    public String status;
    public String description;
    public String summary;
    public String organizer;
    public String location;
    public boolean privateEvent;
    public int priority;
    /** The v_event column. */
    public String vEvent;
    public long creator;
    public long modifier;
    public long dtStamp;
    public long dtStart;
    public long dtEnd;
    public long totalDuration;
    public String categories;
    public long creationDate;
    public long modifiedDate;
    public String attendees;
    public String recurrenceDates;
    public String recurrenceRules;
    public String exceptionDates;
    public int sequenceNumber;
    public String recurrenceId;
    public String alarms;
    public String resources;
    public String relatedTo;
    public String comments;
    public String geographicalPosition;
    public String attachments;
    public String timeTransparency;
    public String iCalFileId;
    public String url;
    public String referenceEventId;
    public String colorHex;

    public XwCalendarEvent() {
    }

    /// Setters, named as the loaders call them -----------------------------------------------

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Takes the user_fk column.
     */
    public void setLastModified(long userId) {
        this.userId = userId;
    }

    /**
     * Takes the calendar id (calendar_fk, or "calendarId" of the server).
     */
    public void setInstanceId(long calendarId) {
        this.calendarId = calendarId;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setEventState(String eventState) {
        this.eventState = eventState;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPrivate(boolean privateEvent) {
        this.privateEvent = privateEvent;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Takes the v_event column.
     */
    public void setExtraData(String vEvent) {
        this.vEvent = vEvent;
    }

    /**
     * Takes the creator column (a user id).
     */
    public void setCreatedAt(long creator) {
        this.creator = creator;
    }

    /**
     * Takes the modifier column (a user id).
     */
    public void setUpdatedAt(long modifier) {
        this.modifier = modifier;
    }

    public void setDtStamp(long dtStamp) {
        this.dtStamp = dtStamp;
    }

    public void setDtStart(long dtStart) {
        this.dtStart = dtStart;
    }

    public void setDtEnd(long dtEnd) {
        this.dtEnd = dtEnd;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * Takes the created column (creation time).
     */
    public void setOriginalStart(long creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Takes the modified column (modification time).
     */
    public void setOriginalEnd(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setAttendees(String attendees) {
        this.attendees = attendees;
    }

    public void setRecurrenceDates(String recurrenceDates) {
        this.recurrenceDates = recurrenceDates;
    }

    public void setRecurrenceRules(String recurrenceRules) {
        this.recurrenceRules = recurrenceRules;
    }

    public void setExceptionDates(String exceptionDates) {
        this.exceptionDates = exceptionDates;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setRecurrenceId(String recurrenceId) {
        this.recurrenceId = recurrenceId;
    }

    public void setAlarms(String alarms) {
        this.alarms = alarms;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public void setRelatedTo(String relatedTo) {
        this.relatedTo = relatedTo;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setGeographicalPosition(String geographicalPosition) {
        this.geographicalPosition = geographicalPosition;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public void setTimeTransparency(String timeTransparency) {
        this.timeTransparency = timeTransparency;
    }

    public void setICalFileId(String iCalFileId) {
        this.iCalFileId = iCalFileId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReferenceEventId(String referenceEventId) {
        this.referenceEventId = referenceEventId;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    /**
     * Takes the calendar's name.
     */
    public void setDateLabel(String calendarName) {
        this.calendarName = calendarName;
    }

    /// Getters ---------------------------------------------------------------------------------

    public String getGlobalId() {
        return globalId;
    }

    public long getId() {
        return eventId;
    }

    public long getInstanceId() {
        return calendarId;
    }

    /**
     * Never null, so a new event without a title reads as empty.
     */
    public String getSummary() {
        return summary == null ? "" : summary;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public String getDateLabel() {
        return calendarName;
    }

    public long getDtStart() {
        return dtStart;
    }

    public long getDtEnd() {
        return dtEnd;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public Calendar getStartCalendar() {
        // Calendar.getInstance uses the default time zone, so the midnight and day checks follow
        // the device's zone, not timeZoneId.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(dtStart);
        return calendar;
    }

    public Calendar getDtEndCalendar() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(dtEnd);
        return calendar;
    }

    /**
     * The calendar's colour; an event of a calendar without a stored colour uses the calendar
     * module colour.
     */
    public int getColor2(Context context) {
        // An empty string is skipped as well as null; text that does not parse also falls back to
        // the module colour.
        if (colorHex != null && !colorHex.isEmpty()) {
            try {
                return Color.parseColor(colorHex);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return context.getResources().getColor(R.color.colorCalendar, context.getTheme());
    }

    /// Time span -------------------------------------------------------------------------------

    /**
     * An all-day event: it starts and ends at local midnight, a whole number of days apart.
     */
    public boolean isMidnightSpan() {
        // A zero-length or reversed span is never all-day, even when both ends fall on midnight.
        if (dtEnd <= dtStart) {
            return false;
        }
        return isMidnight(getStartCalendar()) && isMidnight(getDtEndCalendar());
    }

    /**
     * True when the event ends on a later day than it starts; an end at midnight belongs to the
     * day before.
     */
    public boolean spansMultipleDays() {
        Calendar start = getStartCalendar();
        Calendar end = Calendar.getInstance(Locale.getDefault());
        // One millisecond is taken off the end so an event ending exactly at midnight stays on its
        // start day: 22:00 to 00:00 reads its end as 23:59:59.999 the same day and gives false. An
        // end at or before the start falls back to the start, so the event counts as one day.
        end.setTimeInMillis(dtEnd > dtStart ? dtEnd - 1 : dtStart);
        // Both year and day of year are compared, so 31 December to 1 January counts as two days.
        return start.get(Calendar.YEAR) != end.get(Calendar.YEAR)
                || start.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Milliseconds of the event that fall on the given day.
     */
    public long getDurationInDay(XwCalendarModel.Day day) {
        Calendar dayStart = day.toCalendar();
        Calendar dayEnd = day.toCalendar();
        dayEnd.add(Calendar.DATE, 1);
        // The event is clipped to the day's span, and a span outside the day gives 0. For example,
        // 22:00 to 02:00 gives 2 h = 7,200,000 ms on the first day and another 7,200,000 ms on the
        // second. Adding one DATE follows the default time zone, so a daylight-saving day is 23 or
        // 25 hours long.
        long from = Math.max(dtStart, dayStart.getTimeInMillis());
        long to = Math.min(dtEnd, dayEnd.getTimeInMillis());
        return Math.max(0, to - from);
    }

    public boolean isHappeningNow() {
        long now = System.currentTimeMillis();
        // The end is exclusive, so at the exact end moment the event is no longer happening.
        return dtStart <= now && now < dtEnd;
    }

    private static boolean isMidnight(Calendar calendar) {
        // Milliseconds are not checked, so 00:00:00.500 still counts as midnight.
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0;
    }

    /// Recurrence ------------------------------------------------------------------------------

    /**
     * True when the stored recurrence rules hold at least one rule.
     */
    public boolean hasRecurrence() {
        return jsonArrayLength(recurrenceRules) > 0;
    }

    /**
     * True for a stored instance of a recurring event: saving it has to say whether the change is
     * for this instance or more of the series.
     */
    public boolean isRecurrenceValid() {
        // Only a stored event has a positive id; a new one is -999. Without a recurrenceId the
        // instance cannot be named to the server.
        return eventId > 0 && hasRecurrence() && recurrenceId != null;
    }

    /**
     * The rule read from the stored recurrence JSON; an event without one gives an inactive rule
     * of frequency 0.
     */
    public RecurrenceRule buildRecurrence() {
        RecurrenceRule rule = new RecurrenceRule();
        rule.load(this, recurrenceRules, exceptionDates, recurrenceDates);
        return rule;
    }

    /**
     * Binds the rule to this event and stores it as the event's recurrence rules; frequency 0
     * stores "[]", no recurrence.
     */
    public void applyRecurrence(RecurrenceRule rule) {
        rule.attachEvent(this);
        setRecurrenceRules(rule.toJson());
    }

    /// Properties ------------------------------------------------------------------------------

    public List<Attachment> getAttachmentObjects() {
        List<Attachment> list = new ArrayList<>();
        // A null list gives an empty list. On malformed JSON, the attachments parsed before the
        // failure are kept.
        if (attachments == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(attachments);
            for (int i = 0; i < array.length(); i++) {
                list.add(new Attachment(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The categories as one category code ("_$!<NAME>!$_" entries joined by commas); an event
     * without categories is NONE.
     */
    public XwCalendarEventProperty.XwCalendarEventCategory getCategoriesProperty() {
        StringBuilder code = new StringBuilder();
        try {
            // Null categories read as an empty array. For ["Work","Home"] the code is
            // "_$!<Work>!$_,_$!<Home>!$_". Malformed JSON before any entry leaves the code empty,
            // and the result is NONE.
            JSONArray array = new JSONArray(categories == null ? "[]" : categories);
            for (int i = 0; i < array.length(); i++) {
                if (code.length() > 0) {
                    code.append(",");
                }
                code.append("_$!<").append(array.getString(i)).append(">!$_");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new XwCalendarEventProperty.XwCalendarEventCategory(code.length() == 0 ? "_$!<NONE>!$_" : code.toString());
    }

    /**
     * The rows of the detail view (forEdit false: only fields that hold something) or of the edit
     * view (forEdit true: summary, calendar, date and recurrence, location, description,
     * categories, attachments). The type codes are those the view holders switch on: 1 calendar,
     * 2 summary, 3 time zone, 4 categories, 5 organizer, 6 description, 7 location, 8 date, 9
     * recurrence, 10 attachments.
     */
    public List<XwCalendarEventProperty> buildProperties(boolean forEdit) {
        List<XwCalendarEventProperty> props = new ArrayList<>();

        // Summary and calendar always lead, in both the detail and the edit view.
        addProperty(props, 2);
        addProperty(props, 1);

        if (forEdit) {
            addProperty(props, 8);
            addProperty(props, 7);
            addProperty(props, 6);
            addProperty(props, 4);
            // Attachments are offered in the edit view only once the event is stored and has a
            // server id.
            if (eventId > 0) {
                addProperty(props, 10);
            }
            return props;
        }

        // This order sets the row order of the detail view. The date row 8 is added only in the
        // edit view.
        if (hasRecurrence()) {
            addProperty(props, 9);
        }
        if (location != null && !location.isEmpty()) {
            addProperty(props, 7);
        }
        if (jsonArrayLength(categories) > 0) {
            addProperty(props, 4);
        }
        if (organizer != null && !organizer.isEmpty()) {
            addProperty(props, 5);
        }
        if (timeZoneId != null && !timeZoneId.isEmpty()) {
            addProperty(props, 3);
        }
        if (description != null && !description.isEmpty()) {
            addProperty(props, 6);
        }
        if (jsonArrayLength(attachments) > 0) {
            addProperty(props, 10);
        }
        return props;
    }

    private void addProperty(List<XwCalendarEventProperty> props, int type) {
        XwCalendarEventProperty property = new XwCalendarEventProperty();
        // The type code doubles as the property id, which stays unique within a list because each
        // type is added at most once.
        property.setCalendarEventId(type);
        property.setType(type);
        property.setCalendarEvent(this);
        props.add(property);
    }

    private static int jsonArrayLength(String json) {
        if (json == null) {
            return 0;
        }
        try {
            // Text that is not a JSON array counts as empty, so a malformed rule list means no
            // recurrence and no row.
            return new JSONArray(json).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /// JSON ------------------------------------------------------------------------------------

    /**
     * The body of an event create (POST "event") or update (PUT "event"), with the keys
     * CalendarEventTable reads back. A new event (id -999) goes without eventId and uid; an update
     * of a single instance (updateMode other than 0) carries the instance's recurrenceId.
     */
    public JSONObject toJson(int updateMode) {
        JSONObject json = new JSONObject();

        try {
            // The id and uid go together: the uid is never sent without a positive id.
            if (eventId > 0) {
                json.put("eventId", eventId);
                if (uid != null) {
                    json.put("uid", uid);
                }
            }

            // org.json drops a key whose value is null, so a null summary, description, location
            // and so on is left out of the body rather than sent as null.
            json.put("calendarId", calendarId);
            json.put("summary", summary);
            json.put("description", description);
            json.put("location", location);
            json.put("organizer", organizer);
            json.put("url", url);
            json.put("eventType", eventType);
            json.put("eventState", eventState);
            json.put("status", status);
            // The server takes private as 1 or 0, not as a boolean.
            json.put("private", privateEvent ? 1 : 0);
            json.put("priority", priority);
            json.put("timeTransparency", timeTransparency);
            json.put("iCalFileId", iCalFileId);

            if (timeZoneId != null) {
                json.put("tzId", timeZoneId);
            }
            // dtStamp, creationDate and modifiedDate are sent only when set; dtStart and dtEnd are
            // always sent, even at 0.
            if (dtStamp > 0) {
                json.put("dtStamp", DateUtils.formatTimestamp(dtStamp));
            }
            json.put("dtStart", DateUtils.formatTimestamp(dtStart));
            json.put("dtEnd", DateUtils.formatTimestamp(dtEnd));

            if (creationDate > 0) {
                json.put("creationDate", DateUtils.formatTimestamp(creationDate));
            }
            if (modifiedDate > 0) {
                json.put("modifiedDate", DateUtils.formatTimestamp(modifiedDate));
            }

            json.put("sequenceNumber", sequenceNumber);

            // In mode 0 the recurrenceId is left out even if the instance has one.
            if (updateMode != 0 && recurrenceId != null) {
                json.put("recurrenceId", recurrenceId);
            }
            if (referenceEventId != null) {
                json.put("referenceEventId", referenceEventId);
            }

            putArray(json, "categories", categories);
            putArray(json, "attendeeList", attendees);
            putArray(json, "recurrenceRules", recurrenceRules);
            putArray(json, "recurrenceDates", recurrenceDates);
            putArray(json, "exceptionDates", exceptionDates);
            putArray(json, "alarms", alarms);
            // The server spells this key with a double s.
            putArray(json, "ressources", resources);
            putArray(json, "relatedTo", relatedTo);
            putArray(json, "comments", comments);
            putArray(json, "attachments", attachments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * A stored text that is not a valid JSON array throws here, and toJson's catch then ends the
     * body, so every key after the failing one is missing from the request.
     */
    private static void putArray(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            // The value goes in as a nested array, not as a quoted string.
            json.put(key, new JSONArray(value));
        }
    }

    /// Diffable --------------------------------------------------------------------------------

    /**
     * Instances are the same item when their global ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwCalendarEvent other = (XwCalendarEvent) o;
        // Both the id and the global id must match, since the instances of one recurring event
        // share the eventId.
        return eventId == other.eventId && Objects.equals(globalId, other.globalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventId, globalId);
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem other) {
        XwCalendarEvent o = (XwCalendarEvent) other;
        // Only the fields the row shows are compared, so a change to, say, location alone does not
        // rebind the row. The other item must be an XwCalendarEvent, or the cast throws.
        return dtStart != o.dtStart || dtEnd != o.dtEnd
                || !Objects.equals(summary, o.summary)
                || !Objects.equals(colorHex, o.colorHex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field;
        // adding a field means adding it at the same place in both.
        dest.writeString(globalId);
        dest.writeString(uid);
        dest.writeLong(eventId);
        dest.writeLong(userId);
        dest.writeLong(calendarId);
        dest.writeString(calendarName);
        // The parameter flags shadows the field, so the field needs this.; writing the parameter
        // would parcel the wrong value.
        dest.writeInt(this.flags);
        dest.writeString(eventState);
        dest.writeString(eventType);
        dest.writeString(timeZoneId);
        dest.writeString(status);
        dest.writeString(description);
        dest.writeString(summary);
        dest.writeString(organizer);
        dest.writeString(location);
        dest.writeInt(privateEvent ? 1 : 0);
        dest.writeInt(priority);
        dest.writeString(vEvent);
        dest.writeLong(creator);
        dest.writeLong(modifier);
        dest.writeLong(dtStamp);
        dest.writeLong(dtStart);
        dest.writeLong(dtEnd);
        dest.writeLong(totalDuration);
        dest.writeString(categories);
        dest.writeLong(creationDate);
        dest.writeLong(modifiedDate);
        dest.writeString(attendees);
        dest.writeString(recurrenceDates);
        dest.writeString(recurrenceRules);
        dest.writeString(exceptionDates);
        dest.writeInt(sequenceNumber);
        dest.writeString(recurrenceId);
        dest.writeString(alarms);
        dest.writeString(resources);
        dest.writeString(relatedTo);
        dest.writeString(comments);
        dest.writeString(geographicalPosition);
        dest.writeString(attachments);
        dest.writeString(timeTransparency);
        dest.writeString(iCalFileId);
        dest.writeString(url);
        dest.writeString(referenceEventId);
        dest.writeString(colorHex);
    }

    public XwCalendarEvent(Parcel in) {
        globalId = in.readString();
        uid = in.readString();
        eventId = in.readLong();
        userId = in.readLong();
        calendarId = in.readLong();
        calendarName = in.readString();
        flags = in.readInt();
        eventState = in.readString();
        eventType = in.readString();
        timeZoneId = in.readString();
        status = in.readString();
        description = in.readString();
        summary = in.readString();
        organizer = in.readString();
        location = in.readString();
        // Booleans travel as 1 or 0 and are read back as greater than zero.
        privateEvent = in.readInt() > 0;
        priority = in.readInt();
        vEvent = in.readString();
        creator = in.readLong();
        modifier = in.readLong();
        dtStamp = in.readLong();
        dtStart = in.readLong();
        dtEnd = in.readLong();
        totalDuration = in.readLong();
        categories = in.readString();
        creationDate = in.readLong();
        modifiedDate = in.readLong();
        attendees = in.readString();
        recurrenceDates = in.readString();
        recurrenceRules = in.readString();
        exceptionDates = in.readString();
        sequenceNumber = in.readInt();
        recurrenceId = in.readString();
        alarms = in.readString();
        resources = in.readString();
        relatedTo = in.readString();
        comments = in.readString();
        geographicalPosition = in.readString();
        attachments = in.readString();
        timeTransparency = in.readString();
        iCalFileId = in.readString();
        url = in.readString();
        referenceEventId = in.readString();
        colorHex = in.readString();
    }
}
