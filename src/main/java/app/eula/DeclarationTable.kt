/*
 * Stores one legal text per LegalPage in an SQLCipher table, keyed by the page's enum ordinal in
 * eula_type. saveDeclaration replaces a page's row by deleting it and then inserting a new one.
 * findDeclaration reads that row back into an XwDeclaration, and clear empties the table and
 * resets its sequence.
 */
package app.eula

import android.content.ContentValues
import app.auth2.SessionManager
import app.database.BaseTable
import app.ui.LegalPage
import de.almelor.project.android.xworks.components.app.cache.XwDeclaration
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONObject

class DeclarationTable : BaseTable(TABLE_DECLARATION) {
    companion object {
        private const val TABLE_DECLARATION = "tbl_declaration"
        private const val _ID = "_id"
        private const val EULA = "eula"
        private const val TYPE = "type"
        private const val EULA_TYPE = "eula_type"

        /**
         * Synchronized on the companion object, so concurrent clear() calls run one at a time.
         */
        @JvmStatic
        @Synchronized
        fun clear() {
            SessionManager.getWritableDatabase().delete(TABLE_DECLARATION, null, null)
            resetTable()
        }

        @JvmStatic
        fun resetTable() {
            BaseTable.resetSequence(TABLE_DECLARATION)
        }
    }

    /**
     * The UNIQUE constraint on eula_type uses ON CONFLICT IGNORE, so a plain insert for a page
     * that already has a row is silently dropped.
     */
    override fun getCreateSql(): String {
        return (("CREATE TABLE " + TABLE_DECLARATION + " ("
                + _ID + " INTEGER NOT NULL,"
                + EULA + " TEXT,"
                + TYPE + " INTEGER DEFAULT 0,"
                + EULA_TYPE + " INTEGER DEFAULT 1,"
                + "PRIMARY KEY(" + _ID + "),"
                + "UNIQUE(" + EULA_TYPE + ") ON CONFLICT IGNORE);"))
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        super.onUpgrade(database, oldVersion, newVersion)
    }

    /**
     * Returns null when no row matches. Because the key is the enum ordinal, reordering LegalPage
     * would change which stored row a page maps to.
     */
    fun findDeclaration(database: SQLiteDatabase, type: LegalPage): XwDeclaration? {
        val rawQuery: Cursor? =
            database.rawQuery(
                "SELECT $TABLE_DECLARATION.$_ID," +
                        "$TABLE_DECLARATION.$EULA_TYPE," +
                        "$TABLE_DECLARATION.$EULA," +
                        "$TABLE_DECLARATION.$TYPE" +
                        " FROM $TABLE_DECLARATION" +
                        " WHERE $TABLE_DECLARATION.$EULA_TYPE = ?" +
                        " LIMIT 1;",
                arrayOf(type.ordinal.toString())
            )
        var d: XwDeclaration? = null
        if (rawQuery != null && rawQuery.moveToFirst()) {
            d = XwDeclaration()
            // Column order in the SELECT above is what readFromCursor reads from index 0; keep
            // them in step.
            d.readFromCursor(rawQuery, 0)
        }
        rawQuery?.close()
        return d
    }

    /**
     * Trims whitespace and control characters from the content; a missing content becomes an empty
     * string and a missing type becomes 0. The delete must precede the insert, or the unique
     * constraint would drop the new row.
     */
    fun saveDeclaration(database: SQLiteDatabase, json: JSONObject, type: LegalPage) {
        val values = ContentValues()
        values.put(EULA, json.optString("content", "").trim { it <= ' ' })
        values.put(EULA_TYPE, type.ordinal)
        values.put(TYPE, json.optInt("type", 0))
        database.delete(
            TABLE_DECLARATION,
            "$TABLE_DECLARATION.$EULA_TYPE = ? ",
            arrayOf(type.ordinal.toString())
        )
        database.insert(TABLE_DECLARATION, null, values)
    }
}
