/*
 * Holds one cached to-do as public fields, most of them iCalendar-style properties and the rest
 * list-display state, and turns it into three other forms: a JSON object for exchange (toJson), an
 * Android Parcel (writeToParcel and the Parcel constructor), and a list of XwTaskProperty rows
 * that each keep a reference back to this task (buildProperties). Several String fields hold JSON
 * text, such as recurrence rules, categories and alarms, and that text is parsed only when it is
 * read in hasRecurrenceRules, getRecurrenceRule and toJson. equals and hashCode use timestamp,
 * syncId and key as identity, while isContentChanged compares a smaller set of displayed fields
 * when lists are diffed.
 */
package de.almelor.project.android.xworks.components.tasks.cache;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;

import app.util2.DateUtils;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import recurrence.RecurrenceRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XwTask implements IXwDiffableItem {

    /**
     * Lets Android rebuild tasks from a Parcel through the XwTask(Parcel) constructor; newArray
     * only allocates an empty array, which the framework then fills.
     */
    public static final Parcelable.Creator<XwTask> CREATOR = new Parcelable.Creator<XwTask>() {
        public XwTask createFromParcel(Parcel in) {
            return new XwTask(in);
        }

        public XwTask[] newArray(int size) {
            return new XwTask[size];
        }
    };


    public String iCalFileId;
    public String syncToken;
    public long id;
    /**
     * setSyncId also overwrites this, so a later setSyncId replaces a calendar id set earlier.
     */
    public long calendarId;
    public String key;
    public String uid;
    public long timestamp;
    public long syncId;
    /**
     * isCompleted accepts either the number "3" or the name "COMPLETED" here, ignoring case.
     */
    public String state;
    public String classification;
    public String tzId;
    public String status;
    public String description;
    public String summary;
    public String organizer;
    public String location;
    public boolean privateEvent;
    /**
     * Only the value 1 counts as high priority in isHighPriority.
     */
    public int priority;
    public String notes;
    public long lastAccess;
    public long lastSync;
    public long dtStamp;
    /**
     * Milliseconds; hasDue and toJson treat zero or a negative value as "no due date".
     */
    public long due;
    public long dtStart;
    public int percentComplete;
    public long completed;
    public long duration;
    public long creationDate;
    public long modifiedDate;
    public String listName;
    public String attendeeList;
    public int orderIndex;
    /**
     * JSON array text; getCategory strips its first and last character to get the comma-separated
     * category value.
     */
    public String categories;
    /**
     * JSON array text; an empty array "[]" counts the same as null in hasRecurrenceRules.
     */
    public String recurrenceRules;
    /**
     * A value above 0 together with non-empty rules makes isInstance true.
     */
    public int sequenceNumber;
    public String alarms;
    public String attachments;
    public String comments;
    public String geographicalPosition;
    public String relatedTo;
    public String requestStatuses;
    public String contacts;
    public String resources;
    public String url;
    public boolean cancelled;
    public long userId;
    public long creator;
    public long modifier;
    public String vTask;
    public String color;
    /**
     * Starts at 1 so a newly built object is a plain task row unless setType changes it.
     */
    public int type = 1;
    public int childCount;
    public XwTask next;
    /**
     * Boxed so it can stay null for a task of its own; setParent takes a primitive long and boxes
     * it.
     */
    public Long parent;

    public XwTask() {
    }


    /**
     * Public getter for to do's state as string
     *
     * @return String state.
     */
    public String getState() {
        return state;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    /**
     * Recurrence rule rules saved as json array string
     *
     * @param rrules
     */
    public void setRecurrenceRules(String rrules) {
        this.recurrenceRules = rrules;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getSummary() {
        // Returns "" instead of null, so callers can display or compare the summary without a null
        // check.
        return this.summary == null ? "" : this.summary;
    }

    public void setRelatedTo(String relatedTo) {
        this.relatedTo = relatedTo;
    }

    public String getTzId() {
        return this.tzId;
    }

    public void setRequestStatuses(String requestStatuses) {
        this.requestStatuses = requestStatuses;
    }

    public String getUid() {
        return this.uid;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public boolean hasDue() {
        // Negative values count as no due date as well as 0.
        return (due > 0);
    }

    public void setDtStart(long value) {
        dtStart = value;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;

        // Sync id is also used as calendar id
        this.calendarId = syncId;
    }

    /**
     * Checks if the due time is neither in hour 23 nor at minute 59
     *
     * @return true if the due time isn't treated as end of day
     */
    public boolean hasDueTime() {

        boolean set = true;
        Calendar cal = this.getDueCalendar();

        // Both checks use the device's default time zone through getDueCalendar; a due time of
        // 14:30 gives true, while 23:15 or 08:59 give false because either condition alone marks
        // end of day.
        if (cal.get(Calendar.HOUR_OF_DAY) == 23 || cal.get(Calendar.MINUTE) == 59) {
            set = false;
        }

        return set;
    }

    /**
     * Public setter for time zone identifier
     */
    public void setTzId(String tzId) {
        this.tzId = tzId;
    }

    /**
     * Public setter for classification
     *
     * @param classification String classification (empty means public)
     */
    public void setClassification(String classification) {
        this.classification = classification;
    }

    public boolean isCompleted() {
        // Compared without case against "3" (the value of COMPLETED) and "COMPLETED", so
        // "completed" and "3" count as completed but "2" does not; a null state never counts.
        if (this.state != null) {
            return (this.state.equalsIgnoreCase(String.valueOf(TaskStatus.COMPLETED.getValue())) || this.state.equalsIgnoreCase
                    (TaskStatus.COMPLETED.name()));
        }

        return false;

    }


    /**
     * Public setter for set this as uid key
     *
     * @param uid String unique id key
     */
    public void setUid(String uid) {
        this.uid = uid;
    }


    /**
     * Is this high priority
     *
     * @return true if high prio
     */
    public boolean isHighPriority() {
        // Priority 0 and every value other than 1 return false.
        return (this.priority == 1);
    }


    /**
     * Public setter for url
     *
     * @param url String url for the to do
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Getter for private to do
     *
     * @return true if the to do is private
     */
    public boolean isPrivate() {
        return this.privateEvent;
    }

    /**
     * Public setter for to do timestamp
     *
     * @param timestamp long timestamp
     */
    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    /**
     * Public setter for iCal file id
     *
     * @param iCalFileId String file name on iCal record
     */
    public void setICalFileId(String iCalFileId) {
        this.iCalFileId = iCalFileId;
    }

    /**
     * Checks if to do has recurrence rules
     *
     * @return true if rules have been set false if not
     */
    public boolean hasRecurrenceRules() {

        boolean has = false;

        // Returning early for null avoids building a JSONArray from null.
        if (this.recurrenceRules == null) {
            return has;
        }

        if (this.recurrenceRules != null) {

            // A parse failure prints the stack trace and leaves the result false; for example "[]"
            // gives false, a one-element array gives true and unparsable text gives false.
            try {
                JSONArray rules = new JSONArray(this.recurrenceRules);
                if (rules.length() > 0) {
                    has = true;
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }

        }

        return has;

    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public List<XwTaskProperty> getProperties() {


        // The display variant: only properties with content are listed, and the rule and time zone
        // rows are included.
        return this.buildProperties(false);
    }

    /**
     * Each row's id equals its TYPE_ constant, and the rows point back to this task instead of
     * copying values. For display (forStorage false) the order is summary, status, recurrence
     * rule, due date, private, description, time zone, with each optional row present only when
     * its field has content. For storage the list is summary, status, due date, reminder, private
     * and description, and each of these is always present.
     */
    public List<XwTaskProperty> buildProperties(boolean forStorage) {

        List<XwTaskProperty> props = new ArrayList<XwTaskProperty>();

        XwTaskProperty title = new XwTaskProperty();
        title.setId(2);
        title.setType(XwTaskProperty.TYPE_SUMMARY);
        title.setTask(this);
        props.add(title);

        XwTaskProperty state = new XwTaskProperty();
        state.setId(1);
        state.setType(XwTaskProperty.TYPE_STATUS);
        state.setTask(this);
        props.add(state);


        // Recuerrence rule

        if (forStorage == false && hasRecurrenceRules()) {
            XwTaskProperty rule = new XwTaskProperty();
            rule.setId(9);
            rule.setType(XwTaskProperty.TYPE_RECURRENCE_RULE);
            rule.setTask(this);
            props.add(rule);
        }

        // Due date

        if (forStorage || hasDue()) {
            XwTaskProperty due = new XwTaskProperty();
            due.setId(8);
            due.setType(XwTaskProperty.TYPE_DATE);
            due.setTask(this);

            props.add(due);
        }

        // The reminder row exists only in the storage list.
        if (forStorage) {
            // Reminder
            XwTaskProperty reminder = new XwTaskProperty();
            reminder.setId(11);
            reminder.setType(XwTaskProperty.TYPE_REMINDER);
            reminder.setTask(this);

            props.add(reminder);
        }

        //Private

        if (forStorage || privateEvent == true) {

            XwTaskProperty priv = new XwTaskProperty();
            priv.setId(10);
            priv.setType(XwTaskProperty.TYPE_PRIVATE);
            priv.setTask(this);

            props.add(priv);
        }


        // A description of "" counts as absent for display, the same as null.
        if (forStorage || (description != null && !description.isEmpty())) {

            XwTaskProperty desc = new XwTaskProperty();
            desc.setId(6);
            desc.setType(XwTaskProperty.TYPE_DESCRIPTION);
            desc.setTask(this);

            props.add(desc);
        }


        // Organizer, location and category properties are built but not added to the list
        if (forStorage || (organizer != null && !organizer.isEmpty())) {

            XwTaskProperty organizer = new XwTaskProperty();
            organizer.setId(5);
            organizer.setType(XwTaskProperty.TYPE_ORGANIZER);
            organizer.setTask(this);
        }


        if (forStorage || (location != null && !location.isEmpty())) {

            XwTaskProperty location = new XwTaskProperty();
            location.setId(7);
            location.setType(XwTaskProperty.TYPE_LOCATION);
            location.setTask(this);
        }


        // getCategory returns null for both null and "[]", so neither of them creates a category.
        if (forStorage || getCategory() != null) {

            XwTaskProperty category = new XwTaskProperty();
            category.setId(4);
            category.setType(XwTaskProperty.TYPE_CATEGORY);
            category.setTask(this);
        }


        // The time zone row is display-only and needs a non-empty tzId.
        if (!forStorage && (tzId != null && !tzId.isEmpty())) {
            XwTaskProperty tz = new XwTaskProperty();
            tz.setId(3);
            tz.setType(XwTaskProperty.TYPE_TIME_ZONE);
            tz.setTask(this);

            props.add(tz);
        }


        return props;
    }

    /**
     * Setter for alarms as string
     *
     * @param alarmJson String jason enoded string of alarm array
     */
    public void setAlarms(String alarmJson) {
        this.alarms = alarmJson;
    }

    /**
     * Setter for attachment to string
     *
     * @param attachmentsJson String jason enoded string of attachments array
     */
    public void setAttachments(String attachmentsJson) {
        this.attachments = attachmentsJson;
    }

    /**
     * JSON representation
     *
     * @return JSONObject from to do object
     */
    public JSONObject toJson(String state) {

        // Keys are added in order inside one try block, so a JSONException from any nested parse
        // stops the method and returns the object with only the keys added before the failure.
        JSONObject json = new JSONObject();

        try {

            // -999 marks a task without an id; uid is sent only together with an id.
            if (this.id != -999L) {
                json.put("toDoId", this.id);

                if (this.uid != null) {
                    json.put("uid", this.uid);
                }
            }

            json.put("calendarId", this.calendarId);

            json.put("class", this.classification);
            // A non-null state argument overrides the field in the output only; for example
            // toJson("COMPLETED") sends that state while this.state keeps its old value.
            json.put("toDoState", (state == null ? this.state : state));
            json.put("status", this.status);
            json.put("isPrivate", this.privateEvent);
            json.put("priority", this.priority);
            json.put("dtStamp", DateUtils.formatTimestamp(this.dtStamp));
            json.put("percentComplete", this.percentComplete);
            json.put("isCancelled", this.cancelled);

            json.put("summary", this.summary);
            json.put("description", this.description);
            json.put("organizer", this.organizer);
            json.put("location", this.location);
            json.put("duration", this.duration);

            if (this.due > 0) {
                json.put("due", DateUtils.formatTimestamp(this.due));
            } else {
                // In org.json, putting a null value removes the key, so no "due" key is sent when
                // due is 0 or less.
                json.put("due", null);
            }

            // Each optional date is formatted with DateUtils.formatTimestamp only when it is
            // positive; otherwise its key is left out.
            if (this.creationDate > 0) {
                json.put("creationDate", DateUtils.formatTimestamp(this.creationDate));
            }

            if (this.modifiedDate > 0) {
                json.put("modifiedDate", DateUtils.formatTimestamp(this.modifiedDate));
            }

            if (this.dtStart > 0) {
                json.put("dtStart", DateUtils.formatTimestamp(this.dtStart));
            }

            if (this.completed > 0) {
                json.put("completed", DateUtils.formatTimestamp(this.completed));
            }

            if (this.requestStatuses != null) {
                json.put("requestStatuses", this.requestStatuses);
            }

            if (this.tzId != null) {
                json.put("tzId", this.tzId);

            }

            if (this.categories != null) {
                // Stored text is parsed so that the field is sent as a nested array; malformed
                // text throws the JSONException that ends the method.
                json.put("categories", new JSONArray(this.categories));
            }

            if (this.attendeeList != null) {
                json.put("attendeeList", new JSONArray(this.attendeeList));
            }

            json.put("sequenceNumber", this.sequenceNumber);

            if (this.recurrenceRules != null) {
                json.put("recurrenceRules", new JSONArray(this.recurrenceRules));
            }

            if (this.alarms != null) {
                json.put("alarms", new JSONArray(this.alarms));
            }

            if (this.resources != null) {
                json.put("ressources", new JSONArray(this.resources));
            }

            if (this.relatedTo != null) {
                json.put("relatedTo", new JSONArray(this.relatedTo));
            }

            if (this.comments != null) {
                json.put("comments", new JSONArray(this.comments));
            }

            if (this.geographicalPosition != null) {
                // Unlike the other stored JSON fields, this one is parsed as an object, not an
                // array.
                json.put("geographicalPosition", new JSONObject(this.geographicalPosition));
            }

            if (this.attachments != null) {
                json.put("attachments", new JSONArray(this.attachments));
            }

            if (this.comments != null) {
                json.put("comments", new JSONArray(this.comments));
            }

            if (this.contacts != null) {
                json.put("contacts", new JSONArray(this.contacts));
            }

            if (this.url != null) {
                json.put("url", this.url);
            }

            json.put("iCalFileId", this.iCalFileId);


        } catch (JSONException je) {
            // The exception is only printed, and the caller gets the partly filled object instead
            // of an error.
            je.printStackTrace();
        }

        return json;
    }

    public void setAttendeeList(String attendeeList) {
        this.attendeeList = attendeeList;
    }


    /**
     * Getter for due date calendar
     *
     * @return Calendar due cal
     */
    public Calendar getDueCalendar() {
        // Uses the default locale and default time zone; a due value of 0 gives the epoch instant
        // in that zone.
        Calendar retCal = Calendar.getInstance(Locale.getDefault());
        retCal.setTimeInMillis(this.due);
        return retCal;
    }

    /**
     * Setter for sync token
     *
     * @param syncToken String of the sync token
     */
    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public long getSyncId() {
        return this.syncId;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * Getter for sync token
     *
     * @return String of sync token
     */
    public String getSyncToken() {
        return syncToken;
    }

    public void setListName(String listName) {
        this.listName = listName;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        XwTask task = (XwTask) o;
        // A null key is compared like any other value. The fields
        // compared here match those hashed in hashCode.
        return timestamp == task.timestamp && syncId == task.syncId &&
                Objects.equals(key, task.key);
    }

    public Calendar getStartCalendar() {
        Calendar retCal = Calendar.getInstance(Locale.getDefault());
        retCal.setTimeInMillis(this.dtStart);
        return retCal;
    }

    /**
     * Setter for recurrence rules
     *
     * @param recurrenceRule
     */
    public RecurrenceRule setRecurrenceRule(RecurrenceRule recurrenceRule) {
        // The rule is attached to this task before it is serialized, and the same instance is
        // returned so calls can be chained.
        recurrenceRule.attachTask(this);
        setRecurrenceRules(recurrenceRule.toJson());

        return recurrenceRule;
    }

    /**
     * Getter for recurring rules
     *
     * @return RRule recurrence rule
     */
    public RecurrenceRule getRecurrenceRule() {
        // A fresh empty rule is returned when there are no usable rules, so callers never receive
        // null.
        RecurrenceRule rrule = new RecurrenceRule();

        if (!this.hasRecurrenceRules()) {
            return rrule;
        }

        // Passing this task lets the loaded rule refer to it, as setRecurrenceRule does through
        // attachTask.
        rrule.loadFromJson(this, this.recurrenceRules);

        return rrule;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public XwTaskProperty.Category getCategory() {
        // The first and last characters are removed without further parsing; for example "[a,b]"
        // gives a Category with value "a,b", while "[]" and null give null.
        if (this.categories != null && !this.categories.equals("[]")) {
            return new XwTaskProperty.Category(this.categories.substring(1, this.categories.length() - 1));
        }

        return null;
    }


    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getId() {
        return this.id;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    @Override
    public int hashCode() {

        // Hashes exactly the three fields that equals compares, so equal tasks share a hash code.
        return Objects.hash(timestamp, syncId, key);
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getCompleted() {
        return completed;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setDtStamp(long creationDate) {
        this.dtStamp = creationDate;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }


    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getOrderIndex() {
        return this.orderIndex;
    }


    public void setDue(long due) {
        this.due = due;
    }

    public long getDue() {
        return due;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getKey() {
        return key;
    }

    public void setGeographicalPosition(String geographicalPosition) {
        this.geographicalPosition = geographicalPosition;
    }


    public void setId(long id) {
        this.id = id;
    }

    public String getLocation() {

        return this.location;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     *
     * @param it IXwDiffableItem diff target
     * @return boolean if this item has changed
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem it) {

        // The cast throws ClassCastException if the list passes any other item type. Checks stop
        // at the first difference; summary and state are compared only when this side is non-null,
        // so a null summary here against "x" there does not count as a change.
        XwTask target = (XwTask) it;

        // Summary
        if (this.summary != null && !this.summary.equals(target.summary)) {
            return true;
        }

        // State
        if (this.state != null && !this.state.equals(target.state)) {
            return true;
        }

        // Creation date
        if (this.creationDate != target.creationDate) {
            return true;
        }

        // Modification date
        if (this.modifiedDate != target.modifiedDate) {
            return true;
        }

        // Due date
        if (this.due != target.due) {
            return true;
        }

        // Priority
        if (this.priority != target.priority) {
            return true;
        }

        // Private
        if (this.privateEvent != target.privateEvent) {
            return true;
        }

        // Completed
        if (this.percentComplete != target.percentComplete) {
            return true;
        }

        // Nothing to update
        AppLog.logDebug(XwTask.class, String.format("%s has no changes (%s)", this.summary, this.state));
        return false;
    }

    public void setLocation(String location) {
        this.location = location;

    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setLastSync(long i) {
        this.lastSync = i;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getOrganizer() {
        return this.organizer;
    }

    public void setOrganizer(String organizer){
        this.organizer = organizer;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPrivate(boolean privateEvent) {
        this.privateEvent = privateEvent;
    }

    /**
     * Setter for the user the task is cached for (user_fk)
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    /**
     * Setter for the stored vToDo (v_task column)
     */
    public void setVTask(String vTask) {
        this.vTask = vTask;
    }

    /**
     * Setter for the colour of the task's list, "#rrggbb"
     */
    public void setColor(String color) {
        this.color = color;
    }

    public String getListName() {
        return this.listName;
    }

    /**
     * Row type in the task list: 1 a task, 2 the expander that folds away the completed tasks
     * behind it, 3 a task still being created
     */
    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Number of rows an expander folds away
     */
    public int getChildCount() {
        return this.childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * For a row still being created: the next task to create after it, if any
     */
    public XwTask getNext() {
        return this.next;
    }

    /**
     * Id of the task this one belongs to, null for a task of its own
     */
    public Long getParent() {
        return this.parent;
    }

    /**
     * The primitive is boxed into the Long field, so after this call getParent no longer returns
     * null.
     */
    public void setParent(long parent) {
        this.parent = parent;
    }

    /**
     * An occurrence of a recurring task after the first one
     */
    public boolean isInstance() {
        // For example, non-empty rules with sequenceNumber 0 give false, and with sequenceNumber 2
        // give true; without rules the result is always false.
        return hasRecurrenceRules() && this.sequenceNumber > 0;
    }

    /**
     * Cancelled tasks are kept but not listed
     */
    public boolean isHidden() {
        // Depends only on the cancelled flag; state and status are not checked.
        return this.cancelled;
    }


    // Status
    public enum TaskStatus {
        /**
         * The numbers run from 1 to 3; isCompleted compares state against the text of COMPLETED's
         * value, "3".
         */
        NEEDSACTION(1),
        INPROCESS(2),
        COMPLETED(3);

        private int value;

        TaskStatus(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return this.value;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The XwTask(Parcel) constructor must read these in exactly this order and with the same
        // types. Fields not written here, such as url, alarms, color, cancelled and parent, come
        // back with their defaults, and type comes back as 1 from its initializer.
        dest.writeLong(this.id);
        dest.writeString(this.key);
        dest.writeString(this.uid);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.syncId);
        dest.writeString(this.state);
        dest.writeString(this.classification);
        dest.writeString(this.tzId);
        dest.writeString(this.status);
        dest.writeString(this.description);
        dest.writeString(this.summary);
        dest.writeString(this.organizer);
        dest.writeString(this.location);
        dest.writeInt(this.privateEvent ? 1 : 0);
        dest.writeInt(this.priority);
        dest.writeString(this.notes);
        dest.writeLong(this.lastAccess);
        dest.writeLong(this.lastSync);
        dest.writeLong(this.dtStamp);
        dest.writeLong(this.dtStart);
        dest.writeLong(this.completed);
        dest.writeLong(this.duration);
        dest.writeLong(this.creationDate);
        dest.writeLong(this.modifiedDate);
        dest.writeString(this.attendeeList);
        dest.writeString(this.categories);
        dest.writeString(this.recurrenceRules);
        dest.writeInt(this.sequenceNumber);
        dest.writeLong(this.due);
        dest.writeInt(this.percentComplete);
        dest.writeLong(this.calendarId);
    }

    public XwTask(Parcel in) {
        this.id = in.readLong();
        this.key = in.readString();
        this.uid = in.readString();
        this.timestamp = in.readLong();
        this.syncId = in.readLong();
        this.state = in.readString();
        this.classification = in.readString();
        this.tzId = in.readString();
        this.status = in.readString();
        this.description = in.readString();
        this.summary = in.readString();
        this.organizer = in.readString();
        this.location = in.readString();
        // privateEvent was written as 1 or 0; any positive int is read back as true.
        this.privateEvent = in.readInt() > 0;
        this.priority = in.readInt();
        this.notes = in.readString();
        this.lastAccess = in.readLong();
        this.lastSync = in.readLong();
        this.dtStamp = in.readLong();
        this.dtStart = in.readLong();
        this.completed = in.readLong();
        this.duration = in.readLong();
        this.creationDate = in.readLong();
        this.modifiedDate = in.readLong();
        this.attendeeList = in.readString();
        this.categories = in.readString();
        this.recurrenceRules = in.readString();
        this.sequenceNumber = in.readInt();
        this.due = in.readLong();
        this.percentComplete = in.readInt();
        this.calendarId = in.readLong();
    }
}
