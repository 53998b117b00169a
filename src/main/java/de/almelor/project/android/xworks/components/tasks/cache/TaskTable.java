package de.almelor.project.android.xworks.components.tasks.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.auth2.SessionManager;
import app.database.BaseTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;

/**
 * Table helper for tbl_task; BaseTable receives the table name and asks for getCreateSql to build
 * the schema.
 */
public class TaskTable extends BaseTable {

    public TaskTable() {
        // TABLE_NAME is a compile-time constant, so it can be passed to super even though it is
        // declared further down.
        super(TABLE_NAME);
    }

    /**
     * Local row key, written by saveFromJson as "#" followed by the remote task id, for example
     * "#42".
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_UID = "uid";
    /**
     * Numeric remote task id; findTask looks rows up by this column, not by _id.
     */
    public static final String FIELD_TASK_ID = "task_id";
    public static final String FIELD_USER_ID = "user_fk";
    public static final String FIELD_CALENDAR_ID = "calendar_fk";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TIMEZONE = "timezone";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_SUMMARY = "summary";
    public static final String FIELD_ORGANIZER = "organizer";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_PRIVATE = "private";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_TASK = "v_task";
    public static final String FIELD_CREATOR = "creator";
    public static final String FIELD_MODIFIER = "modifier";
    /**
     * Holds the parsed dtStamp value; findTask reads it back through setDtStamp.
     */
    public static final String FIELD_DATE = "date";
    public static final String FIELD_START = "start";
    public static final String FIELD_DUE = "due";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_CATEGORIES = "categories";
    public static final String FIELD_CREATED = "created";
    public static final String FIELD_MODIFIED = "modified";
    public static final String FIELD_COMPLETED = "completed";
    public static final String FIELD_COMPLETED_PERCENT  = "completed_percent";
    public static final String FIELD_IS_CANCELED  = "cancelled";
    public static final String FIELD_ATTENDEES  = "attendees";
    public static final String FIELD_RECURRENCE_RULES  = "recurrence_rules";
    /**
     * Holds the JSON sequenceNumber; findTask reads it back through setSequenceNumber.
     */
    public static final String FIELD_RECURRENCE_INDEX  = "recurrence_index";
    public static final String FIELD_REQUEST_STATUS  = "request_status";
    public static final String FIELD_ALARMS  = "alarms";
    public static final String FIELD_RESOURCES  = "resources";
    public static final String FIELD_RELATIONSHIPS  = "relationships";
    public static final String FIELD_COMMENTS  = "comments";
    public static final String FIELD_ATTACHMENTS  = "attachments";
    public static final String FIELD_GEO_POSITION  = "geo_position";
    public static final String FIELD_CONTACTS  = "contacts";
    public static final String FIELD_CAL_FILE_ID  = "cal_file_id";
    public static final String FIELD_URL  = "url";
    /**
     * Sync marker written by saveFromJson and compared by deleteUnlisted to spare rows written in
     * the current run.
     */
    public static final String FIELD_TIMESTAMP  = "timestamp";

    //Tbl tasks
    public static final String TABLE_NAME = "tbl_task";
    /**
     * The composite primary key (_id, calendar_fk, user_fk) lets one key exist once per calendar
     * and user. The cascading foreign keys remove tasks with their calendar or user row when
     * SQLite foreign key enforcement is on.
     */
    private static final String CREATE_TABLE = "CREATE TABLE tbl_task (_id TEXT NOT NULL,uid TEXT NOT NULL,task_id INTEGER NOT NULL,user_fk INTEGER NOT NULL,calendar_fk INTEGER NOT NULL,state TEXT,type TEXT,timezone TEXT,status TEXT,description TEXT,summary TEXT,organizer TEXT,location TEXT,private INTEGER DEFAULT 0,priority INTEGER,v_task TEXT,creator INTEGER,modifier INTEGER,date INTEGER,start INTEGER,duration INTEGER,categories TEXT,created INTEGER,modified INTEGER,completed INTEGER,completed_percent INTEGER DEFAULT 0,cancelled INTEGER DEFAULT 0,due INTEGER DEFAULT 0,request_status TEXT,attendees TEXT,recurrence_rules TEXT,recurrence_index INTEGER,alarms TEXT,resources TEXT,relationships TEXT,comments TEXT,geo_position TEXT,attachments TEXT,contacts TEXT,cal_file_id TEXT,url TEXT,timestamp INTEGER,PRIMARY KEY (_id,calendar_fk,user_fk),FOREIGN KEY (calendar_fk) REFERENCES tbl_calendar(_id) ON DELETE CASCADE,FOREIGN KEY (user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE);";

