/*
 * Defines the schema of tbl_cache_mapping and a way to delete all of its rows. Schema upgrades are
 * passed entirely to BaseTable.
 */
package app.cache2;

import net.sqlcipher.database.SQLiteDatabase;

import app.auth2.SessionManager;
import app.database.BaseTable;

public class CacheMappingTable extends BaseTable
{
    public CacheMappingTable()
    {
        super("tbl_cache_mapping");
    }

    /**
     * Static and synchronized. Deletes every row through the session's writable database, then
     * calls resetSequence for this table.
     */
    public static synchronized void clearAll()
    {
        SessionManager.getWritableDatabase().delete("tbl_cache_mapping", null, null);

        resetSequence("tbl_cache_mapping");
    }

    @Override
    public String getCreateSql()
    {
        // A row is identified by _id, image_ref and scale together, so the same _id and image_ref
        // pair can be stored once for each scale value.
        return "CREATE TABLE tbl_cache_mapping ("
                + "_id TEXT NOT NULL,"
                + "image_ref TEXT,"
                + "timestamp INTEGER DEFAULT 0,"
                + "size INTEGER DEFAULT 0,"
                + "scale INTEGER DEFAULT -1,"
                + "type INTEGER DEFAULT -1,"
                + "extension TEXT,"
                + "info TEXT,"
                + "PRIMARY KEY("
                + "_id,"
                + "image_ref,"
                + "scale"
                + ")"
                + ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion,
                          int newVersion)
    {
        super.onUpgrade(db,
                        oldVersion,
                        newVersion);
    }
}
