/*
 * Mirrors the cloud API's share entries for a folder or file into tbl_cloud_shared_item and reads
 * them back. upsertFromJson keys each JSON share by its own id. It inserts or updates that row
 * with the link, type, user, permission and parsed dates. Afterwards it calls deleteStaleItems to
 * remove the owner's rows whose ids the array no longer holds. The CloudItemKind argument picks
 * folder_fk or file_fk for both the writes and the delete, and queryShares returns an owner's
 * shares newest first as XwCloudShare objects.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.content.ContentValues;
import android.content.Context;

import app.auth2.SessionManager;
import app.database.BaseTable;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XwCloudSharedCache extends BaseTable {

    public XwCloudSharedCache() {
        super("tbl_cloud_shared_item");
    }


    /**
     * Deletes all share rows regardless of rootId and resets the table's sequence; the class-level
     * lock keeps concurrent clears from overlapping.
     */
    public static synchronized void clearAll(long rootId) {

        SessionManager.getWritableDatabase().delete("tbl_cloud_shared_item",null, null);
        resetSequence("tbl_cloud_shared_item");


    }


    @Override
    public String getCreateSql() {
        // Both owner columns cascade deletes from the folder and file tables onto shares when
        // foreign key enforcement is on.
        return "CREATE TABLE tbl_cloud_shared_item (" +
                "_id TEXT NOT NULL," +
                "folder_fk TEXT," +
                "file_fk TEXT," +
                "link TEXT," +
                "type INTEGER," +
                "user TEXT," +
                "permission INTEGER," +
                "date_created INTEGER," +
                "date_expires INTEGER," +
                "PRIMARY KEY(_id)," +
                "FOREIGN KEY(folder_fk) REFERENCES tbl_cloud_folder(cloud_id) ON DELETE CASCADE," +
                "FOREIGN KEY(file_fk) REFERENCES tbl_cloud_file(cloud_id) ON DELETE CASCADE" +
                ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * A null array returns at once; an empty array still calls deleteStaleItems with no ids to
     * keep, removing every share stored for this owner.
     */
    public final void upsertFromJson(Context context, SQLiteDatabase db, JSONArray data, String fk, XwCloudShare.CloudItemKind type) throws JSONException{
        if(data == null)return;
        // Delete shares that exist locally for this fk but are no longer in incoming JSON.

        List<String> keepIds = new ArrayList<>();

        for(int pos =0; pos < data.length(); pos++) {
            JSONObject item = data.getJSONObject(pos);
            // The row key is the server's share id; entries with an empty id are neither written
            // nor added to keepIds, so a stored row they might match is deleted afterwards.
            String shareId = item.optString("id");
            if(shareId.isEmpty())continue;
            keepIds.add(shareId);
            ContentValues values = new ContentValues();

            if (type == XwCloudShare.CloudItemKind.FOLDER) {
                values.put("folder_fk", fk);
            }else{
                values.put("file_fk", fk);
            }

            // Null or absent fields are left out of values, so an update keeps the stored column
            // and an insert leaves it NULL; type and permission are read as ints.
            if(!item.isNull("link"))values.put("link", item.getString("link"));
            if(!item.isNull("type"))values.put("type", item.getInt("type"));
            if(!item.isNull("user"))values.put("user", item.getString("user"));
            if(!item.isNull("permission"))values.put("permission", item.getInt("permission"));

            // The created and expires strings pass through DateUtils.parseDate, and its result is
            // what the date columns store.
            if(!item.isNull("created"))values.put("date_created", DateUtils.parseDate(item.getString("created")));
            if(!item.isNull("expires"))values.put("date_expires", DateUtils.parseDate(item.getString("expires")));

            // check whether the item already exists
            android.database.Cursor cursor = SessionManager.getReadableDatabase().query("tbl_cloud_shared_item", new String[]{"_id"}, "_id = ?", new String[]{shareId}, null, null, null);
            // moveToFirst succeeds only if a row with this id already exists, and the cursor is
            // closed before the write so it is not left open.
            boolean exists = (cursor != null && cursor.moveToFirst());
            if (cursor != null) cursor.close();

            if (!exists) {
                // For manual string IDs, we must provide the ID if the DB
                // is NOT handling the ID automatically (like AUTOINCREMENT)
                values.put("_id", shareId);
                db.insert("tbl_cloud_shared_item", null, values);
            } else {
                db.update("tbl_cloud_shared_item", values, "_id = ? ", new String[]{shareId});
            }


        }
        // Runs after the loop so keepIds lists every share id written for this owner in this call.
        deleteStaleItems(context, db, keepIds, fk, type);
    }


    /**
     * Deletes the owner's rows whose _id is missing from keepIds; e.g. a FILE owner "D7" with
     * keepIds ["s1"] gives "file_fk = ? AND _id NOT IN (?)" and args ["D7","s1"]. An empty keepIds
     * leaves NOT IN (), which matches every row of that owner.
     */
    public void deleteStaleItems(Context context, SQLiteDatabase db, List<String> keepIds, String fk, XwCloudShare.CloudItemKind type) {
        String placeholders = buildPlaceholders(keepIds.size());
        String[] args = new String[keepIds.size() + 1];
        args[0] = fk;
        for (int i = 0; i < keepIds.size(); i++) {
            args[i + 1] = keepIds.get(i);
        }

        if (type == XwCloudShare.CloudItemKind.FOLDER) {
            SessionManager.getWritableDatabase().delete("tbl_cloud_shared_item", "folder_fk = ? AND _id NOT IN (" + placeholders + ")", args);
        } else {
            SessionManager.getWritableDatabase().delete("tbl_cloud_shared_item", "file_fk = ? AND _id NOT IN (" + placeholders + ")", args);
        }
    }

    /**
     * Returns count question marks joined by commas, e.g. 2 gives "?,?", or an empty string for 0.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Matches either owner column with LIKE against folderId, so wildcards in it widen the match;
     * rows come newest date_created first, at most maxResults of them.
     */
    public List<XwCloudShare> queryShares(Context ctx, SQLiteDatabase db, String folderId, int maxResults) {

        String select_query = "SELECT tbl_cloud_shared_item._id, " +

                "tbl_cloud_shared_item.folder_fk, " +
                "tbl_cloud_shared_item.file_fk, " +

                "tbl_cloud_shared_item.link, " +
                "tbl_cloud_shared_item.type, " +
                "tbl_cloud_shared_item.user, " +
                "tbl_cloud_shared_item.permission, " +
                "tbl_cloud_shared_item.date_created, " +
                "tbl_cloud_shared_item.date_expires " +




                "FROM tbl_cloud_shared_item " +

                "WHERE tbl_cloud_shared_item.folder_fk LIKE ?  OR tbl_cloud_shared_item.file_fk LIKE ? " +
                " ORDER BY date_created DESC LIMIT ? ";



        // Execute the query
        Cursor c = db.rawQuery(select_query, new String[]{folderId, folderId, String.valueOf(maxResults)});




        // The list stays empty rather than null when nothing matches.
        List<XwCloudShare> attributeList = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                XwCloudShare share = new XwCloudShare();
                share.readFromCursor(c, 0); // map cursor to object
                attributeList.add(share);
            } while (c.moveToNext());
        }
        if (c != null) c.close();


        return attributeList;
    }


}
