/*
 * Stores which cloud tags are attached to which file or folder for a user, one row per tag and
 * file pair. saveMappings inserts or updates rows from a JSON array and stamps each with a sync
 * timestamp. deleteOlderThan then removes that user's rows for the same folder whose timestamp is
 * below it. Calling save and then delete with the same timestamp therefore drops mappings missing
 * from the latest batch. deleteForUser clears one user's rows, or the whole table for a
 * non-positive id.
 */
package app.db.cloud;

import android.content.ContentValues;
import android.database.Cursor;

import app.auth2.SessionManager;
import app.database.BaseTable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagMappingTable extends BaseTable {

	public TagMappingTable() {
		super("tbl_cloud_tag_mapping");
	}

	/**
	 * A user id of zero or below deletes every row and resets the table's sequence, not just one
	 * user's rows.
	 */
	public static synchronized void deleteForUser(long user) {

		if (user > 0)
			SessionManager.getWritableDatabase().delete("tbl_cloud_tag_mapping", "user_fk = ?",
					new String[] { Long.toString(user) });
		else {
			SessionManager.getWritableDatabase().delete("tbl_cloud_tag_mapping", null, null);
			BaseTable.resetSequence("tbl_cloud_tag_mapping");
		}
	}

	@Override
	public String getCreateSql() {

		// The composite primary key allows one row per tag and file pair, and the cascades are
		// declared to remove mappings when their tag, file or user row is deleted.
		return "CREATE TABLE tbl_cloud_tag_mapping ("
				+ "_tag_id INTEGER NOT NULL,"
				+ "_file_id INTEGER NOT NULL,"
				+ "timestamp INTEGER DEFAULT 0,"
				+ "user_fk INTEGER,"
				+ "PRIMARY KEY(_tag_id,_file_id),"
				+ "FOREIGN KEY(_tag_id) REFERENCES tbl_cloud_tag(_id) ON DELETE CASCADE,"
				+ "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE,"
				+ "FOREIGN KEY(_file_id) REFERENCES tbl_cloud_file(_id) ON DELETE CASCADE);";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
	}

	public final void deleteOlderThan(SQLiteDatabase db, long user, long folder, long timestamp) {

		try {
			db.beginTransaction();
			// The folder argument is matched against _file_id; rows saved in the current pass
			// carry exactly timestamp and survive because the comparison is strict.
			db.delete("tbl_cloud_tag_mapping", "user_fk = ? AND _file_id = ? AND timestamp < ?",
					new String[] { String.valueOf(user), String.valueOf(folder), String.valueOf(timestamp) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public final void saveMappings(SQLiteDatabase db, JSONArray mappings, long user, long folder, long timestamp)
			throws JSONException {

		if (mappings == null)
			return;

		for (int i = 0; i < mappings.length(); i++) {

			JSONObject mapping = mappings.getJSONObject(i);
			// optLong yields 0 when "id" is missing or not numeric, so such entries are stored
			// under tag id 0; only negative ids are skipped.
			long _id = mapping.optLong("id");
			boolean insert = false;

			if (_id < 0)
				continue;

			ContentValues val = new ContentValues();
			val.put("_tag_id", _id);
			val.put("_file_id", folder);
			val.put("user_fk", user);
			val.put("timestamp", timestamp);

			// Existence is checked through the session's readable database while writes go through
			// db; the check matches tag and file only, so an existing pair is updated and its
			// user_fk and timestamp are overwritten with the current values.
			Cursor cr = SessionManager
					.getReadableDatabase()
					.query("tbl_cloud_tag_mapping", new String[] { "_tag_id" }, "_tag_id = ? AND _file_id = ?",
							new String[] { String.valueOf(_id), String.valueOf(folder) }, null, null, null);
			if (cr != null && cr.moveToFirst())
				insert = false;
			else
				insert = true;
			if (cr != null)
				cr.close();

			if (insert)
				db.insert("tbl_cloud_tag_mapping", null, val);
			else
				db.update("tbl_cloud_tag_mapping", val, "_tag_id = ? AND _file_id = ?",
						new String[] { String.valueOf(_id), String.valueOf(folder) });
		}
	}
}
