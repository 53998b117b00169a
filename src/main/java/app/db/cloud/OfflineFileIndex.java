/*
 * Tracks, per user, the cloud files kept for offline use, with one row per cloud id holding
 * folder, size, name, checksum and a downloaded flag. syncFromJson upserts rows from server JSON,
 * and getOfflineFiles and getFilesExcluding read them back as XwCloudFile objects. markDownloaded
 * sets the flag, while deleteNotInList and removeFiles prune rows, and removeFiles can also delete
 * cached copies on disk. Columns map onto XwCloudFile as cloud_id to uuid, folder to path and
 * checksum to etag.
 */
package app.db.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.database.BaseTable;
import app.util2.FileSizeFormatter;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineFileIndex extends BaseTable {

    public static final String TABLE_NAME =
            "tbl_cloud_offline_file";

    public OfflineFileIndex() {
        super(TABLE_NAME);
    }

    @Override
    public String getCreateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME);
        sql.append(" (_id INTEGER NOT NULL,");
        sql.append("user_fk INTEGER NOT NULL,");
        sql.append("cloud_id TEXT NOT NULL,");
        sql.append("folder TEXT,");
        sql.append("size INTEGER,");
        sql.append("name TEXT,");
        sql.append("downloaded INTEGER DEFAULT 0,");
        sql.append("checksum TEXT,");
        sql.append("PRIMARY KEY(_id),");
        // user_fk is declared to cascade from tbl_user. UNIQUE(cloud_id) with ON CONFLICT IGNORE
        // makes a repeated insert of a cloud id add nothing instead of throwing.
        sql.append("FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ");
        sql.append("ON DELETE CASCADE,");
        sql.append("UNIQUE(cloud_id) ON CONFLICT IGNORE");
        sql.append(");");
        return sql.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int v0, int v1) {
        super.onUpgrade(db, v0, v1);
    }

    /**
     * The ids are inlined into the SQL through BaseTable.joinCollectionQuoted, and only userId is
     * bound. With notIn true, every row of that user whose cloud id is not listed is deleted; for
     * example, ids a and b with rows a, b and c removes c. With notIn false, the listed rows are
     * deleted and the rest stay.
     */
    public void deleteNotInList(
            Context cx, SQLiteDatabase db, List ids,
                long userId, boolean notIn) {
        String values = joinCollectionQuoted(ids);
        if (notIn) {
            db.delete(TABLE_NAME,
                "cloud_id NOT IN (" + values  + ")" +
                        " AND user_fk = ?;",
                            new String[] {String.valueOf(userId)});

        } else {
            db.delete(TABLE_NAME,
                      "cloud_id IN (" + values  + ")" +
                                " AND user_fk = ?;",
                                    new String[] {String.valueOf(userId)});
        }
    }

    /**
     * Deletes each listed file's row by cloud id alone, whatever user it belongs to. Null entries
     * are skipped, and a non-null entry that is not an XwCloudFile makes the cast throw. With
     * deleteInCache, the cached copies for the current session user are removed too: first,
     * recursively, the path FileSizeFormatter.resolveCacheFile gives for the uuid, then the
     * CacheStorage file named by uuid, name and etag if it exists.
     */
    public final void removeFiles(Context cx, SQLiteDatabase db, List files,
                                 boolean deleteInCache) {
        if (files == null) {
            return;
        }
        FileSizeFormatter fm = new FileSizeFormatter();
        for (int i = 0; i < files.size(); i++) {
            XwCloudFile item = (XwCloudFile) files.get(i);
            if (item != null) {
                db.delete(TABLE_NAME, "cloud_id = ? ",
                            new String[] {item.getUuid()});
                // Delete file in cache as well:
                if (deleteInCache) {
                    FileSizeFormatter.deleteRecursively(fm.resolveCacheFile(cx,
                            SessionManager.getCurrentUser().getId(),
                                item.getUuid(), null, true));
                    if (CacheStorage.getCacheFile(
                            cx, SessionManager.getCurrentUser().getId(), item.getUuid(),
                                item.getName(), item.getEtag()).exists()) {
                        FileSizeFormatter.deleteFile(CacheStorage.
                                getCacheFile(cx, SessionManager.getCurrentUser().getId(),
                                        item.getUuid(), item.getName(),
                                            item.getEtag()).getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns all of a user's rows, downloaded or not, in no stated order; an empty result gives
     * an empty list.
     */
    public List getOfflineFiles(
            Context cx, SQLiteDatabase db, long userId) {
        List result = new ArrayList<>();
        Cursor cursor = db.rawQuery(
                        "SELECT " + TABLE_NAME + "._id" + "," +
                                TABLE_NAME + ".cloud_id" + "," +
                                TABLE_NAME + ".folder" + "," +
                                TABLE_NAME + ".name" + "," +
                            TABLE_NAME + ".size" + "," +
                            TABLE_NAME + ".checksum" +
                                " FROM " + TABLE_NAME +
                        " WHERE " + TABLE_NAME + ".user_fk = ?" + ";",
                            new String[] {String.valueOf(userId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwCloudFile item = new XwCloudFile();
                    item.setId(cursor.getLong(0));
                    item.setUuid(cursor.getString(1));
                    item.setPath(cursor.getString(2));
                    item.setName(cursor.getString(3));
                    item.setSize(cursor.getLong(4));
                    item.setEtag(cursor.getString(5));
                    result.add(item);
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Uses the same column mapping as getOfflineFiles but keeps only the user's rows whose cloud
     * id is outside ids. The ids are inlined through joinCollectionQuoted while userId is bound.
     */
    public List getFilesExcluding(Context cx, SQLiteDatabase db,
                                      List ids, long userId) {
        List result = new ArrayList<>();
        Cursor cursor = db.rawQuery(
            "SELECT " + TABLE_NAME + "._id" + "," +
                    TABLE_NAME + ".cloud_id" + "," +
                    TABLE_NAME + ".folder" + "," +
                    TABLE_NAME + ".name" + "," +
                    TABLE_NAME + ".size" + "," +
                    TABLE_NAME + ".checksum" +
                " FROM " + TABLE_NAME +
                " WHERE " + TABLE_NAME + ".cloud_id" + " NOT IN (" +
                        joinCollectionQuoted(ids) + ")" +
                " AND " + TABLE_NAME + ".user_fk = ?" + ";",
                new String[] {String.valueOf(userId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    XwCloudFile item = new XwCloudFile();
                    item.setId(cursor.getLong(0));
                    item.setUuid(cursor.getString(1));
                    item.setPath(cursor.getString(2));
                    item.setName(cursor.getString(3));
                    item.setSize(cursor.getLong(4));
                    item.setEtag(cursor.getString(5));
                    result.add(item);
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Sets downloaded to true for the row with the item's cloud id inside a transaction. An
     * exception is printed and swallowed, and the update then rolls back when endTransaction runs
     * without success.
     */
    public void markDownloaded(Context cx, SQLiteDatabase db, XwCloudFile item) {
        ContentValues values = new ContentValues();
        values.put("downloaded", true);
        try {
            db.beginTransaction();
            db.update(TABLE_NAME, values, "cloud_id = ? ",
                    new String[] {item.getUuid()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts each array entry keyed by its id field, and entries without one are skipped. Only
     * non-null fields are written, so an update keeps earlier values for missing ones and never
     * touches downloaded. user_fk is written on both insert and update. A JSONException from a
     * non-object element or a non-numeric size propagates and leaves earlier entries written.
     */
    public void syncFromJson(
            Context cx, SQLiteDatabase wdb, JSONArray files, long userId)
                throws JSONException {
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            String uuid = item.optString("id", "");
            ContentValues values = new ContentValues();
            if (!uuid.isEmpty()) {
                values.put("user_fk", userId);
                if (!item.isNull("folderId")) {
                    values.put("folder", item.getString("folderId"));
                }
                if (!item.isNull("size")) {
                    values.put("size", item.getLong("size"));
                }
                if (!item.isNull("name")) {
                    values.put("name", item.getString("name"));
                }
                if (!item.isNull("checksum")) {
                    values.put("checksum", item.getString("checksum"));
                }
                SQLiteDatabase rdb = SessionManager.getReadableDatabase();
                // 0 means no row was found; the lookup goes through SessionManager's readable
                // database. On insert, cloud_id is added and _id is left for SQLite to assign.
                long id = 0L;
                Cursor cursor = rdb.query(TABLE_NAME, new String[] {"_id"},
                                                    "cloud_id = ?", new String[] {uuid},
                                                            null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (id == 0) {
                    values.put("cloud_id", uuid);
                    wdb.insert(TABLE_NAME, null, values);
                } else {
                    wdb.update(TABLE_NAME, values,
                            "cloud_id = ? ", new String[] {uuid});
                }
            }
        }
    }

}
