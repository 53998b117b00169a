/*
 * Base for table classes that each supply their own CREATE statement, with helpers to build
 * comma-joined SQL value lists and reset a table's autoincrement counter through the session's
 * writable database. Upgrades drop the table and run the CREATE statement again, so rows are not
 * carried across versions.
 */
package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.core.AppLog;

import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import app.auth2.SessionManager;

public abstract class BaseTable
{
    public final String tableName;

    public BaseTable(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Joins values into a comma-separated SQL list, quoting strings and using toString for others,
     * e.g. ["a", 3] gives 'a',3; a null element throws NullPointerException.
     */
    public static String joinListQuoted(List queryParams)
    {
        String prefixComma = "";
        StringBuilder s = new StringBuilder();
        for (Object val : queryParams)
        {
            if (val instanceof String)
            {
                s.append(prefixComma);
                s.append("'").append((String)val).append("'");
            }
            else
            {
                s.append(prefixComma);
                s.append(val.toString());
            }
            // Set after the first element, so only later elements get a leading comma.
            prefixComma = ",";
        }
        return s.toString();
    }

    /**
     * Sets SEQ to 0 in the sqlite_sequence row whose name equals tableName. A SQLiteException
     * is printed, not rethrown.
     */
    public static void resetSequence(String tableName)
    {
        SQLiteDatabase db;

        try
        {
            String whereClause = "name = ?";
            String[] whereArgs = {tableName};

            ContentValues sequenceUpdate = new ContentValues();
            sequenceUpdate.put("SEQ", 0);

            db = SessionManager.getWritableDatabase();
            db.update("sqlite_sequence", sequenceUpdate, whereClause, whereArgs);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same output as joinListQuoted, in the collection's iteration order.
     */
    public String joinCollectionQuoted(Collection queryParams)
    {
        String prefixComma = "";
        StringBuilder s = new StringBuilder();
        for (Object val : queryParams)
        {
            if (val instanceof String)
            {
                s.append(prefixComma);
                s.append("'").append((String) val).append("'");
            }
            else
            {
                s.append(prefixComma);
                s.append(val.toString());
            }
            prefixComma = ",";
        }
        return s.toString();
    }

    /**
     * Executed by recreateTable after the drop, so it must create the table named by getTableName.
     */
    public abstract String getCreateSql();

    /**
     * Any version change recreates the table, discarding its existing rows.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(getTableName(), String.format("Executing upgrade %d => %d...", oldVersion, newVersion));
        recreateTable(db);
    }

    public void recreateTable(SQLiteDatabase db)
    {
        try
        {
            // Dropping first keeps the create from failing on an existing table; an exception in
            // either step is only printed.
            String dropSql = "DROP TABLE IF EXISTS " + getTableName();
            db.execSQL(dropSql);

            String createSql = getCreateSql();

            AppLog.logDebugMessage("Executing create statement... (dropping before, if exists)\n" + createSql);
            db.execSQL(getCreateSql());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null name falls back to the subclass name, e.g. class Users gives "tbl_Users".
     */
    public final String getTableName()
    {
        if (this.tableName == null)
        {
            return "tbl_" + this.getClass().getSimpleName();
        }

        return tableName;
    }

    @Override
    public final String toString()
    {
        return this.getTableName();
    }
}
