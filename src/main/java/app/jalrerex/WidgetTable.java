/*
 * Stores and reads widget rows in one table keyed by widget id and user id, using the database
 * reached through SessionManager or a handle passed in by the caller. Server data arrives as JSON
 * arrays: upsertFromJson inserts or updates each entry, and deleteMissing removes entries by id.
 * getWidget, queryChecksums and countWidgets read rows back, while updateWidget and updateBody
 * write local changes. The static methods are synchronized on the class and use SessionManager's
 * databases; the instance methods are not synchronized and write through the db argument.
 */
package app.jalrerex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

import app.database.BaseTable;

import app.core.MailboxApi;

import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

public class WidgetTable extends BaseTable {

    public WidgetTable () {
        super ("tbl_widget");
    }

    /**
     * A positive userId removes only that user's rows. Zero or a negative value wipes the whole
     * table and then calls resetSequence for it, so deleteForUser(0) is a full reset rather than a
     * no-op.
     */
    public static synchronized void deleteForUser (long userId) {
        if (userId > 0L) {
            SessionManager.getWritableDatabase ().delete ("tbl_widget", "user_fk = ?", new String[]{ Long.toString (userId) });
        } else {
            SessionManager.getWritableDatabase ().delete ("tbl_widget", null, null);
            resetSequence ("tbl_widget");
        }
    }

    public static synchronized void deleteWidgets (List<XwWidget> items) {
        if (items == null) return;
        for (int i = 0; i < items.size (); i++) {
            // Each widget is matched by its getSyncTime value as user_fk and its getId value as
            // _id, the same pairing updateWidget uses for its key; a widget with no matching row
            // deletes nothing.
            String[] whereArgs = new String[]{ Long.toString (items.get (i).getSyncTime ()), Long.toString (items.get (i).getId ()) };
            SessionManager.getWritableDatabase ().delete ("tbl_widget", "user_fk = ? AND _id = ? ", whereArgs);
        }
    }

    /**
     * Returns lightweight XwWidget objects that carry only the row id (in widgetId) and the
     * checksum (in subtitle) for rows matching user, folder and type; the list is empty when
     * nothing matches or the cursor is null.
     */
    public static synchronized ArrayList<XwWidget> queryChecksums (long userId, long folderId, int type) {
        ArrayList<XwWidget> items = new ArrayList<> ();
        String[] args = new String[]{Long.toString(userId), Long.toString(folderId), Integer.toString(type)};
        Cursor crs = SessionManager.getWritableDatabase().rawQuery("SELECT tbl_widget._id, tbl_widget.checksum FROM tbl_widget WHERE tbl_widget.user_fk = ?  AND tbl_widget.folder_fk = ?  AND tbl_widget.type = ? ", args);
        if (crs == null) { return items; }
        if (crs.moveToFirst()) {
            while (crs.isAfterLast() == false) {
                XwWidget item = new XwWidget ();
                item.setWidgetId (crs.getLong (0));
                item.setSubtitle (crs.getString (1));
                items.add (item);
                crs.moveToNext();
            }
        }
        crs.close();
        return items;
    }

    /**
     * The parameter order is folderId then userId, the reverse of the order bound into the query;
     * returns 0 when the cursor is null or empty.
     */
    public static synchronized int countWidgets (long folderId, long userId) {
        Cursor  crs    = SessionManager.getReadableDatabase ()
                                       .rawQuery ("SELECT COUNT(tbl_widget._id) as count FROM tbl_widget WHERE tbl_widget.user_fk = ? AND tbl_widget.folder_fk = ?",
                                       new String[]{ Long.toString (userId), Long.toString (folderId) });
        int count  = 0;
        if (crs != null && crs.moveToFirst ()) {
            count = crs.getInt (0);
        }
        if (crs != null) crs.close ();
        return count;
    }

