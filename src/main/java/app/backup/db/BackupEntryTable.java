/*
 * Stores per-user backup entries in one SQL table and reads, counts, inserts, updates and deletes
 * them. Most methods use a database handle passed in by the caller; deleteByUser instead gets its
 * own writable database from SessionManager. Rows are split by whether _id is empty: some queries
 * select only rows with an empty _id, others only rows with a non-empty one. A timestamp of 0
 * marks a step that has not happened. Insert, update and the list-based deletes each run in their
 * own transaction and report an SQLiteException as false or 0. Every read turns rows into
 * XwBackupEntry objects through readFromCursor.
 */
package app.backup.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

import de.almelor.project.android.xworks.components.backup.cache.XwBackupEntry;

import app.database.BaseTable;

import app.auth2.SessionManager;

import app.backup.BackupItem;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class BackupEntryTable extends BaseTable  {

    @Override
    public String getCreateSql() {
        // Rows are keyed by the triple (_id, remote_id, user_fk), so the same _id can occur once
        // per remote_id for a user. Deleting the referenced tbl_user row is declared to cascade to
        // these rows.
        return "CREATE TABLE tbl_backup_entry ("
                + "_id TEXT NOT NULL,"
                + "remote_id TEXT NOT NULL,"
                + "name TEXT,"
                + "remote_name TEXT,"
                + "upload_timestamp INTEGER DEFAULT 0,"
                + "download_timestamp INTEGER DEFAULT 0,"
                + "modified_timestamp INTEGER DEFAULT 0,"
                + "size INTEGER DEFAULT 0,"
                + "type TEXT,"
                + "path TEXT,"
                + "user_fk INTEGER NOT NULL,"
                + "PRIMARY KEY(_id,remote_id,user_fk),"
                + "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE);";
    }

    /**
     * The table name given to BaseTable must match the literal used in every query of this class.
     */
    public BackupEntryTable() {
        super("tbl_backup_entry");
    }

    /**
     * Removes every entry of the user, whatever its _id, without a transaction of its own. Being
     * static synchronized, two calls of this method never overlap, but the instance methods take
     * no such lock.
     */
    public synchronized static void deleteByUser(long userId) {
        SessionManager.getWritableDatabase().delete(
                "tbl_backup_entry",
                "user_fk = ?",
                new String[]{String.valueOf(userId)}
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Keeps only the remote-only rows whose remote_id is in the list. With an empty list the
     * clause becomes NOT IN (), which SQLite treats as true, so every empty-_id row of the user is
     * deleted.
     */
    public int deleteExceptRemoteIds(SQLiteDatabase db, List<String> remoteIds, long userId) {
        return deleteRemoteIds(db, remoteIds, userId, true);
    }

    // Only touches entries without a local id (remote-only entries).
    public int deleteRemoteIds(SQLiteDatabase db, List<String> ids, long userId, boolean not) {
        // Builds an inline literal list: for ids ["a1", "o'b"] the result is ('a1','o''b'), and
        // with not=true the filter reads remote_id NOT IN ('a1','o''b') AND user_fk = ? AND _id =
        // ''.
        StringBuilder stringBuilder = new StringBuilder();
        String delimiter = "";
        // A null element becomes the text 'null' through String.valueOf, so it matches a remote_id
        // holding that text.
        for(String id: ids){
            // quotes are doubled so an id cannot break out of the SQL string literal
            stringBuilder.append(delimiter).append("'" + String.valueOf(id).replace("'", "''") + "'");
            delimiter = ",";
        }
        String inStatement = "(" + stringBuilder.toString() + ")";
        int affectedRows = 0;

        try {
            db.beginTransaction();

            // Only the user id is bound as a parameter; the not flag chooses between IN and NOT
            // IN.
            affectedRows = db.delete(
                    "tbl_backup_entry",
                    "remote_id" + (not ? " NOT IN " : " IN ") + inStatement + " AND user_fk = ? AND _id = ''",
                    new String[] { String.valueOf(userId) }
            );

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            // Returning here still runs the finally block. Since setTransactionSuccessful was not
            // reached, endTransaction rolls the delete back and the caller sees 0.
            return 0;
        } finally {
            db.endTransaction();
        }

        return affectedRows;
    }

    /**
     * Mirrors deleteExceptRemoteIds for rows with a non-empty _id and matches on _id. An empty
     * list likewise deletes all such rows of the user.
     */
    public int deleteExceptIds(SQLiteDatabase db, List<String> ids, long userId) {
        return deleteIds(db, ids, userId, true);
    }

    // Only touches entries that have a local id.
    public int deleteIds(SQLiteDatabase db, List<String> ids, long userId, boolean not) {
        StringBuilder stringBuilder = new StringBuilder();
        String delimiter = "";
        for(String id: ids){
            // quotes are doubled so an id cannot break out of the SQL string literal
            stringBuilder.append(delimiter).append("'" + String.valueOf(id).replace("'", "''") + "'");
            delimiter = ",";
        }
        String inStatement = "(" + stringBuilder.toString() + ")";
        int affectedRows = 0;

        try {
            db.beginTransaction();

            // The _id != '' term keeps remote-only rows out. With ids ["x"] and not=false, every
            // row of this user with _id 'x' is removed, one per remote_id.
            affectedRows = db.delete(
                    "tbl_backup_entry",
                    "_id" + (not ? " NOT IN " : " IN ") + inStatement + " AND user_fk = ? AND _id != ''",
                    new String[] { String.valueOf(userId) }
            );

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            // As in deleteRemoteIds, the rollback happens in finally, so no partial delete
            // remains.
            return 0;
        } finally {
            db.endTransaction();
        }

        return affectedRows;
    }

    /**
     * Returns every row of the user as a new list, in whatever order SQLite yields. The list is
     * empty, never null, when nothing matches or rawQuery returns null.
     */
    public final List<XwBackupEntry> getAllByUser(SQLiteDatabase db, long userId) {
        String sql = "SELECT "
                + "tbl_backup_entry._id,"
                + "tbl_backup_entry.remote_id,"
                + "tbl_backup_entry.name,"
                + "tbl_backup_entry.remote_name,"
                + "tbl_backup_entry.upload_timestamp,"
                + "tbl_backup_entry.download_timestamp,"
                + "tbl_backup_entry.modified_timestamp,"
                + "tbl_backup_entry.size,"
                + "tbl_backup_entry.type,"
                + "tbl_backup_entry.path,"
                + "tbl_backup_entry.user_fk"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ?;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        List<XwBackupEntry> entries = new ArrayList<XwBackupEntry>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                XwBackupEntry entry = new XwBackupEntry();
                // The select list is written in table column order and readFromCursor gets start
                // index 0, so reordering these columns changes what it reads.
                entry.readFromCursor(cursor, 0);
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return entries;
    }

    /**
     * Looks up by the entry's user_fk and _id only. Since remote_id is part of the key, several
     * rows can match and only the first one returned is used. Returns null when none match.
     */
    public final XwBackupEntry findById(SQLiteDatabase db, XwBackupEntry entry) {
        String sql = "SELECT "
                + "tbl_backup_entry._id,"
                + "tbl_backup_entry.remote_id,"
                + "tbl_backup_entry.name,"
                + "tbl_backup_entry.remote_name,"
                + "tbl_backup_entry.upload_timestamp,"
                + "tbl_backup_entry.download_timestamp,"
                + "tbl_backup_entry.modified_timestamp,"
                + "tbl_backup_entry.size,"
                + "tbl_backup_entry.type,"
                + "tbl_backup_entry.path,"
                + "tbl_backup_entry.user_fk"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ? AND tbl_backup_entry._id = ?;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(entry.getUserFk()), entry.getId()});
        XwBackupEntry foundEntry = null;
        if (cursor != null && cursor.moveToFirst()) {
            foundEntry = new XwBackupEntry();
            foundEntry.readFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return foundEntry;
    }

    /**
     * Matches only rows with download_timestamp above 0. A row with this remote_id whose timestamp
     * is still 0 yields null.
     */
    public final XwBackupEntry findByRemoteId(SQLiteDatabase db, long userId, String remoteId) {
        String sql = "SELECT "
                + "tbl_backup_entry._id,"
                + "tbl_backup_entry.remote_id,"
                + "tbl_backup_entry.name,"
                + "tbl_backup_entry.remote_name,"
                + "tbl_backup_entry.upload_timestamp,"
                + "tbl_backup_entry.download_timestamp,"
                + "tbl_backup_entry.modified_timestamp,"
                + "tbl_backup_entry.size,"
                + "tbl_backup_entry.type,"
                + "tbl_backup_entry.path,"
                + "tbl_backup_entry.user_fk"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ? AND tbl_backup_entry.remote_id = ? AND tbl_backup_entry.download_timestamp > 0;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), remoteId});
        XwBackupEntry foundEntry = null;
        if (cursor != null && cursor.moveToFirst()) {
            foundEntry = new XwBackupEntry();
            foundEntry.readFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return foundEntry;
    }

    // Returns {entries neither uploaded nor downloaded, all entries}, both limited to entries with a local id.
    public final int[] countByUser(SQLiteDatabase db, long userId, BackupItem.MediaType... types) {
        // With two types named A and B the list becomes ('A','B'). Enum names are inlined as
        // written, so they have to equal the strings stored in the type column.
        StringBuilder stringBuilder = new StringBuilder();
        String delimiter = "";
        for(BackupItem.MediaType type: types){
            stringBuilder.append(delimiter).append("'" + type.name() + "'");
            delimiter = ",";
        }
        String inStatement = "(" + stringBuilder.toString() + ")";

        // COUNT(_id) combined with _id != '' leaves out remote-only rows. For example, 5 local
        // rows of which 2 have an upload or download timestamp give {3, 5}.
        String sql = "SELECT COUNT(tbl_backup_entry._id) as count"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ?"
                + (types.length == 0 ? "" : " AND tbl_backup_entry.type IN " + inStatement)
                + " AND tbl_backup_entry.upload_timestamp = 0"
                + " AND tbl_backup_entry.download_timestamp = 0"
                + " AND tbl_backup_entry._id != '';";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        int countUnsent = 0;
        if (cursor != null && cursor.moveToFirst()) {
            countUnsent = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Reuses inStatement, so both counts cover the same types, and drops only the two
        // timestamp terms.
        sql = "SELECT COUNT(tbl_backup_entry._id) as count"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ?"
                + (types.length == 0 ? "" : " AND tbl_backup_entry.type IN " + inStatement)
                + " AND tbl_backup_entry._id != '';";

        cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        int countAll = 0;
        if (cursor != null && cursor.moveToFirst()) {
            countAll = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return new int[]{countUnsent, countAll};
    }

    /**
     * Picks the single empty-_id row with download_timestamp 0 and the greatest
     * modified_timestamp, optionally limited to the given types. Returns null if there is none.
     */
    public final XwBackupEntry findLatestLocalOnly(SQLiteDatabase db, long userId, BackupItem.MediaType... types) {
        StringBuilder stringBuilder = new StringBuilder();
        String delimiter = "";
        for(BackupItem.MediaType type: types){
            stringBuilder.append(delimiter).append("'" + type.name() + "'");
            delimiter = ",";
        }
        // Here an empty type array gives an empty string, and that emptiness decides whether the
        // IN term is added.
        String inStatement = types.length == 0 ? "" : "(" + stringBuilder.toString() + ")";

        String sql = "SELECT "
                + "tbl_backup_entry._id,"
                + "tbl_backup_entry.remote_id,"
                + "tbl_backup_entry.name,"
                + "tbl_backup_entry.remote_name,"
                + "tbl_backup_entry.upload_timestamp,"
                + "tbl_backup_entry.download_timestamp,"
                + "tbl_backup_entry.modified_timestamp,"
                + "tbl_backup_entry.size,"
                + "tbl_backup_entry.type,"
                + "tbl_backup_entry.path,"
                + "tbl_backup_entry.user_fk"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ?"
                + (inStatement.isEmpty() ? "" : " AND tbl_backup_entry.type IN " + inStatement)
                + " AND tbl_backup_entry.download_timestamp = 0"
                + " AND tbl_backup_entry._id = ''"
                + " ORDER BY tbl_backup_entry.modified_timestamp DESC"
                + " LIMIT 1;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        XwBackupEntry foundEntry = null;
        if (cursor != null && cursor.moveToFirst()) {
            foundEntry = new XwBackupEntry();
            foundEntry.readFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return foundEntry;
    }

    /**
     * Counterpart for rows with a non-empty _id and upload_timestamp 0. Unlike the unsent count in
     * countByUser, download_timestamp is not checked.
     */
    public final XwBackupEntry findLatestNotUploaded(SQLiteDatabase db, long userId, BackupItem.MediaType... types) {
        StringBuilder stringBuilder = new StringBuilder();
        String delimiter = "";
        for(BackupItem.MediaType type: types){
            stringBuilder.append(delimiter).append("'" + type.name() + "'");
            delimiter = ",";
        }
        String inStatement = types.length == 0 ? "" : "(" + stringBuilder.toString() + ")";

        String sql = "SELECT "
                + "tbl_backup_entry._id,"
                + "tbl_backup_entry.remote_id,"
                + "tbl_backup_entry.name,"
                + "tbl_backup_entry.remote_name,"
                + "tbl_backup_entry.upload_timestamp,"
                + "tbl_backup_entry.download_timestamp,"
                + "tbl_backup_entry.modified_timestamp,"
                + "tbl_backup_entry.size,"
                + "tbl_backup_entry.type,"
                + "tbl_backup_entry.path,"
                + "tbl_backup_entry.user_fk"
                + " FROM tbl_backup_entry"
                + " WHERE tbl_backup_entry.user_fk = ?"
                + (inStatement.isEmpty() ? "" : " AND tbl_backup_entry.type IN " + inStatement)
                + " AND tbl_backup_entry.upload_timestamp = 0"
                + " AND tbl_backup_entry._id != ''"
                + " ORDER BY tbl_backup_entry.modified_timestamp DESC"
                + " LIMIT 1;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        XwBackupEntry foundEntry = null;
        if (cursor != null && cursor.moveToFirst()) {
            foundEntry = new XwBackupEntry();
            foundEntry.readFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return foundEntry;
    }

    /**
     * Returns false, after rolling back in finally, when insertOrThrow raises an SQLiteException.
     * Otherwise it returns true.
     */
    public boolean insert(SQLiteDatabase db, XwBackupEntry entry) {
        ContentValues values = entry.toContentValues();

        try {
            db.beginTransaction();
            db.insertOrThrow("tbl_backup_entry", null, values);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Same as updateWithMode with options 0.
     */
    public boolean update(SQLiteDatabase db, XwBackupEntry entry) {
        return updateWithMode(db, entry, 0);
    }

    /**
     * The options value goes to toContentValuesWithOptions, which decides the columns written. The
     * filter matches only _id and user_fk, so every remote_id row sharing that _id is updated.
     * CONFLICT_IGNORE skips a conflicting row instead of failing. True means no SQLiteException
     * occurred, even when no row matched.
     */
    public boolean updateWithMode(SQLiteDatabase db, XwBackupEntry entry, int options) {
        ContentValues values = entry.toContentValuesWithOptions(options);

        try {
            db.beginTransaction();
            db.updateWithOnConflict("tbl_backup_entry", values, "_id = ? AND user_fk = ?", new String[]{entry.getId(), String.valueOf(entry.getUserFk())}, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

}
