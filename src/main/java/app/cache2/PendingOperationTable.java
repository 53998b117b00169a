/*
 * Stores queued operations for each user in tbl_pending_operation, and lets callers add, pick,
 * count, flag and remove them. upsert merges rows by operation type plus url_params.
 * findNextOperation picks one row for a user, type and batch flag, and setBatch changes that flag.
 * The delete methods remove rows by id, by user or all at once. The instance write methods run
 * their change in a transaction on the database passed in, and turn an SQLiteException into a
 * false return.
 */
package app.cache2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import de.almelor.project.android.xworks.components.xmodular.cache.XwPendingOperation;

import net.sqlcipher.database.SQLiteDatabase;

import app.auth2.SessionManager;
import app.database.BaseTable;

public class PendingOperationTable extends BaseTable
{
    public PendingOperationTable()
    {
        super("tbl_pending_operation");
    }

    /**
     * Static and synchronized; it uses the session's writable database rather than a database
     * passed in. A positive userId deletes only that user's rows. Zero or a negative id deletes
     * every row, and only that path calls resetSequence.
     */
    public static synchronized void deleteByUser(long userId)
    {
        if (userId > 0)
        {
            SessionManager.getWritableDatabase().delete("tbl_pending_operation",
                                                "user_fk = ?",
                                                new String[]{Long.toString(userId)});
        }
        else
        {
            SessionManager.getWritableDatabase().delete("tbl_pending_operation", null, null);

            resetSequence("tbl_pending_operation");
        }
    }

    @Override
    public String getCreateSql()
    {
        // _id is an INTEGER column that is the sole primary key, so SQLite treats it as the rowid
        // and assigns it on insert. Both foreign keys cascade: when SQLite enforces foreign keys,
        // deleting a user or a module also deletes its pending rows.
        return "CREATE TABLE tbl_pending_operation ("
                + "_id INTEGER NOT NULL,"
                + "user_fk INTEGER NOT NULL,"
                + "module_fk INTEGER,"
                + "operation INTEGER NOT NULL,"
                + "item_cloud_ref TEXT,"
                + "item_internal_ref INTEGER,"
                + "url_params TEXT,"
                + "json_body TEXT,"
                + "file_path TEXT,"
                + "timestamp INTEGER DEFAULT 0,"
                + "priority INTEGER DEFAULT 0, "
                + "is_batch INTEGER DEFAULT 0, "
                + "PRIMARY KEY (" + "_id" + "),"
                + "FOREIGN KEY (" + "user_fk" + ") " + "REFERENCES " + "tbl_user" + "(" + "_id" + ") " + "ON DELETE CASCADE" + ","
                + "FOREIGN KEY (" + "module_fk" + ") " + "REFERENCES " + "tbl_module" + "(" + "_id" + ") " + "ON DELETE CASCADE"
                + ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion)
    {
        super.onUpgrade(db,
                        oldVersion,
                        newVersion);
    }

