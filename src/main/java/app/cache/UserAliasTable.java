/*
 * Caches a user's mail aliases in tbl_user_alias, filled from a JSON array and read back as a list
 * of addresses. Addresses are stored lower-cased, and the table silently ignores a second row with
 * the same address for the same user. The two clearing methods share the rule that a positive user
 * id clears only that user's aliases, while any other value clears the whole table.
 */
package app.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import app.auth2.SessionManager;
import app.database.BaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAliasTable extends BaseTable {

    public UserAliasTable() {
        super("tbl_user_alias");
    }

    @Override
    public String getCreateSql() {
        // ON CONFLICT IGNORE on (address, user_fk) means a re-saved alias is skipped, not updated,
        // so its stored name, type and authenticated flag stay as they were.
        return "CREATE TABLE tbl_user_alias ("
                + "_id INTEGER PRIMARY KEY,"
                + "user_fk INTEGER NOT NULL,"
                + "name TEXT,"
                + "address TEXT NOT NULL,"
                + "type INTEGER NOT NULL DEFAULT 1,"
                + "authenticated INTEGER NOT NULL DEFAULT 0,"
                + "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE,"
                + "UNIQUE(address, user_fk) ON CONFLICT IGNORE);";
    }

    @Override
    public void onUpgrade(final SQLiteDatabase oSQLiteDatabase, int nFromVersion, int nToVersion) {
        super.onUpgrade(oSQLiteDatabase, nFromVersion, nToVersion);
    }

    /**
     * Synchronized on the class and run on the session's writable database without a transaction.
     * Only the clear-all branch also resets the table's sequence.
     */
    public synchronized static void clearAliases(final long nUserIdentification) {
        if (nUserIdentification > 0) {
            SessionManager.getWritableDatabase().delete("tbl_user_alias", "user_fk = ?",
                    new String[]{
                            Long.toString(nUserIdentification),
                    });
        } else {
            SessionManager.getWritableDatabase().delete("tbl_user_alias", null, null);
            resetSequence("tbl_user_alias");
        }
    }

    /**
     * Same deletion rule as clearAliases, but on the given database inside a transaction and
     * without a sequence reset. A SQLiteException is printed and rolls the delete back.
     */
    public void deleteAliasesForUser(SQLiteDatabase oTransientDb, final long nUserIdentification) {
        try {
            oTransientDb.beginTransaction();
            if (nUserIdentification > 0) {
                oTransientDb.delete("tbl_user_alias", "user_fk = ?",
                        new String[]{
                                Long.toString(nUserIdentification),
                        });
            } else {
                oTransientDb.delete("tbl_user_alias", null, null);
            }
            oTransientDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            oTransientDb.endTransaction();
        }
    }

    public List<String> listAddresses(SQLiteDatabase oTransientDb, long userId) {
        List<String> list = new ArrayList<String>();
        // Only types below 3 are listed, higher types first and then by name. The name and type
        // columns are selected for that ordering, but only the address is read.
        Cursor cursor = oTransientDb.rawQuery(
                " SELECT "
                        + "tbl_user_alias.name,"
                        + "tbl_user_alias.address,"
                        + "tbl_user_alias.type "
                        + "FROM tbl_user_alias "
                        + "WHERE tbl_user_alias.user_fk = ? "
                        + "AND tbl_user_alias.type < 3 "
                        + "ORDER BY tbl_user_alias.type DESC,"
                        + "tbl_user_alias.name ASC;",
                new String[] {
                        String.valueOf(userId)
                });
        String emailAddress;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                emailAddress = cursor.getString(1);
                list.add(emailAddress);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        //	 return the list of addresses
        return list;
    }

    /**
     * All aliases are inserted in one transaction. A JSONException or SQLiteException skips
     * setTransactionSuccessful, so endTransaction rolls back every row inserted so far.
     */
    public void saveAliases(SQLiteDatabase oTransientDb, long userId, JSONArray aliasesObjectsList, boolean authenticated) {
        try {
            oTransientDb.beginTransaction();
            JSONObject oJSONAliasObject;
            ContentValues oContentValues;
            // for each alias
            for (int i = 0; i < aliasesObjectsList.length(); i++) {
                oJSONAliasObject = aliasesObjectsList.getJSONObject(i); // iterate over aliases objects list
                if (oJSONAliasObject != null) {
                    oContentValues = new ContentValues();
                    // The name falls back from displayName to subject. Without either, name stays
                    // null.
                    if (!oJSONAliasObject.isNull("displayName")) {
                        oContentValues.put("name", oJSONAliasObject.getString("displayName"));
                    } else if (!oJSONAliasObject.isNull("subject")) {
                        oContentValues.put("name", oJSONAliasObject.getString("subject"));
                    }
                    if (!oJSONAliasObject.isNull("type")) {
                        // The type arrives as a string, and the INTEGER column affinity stores
                        // numeric text such as "2" as the integer 2, which the type < 3 filter
                        // then compares.
                        oContentValues.put("type", oJSONAliasObject.getString("type"));
                    }
                    if (!oJSONAliasObject.isNull("address"))
                        oContentValues.put("address", oJSONAliasObject.optString("address", "").toLowerCase(Locale.ROOT));
                    oContentValues.put("user_fk", Long.valueOf(userId));
                    // The same authenticated flag is applied to every alias in the array.
                    oContentValues.put("authenticated", Integer.valueOf(authenticated ? 1 : 0));
                    oTransientDb.insert("tbl_user_alias", null, oContentValues);
                }
            }
            oTransientDb.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            oTransientDb.endTransaction();
        }
    }

}
