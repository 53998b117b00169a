/*
 * Keeps a local table of cloud events per cloud folder, filled from server JSON and read back as
 * XwCloudEvent objects. syncFromJson upserts each usable event keyed by its eventId and stamps it
 * with the sync's start time in the timestamp column. deleteOlderThan removes a folder's rows
 * stamped before a given time, so calling it with that same start time after a sync drops the
 * events the sync did not write. queryByFolder returns a folder's newest rows first, and clearAll
 * empties the table.
 */
package app.db.cloud;

import android.content.ContentValues;

import app.auth2.SessionManager;
import app.database.BaseTable;
import app.util2.DateUtils;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudEvent;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudEventTable extends BaseTable {

    public static final String TABLE_NAME = "tbl_cloud_event";

    public CloudEventTable() {
        super(TABLE_NAME);
    }

    /**
     * Deletes all rows with no WHERE clause and then calls BaseTable.resetSequence; because it is
     * static synchronized, concurrent calls run one after another on the class lock.
     */
    public static synchronized void clearAll(long userId) {
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        resetSequence(TABLE_NAME);
    }

    @Override
    public String getCreateSql() {
        // _id holds the text eventId from the server and is the only key. priority, status,
        // timestamp and type fall back to 0 when an insert omits them, which syncFromJson does
        // whenever the JSON field is null or missing.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME);
        sql.append(" (_id TEXT NOT NULL,");
        sql.append("author_email TEXT,");
        sql.append("author_last_name TEXT,");
        sql.append("author_first_name TEXT,");
        sql.append("date_created INTEGER,");
        sql.append("date_modified INTEGER,");
        sql.append("info TEXT,");
        sql.append("priority INTEGER DEFAULT 0,");
        sql.append("status INTEGER DEFAULT 0,");
        sql.append("timestamp INTEGER DEFAULT 0,");
        sql.append("type INTEGER DEFAULT 0,");
        sql.append("folder_ref_cloud TEXT,");
        sql.append("PRIMARY KEY(_id));");
        return sql.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int v0, int v1) {
        super.onUpgrade(db, v0, v1);
    }

    /**
     * The delete runs in its own transaction and is committed only on success. Any exception is
     * printed and swallowed, and endTransaction without setTransactionSuccessful then rolls the
     * delete back. The comparison is strict: after a sync stamped 5000, a call with 5000 keeps
     * those rows and removes rows stamped 4000.
     */
    public final void deleteOlderThan(SQLiteDatabase db, String folderRef, long timestamp) {
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME,
                        "folder_ref_cloud = ? AND timestamp < ?",
                                new String[] {folderRef, String.valueOf(timestamp)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns up to limit events of one folder, newest sync stamp first, then newest date_created,
     * then highest _id, so rows with equal stamps still come back in a fixed order. Each row goes
     * to XwCloudEvent.readFromCursor starting at column 0, so that reader gets the columns in the
     * SELECT order written here. An empty result gives an empty list.
     */
    public List queryByFolder(SQLiteDatabase db, String folderRef, int limit) {
        List result = new ArrayList<XwCloudEvent>();
        Cursor cursor = db.rawQuery(
            "SELECT " +
                    TABLE_NAME + "._id" + ", " +
                    TABLE_NAME + ".author_email" + ", " +
                    TABLE_NAME + ".author_last_name" + ", " +
                    TABLE_NAME + ".author_first_name" + ", " +
                    TABLE_NAME + ".date_created" + ", " +
                    TABLE_NAME + ".date_modified" + ", " +
                    TABLE_NAME + ".info" + ", " +
                    TABLE_NAME + ".priority" + ", " +
                    TABLE_NAME + ".status" + ", " +
                    TABLE_NAME + ".timestamp" + ", " +
                    TABLE_NAME + ".type" + ", " +
                    TABLE_NAME + ".folder_ref_cloud" +
            " FROM " + TABLE_NAME +
            " WHERE " + TABLE_NAME + ".folder_ref_cloud = ? " +
            " ORDER BY timestamp DESC, date_created DESC, _id DESC" +
            " LIMIT ? ",
                    new String[] {folderRef, String.valueOf(limit)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwCloudEvent event = new XwCloudEvent();
                    event.readFromCursor(cursor, 0);
                    result.add(event);
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Walks the array in order and skips an entry unless it has an eventLog object that holds an
     * event object and a non-empty eventId. Only fields that are present and non-null are put, so
     * an update leaves the columns of missing fields as they were. A JSONException from a
     * non-object array element propagates, and rows already written for earlier entries are not
     * undone here.
     */
    public final void syncFromJson(
            SQLiteDatabase wdb, JSONArray events,
                String folderId, long requestStart)
                    throws JSONException {
        if (events == null) {
            return;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.getJSONObject(i);
            // optString gives an empty string when description is absent, so info is stored as ""
            // rather than left NULL.
            String info = item.optString("description");
            JSONObject eventLog = item.optJSONObject("eventLog");
            if (eventLog != null) {
                String eventId = eventLog.optString("eventId");
                JSONObject event = eventLog.optJSONObject("event");
                if (event != null) {
                    if (!eventId.isEmpty()) {
                        ContentValues values = new ContentValues();
                        values.put("folder_ref_cloud", folderId);
                        values.put("info", info);
                        // Every row this sync touches gets requestStart, the value deleteOlderThan
                        // later compares against.
                        values.put("timestamp", requestStart);
                        if (!eventLog.isNull("customerDetails")) {
                            values.put("author_email",
                                eventLog.optJSONObject("customerDetails")
                                        .optString("mailAddress", null));
                            // author_first_name receives the first and last name joined by one
                            // space, and a missing part becomes an empty string; for example, only
                            // firstName "Ann" gives "Ann ".
                            values.put("author_first_name",
                                     String.format("%s %s", eventLog.optJSONObject("customerDetails")
                                                .optString("firstName", ""),
                                                    eventLog.optJSONObject("customerDetails")
                                                        .optString("lastName", "")));
                        }
                        if (!eventLog.isNull("eventPrio")) {
                            values.put("priority", eventLog.optInt("eventPrio", 0));
                        }
                        if (!eventLog.isNull("status")) {
                            values.put("status", eventLog.optInt("status", 0));
                        }
                        if (!eventLog.isNull("modifiedDate")) {
                            values.put("date_modified", DateUtils
                                    .parseDate(eventLog.getString("modifiedDate")));
                        }
                        if (!event.isNull("type")) {
                            values.put("type", event.optString("type", null));
                        }
                        if (!event.isNull("timestamp")) {
                            values.put("date_created", DateUtils
                                    .parseDate(event.getString("timestamp")));
                        }
                        // The event's users go into author_last_name as "first last" pairs joined
                        // by semicolons, so two users give "Ann Lee;Bo Chan". An empty array
                        // stores an empty string.
                        if (!event.isNull("users")) {
                            JSONArray users = event.optJSONArray("users");
                            if (users != null) {
                                StringBuilder sb = new StringBuilder();
                                for (int j = 0; j < users.length(); j++) {
                                    JSONObject user = users.getJSONObject(j);
                                    String author = null;
                                    if (j > 0) {
                                        sb.append(";");
                                    }
                                    author = String.format("%s %s", user.optString("firstName", ""),
                                        user.optString("lastName", ""));
                                    sb.append(author);
                                }
                                values.put("author_last_name", sb.toString());
                            }
                        }
                        // Existence is checked through SessionManager's readable database rather
                        // than wdb, and the cursor is closed before writing. A found eventId
                        // updates that row; otherwise _id is added to the values and a new row is
                        // inserted.
                        boolean insertRecord = true;
                        SQLiteDatabase rdb = SessionManager.getReadableDatabase();
                        android.database.Cursor cursor = rdb.query(TABLE_NAME, new String[] {"_id"},
                                                          "_id = ?", new String[] {eventId},
                                                                    null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                insertRecord = false;
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (insertRecord) {
                            values.put("_id", eventId);
                            wdb.insert(TABLE_NAME, null, values);
                        } else {
                            wdb.update(TABLE_NAME, values,
                                       "_id = ? ", new String[] {eventId});

                        }
                    }
                }
            }
        }
    }

}
