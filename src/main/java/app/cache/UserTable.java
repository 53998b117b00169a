/*
 * Keeps the local user records in the tbl_user table of an SQLCipher database: it defines and
 * upgrades the schema, reads rows back as XwUser objects, and writes, updates and removes them.
 * saveUser maps three JSON objects (account, contact, product) onto one row keyed by the account
 * id, and falls back to an update when the insert fails. The readers all select the same nineteen
 * columns in one fixed order and build each XwUser from the cursor row. deleteUser removes a user,
 * the team room users listed for it and its tbl_team_room links in one transaction, and resetUsers
 * runs it for every stored user or for one chosen id.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache3.OfflineStorage;
import app.cache3.CacheStorage;
import app.database.BaseTable;

/**
 * Holds no fields of its own; every method works on the database handle its caller passes in and
 * leaves opening and closing it to that caller.
 */
public class UserTable extends BaseTable {

    public UserTable() {
        // The name given here has to match the literal tbl_user used in all the SQL strings and
        // ContentValues calls below.
        super("tbl_user");
    }

    @Override
    public String getCreateSql() {
        // _id has no autoincrement, so rows only get the id that saveUser copies from the account
        // JSON. The defaults cover columns saveUser may leave out: credit_count 0, product_id and
        // migration_status -1, and both timestamps 0.
        return "CREATE TABLE tbl_user ("
                + "_id INTEGER NOT NULL,"
                + "salutation TEXT,"
                + "first_name TEXT,"
                + "last_name TEXT,"
                + "credit_count TEXT NOT NULL DEFAULT 0,"
                + "email TEXT,"
                + "username TEXT,"
                + "product_id INTEGER NOT NULL DEFAULT -1,"
                + "product TEXT,"
                + "credit_unit TEXT,"
                + "api_base_url TEXT,"
                + "api_widget_base_url TEXT,"
                + "migration_status INTEGER DEFAULT -1,"
                + "token TEXT,"
                + "token_timestamp INTEGER DEFAULT 0,"
                + "token_master TEXT,"
                + "token_master_timestamp INTEGER DEFAULT 0,"
                + "contact_ref INTEGER,"
                + "parent_ref INTEGER,"
                + "PRIMARY KEY(_id));";
    }

    /**
     * The two blocks are independent. Going from version 10 to 11 tries the three API and
     * migration columns. Going from 21 to 22 tries only username. Going from 5 to 25 tries all
     * four.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        /* Add API base URL, API widget base URL and migration status */
        if (newVersion > 10 && oldVersion <= 10) {

            /* Try to add API base URL and ignore the exception which is thrown if the column does already exist */
            try {
                Log.d(this.getTableName(), "Executing alter statement...");
                db.execSQL("ALTER TABLE " + this.getTableName() + " ADD COLUMN api_base_url" +
                           " TEXT");
            } catch (Exception e) {
                // Swallowing the error lets the remaining ALTER statements run even when an
                // earlier one fails.
                AppLog.logDebugMessage(e.getMessage());
            }

            /* Try to add API widget base URL and ignore the exception which is thrown if the column does already exist */
            try {
                Log.d(this.getTableName(), "Executing alter statement...");
                db.execSQL("ALTER TABLE " + this.getTableName() + " ADD COLUMN api_widget_base_url" +
                           " TEXT");
            } catch (Exception e) {
                AppLog.logDebugMessage(e.getMessage());
            }

            /* Try to add migration status and ignore the exception which is thrown if the column does already exist */
            try {
                Log.d(this.getTableName(), "Executing alter statement...");
                db.execSQL("ALTER TABLE " + this.getTableName() + " ADD COLUMN migration_status" +
                        " INTEGER DEFAULT -1");
            } catch (Exception e) {
                AppLog.logDebugMessage(e.getMessage());
            }

        }