    @Override
    public String getCreateSql () {
        // needs_reload defaults to 1, so a row inserted without that column counts as needing a
        // reload; changed, deleted and favorite default to 0.
        StringBuilder sbSql = new StringBuilder ();
        sbSql.append ("CREATE TABLE ").append ("tbl_widget").append (" (");
            sbSql.append ("_id INTEGER NOT NULL,");
            sbSql.append ("user_fk INTEGER NOT NULL,");
            sbSql.append ("type INTEGER,");
            sbSql.append ("folder_fk INTEGER NOT NULL,");
            sbSql.append ("subject TEXT,");
            sbSql.append ("checksum TEXT,");
            sbSql.append ("date_modified INTEGER DEFAULT 0,");
            sbSql.append ("changed INTEGER DEFAULT 0,");
            sbSql.append ("deleted INTEGER DEFAULT 0,");
            sbSql.append ("body TEXT,");
            sbSql.append ("needs_reload INTEGER DEFAULT 1,");
            sbSql.append ("favorite INTEGER DEFAULT 0,");
            sbSql.append ("uuid TEXT,");
            // The key is the pair (_id, user_fk), so one widget id may exist once per user;
            // deleting a user or folder row cascades to its widgets.
            sbSql.append ("PRIMARY KEY(_id,user_fk),");
            sbSql.append ("FOREIGN KEY(user_fk) REFERENCES ").append ("tbl_user").append ("(_id) ON DELETE CASCADE,");
            sbSql.append ("FOREIGN KEY(folder_fk) REFERENCES ").append ("tbl_folder").append ("(_id) ON DELETE CASCADE");
        sbSql.append (");");
        return sbSql.toString ();
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade (db, oldVersion, newVersion);
    }

    /**
     * Deletes, for the given user, every row whose id is listed in items; entries with a missing
     * or non-positive id are skipped. A JSONException ends the loop silently, and rows deleted
     * before it stay deleted.
     */
    public final void deleteMissing (Context context, SQLiteDatabase db, JSONArray items, long userId) {
        if (items == null) return;
        try {
            for (int i = 0; i < items.length (); i++) {
                JSONObject item = items.getJSONObject (i);
                long id = item.optLong ("id", 0);
                if (id > 0) {
                    String[] whereArgs = new String[]{ Long.toString (userId), Long.toString (id) };
                    db.delete ("tbl_widget", "user_fk = ? AND _id = ? ", whereArgs);
                }
            }
        } catch (JSONException e) {
            // IGNORED
        }
    }

    /**
     * Reads one row by user and id. The first eleven selected columns feed the XwWidget
     * constructor in select order, with changed, deleted and needs_reload turned into booleans by
     * comparing with 1; returns null when no row matches.
     */
    public final XwWidget getWidget (SQLiteDatabase db, long userId, long widgetId) {
        String[]  args     = new String[]{ Long.toString (userId), Long.toString (widgetId) };
        Cursor    crs      = db.rawQuery ("SELECT tbl_widget._id, tbl_widget.user_fk, tbl_widget.type, tbl_widget.folder_fk, " +
                "tbl_widget.subject, tbl_widget.checksum, tbl_widget.date_modified, tbl_widget.changed, tbl_widget.deleted, " +
                "tbl_widget.body, tbl_widget.needs_reload, tbl_widget.favorite, tbl_widget.uuid " +
                "FROM tbl_widget WHERE tbl_widget.user_fk = ?  AND tbl_widget._id = ?  ORDER BY date_modified DESC", args);
        XwWidget  widget   = null;
        if (crs != null && crs.moveToFirst ()) {
            widget = new XwWidget (crs.getLong (0), crs.getLong (1), crs.getLong (2), crs.getLong (3),
                    crs.getString (4), crs.getString (5), crs.getLong (6), crs.getInt (7) == 1, crs.getInt (8) == 1,
                    crs.getString (9), crs.getInt (10) == 1);
        }
        if (crs != null) {
            crs.close ();
        }
        return widget;
    }

