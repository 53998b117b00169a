/*
 * Mirrors the cloud API's per-folder or per-file attribute lists into tbl_cloud_attribute_item and
 * reads them back. upsertFromJson walks one JSON array and inserts or updates one row per entry,
 * keyed by the owner id plus the attribute name. It collects those keys and then calls
 * deleteStaleItems to drop the owner's rows whose keys were not seen. The ItemType argument
 * decides whether the owner id goes into folder_fk or file_fk, for both the writes and the delete.
 * queryAttributes filters by owner and name pattern and maps each row into an XwCloudAttribute.
 */
package de.almelor.project.android.xworks.components.cloud.cache;

import android.content.ContentValues;
import android.content.Context;

import app.auth2.SessionManager;
import app.database.BaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XwCloudAttributeCache extends BaseTable {

    public XwCloudAttributeCache() {
        super("tbl_cloud_attribute_item");
    }


    /**
     * Removes every row of the table whatever rootId is, then resets the table's sequence; being
     * static synchronized, concurrent calls on this class run one at a time.
     */
    public static synchronized void clearAll(long rootId) {

        SessionManager.getWritableDatabase().delete("tbl_cloud_attribute_item",null, null);
        resetSequence("tbl_cloud_attribute_item");


    }


    @Override
    public String getCreateSql() {
        // Both owner columns reference cloud_id of the folder and file tables with ON DELETE
        // CASCADE, so deleting a folder or file row also deletes its attributes when foreign key
        // enforcement is on.
        return "CREATE TABLE tbl_cloud_attribute_item (" +
                "_id TEXT NOT NULL," +
                "folder_fk TEXT," +
                "file_fk TEXT," +
                "name TEXT," +
                "value TEXT," +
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
     * A null array returns without touching the table, while an empty array still reaches
     * deleteStaleItems with no ids to keep.
     */
    public final void upsertFromJson(Context context, SQLiteDatabase db, JSONArray data, String fk, XwCloudAttribute.ItemType type) throws JSONException{
        if(data == null)return;
        // Delete attributes that exist locally for this fk but are no longer in incoming JSON.

        List<String> keepIds = new ArrayList<>();

        for(int pos =0; pos < data.length(); pos++) {
            JSONObject item = data.getJSONObject(pos);
            // The key joins owner and name, e.g. fk "F1" and name "color" give "F1_color", so one
            // name under two owners makes two rows and a name repeated in one array rewrites the
            // same row.
            String attributeId = String.format(Locale.getDefault(), "%s_%s", fk, item.optString("name"));
            if(attributeId.isEmpty())continue;
            keepIds.add(attributeId);
            ContentValues values = new ContentValues();

            if (type == XwCloudAttribute.ItemType.FOLDER) {
                values.put("folder_fk", fk);
            }else{
                values.put("file_fk", fk);
            }

            // Null or absent JSON fields are left out of values, so an update keeps the stored
            // column while an insert leaves it NULL.
            if(!item.isNull("name"))values.put("name", item.getString("name"));
            if(!item.isNull("value"))values.put("value", item.getString("value"));

            // check whether the item already exists
            android.database.Cursor cursor = SessionManager.getReadableDatabase().query("tbl_cloud_attribute_item", new String[]{"_id"}, "_id = ?", new String[]{attributeId}, null, null, null);
            boolean exists = (cursor != null && cursor.moveToFirst());
            if (cursor != null) cursor.close();

            if (!exists) {
                // For manual string IDs, we must provide the ID if the DB
                // is NOT handling the ID automatically (like AUTOINCREMENT)
                values.put("_id", attributeId);
                db.insert("tbl_cloud_attribute_item", null, values);
            } else {
                db.update("tbl_cloud_attribute_item", values, "_id = ? ", new String[]{attributeId});
            }


        }
        // Runs after the loop so keepIds holds every key written for this owner in this call.
        deleteStaleItems(context, db, keepIds, fk, type);
    }


    /**
     * Deletes the owner's rows whose _id is not in keepIds; e.g. keepIds ["F1_color","F1_size"]
     * gives "folder_fk = ? AND _id NOT IN (?,?)" with args ["F1","F1_color","F1_size"]. With an
     * empty keepIds the clause becomes NOT IN (), which SQLite treats as true, so all of the
     * owner's rows go.
     */
    public void deleteStaleItems(Context context, SQLiteDatabase db, List<String> keepIds, String fk, XwCloudAttribute.ItemType type) {
        String placeholders = buildPlaceholders(keepIds.size());
        String[] args = new String[keepIds.size() + 1];
        args[0] = fk;
        for (int i = 0; i < keepIds.size(); i++) {
            args[i + 1] = keepIds.get(i);
        }

        if (type == XwCloudAttribute.ItemType.FOLDER) {
            SessionManager.getWritableDatabase().delete("tbl_cloud_attribute_item", "folder_fk = ? AND _id NOT IN (" + placeholders + ")", args);
        } else {
            SessionManager.getWritableDatabase().delete("tbl_cloud_attribute_item", "file_fk = ? AND _id NOT IN (" + placeholders + ")", args);
        }
    }

    /**
     * Builds count comma-separated question marks, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string.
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
     * Both fk columns are matched with LIKE against folderId and name with LIKE against query, so
     * callers can pass % or _ wildcards; rows are sorted by name and capped at maxResults, bound
     * as a string.
     */
    public List<XwCloudAttribute> queryAttributes(Context ctx, SQLiteDatabase db, String folderId, String query, int maxResults) {

        String select_query = "SELECT tbl_cloud_attribute_item._id, " +

                "tbl_cloud_attribute_item.folder_fk, " +
                "tbl_cloud_attribute_item.file_fk, " +

                "tbl_cloud_attribute_item.name, " +
                "tbl_cloud_attribute_item.value " +




                "FROM tbl_cloud_attribute_item " +

                "WHERE (tbl_cloud_attribute_item.folder_fk LIKE ?  OR tbl_cloud_attribute_item.file_fk LIKE ?) " +
                " AND tbl_cloud_attribute_item.name LIKE ? " +
                " ORDER BY name LIMIT ? ";



        // Execute the query
        Cursor c = db.rawQuery(select_query, new String[]{folderId, folderId, query, String.valueOf(maxResults)});




        List<XwCloudAttribute> attributeList = new ArrayList<>();
        // When no row matches, the list is returned empty, not null.
        if (c != null && c.moveToFirst()) {
            do {
                XwCloudAttribute attribute = new XwCloudAttribute();
                attribute.readFromCursor(c, 0); // map cursor to object
                attributeList.add(attribute);
            } while (c.moveToNext());
        }
        if (c != null) c.close();


        return attributeList;
    }


}
