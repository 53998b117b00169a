/*
 * Stores a user's tag colours, one row per colour index, filled from server JSON and read back as
 * XwTagColor objects. syncFromJson upserts each entry with the sync's start time in timestamp.
 * deleteOlderThan removes a user's rows stamped before a given time, so passing that same start
 * time after a sync drops the colours the sync did not write. queryByUser reads the colours back
 * ordered by index.
 */
package app.db.cloud;

import android.content.ContentValues;

import app.auth2.SessionManager;
import app.database.BaseTable;

import de.almelor.project.android.xworks.components.cloud.cache.XwTagColor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagStore extends BaseTable {

    public static final String TABLE_NAME = "tbl_cloud_tag_color";

    public TagStore() {
        super(TABLE_NAME);
    }

    /**
     * A positive userId deletes only that user's rows. Zero or a negative id deletes every row and
     * also calls BaseTable.resetSequence.
     */
    public static synchronized void clearForUser(long userId) {
        if (userId > 0) {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            db.delete(TABLE_NAME, "user_fk = ?", new String[] {Long.toString(userId)});
        } else {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
            resetSequence(TABLE_NAME);
        }
    }

    @Override
    public String getCreateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME);
        // _id is not generated by SQLite on insert here, because syncFromJson writes the server's
        // colour index into it.
        sql.append(" (_id INTEGER NOT NULL,");
        sql.append("value TEXT NOT NULL,");
        sql.append("timestamp INTEGER DEFAULT 0,");
        sql.append("user_fk INTEGER,");
        sql.append("PRIMARY KEY(_id),");
        sql.append("FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE");
        sql.append(");");
        return sql.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int v0, int v1) {
        super.onUpgrade(db, v0, v1);
    }

    /**
     * Commits the delete on success; on an exception it prints the trace and endTransaction rolls
     * back. The comparison is strict, so rows stamped exactly timestamp are kept.
     */
    public final void deleteOlderThan(SQLiteDatabase db, long userId, long timestamp) {
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME,
                "user_fk = ? AND timestamp < ?",
                    new String[] {String.valueOf(userId), String.valueOf(timestamp)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns at most limit colours of the user in ascending index order. Each row is handed to
     * XwTagColor.readFromCursor starting at column 0, so that reader gets the columns in the
     * SELECT order written here.
     */
    public List queryByUser(SQLiteDatabase db, long userId, int limit) {
        List result = new ArrayList<XwTagColor>();
        Cursor cursor = db.rawQuery(
            "SELECT " +
                    TABLE_NAME + "._id" + ", " +
                    TABLE_NAME + ".value" + ", " +
                    TABLE_NAME + ".timestamp" + ", " +
                    TABLE_NAME + ".user_fk" +
                    " FROM " + TABLE_NAME +
            " WHERE " + TABLE_NAME + ".user_fk = ? " +
            " ORDER BY _id" +
            " LIMIT ? ",
                    new String[] {String.valueOf(userId),
                                  String.valueOf(limit)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwTagColor color = new XwTagColor();
                    color.readFromCursor(cursor, 0);
                    result.add(color);
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public final void syncFromJson(
            SQLiteDatabase wdb, JSONArray colors, long userId, long requestStart)
                throws JSONException {
        if (colors == null) {
            return;
        }
        for (int i = 0; i < colors.length(); i++) {
            JSONObject color = colors.getJSONObject(i);
            // optLong returns 0 when index is absent, so such an entry is stored under _id 0; only
            // a negative index is skipped.
            long id = color.optLong("index");
            if (id >= 0) {
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("user_fk", userId);
                values.put("timestamp", requestStart);
                // value is put only when colour is present and non-null, so an update with a null
                // colour keeps the stored value.
                if (!color.isNull("colour")) {
                    values.put("value", color.optString("colour", ""));
                }
                // The row is looked up by _id alone through SessionManager's readable database. If
                // found, it is updated with the same values; otherwise it is inserted with the
                // index as its key.
                boolean insertRecord = true;
                SQLiteDatabase rdb = SessionManager.getReadableDatabase();
                android.database.Cursor cursor = rdb.query(TABLE_NAME, new String[] {"_id"},
                                                  "_id = ?", new String[] {String.valueOf(id)},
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
                    wdb.insert(TABLE_NAME, null, values);
                } else {
                    wdb.update(TABLE_NAME, values,
                            "_id = ? ", new String[] {String.valueOf(id)});
                }
            }
        }
    }

}
