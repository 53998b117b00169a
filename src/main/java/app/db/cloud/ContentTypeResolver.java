/*
 * Maps a content type name plus a custom flag to a numeric id in a small lookup table. It looks up
 * an existing row first and inserts one when none is found.
 */
package app.db.cloud;

import android.content.ContentValues;
import android.database.Cursor;

import app.auth2.SessionManager;
import app.database.BaseTable;

import net.sqlcipher.database.SQLiteDatabase;

public class ContentTypeResolver extends BaseTable {

    public static final String TABLE_NAME = "tbl_content_type";

    public ContentTypeResolver() {
        super(TABLE_NAME);
    }

    public static synchronized void clearAll() {
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        resetSequence(TABLE_NAME);
    }

    @Override
    public String getCreateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME);
        sql.append(" (_id INTEGER NOT NULL,");
        sql.append("name TEXT NOT NULL,");
        sql.append("subtype INTEGER DEFAULT 0,");
        // Because UNIQUE(name, subtype) uses ON CONFLICT IGNORE, a second insert of the same pair
        // adds no row instead of failing.
        sql.append("PRIMARY KEY(_id),");
        sql.append("UNIQUE(name,subtype)");
        sql.append(" ON CONFLICT IGNORE);");
        return sql.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int v0, int v1) {
        super.onUpgrade(db, v0, v1);
    }

    /**
     * Reads through rdb and writes through wdb. custom is bound as the text "1" or "0", and SQLite
     * applies the subtype column's INTEGER affinity to it for the comparison. Only an id above 0
     * counts as found; otherwise the pair is inserted and wdb.insert's return value is handed
     * back.
     */
    public long findOrInsertContentType(
            SQLiteDatabase rdb, SQLiteDatabase wdb, String name, boolean custom) {
        Cursor cursor = rdb.rawQuery(
                "SELECT " + TABLE_NAME + "._id" +
                    " FROM " + TABLE_NAME +
                    " WHERE " + TABLE_NAME + ".name" + " = ?" +
                    " AND " + TABLE_NAME + ".subtype" + " = ?" +
                    " LIMIT 1;",
                            new String[] {name, (custom ? "1" : "0")});
        long id = -1L;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        id = cursor.getLong(0);
                    }
                }
            }
            cursor.close();
        }
        if (id > 0L) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("subtype", (custom ? 1 : 0));
        return wdb.insert(TABLE_NAME, null, values);
    }

}