    /**
     * For each entry with a positive id, builds values only from keys that are present and not
     * JSON null, so an update leaves the other columns as they are. A failing getter throws
     * JSONException out of the loop after earlier entries were already written.
     */
    public final void upsertFromJson (Context context, SQLiteDatabase db, JSONArray items, long userId, boolean needsReload) throws JSONException {
        if (items == null) return;
        for ( int i = 0; i < items.length (); i++) {
            JSONObject item = items.getJSONObject (i);
            long id         = item.optLong ("id", 0);
            if (id > 0) {
                ContentValues values = new ContentValues ();
                if (!item.isNull ("type"))
                    values.put ("type", item.getInt ("type"));
                if (!item.isNull ("folderId"))
                    values.put ("folder_fk", item.getLong ("folderId"));
                if (!item.isNull ("subject"))
                    values.put ("subject", item.getString ("subject"));
                if (!item.isNull ("checksum"))
                    values.put ("checksum", item.getString ("checksum"));
                if (!item.isNull ("modified"))
                    values.put ("date_modified", DateUtils.parseDate (item.getString ("modified")));
                if (!item.isNull ("changed"))
                    values.put ("changed", item.getBoolean ("changed") ? 1 : 0);
                if (!item.isNull ("deleted"))
                    values.put ("deleted", item.getBoolean ("deleted") ? 1 : 0);
                // body is always written: when present it is base64-decoded through MailboxApi,
                // otherwise it is set to NULL, so an update without a body clears the stored one.
                // For example {"id":7,"subject":"A"} on an existing row sets subject to A, body to
                // NULL and needs_reload from the flag.
                if (!item.isNull ("body"))
                    values.put ("body", MailboxApi.base64Decode (item.getString ("body")));
                else
                    values.put ("body", (String)null);
                if (!item.isNull ("isFavorite"))
                    values.put ("favorite", item.getBoolean ("isFavorite") ? 1 : 0);
                if (!item.isNull ("uid"))
                    values.put ("uuid", item.getString ("uid"));
                // needs_reload is written from the flag for inserts and updates alike.
                if (needsReload)
                    values.put ("needs_reload", 1);
                else
                    values.put ("needs_reload", 0);
                // does the record already exists?
                boolean isNew = true;
                String[] pk = new String[] { Long.toString (id), Long.toString (userId) };
                // Existence is checked through SessionManager's readable database, while the
                // insert or update below goes through db.
                Cursor crs = SessionManager.getReadableDatabase ().query ("tbl_widget", new String[] { "_id", "user_fk" }, "_id = ? AND user_fk = ? ", pk, null, null, null);
                if (crs != null && crs.moveToFirst ()) {
                    isNew = false;
                }
                if (crs != null) {
                    crs.close ();
                }
                // we update the records now
                if (isNew) {
                    // The key columns are added only for inserts; the update targets the same pair
                    // through its where clause.
                    values.put ("user_fk", userId);
                    values.put ("_id", id);
                    db.insert ("tbl_widget", null, values);
                } else {
                    db.update ("tbl_widget", values, "_id = ? AND user_fk = ? ", pk);
                }
            }
        }
    }
    
    /**
     * Writes local fields back to the row keyed by getId and getSyncTime; favorite, uuid and
     * needs_reload are not in values and keep their stored contents. A null item does nothing.
     */
    public final void updateWidget (SQLiteDatabase db, XwWidget item) {
        if (item == null) return;

        ContentValues values = new ContentValues ();
        values.put ("type", item.getSortOrder ());
        values.put ("folder_fk", item.getVersion ());
        values.put ("subject", item.getTitle ());
        values.put ("checksum", item.getChecksum ());
        values.put ("date_modified", item.getTimestamp ());
        values.put ("changed", item.isVisible () ? 1 : 0);
        values.put ("deleted", item.isPinned () ? 1 : 0);
        values.put ("body", item.getLabel ());

        String[] pk = new String[] { Long.toString (item.getId ()), Long.toString (item.getSyncTime ()) };
        db.update ("tbl_widget", values, "_id = ? AND user_fk = ? ", pk);
    }
    
    /**
     * Replaces only the body of one row; if no row has this id and user, nothing changes.
     */
    public final void updateBody (SQLiteDatabase db, long id, long userId, String body) {
        ContentValues values = new ContentValues ();
        values.put ("body", body);

        String[] pk = new String[] { Long.toString (id), Long.toString (userId) };
        db.update ("tbl_widget", values, "_id = ? AND user_fk = ? ", pk);
    }
    
}
