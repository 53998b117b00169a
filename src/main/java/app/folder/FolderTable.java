package app.folder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.cache.XwFolder;

import app.database.BaseTable;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

public class FolderTable extends BaseTable {

    public FolderTable() {
        super("tbl_folder");
    }

    /**
     * Removes the folders of the given user. If the id is not positive, all folders are removed
     * and the sequence is reset.
     *
     * @param id the user id
     */
    public static synchronized void deleteForUser(long id) {
        // A positive id removes only that user's folders; zero or negative wipes the whole table
        // and resets the sequence.
        if (id > 0) {
            SessionManager.getWritableDatabase()
                    .delete("tbl_folder", "user_fk = ?",
                            new String[]{Long.toString(id)});
        } else {
            SessionManager.getWritableDatabase().delete("tbl_folder", null, null);
            BaseTable.resetSequence("tbl_folder");
        }
    }

    /**
     * Returns whether no folder of the given user and module has the given parent
     *
     * @param db       the given database
     * @param userId   the user id of the folder
     * @param moduleId the module id of the folder
     * @param name     the parent folder id which is to check
     */
    public static synchronized boolean isNameAvailable(SQLiteDatabase db, long userId, long moduleId, String name) {
        boolean result = false;
        // The name argument is matched against parent_fk, not the name column.
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(tbl_folder._id) as count " +
                        "FROM tbl_folder WHERE " +
                        "tbl_folder.parent_fk = ? AND " +
                        "tbl_folder.user_fk = ? AND " +
                        "tbl_folder.module_fk = ?;",
                new String[]{name, Long.toString(userId), Long.toString(moduleId),});
        // True only when the count query returns a row with a count below 1; a null or empty
        // cursor gives false.
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) < 1) {
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    // Folder retrieval

    /**
     * Returns a List of all user visible Folder for the given userId and moduleId
     *
     * @param userId   the user id of the folders
     * @param ignore   the folder which is not added to the folder list
     * @param moduleId the module id of the folders
     * @param c        the given context
     */
    public static synchronized List listVisibleFolders(long userId, String[] ignore, long moduleId, Context c) {

        return listFolders(userId, ignore, moduleId, true, c);
    }

    /**
     * Returns a list of the folders for a given user and module, filtered by the folder types
     * that belong to the module.
     *
     * @param userId             the user id of the folders
     * @param ignore             the ids of the folders which are not added to the list
     * @param moduleId           the module id of the folders
     * @param onlyDefaultModules whether to add a root entry and list only unprotected folders
     * @param c                  the given context
     * @return a list of XwFolder
     */
    public static synchronized List listFolders(long userId, String[] ignore, long moduleId, boolean onlyDefaultModules, Context c) {

        List<XwFolder> folders = new ArrayList<XwFolder>();
        // Ids that do not parse as a long are logged and skipped, so one bad entry never drops the
        // whole ignore list.
        List<Long> ignoreList = new ArrayList<Long>();

        if (ignore != null) {
            for (String i : ignore) {
                try {
                    ignoreList.add(Long.parseLong(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The synthetic root entry has id 0 and the localized section name, and it is added before
        // any filtering, so it is listed even when the module filters drop every row.
        if (onlyDefaultModules) {
            XwFolder root = new XwFolder();
            root.setName(c.getString(R.string.STR_SectionFolder));
            root.setId(0L);
            folders.add(root);
        }


        Cursor cursor;

        // With the root entry only unprotected folders are read; otherwise protected folders come
        // first, then sort_index order.
        if (onlyDefaultModules) {
            cursor = SessionManager.getReadableDatabase().rawQuery(
                    "SELECT tbl_folder._id, " +
                            "tbl_folder.type, " +
                            "tbl_folder.parent_fk, " +
                            "tbl_folder.name, " +
                            "tbl_folder.protected, " +
                            "tbl_folder.pop3, " +
                            "tbl_folder.level, " +
                            "tbl_folder.message_new_count, " +
                            "tbl_folder.message_unseen_count, " +
                            "tbl_folder.message_count, " +
                            "tbl_folder.sort_index " +
                            "FROM tbl_folder WHERE " +
                            "tbl_folder.user_fk = ?  AND " +
                            "tbl_folder.module_fk = ?  AND " +
                            "tbl_folder.protected = ?  ORDER BY " +
                            "tbl_folder.sort_index",
                    new String[]{Long.toString(userId), Long.toString(moduleId), Integer.toString(0)});
        } else {
            cursor = SessionManager.getReadableDatabase().rawQuery(
                    "SELECT tbl_folder._id, " +
                            "tbl_folder.type, " +
                            "tbl_folder.parent_fk, " +
                            "tbl_folder.name, " +
                            "tbl_folder.protected, " +
                            "tbl_folder.pop3, " +
                            "tbl_folder.level, " +
                            "tbl_folder.message_new_count, " +
                            "tbl_folder.message_unseen_count, " +
                            "tbl_folder.message_count, " +
                            "tbl_folder.sort_index " +
                            "FROM tbl_folder WHERE " +
                            "tbl_folder.user_fk = ?  AND " +
                            "tbl_folder.module_fk = ?  ORDER BY " +
                            "tbl_folder.protected DESC, " +
                            "tbl_folder.sort_index",
                    new String[]{Long.toString(userId), Long.toString(moduleId)});
        }
        if (cursor != null && cursor.moveToFirst()) {
            // Starts at -1 so the reset test cannot fire before any ignored folder has been seen,
            // since newFolder stays true until then.
            int selectedLevel = -1;
            boolean newFolder = true;
            do {
                // skip ignored folders and the rows that follow them until the level drops back
                if (!newFolder && selectedLevel >= cursor.getInt(6)) {
                    newFolder = true;
                }
                // Checked after the reset so that two ignored folders in a row keep hiding, each
                // storing its own level.
                if (ignoreList.contains(cursor.getLong(0))) {
                    selectedLevel = cursor.getInt(6);
                    newFolder = false;
                }
                if (newFolder) {
                    // Column order must match the SELECT list: id, type, parent, name, protected,
                    // pop3, level, new, unseen, total, sort index.
                    XwFolder folder = new XwFolder(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2),
                            cursor.getString(3), cursor.getInt(4) == 1, cursor.getInt(5) == 1, cursor.getInt(6),
                            cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10));

                    // some modules only list folders of their own types
                    if (moduleId == 1L) {
                        int type = folder.getType();
                        if (type == 5 ||
                                type == 8 ||
                                type == 10 ||
                                type == 13) {
                            folders.add(folder);
                        }
                    } else if (moduleId == 2L) {
                        if (folder.getType() == 1) {
                            folders.add(folder);
                        }
                    } else if (moduleId == 3L) {
                        if (folder.getType() == 4) {
                            folders.add(folder);
                        }
                    } else {
                        folders.add(folder);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return folders;
    }

    /**
     * Returns the name of the folder with the given id, or null if it does not exist
     *
     * @param db       the given database
     * @param userId   the user id of the folder
     * @param moduleId the module id of the folder
     * @param id       the folder id
     * @return the folder name
     */
    public static synchronized String getFolderName(SQLiteDatabase db, long userId, long moduleId, String id) {
        String result = null;
        Cursor cursor = db.rawQuery(
                "SELECT tbl_folder._id, " +
                        "tbl_folder.name FROM " +
                        "tbl_folder WHERE " +
                        "tbl_folder._id = ?  AND " +
                        "(tbl_folder.user_fk = ?  OR " +
                        "tbl_folder.user_fk = 0) AND " +
                        "tbl_folder.module_fk = ?",
                new String[]{id, Long.toString(userId), Long.toString(moduleId),});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(1);
            }
            cursor.close();
        }
        return result;
    }


    public static synchronized int getFolderType(long folderId, long userId, long moduleId) {
        String[] args = new String[]{
                Long.toString(folderId),
                Long.toString(userId),
                Long.toString(moduleId),
        };
        // Zero is returned when no matching folder exists.
        int result = 0;
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
                "SELECT tbl_folder._id, " +
                        "tbl_folder.type FROM " +
                        "tbl_folder WHERE " +
                        "tbl_folder._id = ?  AND " +
                        "(tbl_folder.user_fk = ?  OR " +
                        "tbl_folder.user_fk = 0) AND " +
                        "tbl_folder.module_fk = ?",
                args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(1);
            }
            cursor.close();
        }
        return result;
    }


    @Override
    public String getCreateSql() {
        return "CREATE TABLE tbl_folder (" +
                "_id INTEGER NOT NULL," +
                "user_fk INTEGER NOT NULL," +
                "type INTEGER NOT NULL," +
                "module_fk INTEGER NOT NULL," +
                "parent_fk INTEGER NOT NULL DEFAULT -1," +
                "name TEXT," +
                "protected INTEGER NOT NULL DEFAULT 0," +
                "pop3 INTEGER NOT NULL DEFAULT 0," +
                "level INTEGER NOT NULL DEFAULT 0," +
                "sort_index INTEGER NOT NULL DEFAULT 0," +
                "message_count INTEGER DEFAULT -9999," +
                "message_new_count INTEGER DEFAULT 0," +
                "message_unseen_count INTEGER DEFAULT 0," +
                "timestamp INTEGER DEFAULT 0," +

                "PRIMARY KEY(_id, " +
                "user_fk," +
                "module_fk), " +

                "FOREIGN KEY(user_fk) REFERENCES " +
                "tbl_user(_id) " +
                "ON DELETE CASCADE," +
                "FOREIGN KEY(module_fk) REFERENCES " +
                "tbl_module(_id) " +
                "ON DELETE CASCADE," +
                "FOREIGN KEY(parent_fk) REFERENCES " +
                "tbl_folder(_id) " +
                "ON DELETE CASCADE" +
                ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Removes all folders which are older than the given timestamp for a special userId and module
     *
     * @param db        the given database
     * @param timeStamp the given timestamp
     * @param userId    the user id of the module
     * @param moduleId  the moduleId
     */
    public void deleteStaleFolders(SQLiteDatabase db, long timeStamp, long userId, long moduleId) {
        String[] args = new String[]{
                Long.toString(userId),
                Long.toString(moduleId),
                Long.toString(timeStamp)
        };
        // Folders whose timestamp is older than the given value are removed, so an import that
        // stamps every current folder with the same value lets this drop folders the server no
        // longer sends.
        int deleted = db.delete("tbl_folder",
                "user_fk = ? AND module_fk = ? AND " +
                        "timestamp < ? ", args);
        AppLog.logDebug(FolderTable.class, String.format("Deleted %d obsolete folders", deleted));
    }

    /**
     * Returns a List of all folders for the given userId and moduleId
     *
     * @param c        the given Context
     * @param db       the given database
     * @param userId   the userId of the user
     * @param moduleId the module id
     * @return a list of XwFolder
     */
    public List getAllFolders(Context c, SQLiteDatabase db, long userId, long moduleId) {

        List<XwFolder> folders = new ArrayList<XwFolder>();
        Cursor cursor;

        cursor = db.rawQuery(
                "SELECT tbl_folder._id, " +
                        "tbl_folder.type, " +
                        "tbl_folder.parent_fk, " +
                        "tbl_folder.name, " +
                        "tbl_folder.protected, " +
                        "tbl_folder.pop3, " +
                        "tbl_folder.level, " +
                        "tbl_folder.message_new_count, " +
                        "tbl_folder.message_unseen_count, " +
                        "tbl_folder.message_count, " +
                        "tbl_folder.sort_index FROM " +
                        "tbl_folder WHERE " +
                        "tbl_folder.user_fk = ?  AND " +
                        "tbl_folder.module_fk = ?  " +
                        "ORDER BY tbl_folder.protected DESC, " +
                        "tbl_folder.sort_index",
                new String[]{Long.toString(userId), Long.toString(moduleId)});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                XwFolder folder = new XwFolder(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2),
                        cursor.getString(3), cursor.getInt(4) == 1, cursor.getInt(5) == 1, cursor.getInt(6),
                        cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10));
                folders.add(folder);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return folders;
    }

    /**
     * Returns the Root Folder for the given userId and moduleId
     *
     * @param c        the given context
     * @param db       the given database
     * @param user     the userId of the user
     * @param moduleId the module id
     * @return the root XwFolder
     */
    public XwFolder getRootFolder(Context c, SQLiteDatabase db, long user, long moduleId) {
        XwFolder rootFolder = null;
        Cursor cursor = db.rawQuery("SELECT tbl_folder._id, " +
                        "tbl_folder.type, " +
                        "tbl_folder.parent_fk, " +
                        "tbl_folder.name, " +
                        "tbl_folder.protected, " +
                        "tbl_folder.pop3, " +
                        "tbl_folder.level, " +
                        "tbl_folder.message_new_count, " +
                        "tbl_folder.message_unseen_count, " +
                        "tbl_folder.message_count, " +
                        "tbl_folder.sort_index FROM " +
                        "tbl_folder WHERE " +
                        "tbl_folder.user_fk = ? AND " +
                        "tbl_folder.module_fk = ? AND " +
                        "tbl_folder.parent_fk = 0 " +
                        "LIMIT 1",
                new String[]{Long.toString(user), Long.toString(moduleId)});
        if (cursor != null && cursor.moveToFirst()) {
            // Flags here count any positive value as true, while the list methods accept only 1.
            rootFolder = new XwFolder(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2),
                    cursor.getString(3), cursor.getInt(4) > 0, cursor.getInt(5) > 0, cursor.getInt(6),
                    cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10));
        }
        if (cursor != null) {
            cursor.close();
        }

        return rootFolder;
    }

    /**
     * Imports a list of folders via JSON into the database
     *
     * @param db          the given database
     * @param cache       the timestamp stored with each imported folder
     * @param jsonFolders the folder list as JSON
     * @param userId      the user id of the user
     * @return the last sort index
     * @throws JSONException
     */
    public int importFolders(SQLiteDatabase db, long cache, JSONArray jsonFolders, long userId)
            throws JSONException {
        // Import starts at level 0 with sort index 0.
        return importFolderArray(db, cache, jsonFolders, userId, 0, 0);
    }

    /**
     * Loops through the folder Array to import each folder separately
     *
     * @param db          the given database
     * @param cache       the timestamp stored with each imported folder
     * @param jsonFolders the list of folder objects
     * @param userId      the given userId
     * @param level       the nesting level of the folders
     * @param sortIndex   the current sort index
     * @return the sort index
     * @throws JSONException
     */
    public int importFolderArray(SQLiteDatabase db, long cache, JSONArray jsonFolders, long userId, int level,
                                 int sortIndex) throws JSONException {
        for (int i = 0; i < jsonFolders.length(); i++) {
            JSONObject folder = jsonFolders.getJSONObject(i);
            // Null entries in the array are skipped.
            if (folder != null) {
                sortIndex = importFolder(db, cache, folder, userId, level, sortIndex);
            }
        }
        return sortIndex;
    }

    /**
     * Imports a Folder via JSON into the database
     * If a child exists we will import this as well
     *
     * @param db         the given database
     * @param cache      the timestamp stored with the folder
     * @param jsonFolder the JSON representation of the folder to import
     * @param userId     the user id of the user who imports the folder
     * @param level      the level of the folder
     * @param sortIndex  the current sort index
     * @return the current sort index
     * @throws JSONException
     */
    public final int importFolder(SQLiteDatabase db, long cache, JSONObject jsonFolder, long userId, int level,
                                  int sortIndex) throws JSONException {
        long folderId = jsonFolder.optLong("id", 0);
        long moduleId = jsonFolder.optLong("moduleId", 0);

        // A negative id or a missing or zero moduleId skips the folder and its whole child subtree
        // without consuming a sort index.
        if (folderId < 0 || moduleId == 0) {
            return sortIndex;
        }

        ContentValues values = new ContentValues();
        // The index is incremented before use, so a fresh import starts at 1 and each folder,
        // including nested children, takes the next number in depth-first order, e.g. a parent at
        // 1, its two children at 2 and 3, the next sibling at 4.
        values.put("sort_index", ++sortIndex);
        values.put("level", level);
        values.put("timestamp", cache);

        // Optional fields that are absent or null are left out, so an insert takes the column
        // defaults and an update keeps the stored values.
        if (!jsonFolder.isNull("typeId")) {
            values.put("type", jsonFolder.getInt("typeId"));
        }
        if (!jsonFolder.isNull("parentId")) {
            values.put("parent_fk", jsonFolder.getLong("parentId"));
        }
        if (!jsonFolder.isNull("name")) {
            values.put("name", jsonFolder.getString("name"));
        }
        if (!jsonFolder.isNull("isProtected")) {
            values.put("protected", jsonFolder.getBoolean("isProtected") ? 1 : 0);
        }
        if (!jsonFolder.isNull("isPop3")) {
            values.put("pop3", jsonFolder.getBoolean("isPop3") ? 1 : 0);
        }

        String id = "_id = ? AND user_fk = ? AND module_fk = ? ";
        String[] args = new String[]{
                Long.toString(folderId),
                Long.toString(userId),
                Long.toString(moduleId)
        };
        // The existence check reads through the session database, not the given db, while the
        // write below goes through db.
        Cursor cursor = SessionManager.getReadableDatabase()
                .query("tbl_folder", new String[]{"_id"}, id, args, null, null, null);
        boolean folderExists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null && folderExists) {
            folderExists = cursor.moveToFirst();
        }
        if (cursor != null) {
            cursor.close();
        }

        try {
            db.beginTransaction();
            // The _id is put after the lookup, so it is part of both the insert and the update;
            // user_fk and module_fk are only set on insert because the update matches on them.
            values.put("_id", folderId);
            if (!folderExists) {
                values.put("user_fk", userId);
                values.put("module_fk", moduleId);
                db.insert("tbl_folder", null, values);
            } else {
                db.update("tbl_folder", values, id,
                        new String[]{Long.toString(folderId), Long.toString(userId), Long.toString(moduleId)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Import children
        JSONArray children = jsonFolder.optJSONArray("folder");
        if (children != null) {
            sortIndex = importFolderArray(db, cache, children, userId, level + 1, sortIndex);
        }
        return sortIndex;
    }
}
