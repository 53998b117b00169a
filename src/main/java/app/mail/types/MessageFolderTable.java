/*
 * Stores message folders per user and module in an SQLCipher table and reads them back as
 * XwMessageFolder objects. Saving walks a JSON folder tree depth first, numbering rows with a
 * running sort_index, recording their depth in level and stamping each written row with one
 * timestamp. deleteObsolete, given that timestamp, then removes rows with an older stamp. The
 * special-folder lookups match on the stored FolderType value. updateCounts and adjustBadgeValue
 * change counters of existing rows only. Some methods use the database passed in, others fetch one
 * from SessionManager.
 */
package app.mail.types;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;

import app.database.BaseTable;

import app.core.AppLog;

import app.auth2.SessionManager;

import app.util2.DateUtils;

import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFolderTable extends BaseTable {

    /**
     * The table name given to BaseTable is the same name used in every statement below.
     */
    public MessageFolderTable() {
        super("tbl_message_folder");
    }

    /**
     * A positive userId removes only that user's rows. Zero or a negative id clears the whole
     * table and calls BaseTable.resetSequence for it. The method is synchronized on the class.
     */
    public static synchronized void deleteForUser(long userId) {
        if (userId > 0) {
            SessionManager.getWritableDatabase().delete("tbl_message_folder", "user_fk = ?",
                    new String[]{java.lang.Long.toString(userId)});
        } else {
            SessionManager.getWritableDatabase().delete("tbl_message_folder", null, null);
            BaseTable.resetSequence("tbl_message_folder");
        }
    }

    @Override
    public String getCreateSql() {
        // The primary key is the triple (_id, user_fk, module_fk), so the same folder id can be
        // stored once per user and module. parent_fk defaults to -1 when no parentId is saved, and
        // rows are deleted in cascade with their user or module row.
        return "CREATE TABLE tbl_message_folder (" +
                "_id INTEGER NOT NULL," +
                "user_fk INTEGER NOT NULL," +
                "module_fk INTEGER NOT NULL," +
                "parent_fk INTEGER DEFAULT -1," +
                "name TEXT," +
                "type TEXT," +
                "status TEXT," +
                "object_count INTEGER DEFAULT 0," +
                "badge_value INTEGER DEFAULT 0," +
                "uid_validity INTEGER DEFAULT 0," +
                "uid_next INTEGER DEFAULT 0," +
                "created INTEGER DEFAULT 0," +
                "modified INTEGER DEFAULT 0," +
                "sort_index INTEGER NOT NULL DEFAULT 0," +
                "level INTEGER NOT NULL DEFAULT 0," +
                "timestamp INTEGER DEFAULT 0," +
                "PRIMARY KEY(_id, user_fk,module_fk), " +
                "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE," +
                "FOREIGN KEY(module_fk) REFERENCES tbl_module(_id) ON DELETE CASCADE," +
                "FOREIGN KEY(parent_fk) REFERENCES tbl_message_folder(_id) ON DELETE CASCADE);";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Pairs with a save that used the same timestamp: rows of this user and module stamped earlier
     * were not rewritten by that save and are deleted. Example: a save at 500 rewrites folders 1
     * and 2 while folder 3 still holds 400, so only folder 3 is removed.
     */
    public void deleteObsolete(SQLiteDatabase db, long timestamp, long userId, long moduleId) {
        String selection = "user_fk = ? AND module_fk = ? AND timestamp < ? ";
        int rowsDeleted = db.delete("tbl_message_folder", selection,
                new String[]{java.lang.Long.toString(userId), java.lang.Long.toString(moduleId), java.lang.Long.toString(timestamp)});
        AppLog.logDebug(MessageFolderTable.class, String.format(Locale.getDefault(), "Deleted %d obsolete folders", rowsDeleted));
    }

    /**
     * Counts rows whose parent_fk equals folderId within the user and module. The result is true
     * only when a row came back with a count below 1, so a null or empty cursor reports false.
     */
    public boolean hasNoSubfolders(SQLiteDatabase db, long userId, long moduleId, String folderId) {
        String sql = "SELECT COUNT(tbl_message_folder._id) as count FROM tbl_message_folder WHERE tbl_message_folder.parent_fk = ? AND tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ?;";
        Cursor folderCursor = db.rawQuery(sql, new String[]{folderId,
                Long.toString(userId), Long.toString(moduleId)});

        boolean noSubfolders = false;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                noSubfolders = folderCursor.getInt(0) < 1;
            }
            folderCursor.close();
        }
        return noSubfolders;
    }

    /**
     * The type column holds FolderType value strings, so INBOX is matched as "1". Returns 0 when
     * no row matches. With several matches, LIMIT 1 returns whichever row SQLite yields first.
     */
    public long findInboxId(SQLiteDatabase db, long userId, long moduleId) {
        String sql = "SELECT tbl_message_folder._id FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? AND tbl_message_folder.type = ? LIMIT 1;";
        Cursor folderCursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
                String.valueOf(moduleId), FolderType.INBOX.getValue()});

        long id = 0;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                id = folderCursor.getLong(0);
            }
            folderCursor.close();
        }
        return id;
    }

    public long findArchiveId(SQLiteDatabase db, long userId, long moduleId) {
        // A folder qualifies by the ARCHIVE value "64" or by a name matching %ARCHIV, that is
        // ending in ARCHIV, and SQLite's LIKE ignores ASCII case by default. Ordering by level
        // returns the shallowest match, and 0 means none was found.
        String sql = "SELECT tbl_message_folder._id FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? AND (tbl_message_folder.type = ? OR tbl_message_folder.name LIKE \"%ARCHIV\") ORDER BY tbl_message_folder.level LIMIT 1;";
        Cursor folderCursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
                String.valueOf(moduleId), FolderType.ARCHIVE.getValue()});

        long id = 0;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                id = folderCursor.getLong(0);
            }
            folderCursor.close();
        }
        return id;
    }

    /**
     * Same lookup as findInboxId, matching SENT's "4"; returns 0 when absent.
     */
    public long findSentId(SQLiteDatabase db, long userId, long moduleId) {
        String sql = "SELECT tbl_message_folder._id FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? AND tbl_message_folder.type = ? LIMIT 1;";
        Cursor folderCursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
                String.valueOf(moduleId), FolderType.SENT.getValue()});

        long id = 0;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                id = folderCursor.getLong(0);
            }
            folderCursor.close();
        }
        return id;
    }

    /**
     * Same lookup, matching SPAM's "16"; returns 0 when absent.
     */
    public long findSpamId(SQLiteDatabase db, long userId, long moduleId) {
        String sql = "SELECT tbl_message_folder._id FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? AND tbl_message_folder.type = ? LIMIT 1;";
        Cursor folderCursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
                String.valueOf(moduleId), FolderType.SPAM.getValue()});

        long id = 0;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                id = folderCursor.getLong(0);
            }
            folderCursor.close();
        }
        return id;
    }

    /**
     * Same lookup, matching TRASH's "32"; returns 0 when absent.
     */
    public long findTrashId(SQLiteDatabase db, long userId, long moduleId) {
        String sql = "SELECT tbl_message_folder._id FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? AND tbl_message_folder.type = ? LIMIT 1;";
        Cursor folderCursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
                String.valueOf(moduleId), FolderType.TRASH.getValue()});

        long id = 0;
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                id = folderCursor.getLong(0);
            }
            folderCursor.close();
        }
        return id;
    }

    /**
     * Returns a raw List of XwMessageFolder ordered by sort_index and then status descending, so
     * the depth-first order from saving is kept. The list is empty when nothing matches.
     */
    public java.util.List getFolders(Context context, SQLiteDatabase db, long userId, long moduleId) {
        java.util.List messageFolders = new java.util.ArrayList();

        // These fifteen columns, with level at index 14, are read by readFromCursor from index 0.
        // getFolder and getFoldersFiltered select the same list in the same order, so change all
        // three together.
        String sql = "SELECT tbl_message_folder._id,tbl_message_folder.user_fk,tbl_message_folder.module_fk,tbl_message_folder.parent_fk,tbl_message_folder.name,tbl_message_folder.type,tbl_message_folder.status,tbl_message_folder.object_count,tbl_message_folder.badge_value,tbl_message_folder.uid_validity,tbl_message_folder.uid_next,tbl_message_folder.created,tbl_message_folder.modified,tbl_message_folder.sort_index,tbl_message_folder.level FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? ORDER BY tbl_message_folder.sort_index, tbl_message_folder.status DESC;";
        net.sqlcipher.Cursor cursor = db.rawQuery(sql, new String[]{java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwMessageFolder folder = new XwMessageFolder();
                    folder.readFromCursor(cursor, 0);
                    messageFolders.add(folder);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return messageFolders;
    }

    /**
     * Returns null when no row matches the folder, user and module.
     */
    public XwMessageFolder getFolder(Context context, SQLiteDatabase db, long userId, long moduleId, long folderId) {
        XwMessageFolder messageFolder = null;

        String sql = "SELECT tbl_message_folder._id,tbl_message_folder.user_fk,tbl_message_folder.module_fk,tbl_message_folder.parent_fk,tbl_message_folder.name,tbl_message_folder.type,tbl_message_folder.status,tbl_message_folder.object_count,tbl_message_folder.badge_value,tbl_message_folder.uid_validity,tbl_message_folder.uid_next,tbl_message_folder.created,tbl_message_folder.modified,tbl_message_folder.sort_index,tbl_message_folder.level FROM tbl_message_folder WHERE tbl_message_folder._id = ? AND tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? LIMIT 1;";
        net.sqlcipher.Cursor cursor = db.rawQuery(sql, new String[]{java.lang.Long.toString(folderId), java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messageFolder = new XwMessageFolder();
                messageFolder.readFromCursor(cursor, 0);
            }
            cursor.close();
        }
        return messageFolder;
    }

    /**
     * Calls getFoldersFiltered with insertTags true: a section entry leads the list, and folders
     * whose isExpanded() returns true are left out.
     */
    public java.util.List getFoldersWithSection(long userId, String[] noFollowUpIds, long moduleId, Context context) {
        return getFoldersFiltered(userId, noFollowUpIds, moduleId, true, context);
    }

    /**
     * Drops each folder in noFollowUpIds together with the rows that follow it in this order. It
     * starts adding again at the first row whose level is not greater than the level of the
     * excluded row. Ids that cannot be parsed are skipped.
     */
    public java.util.List getFoldersFiltered(long userId, String[] noFollowUpIds, long moduleId, boolean insertTags, Context context) {
        java.util.List messageFolders = new java.util.ArrayList();

        // Ids that fail Long.parseLong are printed and skipped, so a null array, or one holding
        // only bad ids, excludes nothing.
        java.util.List<Long> excludeIds = new java.util.ArrayList<>();
        if (noFollowUpIds != null) {
            for (String folderId : noFollowUpIds) {
                try {
                    excludeIds.add(java.lang.Long.parseLong(folderId));
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        // This leading entry has folder id 0 and a name from the STR_SectionFolder string
        // resource; it is built in memory and is not a stored row.
        if (insertTags) {
            XwMessageFolder tagFolder = new XwMessageFolder();
            tagFolder.setName(context.getString(R.string.STR_SectionFolder));
            tagFolder.setFolderId(0);
            messageFolders.add(tagFolder);
        }

        // Unlike getFolders, this orders by status first and reads through SessionManager's
        // readable database rather than a passed one.
        String query = "SELECT tbl_message_folder._id,tbl_message_folder.user_fk,tbl_message_folder.module_fk,tbl_message_folder.parent_fk,tbl_message_folder.name,tbl_message_folder.type,tbl_message_folder.status,tbl_message_folder.object_count,tbl_message_folder.badge_value,tbl_message_folder.uid_validity,tbl_message_folder.uid_next,tbl_message_folder.created,tbl_message_folder.modified,tbl_message_folder.sort_index,tbl_message_folder.level FROM tbl_message_folder WHERE tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ? ORDER BY tbl_message_folder.status DESC, tbl_message_folder.sort_index;";
        net.sqlcipher.Cursor cursor = SessionManager.getReadableDatabase().rawQuery(query, new String[]{java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Holds the level of the last excluded row; rows deeper than it keep being
                // skipped.
                int lastFolderId = -1;

                boolean addFolder = true;
                do {
                    // Column 14 is level, so the comparison uses folder depths, not folder ids.
                    if (!addFolder && lastFolderId >= cursor.getInt(14)) {
                        addFolder = true;

                    }

                    // The re-enable check runs before this one, so an excluded row at the same
                    // level turns adding off again. Example with levels A0 (excluded), B1, C2, D0:
                    // A sets level 0 and stops adding. B and C are dropped because 0 < 1 and 0 <
                    // 2. At D, 0 >= 0 turns adding back on and D is added.
                    if (excludeIds.contains(cursor.getLong(0))) {
                        addFolder = false;
                        lastFolderId = cursor.getInt(14);

                    }

                    if (addFolder) {
                        XwMessageFolder folder = new XwMessageFolder();
                        folder.readFromCursor(cursor, 0);

                        // With insertTags false every kept row is added; with it true, rows whose
                        // isExpanded() returns true are left out.
                        if (!insertTags || !folder.isExpanded()) {
                            messageFolders.add(folder);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return messageFolders;
    }

    /**
     * Each entry is matched by its id field. Entries with no id, or with 0,
     * are skipped. Only folders that already exist are updated, and no rows are inserted.
     */
    public void updateCounts(SQLiteDatabase db, JSONArray folderList, long userId, long moduleId) throws JSONException {
        for (int i = 0; i < folderList.length(); i++) {
            JSONObject folderDef = folderList.getJSONObject(i);
            if (folderDef == null) {
                continue;
            }

            long folderId = folderDef.optLong("id", 0);
            if (folderId == 0) {
                continue;
            }

            ContentValues values = new ContentValues();
            // Only keys that are present and not JSON null are written, so {"id":7,"unread":3}
            // updates badge_value and leaves object_count as stored.
            if (!folderDef.isNull("unread")) {
                values.put("badge_value", folderDef.getInt("unread"));
            }
            if (!folderDef.isNull("objCount")) {
                values.put("object_count", folderDef.getInt("objCount"));
            }

            // Check if the record already exists...
            String lookupQuery = "_id = ? AND user_fk = ? AND module_fk = ? ";
            String[] lookupArguments = new String[]{java.lang.Long.toString(folderId), java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)};
            // Existence is checked through SessionManager's readable database, while the update
            // itself goes to db.
            Cursor lookupCursor = SessionManager.getReadableDatabase().query("tbl_message_folder",
                    new String[]{"_id"}, lookupQuery, lookupArguments, null, null, null);
            // True only when the cursor is non-null and holds at least one row.
            boolean recordExists = (lookupCursor != null && lookupCursor.getCount() > 0) && lookupCursor.moveToFirst();
            if (lookupCursor != null) {
                lookupCursor.close();
            }

            if (recordExists) {
                db.update("tbl_message_folder", values, lookupQuery, lookupArguments);
            }
        }
    }

    /**
     * Reads the current badge_value, using 0 when no row matches, adds deltaValue and clamps at
     * zero: 3 with -5 gives 0, and 3 with 2 gives 5. The read and the write are separate
     * statements on SessionManager's databases. When no row exists, the update changes nothing.
     */
    public void adjustBadgeValue(long folderId, long moduleId, long userId, int deltaValue) {
        int badgeValue = 0;
        String sql = "SELECT tbl_message_folder.badge_value FROM tbl_message_folder WHERE tbl_message_folder._id = ? AND tbl_message_folder.user_fk = ? AND tbl_message_folder.module_fk = ?;";
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(sql, new String[]{java.lang.Long.toString(folderId), java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                badgeValue = cursor.getInt(0);
            }
            cursor.close();
        }

        badgeValue = Math.max(0, badgeValue + deltaValue);

        ContentValues values = new ContentValues();
        values.put("badge_value", badgeValue);

        String lookupQuery = "_id = ? AND user_fk = ? AND module_fk = ? ";
        String[] lookupArguments = new String[]{java.lang.Long.toString(folderId), java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)};
        SessionManager.getWritableDatabase().update("tbl_message_folder", values, lookupQuery, lookupArguments);
    }

    /**
     * Starts a tree save at level 0 with sort index 0, so the first folder gets sort_index 1.
     * Returns the last sort index used.
     */
    public int saveFolders(Context context, SQLiteDatabase db, long timestamp, JSONArray folderList, long userId) throws JSONException {
        return saveFolderList(context, db, timestamp, folderList, userId, 0, 0);
    }

    /**
     * Threads the running sort index through each entry in order, so a folder and all its
     * descendants get consecutive numbers before its next sibling. Returns the last index used, or
     * startSortIndex when nothing was saved.
     */
    public int saveFolderList(Context context, SQLiteDatabase db, long timestamp, JSONArray folderList, long userId, int currentLevel, int startSortIndex) throws JSONException {
        int sortIndex = startSortIndex;
        for (int i = 0; i < folderList.length(); i++) {
            JSONObject folderDef = folderList.getJSONObject(i);
            if (folderDef != null) {
                sortIndex = saveFolder(context, db, timestamp, folderDef, userId, currentLevel, sortIndex);
            }
        }
        return sortIndex;
    }

    /**
     * Writes one folder, then recurses into its messageFolderList at currentLevel + 1, continuing
     * from the updated index. Example: A with child B, then sibling C, gives sort indexes 1, 2 and
     * 3 at levels 0, 1 and 0.
     */
    public final int saveFolder(Context context, SQLiteDatabase db, long timestamp, JSONObject folderDef, long userId, int currentLevel, int currentSortIndex)
            throws JSONException {
        long folderId = folderDef.optLong("id", 0);
        long moduleId = folderDef.optLong("moduleId", 1);
        // A negative id or a moduleId of 0 skips the folder and its children without using a sort
        // index. A missing moduleId counts as 1, and a missing id counts as 0, which is still
        // saved.
        if (folderId < 0 || moduleId == 0) {
            return currentSortIndex;
        }

        int sortIndex = currentSortIndex;

        ContentValues values = new ContentValues();
        // Pre-increment: this folder takes currentSortIndex + 1, and its children continue from
        // that number.
        values.put("sort_index", ++sortIndex);
        values.put("level", currentLevel);
        // Stamping each saved row lets deleteObsolete pick out rows this save did not rewrite.
        values.put("timestamp", timestamp);
        if (!folderDef.isNull("name")) {
            values.put("name", folderDef.getString("name"));
        }
        if (!folderDef.isNull("type")) {
            FolderType type = FolderType.typeOf(folderDef.getString("type"));
            // When a type is present, this overwrites the raw name with a title derived from the
            // type. A missing name is passed as null.
            values.put("name", XwMessageFolder.getTypeTitle(context.getResources(), type, folderDef.isNull("name") ? null : folderDef.getString("name")));
            // Known type strings are stored as the constant's value, and unknown ones are stored
            // as given.
            values.put("type", FolderType.numericValueOf(folderDef.getString("type")));
        }
        if (!folderDef.isNull("parentId")) {
            values.put("parent_fk", folderDef.getLong("parentId"));
        }
        if (!folderDef.isNull("status")) {
            // A status matching a FolderFlag is stored as that flag's value; any other string,
            // such as a combined "6", is stored unchanged.
            values.put("status", FolderFlag.numericValueOf(folderDef.getString("status")));
        }
        if (!folderDef.isNull("uidValidity")) {
            values.put("uid_validity", folderDef.getInt("uidValidity"));
        }
        if (!folderDef.isNull("uidNext")) {
            values.put("uid_next", folderDef.getInt("uidNext"));
        }
        if (!folderDef.isNull("created")) {
            values.put("created", DateUtils.parseDate(folderDef.getString("created")));
        }
        if (!folderDef.isNull("modified")) {
            values.put("modified", DateUtils.parseDate(folderDef.getString("modified")));
        }
        // _id is written on both insert and update. user_fk and module_fk are added only on
        // insert, because the update's where clause already fixes them.
        values.put("_id", folderId);

        // Check if the record already exists...
        String lookupQuery = "_id = ? AND user_fk = ? AND module_fk = ? ";
        String[] lookupArguments = new String[]{java.lang.Long.toString(folderId), java.lang.Long.toString(userId), java.lang.Long.toString(moduleId)};
        Cursor lookupCursor = SessionManager.getReadableDatabase().query("tbl_message_folder",
                new String[]{"_id"}, lookupQuery, lookupArguments, null, null, null);
        boolean recordExists = (lookupCursor != null && lookupCursor.getCount() > 0) && lookupCursor.moveToFirst();
        if (lookupCursor != null) {
            lookupCursor.close();
        }

        // Each folder gets its own transaction. If the insert or update throws, the error is
        // printed, the transaction ends without being marked successful and is rolled back, and
        // saving still goes on with the subfolders and later siblings.
        try {
            db.beginTransaction();

            if (!recordExists) {
                values.put("user_fk", userId);
                values.put("module_fk", moduleId);
                db.insert("tbl_message_folder", null, values);
            } else {
                db.update("tbl_message_folder", values, lookupQuery, lookupArguments);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Children are written after their parent's row. A missing or non-array messageFolderList
        // ends the recursion at this folder.
        JSONArray subFolderList = folderDef.optJSONArray("messageFolderList");
        if (subFolderList != null) {
            sortIndex = saveFolderList(context, db, timestamp, subFolderList, userId, currentLevel + 1, sortIndex);
        }

        // Returns the last sort index used by this folder or by its last descendant.
        return sortIndex;
    }

}