        // This check ignores oldVersion, so the username ALTER is attempted on every upgrade to a
        // version above 20. Once the column exists, each later attempt fails and is logged here.
        if (newVersion > 20) {

                try {
                    Log.d(this.getTableName(), "Executing alter statement...");
                    db.execSQL("ALTER TABLE " + this.getTableName() + " ADD COLUMN username" +
                            " TEXT");
                } catch (Exception e) {
                    AppLog.logDebugMessage(e.getMessage());
                }
        }
    }

    /**
     * Returns null when no row has this id or when the query throws an SQLiteException, so callers
     * must handle a null result.
     */
    public XwUser getUserById(SQLiteDatabase db, long userId) {

        XwUser selectedUser = null;

        try {

            String sqlToUsers = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                    "tbl_user.credit_count, tbl_user.email, tbl_user.username, tbl_user.product_id, tbl_user.product, " +
                    "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                    "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                    "tbl_user.contact_ref, tbl_user.parent_ref FROM tbl_user WHERE tbl_user._id = ?;";

            // try-with-resources closes the cursor even if building the XwUser throws.
            try (Cursor cursor = db.rawQuery(sqlToUsers, new String[] { String.valueOf(userId) })) {
                if ((cursor != null) && cursor.moveToFirst() && (cursor.getCount() > 0)) {
                    selectedUser = new XwUser(cursor, 0);
                }
            }

        } catch (SQLiteException e) {
            AppLog.logDebugSimple(UserTable.class, e.getMessage());
        }

        return selectedUser;
    }

    /**
     * Passing 0L works because the id filter below is only added for ids above zero.
     */
    public XwUser getUserByToken(SQLiteDatabase db, String token) {

        /* Simply call the overloaded method if we don't have an user identifier */
        return this.getUserByTokenAndId(db, token, 0L);
    }

    /**
     * With userId 0 the query ends in "WHERE tbl_user.token = ?;" and binds only the token. With
     * userId 42 it ends in "AND tbl_user._id = ?;" and binds the token and "42". If several rows
     * share a token and no id is given, only the first row returned is used.
     */
    public XwUser getUserByTokenAndId(SQLiteDatabase db, String token, long userId) {

        XwUser selectedUser = null;

        try {

            String sqlToUsers = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                    "tbl_user.credit_count, tbl_user.email, tbl_user.username, tbl_user.product_id, tbl_user.product, " +
                    "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                    "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                    "tbl_user.contact_ref, tbl_user.parent_ref FROM tbl_user WHERE tbl_user.token = ?";

            /* Add additional where clause for the selected user if necessary */
            if (userId > 0L) {
                sqlToUsers += " AND tbl_user._id = ?";
            }

            /* Complete SQL query */
            sqlToUsers += ";";

            /* Execute request */
            try (Cursor cursor = (userId > 0L) ?
                    db.rawQuery(sqlToUsers, new String[] { token, String.valueOf(userId) }) :
                    db.rawQuery(sqlToUsers, new String[] { token })) {

                // Any extra rows in the cursor are ignored.
                if ((cursor != null) && cursor.moveToFirst() && (cursor.getCount() > 0)) {
                    selectedUser = new XwUser(cursor, 0);
                }

                // The token itself is never logged. Only "***" is written when it is non-null,
                // next to the email of the matched user or null.
                AppLog.logDebugSimple(UserTable.class, String.format(Locale.getDefault(), "Token=%s for user=%s",
                        (token != null) ? "***" : null, (selectedUser != null) ? selectedUser.getEmail() : null));
            }

        } catch (SQLiteException e) {
            AppLog.logDebugSimple(UserTable.class, e.getMessage());
        }

        return selectedUser;
    }

    /**
     * Top-level rows are those whose parent_ref is 0 or NULL, sorted by email. The list is empty
     * when none match. Its elements are XwUser, although the raw List type does not say so.
     */
    public List getTopLevelUsers(SQLiteDatabase db) {

        List topLevelUsers = new ArrayList<>();

        /* SQL query to get all top-level users */
        String sqlToTopLevelUsers = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                "tbl_user.credit_count, tbl_user.email, tbl_user.username, tbl_user.product_id, tbl_user.product, " +
                "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                "tbl_user.contact_ref, tbl_user.parent_ref FROM tbl_user WHERE tbl_user.parent_ref = 0 OR " +
                "tbl_user.parent_ref IS NULL ORDER BY tbl_user.email;";

        // The cursor is closed by hand after the loop, unlike the try-with-resources used in the
        // lookups above.
        Cursor cursor = db.rawQuery(sqlToTopLevelUsers, new String[] {});
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                topLevelUsers.add(new XwUser(cursor, 0));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return topLevelUsers;
    }

    /**
     * Returns the account id on success or when the row already exists. It returns -1 when the
     * account JSON is null, has no id, or a field has the wrong JSON type. An id of 0 or less is
     * returned as it is, with nothing written.
     */
    public long saveUser(SQLiteDatabase db, String username, String token, long tokenTTL, String masterToken, long masterTokenTTL, JSONObject jsonToUserAccount,
                         JSONObject jsonToUserContact, JSONObject jsonToUserProduct) {

        long userID = -1L;

        try {

            /* Create content values for SQL transaction */
            ContentValues values = new ContentValues();
            values.put("username", username);

            /* Get information from provided JSON object to user account */
            if (jsonToUserAccount != null) {

                /* Get user account information */
                if (!jsonToUserAccount.isNull("id")) {

                    // The tokens and their timestamps are only stored alongside an id, so a call
                    // without an account id never writes tokens.
                    userID = jsonToUserAccount.getLong("id");

                    values.put("_id", userID);
                    values.put("token", token);
                    values.put("token_timestamp", tokenTTL);
                    values.put("token_master", masterToken);
                    values.put("token_master_timestamp", masterTokenTTL);

                }

                if (!jsonToUserAccount.isNull("salutation")) {
                    values.put("salutation", jsonToUserAccount.getString("salutation"));
                }

                if (!jsonToUserAccount.isNull("contactId")) {
                    values.put("contact_ref", jsonToUserAccount.getLong("contactId"));
                }

                if (!jsonToUserAccount.isNull("firstname")) {
                    values.put("first_name", jsonToUserAccount.getString("firstname"));
                }

                if (!jsonToUserAccount.isNull("lastname")) {
                    values.put("last_name", jsonToUserAccount.getString("lastname"));
                }

                if (!jsonToUserAccount.isNull("credits")) {
                    // getJSONObject throws JSONException if credits is not an object; the outer
                    // catch then makes the whole call return -1 without writing anything.
                    JSONObject jsonToCredits = jsonToUserAccount.getJSONObject("credits");

                    if (!jsonToCredits.isNull("value")) {
                        values.put("credit_count", jsonToCredits.getString("value"));
                    }

                    if (!jsonToCredits.isNull("unit")) {
                        values.put("credit_unit", jsonToCredits.getString("unit"));
                    }
                }

            }

            /* Get information from provided JSON object to user contact */
            if ((jsonToUserContact != null) && !jsonToUserContact.isNull("address")) {
                // Lowercasing with Locale.ROOT keeps the stored email independent of the device
                // language, so a later comparison with a lowercased address still matches.
                values.put("email", jsonToUserContact.optString("address", "").toLowerCase(Locale.ROOT));
            }

            /* Get information from provided JSON object to user product */
            if (jsonToUserProduct != null) {

                if (!jsonToUserProduct.isNull("id")) {
                    values.put("product_id", jsonToUserProduct.getLong("id"));
                }

                if (!jsonToUserProduct.isNull("name")) {
                    values.put("product", jsonToUserProduct.getString("name"));
                }

            }

            /* It is necessary to have at least an user identifier
             * otherwise, the creation of the database record is not possible
             */
            if (userID > 0L) {

                try {
                    db.beginTransaction();
                    // insertOrThrow is used so that a failed insert lands in the catch below,
                    // which then tries an update.
                    db.insertOrThrow("tbl_user", null, values);
                    db.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    /* Insert failed, so update the existing record instead */
                    try {
                        // _id is dropped from the values so the update only changes the other
                        // columns of the row it selects by that same id.
                        values.remove("_id");
                        db.update("tbl_user", values, "_id = ? ", new String[]{String.valueOf(userID)});
                        db.setTransactionSuccessful();
                    } catch (SQLiteException e1) {
                        AppLog.logDebugSimple(UserTable.class, String.format(Locale.getDefault(), "Could not persist user %s for token=%s",
                                jsonToUserAccount.toString(2), (token != null) ? "***" : null));
                    }
                } finally {
                    // Ends the transaction in every case. It commits only if
                    // setTransactionSuccessful was reached after the insert or the update.
                    db.endTransaction();
                }

            }

        } catch (JSONException e) {
            // A JSON error caught after userID was already read would otherwise return that id, so
            // it is reset to -1 here.
            userID = -1L;
        }

        return userID;
    }

    /**
     * Returns false if any step throws; in that case setTransactionSuccessful is skipped, so
     * endTransaction rolls back the row deletions. The cache and offline storage for an id are
     * only cleared when a row with that id was actually deleted.
     */
    public boolean deleteUser(Context context, SQLiteDatabase db, XwUser user) {

        try {
            db.beginTransaction();

            /* Try to delete user account and clear associated cache storages */
            int affectedRows = db.delete("tbl_user", "_id = ?", new String[]{String.valueOf(user.getId())});
            if (affectedRows > 0) {
                CacheStorage.clearCache(context, user.getId());
                OfflineStorage.clearOfflineCache(context, user.getId());
            }

            /* Delete corresponding team room users */
            TeamRoomTable roomTable = new TeamRoomTable();
            // Each listed room is cast to XwTeamRoom for its id. Any other IXwAccount type throws
            // here, and the whole delete then returns false.
            for (IXwAccount teamRoom : roomTable.listRoomsForUser(db, user)) {

                /* Try to delete the team room user and clear cache storages */
                affectedRows = db.delete("tbl_user", "_id = ?", new String[] { String.valueOf(((XwTeamRoom) teamRoom).getId()) });
                if (affectedRows > 0) {
                    CacheStorage.clearCache(context, ((XwTeamRoom) teamRoom).getId());
                    OfflineStorage.clearOfflineCache(context, ((XwTeamRoom) teamRoom).getId());
                }

            }

            /* Delete team room association entity */
            db.delete("tbl_team_room", "_user_fk = ?",
                    new String[] { String.valueOf(user.getId()) });


            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Rows are collected first and deleted afterwards, so nothing is removed while the cursor is
     * still being read. The return value is true on every path, including after an error, and the
     * results of the deleteUser calls are not checked.
     */
    public boolean resetUsers(Context context, SQLiteDatabase db, long userId) {

        List users = new ArrayList();

        try {

            String sqlToUsers = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                    "tbl_user.credit_count, tbl_user.email, tbl_user.username, tbl_user.product_id, tbl_user.product, " +
                    "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                    "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                    "tbl_user.contact_ref, tbl_user.parent_ref FROM tbl_user ORDER BY tbl_user._id;";

            Cursor cursor = db.rawQuery(sqlToUsers, new String[0]);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {

                    /* Collect all users, or only the requested one if an identifier is given */
                    XwUser selectedUser = new XwUser(cursor, 0);
                    // A userId of 0 or less selects every stored user. A userId of 7 selects only
                    // the row with id 7, and none if no such row exists.
                    if ((userId <= 0L) || (userId == selectedUser.getId())) {
                        users.add(selectedUser);
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // Each deleteUser call opens and ends its own transaction, so users deleted before a
            // failing one stay deleted.
            for (Object object : users) {
                XwUser user = (XwUser) object;
                this.deleteUser(context, db, user);
            }

        } catch (Exception e) {
            AppLog.logError(UserTable.class, "Unable to reset users", e.getMessage());
        }

        return true;
    }

    /**
     * Writes only the three columns below onto the row with the user's id. If no row has that id,
     * the update changes nothing and no error is logged.
     */
    public void updateMigrationStatus(SQLiteDatabase db, XwUser user) {

        ContentValues values = new ContentValues();
        values.put("api_base_url", user.getLocale());
        values.put("api_widget_base_url", user.getSignature());
        values.put("migration_status", user.getRole());

        try {
            db.beginTransaction();
            db.update("tbl_user", values, "_id = ? ", new String[]{String.valueOf(user.getId())});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AppLog.logDebugSimple(UserTable.class,
                    String.format(Locale.getDefault(), "Could not persist user for new migration status=%s", user.getRole()));
        } finally {
            db.endTransaction();
        }

    }

}
