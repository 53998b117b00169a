/*
 * Stores per-user preference rows in an SQLCipher table keyed by user and key, with a type and a
 * text value. Preferences are read as a whole XwUserPreferenceSet for one user, written one at a
 * time with an existence check that picks update or insert, and deleted for one user or for all
 * users. Write and delete errors are printed and not rethrown.
 */
package app.preferences;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;

import app.auth2.SessionManager;
import app.database.BaseTable;

import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreference;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class UserPreferenceTable extends BaseTable {

    public UserPreferenceTable() {
        super("tbl_user_preferences");
    }

    @Override
    public String getCreateSql() {
        // The composite primary key allows one row per user and key, and the cascade removes a
        // user's preferences when their tbl_user row is deleted.
        String sql = "CREATE TABLE IF NOT EXISTS tbl_user_preferences (" +
                "user_fk INTEGER NOT NULL," +
                "key INTEGER NOT NULL," +
                "type INTEGER DEFAULT 0," +
                "value TEXT," +
                "PRIMARY KEY(user_fk,key)," +
                "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE" +
                ");";

        return sql;
    }

    /**
     * Upgrading leaves this table as it is.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * A userFk of 0 or below removes every user's preferences; a positive one removes only that
     * user's rows. The result is true even when the delete throws.
     */
    public boolean deleteForUser(Context ctx, SQLiteDatabase database, long userFk) {
        try {
            if (userFk <= 0) {
                database.delete("tbl_user_preferences", null, null);
            } else {
                database.delete("tbl_user_preferences", "user_fk = ?", new String[]{String.valueOf(userFk)});
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public final XwUserPreferenceSet loadPreferences(SQLiteDatabase db, long userFk) {
        // The column order user_fk, key, type, value is what loadFromCursor reads starting at
        // column index 0.
        String sql = "SELECT tbl_user_preferences.user_fk,tbl_user_preferences.key,tbl_user_preferences.type,tbl_user_preferences.value FROM tbl_user_preferences WHERE tbl_user_preferences.user_fk = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(userFk)});
        List<XwUserPreference> prefs = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                XwUserPreference pref = new XwUserPreference();
                // Each preference gets the requested user id before the cursor values are loaded
                // into it.
                pref.setId(userFk);
                pref.loadFromCursor(c, 0);
                prefs.add(pref);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        // The set is always returned, holding the account id and an empty list when the user has
        // no rows.
        XwUserPreferenceSet data = new XwUserPreferenceSet();
        data.setAccountId(userFk);
        data.addPreferences(prefs);
        return data;
    }

    /**
     * Upserts one preference: the key column is filled from getVersion() and the user column from
     * getId(), and those two values decide whether a row already exists.
     */
    public void savePreference(SQLiteDatabase db, XwUserPreference pref) {
        ContentValues cv = new ContentValues();
        cv.put("user_fk", pref.getId());
        cv.put("key", pref.getVersion());
        cv.put("type", pref.getType());
        cv.put("value", pref.getValue());

        // The existence check queries the session's writable database, while the update or insert
        // below goes through the db argument.
        android.database.Cursor c = SessionManager.getWritableDatabase().query("tbl_user_preferences", new String[]{"key", "user_fk"}, "key = ? AND user_fk = ?", new String[]{String.valueOf(pref.getVersion()), String.valueOf(pref.getId())}, null, null, null);
        boolean isUpdate = false;

        isUpdate = c != null && c.moveToFirst();

        if (c != null) {
            c.close();
        }

        try {
            if (isUpdate) {
                // The user id is already matched in the WHERE clause, so only key, type and value
                // are rewritten on update.
                cv.remove("user_fk");
                db.update("tbl_user_preferences", cv, "user_fk = ? AND key = ?", new String[]{String.valueOf(pref.getId()), String.valueOf(pref.getVersion())});
            } else {
                // insertOrThrow turns a failed insert, such as a key conflict, into an exception,
                // which the catch below prints.
                db.insertOrThrow("tbl_user_preferences", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
