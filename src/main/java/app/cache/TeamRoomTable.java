/*
 * Keeps a local cache of team rooms in tbl_team_room, where each row links a room id to an owner
 * user id and holds a name and a last-used time. Every room is also a row in tbl_user.
 * upsertFromJson creates that user row when it is missing, before it writes the room row. The read
 * queries all inner-join the two tables on the room id, so a room without a user row is never
 * returned. The id array that upsertFromJson returns is the shape deleteRoomsExcept expects for
 * the rows to keep, and resetTeamRooms clears rows for one owner or for all owners.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import app.auth2.SessionManager;
import app.core.AppLog;
import app.database.BaseTable;
import app.util2.DateUtils;

import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamRoomTable extends BaseTable {

    public TeamRoomTable() {
        super("tbl_team_room");
    }

    @Override
    public String getCreateSql() {
        // The primary key is the pair (_id, _user_fk), so the same room id can be stored once for
        // each owner. Rooms stored without a last_used value keep 0, which sorts them last in the
        // descending last_used order used by the list queries.
        return
                "CREATE TABLE tbl_team_room (" +
                        "_id INTEGER NOT NULL," +
                        "_user_fk INTEGER," +
                        "name TEXT," +
                        "last_used INTEGER DEFAULT 0," +
                        "PRIMARY KEY(_id,_user_fk)," +
                        "FOREIGN KEY(_id) REFERENCES tbl_user," +
                        "FOREIGN KEY(_user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE" +
                        ");";
    }

    @Override
    public void onUpgrade(final SQLiteDatabase oSQLiteDatabase, int nFromVersion, int nToVersion) {
        super.onUpgrade(oSQLiteDatabase, nFromVersion, nToVersion);
    }

    /**
     * Deletes the owner's rows whose room id is not in roomIds and returns how many rows were
     * deleted. Rows of other owners are untouched because the owner id is bound in the where
     * clause.
     */
    public int deleteRoomsExcept(SQLiteDatabase oTransientDb, long nOwnerIdentification, long[] roomIds) {
        // delete outdated entries
        final String[] where = new String[]{
                Long.toString(nOwnerIdentification)
        };
        // The room ids are joined as literal text rather than bound. For example, {5, 7} gives the
        // clause "_user_fk = ? AND _id NOT IN (5, 7)".
        String idList = "";
        String delim = "";
        for (long id : roomIds) {
            idList += delim + id;
            delim = ", ";
        }
        return oTransientDb.delete("tbl_team_room", "_user_fk = ? AND _id NOT IN (" + idList + ")", where);
    }

    /**
     * Loads the team room with the given id.
     *
     * @return the team room, or null if there is none
     */
    public XwTeamRoom loadRoom(SQLiteDatabase oTransientDb, long ownerId) {
        // The 19 tbl_user columns come first and the three room columns last. The cursor is handed
        // to XwTeamRoom with offset 0, so the column order here matters.
        final String sql = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                "tbl_user.credit_count, tbl_user.email, tbl_user.username,tbl_user.product_id, tbl_user.product, " +
                "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                "tbl_user.contact_ref, tbl_user.parent_ref" + ", tbl_team_room._id," +
                "tbl_team_room._user_fk," +
                "tbl_team_room.name " +
                "FROM tbl_team_room JOIN tbl_user ON tbl_user._id = tbl_team_room._id " +
                "WHERE tbl_team_room._id = ?;";
        final String[] where = new String[]{
                String.valueOf(ownerId)
        };
        Cursor cursor = oTransientDb.rawQuery(sql, where);
        XwTeamRoom acc = null;
        // The filter is on the room id alone, and a room id can exist under several owners, so
        // only the first matching row is used.
        if (cursor != null && cursor.moveToFirst()) {
            acc = new XwTeamRoom(cursor, 0);
        }
        // The cursor is closed on both the found path and the not-found path before the result is
        // returned.
        if (cursor != null) cursor.close();
        return acc;

    }



    public List<XwTeamRoom> listRoomsByOwner(SQLiteDatabase oTransientDb, long ownerId) {
        List<XwTeamRoom> list = new ArrayList<XwTeamRoom>();
        // Same column list as loadRoom, but it matches on the owner and sorts the most recently
        // used rooms first.
        final String sql = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                "tbl_user.credit_count, tbl_user.email, tbl_user.username,tbl_user.product_id, tbl_user.product, " +
                "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                "tbl_user.contact_ref, tbl_user.parent_ref" + ", tbl_team_room._id," +
                "tbl_team_room._user_fk," +
                "tbl_team_room.name " +
                "FROM tbl_team_room JOIN tbl_user ON tbl_user._id = tbl_team_room._id " +
                "WHERE tbl_team_room._user_fk = ? ORDER BY tbl_team_room.last_used DESC;";
        final String[] where = new String[]{
                String.valueOf(ownerId)
        };
        Cursor cursor = oTransientDb.rawQuery(sql, where);
        XwTeamRoom acc = null;
        // When no row matches, the list is returned empty, never null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                acc = new XwTeamRoom(cursor, 0);
                list.add(acc);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Lists the team rooms of the owner of the given room; for a plain user, of the owner
     * of the room with the user's id, if there is one, else of the user itself.
     */
    public List<XwTeamRoom> listRoomsForUser(SQLiteDatabase oTransientDb, XwUser oUser) {
        List<XwTeamRoom> list = new ArrayList<XwTeamRoom>();
        long ownerId;
        // For a room, the owner is taken from the room's getUserId. For a plain user, the user's
        // own id is the fallback owner.
        if (oUser instanceof XwTeamRoom) {
            XwTeamRoom oRoom = (XwTeamRoom) oUser;
            ownerId = oRoom.getUserId();
        } else {
            ownerId = oUser.getId();
            // current teamroom
            final XwTeamRoom oCurrentRoom = new TeamRoomTable().loadRoom(SessionManager.getReadableDatabase(), ownerId);
            if (oCurrentRoom != null) {
                ownerId = oCurrentRoom.getUserId();
            }
        }
        // Identical to the listRoomsByOwner query, run with the owner id resolved above.
        final String sql = "SELECT tbl_user._id, tbl_user.salutation, tbl_user.first_name, tbl_user.last_name, " +
                "tbl_user.credit_count, tbl_user.email, tbl_user.username,tbl_user.product_id, tbl_user.product, " +
                "tbl_user.credit_unit, tbl_user.api_base_url, tbl_user.api_widget_base_url, tbl_user.migration_status, " +
                "tbl_user.token, tbl_user.token_timestamp, tbl_user.token_master, tbl_user.token_master_timestamp, " +
                "tbl_user.contact_ref, tbl_user.parent_ref" + ", tbl_team_room._id," +
                "tbl_team_room._user_fk," +
                "tbl_team_room.name " +
                "FROM tbl_team_room JOIN tbl_user ON tbl_user._id = tbl_team_room._id " +
                "WHERE tbl_team_room._user_fk = ? ORDER BY tbl_team_room.last_used DESC;";
        final String[] where = new String[]{
                String.valueOf(ownerId)
        };
        Cursor cursor = oTransientDb.rawQuery(sql, where);
        XwTeamRoom acc = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                acc = new XwTeamRoom(cursor, 0);
                list.add(acc);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Inserts or updates the team rooms of the JSON array for the owner parentRef.
     *
     * @return the ids of the rooms, 0 where an entry has no id
     * @throws JSONException
     */
    public long[] upsertFromJson(SQLiteDatabase oTransientDb, JSONArray userObjectsList,
                             String tokenMaster, final long parentRef, long userId) throws JSONException {
        // The result has one slot per JSON entry, so index i always matches entry i. For
        // [{id:0},{id:12}] it ends as {0, 12}.
        long[] ids = new long[userObjectsList.length()];
        for (int i = 0; i < userObjectsList.length(); i++) {
            final JSONObject oJSONUserObject = userObjectsList.getJSONObject(i);
            final long id = oJSONUserObject.optLong("id", 0);
            // An entry with a missing or zero id is skipped and its slot stays 0.
            if (id == 0) {
                continue;
            }
            // make sure the room exists in tbl_user
            if (parentRef != id) {
                ContentValues oContentValues = new ContentValues();
                oContentValues.put("_id", id);
                oContentValues.put("parent_ref", parentRef);
                oContentValues.put("token_master", tokenMaster);
                if (!oJSONUserObject.isNull("emailAddress"))
                    oContentValues.put("email", oJSONUserObject.getString("emailAddress"));
                // The tbl_user row is only inserted when missing. An existing row keeps its data,
                // including its email, parent_ref and token_master.
                boolean userExists = false;
                android.database.Cursor cursor = oTransientDb.query(
                        "tbl_user",
                        new String[]{
                                "_id",
                        },
                        "_id = ?",
                        new String[]{
                                Long.toString(id),
                        },
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    long userId2 = cursor.getLong(0);
                    userExists = (userId2 > 0);
                }
                if (cursor != null) cursor.close();
                if (!userExists) {
                    // Each insert runs in its own transaction. A SQLiteException is printed and
                    // swallowed, so the loop goes on with the next entry.
                    try {
                        oTransientDb.beginTransaction();
                        oTransientDb.insertOrThrow("tbl_user", null, oContentValues);
                        oTransientDb.setTransactionSuccessful();
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        oTransientDb.endTransaction();
                    }
                }
            }
            // insert or update the team room
            ContentValues oContentValues = new ContentValues();
            // The id is recorded even if the following insert or update fails.
            ids[i] = id;
            oContentValues.put("_id", id);
            oContentValues.put("_user_fk", parentRef);
            if (!oJSONUserObject.isNull("name"))
                oContentValues.put("name", oJSONUserObject.getString("name"));
            // last_used is only written when lastVisited is present, so an update without it keeps
            // the stored value.
            if (!oJSONUserObject.isNull("lastVisited"))
                oContentValues.put("last_used", DateUtils.parseDate(oJSONUserObject.getString("lastVisited")));
            boolean accessExists = false;
            android.database.Cursor cursor = oTransientDb.query(
                    "tbl_team_room",
                    new String[]{
                            "_id",
                            "_user_fk",
                    },
                    "_id = ? AND _user_fk = ?",
                    new String[]{
                            Long.toString(id),
                            Long.toString(parentRef)
                    },
                    null,
                    null,
                    null);
            // The existence check uses the pair key, so a room already stored under another owner
            // still gets a new row for parentRef.
            if (cursor != null && cursor.moveToFirst()) {
                long userId2 = cursor.getLong(0);
                accessExists = (userId2 > 0);
            }
            if (cursor != null) cursor.close();
            if (!accessExists) {
                try {
                    oTransientDb.beginTransaction();
                    oTransientDb.insertOrThrow("tbl_team_room", null, oContentValues);
                    oTransientDb.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    oTransientDb.endTransaction();
                }
            } else {
                try {
                    oTransientDb.beginTransaction();
                    // The key columns are dropped so that the update only changes name and
                    // last_used on the row matched by the pair.
                    oContentValues.remove("_id");
                    oContentValues.remove("_user_fk");
                    oTransientDb.update("tbl_team_room", oContentValues,
                            "_id = ? AND _user_fk = ?", new String[]{String.valueOf(id), String.valueOf(parentRef)});
                    oTransientDb.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    oTransientDb.endTransaction();
                }
            }
        }
        return ids;
    }

    /**
     * Reset team rooms.
     *
     * @param oTransientDb   - database to perform reset operation
     * @return always true
     */
    public boolean resetTeamRooms(final Context oOriginContext, SQLiteDatabase oTransientDb, long userId) {
        try {
            // Zero or a negative userId clears every owner's rooms; a positive one clears only
            // that owner's.
            if (userId <= 0) {
                oTransientDb.delete("tbl_team_room", null, null);
            } else {
                oTransientDb.delete("tbl_team_room", "_user_fk = ?", new String[] {
                        String.valueOf(userId)
                });
            }
        } catch (Exception ex) {
            // Failures are only logged, and the method still reports true.
            AppLog.logError(TeamRoomTable.class, "Unable to reset team rooms", ex.getMessage());
        }
        return true;
    }

}