    @Override
    public String getCreateSql() {
        return CREATE_TABLE;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table-specific migration; upgrade handling is left entirely to BaseTable.
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Static and synchronized on the class, and uses SessionManager's writable database rather
     * than a passed one. A userId of 0 or below removes every row of every user, so
     * deleteByUser(0) empties the table.
     */
    public static synchronized void deleteByUser(long userId) {
        if (userId > 0) {
            SessionManager.getWritableDatabase().delete(TABLE_NAME, FIELD_USER_ID + " = ?", new String[]{Long.toString(userId)});
        } else {
            SessionManager.getWritableDatabase().delete(TABLE_NAME, null, null);
        }
    }

    /**
     * Deletes by key only, across all users and calendars. The IN list is built as SQL text by
     * joinCollectionQuoted rather than bound as arguments, and the method returns the number of
     * rows removed.
     */
    public final int deleteTasks(Context context, SQLiteDatabase db, List<XwTask> todoList) {
        List<String> values = new ArrayList<>();
        for (XwTask todo : todoList) {
            values.add(todo.getKey());
        }
        return db.delete(TABLE_NAME, FIELD_ID + " IN (" + joinCollectionQuoted(values) + ")", null);
    }

    /**
     * Because the primary key also includes calendar and user, one key can match several rows, and
     * all of them are removed.
     */
    public final int deleteById(Context context, SQLiteDatabase db, String todoId) {
        return db.delete(TABLE_NAME, FIELD_ID + " = ?", new String[]{todoId});
    }

    /**
     * With syncFull, it removes the user's rows whose key is missing from itemTodoList and whose
     * timestamp differs from the current run. Without syncFull, the meaning flips and only rows
     * whose key is in the list are removed, for that calendar. Example: full sync, calendar 3,
     * list "#5","#7", timestamp 1000. Row "#9" stamped 900 is deleted, while "#5" and a "#9"
     * stamped 1000 stay. A row with a NULL timestamp also stays, because "timestamp != ?" is NULL
     * in SQL.
     */
    public final int deleteUnlisted(Context context, SQLiteDatabase db, boolean syncFull,
                               long userId, long calendarId, List<String> itemTodoList, long timestamp) {
        int count = 0;
        String inSQL = joinCollectionQuoted(itemTodoList);
        try {
            if (syncFull) {
                // A calendarId of 0 or below widens the full-sync cleanup to all of the user's
                // calendars.
                if (calendarId > 0) {
                    count = db.delete(TABLE_NAME,
                            "user_fk = ? AND calendar_fk = ? AND timestamp != ? AND _id" + String.format(" NOT IN (%s) ", inSQL),
                            new String[]{Long.toString(userId), Long.toString(calendarId), Long.toString(timestamp)});
                } else {
                    count = db.delete(TABLE_NAME,
                            "user_fk = ? AND timestamp != ? AND _id" + String.format(" NOT IN (%s) ", inSQL),
                            new String[]{Long.toString(userId), Long.toString(timestamp)});
                }
            } else {
                count = db.delete(TABLE_NAME,
                        "user_fk = ? AND calendar_fk = ? AND _id" + String.format(" IN (%s) ", inSQL),
                        new String[]{Long.toString(userId), Long.toString(calendarId)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Changes state and priority on every calendar's row with this key for the user. It sets
     * modified to the device clock, and findTask orders by that column.
     */
    public final void updateState(Context context, SQLiteDatabase db, long userId, XwTask todo) {
        ContentValues values = new ContentValues();
        values.put(FIELD_STATE, todo.getState());
        values.put (FIELD_PRIORITY, todo.getPriority());
        values.put(FIELD_MODIFIED, System.currentTimeMillis());
        db.update(TABLE_NAME, values, "_id = ? AND user_fk = ? ", new String[]{todo.getKey(), Long.toString(userId)});
    }

    /**
     * Finds the newest row for a remote task id. It uses an inner join, so a task whose
     * calendar_fk has no tbl_calendar row is not found. ORDER BY modified DESC LIMIT 1 picks one
     * row when the same task id exists in several calendars, and the method returns null when
     * nothing matches.
     */
    public final XwTask findTask(Context context, SQLiteDatabase db, long userId, long taskId) {
        XwTask item = null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(TABLE_NAME);
        // The order of this SELECT list fixes the cursor indices read below, and it differs from
        // the CREATE order. For example, completed is index 20 and duration 21, so adding or
        // moving a column means renumbering every getter after it.
        sql.append(".").append(FIELD_ID).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_UID).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_TASK_ID).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_USER_ID).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_CALENDAR_ID).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_STATE).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_TYPE).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_TIMEZONE).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_STATUS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_DESCRIPTION).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_SUMMARY).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_ORGANIZER).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_LOCATION).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_PRIVATE).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_PRIORITY).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_TASK).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_CREATOR).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_MODIFIER).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_DATE).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_START).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_COMPLETED).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_DURATION).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_CATEGORIES).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_CREATED).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_MODIFIED).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_ATTENDEES).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_COMPLETED_PERCENT).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_RECURRENCE_RULES).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_RECURRENCE_INDEX).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_IS_CANCELED).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_DUE).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_REQUEST_STATUS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_ALARMS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_RESOURCES).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_RELATIONSHIPS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_COMMENTS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_GEO_POSITION).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_ATTACHMENTS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_CONTACTS).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_CAL_FILE_ID).append(",");
        sql.append(TABLE_NAME).append(".").append(FIELD_URL).append(",");
        // The calendar's color and name come last, at indices 41 and 42.
        sql.append("tbl_calendar").append(".").append("color").append(",");
        sql.append("tbl_calendar").append(".").append("name");
        sql.append(" FROM ");
        sql.append(TABLE_NAME);
        sql.append(" JOIN ").append("tbl_calendar").append(" ON ");
        sql.append("tbl_calendar").append(".").append("_id");
        sql.append(" = ");
        sql.append(TABLE_NAME).append(".").append(FIELD_CALENDAR_ID);
        sql.append(" WHERE ").append(TABLE_NAME).append(".").append(FIELD_USER_ID).append(" = ?")
                .append(" AND ").append(TABLE_NAME).append(".").append(FIELD_TASK_ID);
        sql.append(" = ?").append(" ORDER BY ").append(TABLE_NAME).append(".").append(FIELD_MODIFIED);
        sql.append(" DESC LIMIT 1;");
        // The query runs on SessionManager's readable database, not on the db argument.
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(sql.toString(), new String[]{Long.toString(userId), Long.toString(taskId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Because of LIMIT 1, this loop runs at most once.
                do {
                    // item is assigned before the getters run, so a failure part way returns a
                    // partly filled task rather than null.
                    try {
                        item = new XwTask();

                        item.setKey(cursor.getString(0));
                        item.setUid(cursor.getString(1));
                        item.setId(cursor.getLong(2));
                        item.setUserId(cursor.getLong(3));
                        item.setCalendarId(cursor.getLong(4));
                        item.setState(cursor.getString(5));
                        item.setClassification(cursor.getString(6));
                        item.setTzId(cursor.getString(7));
                        item.setStatus(cursor.getString(8));
                        item.setDescription(cursor.getString(9));
                        item.setSummary(cursor.getString(10));
                        item.setOrganizer(cursor.getString(11));
                        item.setLocation(cursor.getString(12));
                        // private is stored as 0/1, and any value above 0 becomes true.
                        item.setPrivate(cursor.getInt(13) > 0);
                        item.setPriority(cursor.getInt(14));
                        item.setVTask(cursor.getString(15));
                        item.setCreator(cursor.getLong(16));
                        item.setModifier(cursor.getLong(17));
                        item.setDtStamp(cursor.getLong(18));
                        item.setDtStart(cursor.getLong(19));
                        item.setCompleted(cursor.getLong(20));
                        item.setDuration(cursor.getLong(21));
                        item.setCategories(cursor.getString(22));
                        item.setCreationDate(cursor.getLong(23));
                        item.setModifiedDate(cursor.getLong(24));
                        item.setAttendeeList(cursor.getString(25));
                        item.setPercentComplete(cursor.getInt(26));
                        item.setRecurrenceRules(cursor.getString(27));
                        item.setSequenceNumber(cursor.getInt(28));
                        // cancelled is stored as 0/1 and defaults to 0 in the schema.
                        item.setCancelled(cursor.getInt(29) > 0);
                        item.setDue(cursor.getLong(30));
                        item.setRequestStatuses(cursor.getString(31));
                        item.setAlarms(cursor.getString(32));
                        item.setResources(cursor.getString(33));
                        item.setRelatedTo(cursor.getString(34));
                        item.setComments(cursor.getString(35));
                        item.setGeographicalPosition(cursor.getString(36));
                        item.setAttachments(cursor.getString(37));
                        item.setContacts(cursor.getString(38));
                        item.setICalFileId(cursor.getString(39));
                        item.setUrl(cursor.getString(40));
                        item.setColor(cursor.getString(41));
                        item.setListName(cursor.getString(42));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }
        // The cursor is closed only after all fields are copied, because the getters read from it.
        if (cursor != null) {
            cursor.close();
        }
        return item;
    }

    /**
     * A null array yields an empty list. Type mismatches in getJSONObject, getLong, getJSONArray
     * and similar calls throw JSONException, and rows already written for earlier entries are not
     * undone here.
     */
    public final List<String> saveFromJson(Context context, SQLiteDatabase db,
                                      JSONArray entryItems,
                                      long userId, long timestamp) throws JSONException {
        if (entryItems == null) {
            return new ArrayList<>();
        }
        List<String> idList = new ArrayList<>();
        JSONObject item;
        long remoteId;
        String uuId;
        String id;
        Cursor cursor;
        ContentValues values;
        for (int i = 0; i < entryItems.length(); i++) {
            item = entryItems.getJSONObject(i);
            remoteId = item.optLong("toDoId", 0);
            uuId = item.optString("uid");
            id = "#" + remoteId;
            if (remoteId > 0) {
                values = new ContentValues();
                values.put(FIELD_UID, uuId);
                values.put(FIELD_TASK_ID, remoteId);

                //Task
                values.put(FIELD_PRIVATE, item.optBoolean("isPrivate", false) ? 1 : 0);
                // Status comes in as an int with default 0 and is stored in a TEXT column.
                values.put(FIELD_STATUS, item.optInt("status", 0));
                values.put(FIELD_PRIORITY, item.optInt("priority", 0));
                values.put(FIELD_CREATOR, item.optLong("creator", 0));
                values.put(FIELD_MODIFIER, item.optLong("modifier", 0));

                // When timestamp is 0 or below, no marker is written, so an update keeps the row's
                // previous timestamp.
                if (timestamp > 0) {
                    values.put(FIELD_TIMESTAMP, timestamp);
                }

                // calendar_fk is set only when present. An update then keeps the stored calendar,
                // but a new row without it fails the NOT NULL constraint.
                if (!item.isNull("calendarId")) {
                    values.put(FIELD_CALENDAR_ID, item.getLong("calendarId"));
                }

                //Task section
                if (!item.isNull("toDoState")) {
                    // Known status names are matched case-insensitively and replaced by their
                    // numeric value as text; for example "completed" becomes
                    // String.valueOf(COMPLETED.getValue()). Any other string is stored unchanged.
                    String taskState = item.optString("toDoState", "1");
                    if (taskState.equalsIgnoreCase(XwTask.TaskStatus.NEEDSACTION.name())) {
                        taskState = String.valueOf(XwTask.TaskStatus.NEEDSACTION.getValue());
                    } else if (taskState.equalsIgnoreCase(XwTask.TaskStatus.INPROCESS.name())) {
                        taskState = String.valueOf(XwTask.TaskStatus.INPROCESS.getValue());
                    } else if (taskState.equalsIgnoreCase(XwTask.TaskStatus.COMPLETED.name())) {
                        taskState = String.valueOf(XwTask.TaskStatus.COMPLETED.getValue());
                    }
                    values.put(FIELD_STATE, taskState);
                }

                if (!item.isNull("organizer")) {
                    values.put(FIELD_ORGANIZER, item.getString("organizer"));
                }

                if (!item.isNull("url")) {
                    values.put(FIELD_URL, item.getString("url"));
                }

                if (!item.isNull("summary")) {
                    values.put(FIELD_SUMMARY, item.getString("summary"));
                }

                if (!item.isNull("description")) {
                    values.put(FIELD_DESCRIPTION, item.getString("description"));
                }

                if (!item.isNull("categories")) {
                    // JSON arrays are stored as their JSON text.
                    values.put(FIELD_CATEGORIES, item.getJSONArray("categories").toString());
                }

                if (!item.isNull("attendeeList")) {
                    values.put(FIELD_ATTENDEES, item.getJSONArray("attendeeList").toString());
                }

                if (!item.isNull("attachments")) {
                    values.put(FIELD_ATTACHMENTS, item.getJSONArray("attachments").toString());
                }

                // The JSON key is read as spelled, "ressources".
                if (!item.isNull("ressources")) {
                    values.put(FIELD_RESOURCES, item.getJSONArray("ressources").toString());
                }

                if (!item.isNull("relatedTo")) {
                    values.put(FIELD_RELATIONSHIPS, item.getJSONArray("relatedTo").toString());
                }

                if (!item.isNull("alarms")) {
                    values.put(FIELD_ALARMS, item.getJSONArray("alarms").toString());
                }

                //Params
                if (!item.isNull("creationDate")) {
                    // Dates are converted with DateUtils.parseDate, and no timezone is applied
                    // here.
                    values.put(FIELD_CREATED, DateUtils.parseDate(item.getString("creationDate")));
                }

                if (!item.isNull("modifiedDate")) {
                    values.put(FIELD_MODIFIED, DateUtils.parseDate(item.getString("modifiedDate")));
                }

                if (!item.isNull("location")) {
                    values.put(FIELD_LOCATION, item.getString("location"));
                }

                // vToDo is checked but not stored
                item.isNull("vToDo");

                if (!item.isNull("iCalFileId")) {
                    values.put(FIELD_CAL_FILE_ID, item.getString("iCalFileId"));
                }

                if (!item.isNull("recurrenceRules")) {
                    values.put(FIELD_RECURRENCE_RULES, item.getJSONArray("recurrenceRules").toString());
                }

                if (!item.isNull("sequenceNumber")) {
                    values.put(FIELD_RECURRENCE_INDEX, item.getInt("sequenceNumber"));
                }

                // tzId must be put before completed, dtStamp and dtStart, because those read
                // FIELD_TIMEZONE back from values. When tzId is absent, null is passed as the
                // zone.
                if (!item.isNull("tzId")) {
                    values.put(FIELD_TIMEZONE, item.getString("tzId"));
                }

                if (!item.isNull("completed")) {
                    values.put(FIELD_COMPLETED, DateUtils.parseDateWithZone(item.getString("completed"), values.getAsString(FIELD_TIMEZONE)));
                }

                if (!item.isNull("percentComplete")) {
                    values.put(FIELD_COMPLETED_PERCENT, item.getInt("percentComplete"));
                }

                if (!item.isNull("isCancelled")) {
                    values.put(FIELD_IS_CANCELED, item.getBoolean("isCancelled") ? 1 : 0);
                }

                if (!item.isNull("contacts")) {
                    values.put(FIELD_CONTACTS, item.getJSONArray("contacts").toString());
                }

                if (!item.isNull("comments")) {
                    values.put(FIELD_COMMENTS, item.getJSONArray("comments").toString());
                }

                if (!item.isNull("class")) {
                    values.put(FIELD_TYPE, item.getString("class"));
                }

                if (!item.isNull("due")) {
                    // due is parsed without the timezone, unlike completed, dtStamp and dtStart.
                    values.put(FIELD_DUE, DateUtils.parseDate(item.getString("due")));
                }

                if (!item.isNull("requestStatuses")) {
                    values.put(FIELD_REQUEST_STATUS, item.getString("requestStatuses"));
                }

                if (!item.isNull("dtStamp")) {
                    values.put(FIELD_DATE, DateUtils.parseDateWithZone(item.getString("dtStamp"), values.getAsString(FIELD_TIMEZONE)));
                }

                if (!item.isNull("dtStart")) {
                    values.put(FIELD_START, DateUtils.parseDateWithZone(item.getString("dtStart"), values.getAsString(FIELD_TIMEZONE)));
                }

                if (!item.isNull("duration")) {
                    // Duration text is converted by DateUtils.parseMillis.
                    values.put(FIELD_DURATION, DateUtils.parseMillis(item.getString("duration")));
                }

                // The key is added before the write, so it is listed even if the insert or update
                // below has no effect.
                idList.add(id);

                // Existence is checked by key and user only, not by calendar, through
                // SessionManager's readable database.
                cursor = SessionManager.getReadableDatabase().query(TABLE_NAME, new String[]{FIELD_ID, FIELD_USER_ID}, "_id = ? AND user_fk = ? ", new String[]{id, Long.toString(userId)},
                        null, null, null);
                boolean exists = false;
                if (cursor != null) {
                    exists = cursor.moveToFirst();
                }

                if (cursor != null) {
                    cursor.close();
                }

                // Only a new row receives the user and the key. An update leaves them as they are
                // and changes every calendar's row with this key for the user.
                if (!exists) {
                    values.put(FIELD_USER_ID, userId);
                    values.put(FIELD_ID, id);
                    db.insert(TABLE_NAME, null, values);
                } else {
                    db.update(TABLE_NAME, values, "_id = ? AND user_fk = ? ", new String[]{id, Long.toString(userId)});
                }
            }
        }
        return idList;
    }
}