    /**
     * Counts one user's rows for an operation type and batch flag. The flag is bound as 1 or 0
     * because is_batch holds integers. Returns 0 when the cursor is null or empty.
     */
    public int countOperations(SQLiteDatabase db,
                               long userId,
                               int op,
                               boolean isBatch)
    {
        String sql = "SELECT COUNT(*) as count FROM " + "tbl_pending_operation"
                + " WHERE "
                + "tbl_pending_operation" + "." + "is_batch" + " = ?"
                + " AND "
                + "tbl_pending_operation" + "." + "user_fk" + " = ?"
                + " AND "
                + "tbl_pending_operation" + "." + "operation" + " = ?;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(isBatch ? 1 : 0),
                String.valueOf(userId),
                String.valueOf(op)});
        int result = 0;

        if (cursor != null && cursor.moveToFirst())
        {
            result = cursor.getInt(0);
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns true only if a row was deleted. An unknown id affects 0 rows and gives false, and an
     * SQLiteException also gives false. endTransaction in finally commits only when
     * setTransactionSuccessful was reached.
     */
    public boolean deleteById(SQLiteDatabase db,
                              long id)
    {
        boolean result = false;

        try
        {
            db.beginTransaction();

            int affected = db.delete("tbl_pending_operation",
                                     "_id" + " = ?",
                                     new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();

            result = affected > 0;
        }
        catch (SQLiteException ex)
        {
            result = false;
        }
        finally
        {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Deletes by the operation's id, so op must already carry an id, either set by upsert or read
     * from a row.
     */
    public boolean deleteOperation(SQLiteDatabase db, XwPendingOperation op)
    {
        return deleteById(db, op.getId());
    }

    /**
     * Marks the operation not completed and stamps the current time before the lookup. The row
     * belongs to the signed-in user. If a row with the same operation and url_params exists, only
     * its user_fk is rewritten and op keeps its old id. Otherwise a full row is inserted (module_fk
     * left empty, the operation carries no module) and op receives the new id.
     */
    public boolean upsert(SQLiteDatabase db,
                          XwPendingOperation op)
    {
        boolean result = true;
        // Stays 0 when the lookup below finds nothing, and that selects the insert branch.
        long existingId = 0;

        op.setCompleted(false);
        op.setTimestamp(System.currentTimeMillis());

        // check if there is an op with the same operation and url parameters
        String sql = "SELECT " + "_id" + " FROM " + "tbl_pending_operation"
                + " WHERE "
                + "operation" + " = ?"
                + " AND "
                + "url_params" + " = ? "
                + "LIMIT 1";

        // The lookup does not filter on user_fk, so a matching row that belongs to any user is the
        // one reassigned below.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(op.getType()), op.getParams()});

        if (cursor != null && cursor.moveToFirst())
        {
            existingId = cursor.getLong(0);
        }

        if (cursor != null)
        {
            cursor.close();
        }

        ContentValues values = new ContentValues();

        // Set before the branch so that both the update and the insert write the owner.
        // getCurrentUser must return a user at this point.
        values.put("user_fk", SessionManager.getCurrentUser().getId());

        try
        {
            db.beginTransaction();

            if (existingId > 0)
            {
                db.update("tbl_pending_operation", values, "_id" + " = ?", new String[]{String.valueOf(existingId)});
            }
            else
            {
                values.put("operation", op.getType());
                values.put("item_internal_ref", op.getTargetId());
                values.put("item_cloud_ref", op.getEntityName());
                values.put("url_params", op.getParams());
                values.put("json_body", op.getPayload());
                values.put("file_path", op.getPath());
                values.put("priority", op.getPriority());
                values.put("timestamp", op.getTimestamp());
                // New rows always start as non-batch; setBatch changes the flag later.
                values.put("is_batch", false);

                long id = db.insertOrThrow("tbl_pending_operation", null, values);

                op.setId(id);
            }

            db.setTransactionSuccessful();
        }
        catch (SQLiteException ex)
        {
            // A failed update or insertOrThrow ends up here. The transaction was never marked
            // successful, so endTransaction rolls it back and upsert returns false.
            result = false;
        }
        finally
        {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Returns the single next row for a user, type and batch flag, or null when no row matches.
     */
    public XwPendingOperation findNextOperation(SQLiteDatabase db, long userId,
                                                int op,
                                                boolean isBatch)
    {
        XwPendingOperation result = null;

        // The highest priority wins, and ties go to the oldest timestamp. For example, priority 5
        // at time 200 comes before priority 1 at time 100, and between two priority 5 rows the one
        // at time 100 comes first. readFromCursor receives the columns in this select order,
        // starting at index 0.
        String sql = "SELECT "
                + "tbl_pending_operation" + "." + "_id" + ","
                + "tbl_pending_operation" + "." + "user_fk" + ","
                + "tbl_pending_operation" + "." + "module_fk" + ","
                + "tbl_pending_operation" + "." + "operation" + ","
                + "tbl_pending_operation" + "." + "item_cloud_ref" + ","
                + "tbl_pending_operation" + "." + "item_internal_ref" + ","
                + "tbl_pending_operation" + "." + "url_params" + ","
                + "tbl_pending_operation" + "." + "json_body" + ","
                + "tbl_pending_operation" + "." + "file_path" + ","
                + "tbl_pending_operation" + "." + "timestamp" + ","
                + "tbl_pending_operation" + "." + "is_batch" + ","
                + "tbl_pending_operation" + "." + "priority" + " "
                + "FROM " + "tbl_pending_operation" + " "
                + "WHERE "
                + "tbl_pending_operation" + "." + "user_fk" + " = ?"
                + " AND "
                + "tbl_pending_operation" + "." + "operation" + " = ?"
                + " AND "
                + "tbl_pending_operation" + "." + "is_batch" + " = ? "
                + "ORDER BY "
                + "tbl_pending_operation" + "." + "priority" + " DESC,"
                + "tbl_pending_operation" + "." + "timestamp" + " ASC LIMIT 1;";

        net.sqlcipher.Cursor cursor = db.rawQuery(sql,
                                                  new String[]{String.valueOf(userId),
                                                          String.valueOf(op),
                                                          String.valueOf(isBatch ? 1 : 0)});

        if (cursor != null && cursor.moveToFirst())
        {
            result = new XwPendingOperation();

            result.readFromCursor(cursor,
                                  0);
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return result;
    }

    /**
     * Sets is_batch to 1 or 0 on the row with op's id. Returns false if no row has that id or if
     * SQLite throws.
     */
    public boolean setBatch(SQLiteDatabase db,
                            XwPendingOperation op,
                            boolean isBatch)
    {
        boolean result = false;

        ContentValues values = new ContentValues();

        values.put("is_batch", isBatch ? 1 : 0);

        try
        {
            db.beginTransaction();

            int affected = db.update("tbl_pending_operation", values, "_id" + " = ?", new String[]{String.valueOf(op.getId())});

            db.setTransactionSuccessful();

            result = affected > 0;
        }
        catch (SQLiteException ex)
        {
            result = false;
        }
        finally
        {
            db.endTransaction();
        }

        return result;
    }
}
