/*
 * Keeps calendar events per user in the tbl_calendar_event table. saveEventsFromJson maps each
 * JSON event onto columns and builds a row key of "eventId#start", or the uid when there is no
 * start. It inserts the row or updates it for the user, then returns the keys in input order.
 * deleteStaleEvents can take that key list to drop rows in a date range that were not in the save,
 * or to drop exactly the listed rows. Existence checks read through SessionManager's readable
 * database, while writes go to the database passed in.
 */
package app.calendar.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;

import app.core.AppLog;
import app.database.BaseTable;
import app.auth2.SessionManager;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventTable extends BaseTable {

    //
    // static
    //
    public static synchronized void deleteForUser(long userId) {
        // A positive id removes only that user's rows. Zero or a negative id clears the whole
        // table and resets its sequence.
        if (userId > 0)
        {
            SessionManager.getWritableDatabase().delete("tbl_calendar_event","user_fk = ?", new String[]{Long.toString(userId)});
        } else {
            SessionManager.getWritableDatabase().delete("tbl_calendar_event",null,null);
            BaseTable.resetSequence("tbl_calendar_event");
        }
    }

    /**
     * constructor
     */
    public CalendarEventTable() {
        super("tbl_calendar_event");
    }

    /**
     * @return sql statement for table creation
     */
    @Override
    public String getCreateSql() {
        // _id holds the string key built in saveEventsFromJson. The composite primary key lets the
        // same key exist under another calendar or user. List-valued fields are stored as JSON
        // text, and date fields as INTEGER values from DateUtils.
        return "CREATE TABLE tbl_calendar_event (" +
                "_id TEXT NOT NULL," +
                "uid TEXT NOT NULL," +
                "event_id INTEGER NOT NULL," +
                "user_fk INTEGER NOT NULL," +
                "calendar_fk INTEGER NOT NULL," +

                "state TEXT," +
                "type TEXT," +
                "timezone TEXT," +
                "status TEXT," +

                "description TEXT," +
                "summary TEXT," +
                "organizer TEXT," +
                "location TEXT," +

                "private INTEGER DEFAULT 0," +
                "priority INTEGER," +
                "v_event TEXT," +
                "creator INTEGER," +
                "modifier INTEGER," +

                "date INTEGER," +
                "start INTEGER," +
                "end INTEGER," +
                "duration INTEGER," +

                "categories TEXT," +
                "created INTEGER," +
                "modified INTEGER," +
                "attendees TEXT," +
                "recurrence_dates TEXT," +
                "recurrence_rules TEXT," +
                "recurrence_exceptions TEXT," +
                "recurrence_index INTEGER," +
                "recurrence_id TEXT," +
                "alarms TEXT," +
                "resources TEXT," +
                "relationships TEXT," +

                "comments TEXT," +
                "geo_position TEXT," +
                "attachments TEXT," +
                "time_transparency TEXT," +
                "cal_file_id TEXT," +
                "url TEXT," +
                "event_ref TEXT," +

                "PRIMARY KEY (_id,calendar_fk,user_fk)," +
                "FOREIGN KEY (calendar_fk) REFERENCES tbl_calendar(_id) ON DELETE CASCADE,"+
                "FOREIGN KEY (user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE"+
                ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
        // Only delegates, so schema changes across versions are whatever BaseTable does for this
        // table.
        super.onUpgrade(_db, _oldVersion, _newVersion);
    }

    /**
     * delete the event record with the given key
     * @param _context
     * @param _db
     * @param _id
     */
    public final void deleteById(Context _context, SQLiteDatabase _db, String _id) {

        // Matches on _id alone, so the row with this key is removed for every user and calendar
        // that has it.
        _db.delete("tbl_calendar_event", "_id = ?",new String[]{_id});
    }

    /**
     * delete a user's events: with bounds, those in the date range whose keys are not given,
     * otherwise those whose keys are given
     * @return nothing
     */
    public final void deleteStaleEvents(
            Context _context,
            SQLiteDatabase _db,
            boolean _isBounds,
            long _userId,
            List _keys,
            long _minDate,
            long _maxDate) {

        // Builds one "?" per key, so keys a, b, c give "?,?,?" and the args "a","b","c". Each key
        // is turned into a string with String.valueOf so it can be bound.
        StringBuilder tmpPlaceholders = new StringBuilder();
        List<String> tmpKeyArgs = new ArrayList<String>();
        for (Object tmpKey : _keys) {
            if (tmpPlaceholders.length() > 0) {
                tmpPlaceholders.append(",");
            }
            tmpPlaceholders.append("?");
            tmpKeyArgs.add(String.valueOf(tmpKey));
        }
        try {

            int tmpNumRecords = 0;
            if (_isBounds) {

                // Argument order must follow the placeholders: user, min date, max date, then the
                // keys.
                List<String> tmpArgs = new ArrayList<String>();
                tmpArgs.add(Long.toString(_userId));
                tmpArgs.add(Long.toString(_minDate));
                tmpArgs.add(Long.toString(_maxDate));
                tmpArgs.addAll(tmpKeyArgs);
                // Removes the user's rows lying wholly inside the range, with start at or after
                // min and end at or before max, whose _id is not among the keys. Rows with a NULL
                // start or end fail the comparisons and are kept.
                tmpNumRecords = _db.delete(
                        "tbl_calendar_event",
                        "user_fk = ? AND start >= ? AND end <= ? AND _id"+ String.format(" NOT IN (%s) ", tmpPlaceholders),
                        tmpArgs.toArray(new String[tmpArgs.size()]));

            } else {
                List<String> tmpArgs = new ArrayList<String>();
                tmpArgs.add(Long.toString(_userId));
                tmpArgs.addAll(tmpKeyArgs);
                // Without bounds, the list names the rows to delete rather than the ones to keep.
                tmpNumRecords = _db.delete(
                        "tbl_calendar_event",
                        "user_fk = ? AND _id"+ String.format(" IN (%s) ", tmpPlaceholders),
                        tmpArgs.toArray(new String[tmpArgs.size()]));
            }

            AppLog.logDebug(
                    XwCalendar.class,
                    String.format(
                            "Deleted %d events",
                            tmpNumRecords));

        } catch (Exception ex) {
            // Failures are only printed, so the caller cannot tell whether anything was deleted.
            ex.printStackTrace();
        }
    }

    /**
     * insert, or update if there exists a record with same key
     * @param _source JSONArray
     * @return affected records' keys
     */
    public final List saveEventsFromJson(
            Context _context,
            SQLiteDatabase _db,
            JSONArray _source,
            long _userId) throws JSONException {

        List tmpList = null;
        // A null array gives an empty key list.
        if (_source == null) {
            return new ArrayList();
        } else {
            tmpList = new ArrayList();
        }

        // store events
        for (int i = 0; i < _source.length(); i++) {
            JSONObject tmpObject = _source.getJSONObject(i);
            // A missing eventId becomes 0, and the check below then skips the whole object.
            // Skipped objects add no key to the result.
            long tmpEventId = tmpObject.optLong("eventId",0);
            String uid = tmpObject.optString("uid",null);
            // The key starts as the uid and is replaced by "eventId#start" once dtStart is read.
            String tmpCalendarEventId = uid;

            if (tmpEventId>0) {

                ContentValues tmpEventValues = new ContentValues();

                tmpEventValues.put("uid",uid);
                tmpEventValues.put("event_id",tmpEventId);
                // Absent flags and ids are stored as 0 rather than left out.
                tmpEventValues.put("private", tmpObject.optInt("private", 0));
                tmpEventValues.put("status", tmpObject.optInt("status", 0));
                tmpEventValues.put("priority", tmpObject.optInt("priority", 0));
                tmpEventValues.put("creator", tmpObject.optLong("creator", 0));

                tmpEventValues.put("modifier", tmpObject.optLong("modifier", 0));

                // isNull is true both for a missing key and for JSON null. Such columns are not
                // put at all, so on update they keep their stored values.
                if (!tmpObject.isNull("calendarId"))
                    tmpEventValues.put("calendar_fk", tmpObject.getLong("calendarId"));

                if (!tmpObject.isNull("eventType"))
                    tmpEventValues.put("type", tmpObject.getString("eventType"));

                if (!tmpObject.isNull("eventState"))
                    tmpEventValues.put("state", tmpObject.getString("eventState"));

                if (!tmpObject.isNull("organizer"))
                    tmpEventValues.put("organizer", tmpObject.getString("organizer"));

                if (!tmpObject.isNull("url"))
                    tmpEventValues.put("url", tmpObject.getString("url"));

                if (!tmpObject.isNull("summary"))
                    tmpEventValues.put("summary", tmpObject.getString("summary"));

                if (!tmpObject.isNull("description"))
                    tmpEventValues.put("description", tmpObject.getString("description"));

                // Arrays are stored as their compact JSON text.
                if (!tmpObject.isNull("categories"))
                    tmpEventValues.put("categories", tmpObject.getJSONArray("categories").toString());

                if (!tmpObject.isNull("attendeeList"))
                    tmpEventValues.put("attendees", tmpObject.getJSONArray("attendeeList").toString());

                if (!tmpObject.isNull("comments"))
                    tmpEventValues.put("comments", tmpObject.getJSONArray("comments").toString());

                if (!tmpObject.isNull("attachments")) {
                    tmpEventValues.put("attachments", tmpObject.getJSONArray("attachments").toString());
                    // Logs the attachment array indented by two spaces per level.
                    AppLog.logDebugMessage(tmpObject.getJSONArray("attachments").toString(2));
                }

                // The JSON key is spelled "ressources" and lands in the resources column.
                if (!tmpObject.isNull("ressources"))
                    tmpEventValues.put("resources", tmpObject.getJSONArray("ressources").toString());

                if (!tmpObject.isNull("relatedTo"))
                    tmpEventValues.put("relationships", tmpObject.getJSONArray("relatedTo").toString());

                if (!tmpObject.isNull("alarms"))
                    tmpEventValues.put("alarms", tmpObject.getJSONArray("alarms").toString());

                if (!tmpObject.isNull("creationDate")) {
                    tmpEventValues.put("created", DateUtils.parseDate(tmpObject.getString("creationDate")));
                }

                if (!tmpObject.isNull("modifiedDate")) {
                    tmpEventValues.put("modified", DateUtils.parseDate(tmpObject.getString("modifiedDate")));
                }

                if (!tmpObject.isNull("location")) {
                    tmpEventValues.put("location", tmpObject.getString("location"));
                }

                // TODO geo position
                // TODO v event

                tmpObject.isNull("vEvent");
                if (!tmpObject.isNull("iCalFileId")) {
                    tmpEventValues.put("cal_file_id", tmpObject.getString("iCalFileId"));
                }

                // recurrence_id is filled from dtStart only when recurrenceId is missing or null.
                // Otherwise the column is not touched.
                if (tmpObject.isNull("recurrenceId") && !tmpObject.isNull("dtStart")) {
                    tmpEventValues.put("recurrence_id", tmpObject.getString("dtStart"));
                }
                if (!tmpObject.isNull("recurrenceRules")) {
                    tmpEventValues.put("recurrence_rules", tmpObject.getJSONArray("recurrenceRules").toString());
                }

                if (!tmpObject.isNull("recurrenceDates")) {
                    tmpEventValues.put("recurrence_dates", tmpObject.getJSONArray("recurrenceDates").toString());
                }
                if (!tmpObject.isNull("exceptionDates")) {
                    tmpEventValues.put("recurrence_exceptions", tmpObject.getJSONArray("exceptionDates").toString());
                }
                // sequenceNumber is stored as recurrence_index.
                if (!tmpObject.isNull("sequenceNumber"))
                    tmpEventValues.put("recurrence_index", tmpObject.getInt("sequenceNumber"));

                if (!tmpObject.isNull("referenceEventId")) {
                    tmpEventValues.put("event_ref", tmpObject.getInt("referenceEventId"));
                }

                // The timezone must be put before the three date fields, because each parse reads
                // it back from these values. If tzId is absent, getAsString yields null.
                if (!tmpObject.isNull("tzId")) {
                    tmpEventValues.put("timezone", tmpObject.getString("tzId"));
                }

                if (!tmpObject.isNull("timeTransparency"))
                    tmpEventValues.put("time_transparency", tmpObject.getString("timeTransparency"));

                if (!tmpObject.isNull("dtStamp")) {
                    tmpEventValues.put("date", DateUtils.parseDateWithZone(tmpObject.getString("dtStamp"),tmpEventValues.getAsString("timezone")));
                }
                if (!tmpObject.isNull("dtStart")) {
                    // start is stored first so that the key below can read it back as a long.
                    tmpEventValues.put("start", DateUtils.parseDateWithZone(tmpObject.getString("dtStart"),tmpEventValues.getAsString("timezone")));
                    // For eventId 42 and a parsed start of 5000 the key is "42#5000", so each
                    // dated instance of one event gets its own row.
                    tmpCalendarEventId = String.format( Locale.getDefault(), "%d#%d", tmpEventId,tmpEventValues.getAsLong("start"));
                    AppLog.logDebug(
                            XwCalendar.class,
                            String.format("instance date: %s", tmpObject.getString("dtStart")));
                }

                if (!tmpObject.isNull("dtEnd")) {
                    tmpEventValues.put("end", DateUtils.parseDateWithZone(tmpObject.getString("dtEnd"),tmpEventValues.getAsString("timezone")));
                }

                // The key is added whether the row ends up inserted or updated.
                tmpList.add(tmpCalendarEventId);

                // Looks the row up by key and user only, through the session's readable database
                // rather than _db.
                Cursor tmpCursor = SessionManager.getReadableDatabase().query(
                        "tbl_calendar_event",
                        new String[]{
                                "_id",
                                "user_fk"
                        },
                        "_id = ? AND user_fk = ? ",
                        new String[] {
                                tmpCalendarEventId,
                                Long.toString(_userId)
                        },
                        null, null, null);

                // moveToFirst is true only when a matching row exists. The cursor is closed right
                // after, since only existence is needed.
                boolean tmpExists = (tmpCursor != null && tmpCursor.moveToFirst());
                if (tmpCursor!=null) {
                    tmpCursor.close();
                }

                if (!tmpExists) {

                    // user_fk and _id are set only for inserts; an update finds the row by these
                    // same values instead.
                    tmpEventValues.put("user_fk", _userId);
                    tmpEventValues.put("_id", tmpCalendarEventId);

                    _db.insert("tbl_calendar_event", null, tmpEventValues);
                    AppLog.logDebug(
                            XwCalendar.class,
                            String.format(
                                    "insert %s (%s), tz=%s",
                                    tmpCalendarEventId,
                                    tmpEventValues.getAsString("summary"),
                                    tmpEventValues.getAsString("timezone")
                            ));

                } else {
                    _db.update(
                            "tbl_calendar_event",
                            tmpEventValues,
                            "_id = ? AND user_fk = ? ",
                            new String[]{
                                    tmpCalendarEventId,
                                    Long.toString(_userId)
                            });
                    AppLog.logDebug(
                            XwCalendar.class,
                            String.format(
                                    "update %s (%s), tz=%s",
                                    tmpCalendarEventId,
                                    tmpEventValues.getAsString("summary"),
                                    tmpEventValues.getAsString("timezone")
                            ));
                }


                //
                // copy description, categories and attachments to all instances of this event
                //
                ContentValues tmpUpdate = new ContentValues();
                // Writes these three columns to every row of the user with this event_id,
                // including other instances with different keys. A field absent from this object
                // is written as null and so clears that column on all of them.
                tmpUpdate.put("description",tmpEventValues.getAsString("description"));
                tmpUpdate.put("categories",tmpEventValues.getAsString("categories"));
                tmpUpdate.put("attachments",tmpEventValues.getAsString("attachments"));
                _db.update(
                        "tbl_calendar_event",
                        tmpUpdate,
                        "event_id = ? AND user_fk = ? ",
                        new String[]{
                                Long.toString(tmpEventId),
                                Long.toString(_userId)
                        });

            }
        }

        // The list can be passed to deleteStaleEvents as the keys to keep or to remove.
        return tmpList;
    }
}
