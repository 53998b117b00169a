/*
 * Caches a user's cloud tags in an SQLCipher table. saveTags inserts or updates tag objects from a
 * JSON array by id and stamps them with a sync timestamp. deleteOlderThan drops that user's tags
 * not refreshed since a given timestamp. getTagsForUser and getTagsForFile read tags back joined
 * with their color row, the second through the tag-to-file mapping table, and build XwTag objects
 * from the cursor. deleteTag removes one tag, and deleteForUser clears one user's tags or, for a
 * non-positive id, all tags and the table's sequence.
 */
package app.db.cloud;

import android.content.ContentValues;

import app.auth2.SessionManager;
import app.database.BaseTable;
import app.util2.DateUtils;

import de.almelor.project.android.xworks.components.cloud.cache.XwTag;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagTable extends BaseTable {

	public TagTable() {
		super("tbl_cloud_tag");
	}

	/**
	 * As with the mapping table, a user id of zero or below clears the whole table and resets its
	 * sequence instead of filtering by user.
	 */
	public static synchronized void deleteForUser(long user) {

		if (user > 0)
			SessionManager.getWritableDatabase().delete("tbl_cloud_tag", "user_fk = ?",
					new String[] { Long.toString(user) });
		else {
			SessionManager.getWritableDatabase().delete("tbl_cloud_tag", null, null);
			BaseTable.resetSequence("tbl_cloud_tag");
		}
	}

	@Override
	public String getCreateSql() {

		// color_fk is declared with ON DELETE CASCADE, so deleting a color row is meant to delete
		// the tags that use it as well.
		return "CREATE TABLE tbl_cloud_tag ("
				+ "_id INTEGER NOT NULL,"
				+ "name TEXT NOT NULL,"
				+ "disabled INTEGER DEFAULT 0,"
				+ "created INTEGER DEFAULT 0,"
				+ "modified INTEGER DEFAULT 0,"
				+ "timestamp INTEGER DEFAULT 0,"
				+ "color_fk INTEGER,"
				+ "user_fk INTEGER,"
				+ "PRIMARY KEY(_id),"
				+ "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE,"
				+ "FOREIGN KEY(color_fk) REFERENCES tbl_cloud_tag_color(_id) ON DELETE CASCADE);";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
	}

	public final void deleteTag(SQLiteDatabase db, long user, long tag) {

		try {
			db.beginTransaction();
			// Both user and id must match, so passing another user's tag id deletes nothing.
			db.delete("tbl_cloud_tag", "user_fk = ? AND _id = ?",
					new String[] { String.valueOf(user), String.valueOf(tag) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public final void deleteOlderThan(SQLiteDatabase db, long user, long timestamp) {

		try {
			db.beginTransaction();
			// Tags saved in the latest pass carry exactly timestamp and are kept because the
			// comparison is strict; older ones for this user are removed.
			db.delete("tbl_cloud_tag", "user_fk = ? AND timestamp < ?",
					new String[] { String.valueOf(user), String.valueOf(timestamp) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * startLevel1 is bound as the LIMIT, so it caps how many tags come back in id order; tags
	 * whose color_fk has no matching color row are dropped by the inner join.
	 */
	public List getTagsForUser(SQLiteDatabase db, long user, int startLevel1) {

		List tags = new ArrayList();
		Cursor cr = null;

		cr = db.rawQuery(
				"SELECT tbl_cloud_tag._id, "
						+ "tbl_cloud_tag.name, "
						+ "tbl_cloud_tag.disabled, "
						+ "tbl_cloud_tag.created, "
						+ "tbl_cloud_tag.modified, "
						+ "tbl_cloud_tag.timestamp, "
						+ "tbl_cloud_tag.color_fk, "
						+ "tbl_cloud_tag.user_fk, "
						+ "tbl_cloud_tag_color.value "
						+ "FROM tbl_cloud_tag JOIN tbl_cloud_tag_color ON "
						+ "tbl_cloud_tag_color._id = tbl_cloud_tag.color_fk "
						+ "WHERE tbl_cloud_tag.user_fk = ?  "
						+ "ORDER BY tbl_cloud_tag._id "
						+ "LIMIT ? ",
				new String[] { String.valueOf(user), String.valueOf(startLevel1) });
		if (cr != null && cr.moveToFirst()) {

			do {
				XwTag tag = new XwTag();
				// readFromCursor is given column offset 0, and column 8, the joined color value,
				// is then stored through setTitle.
				tag.readFromCursor(cr, 0);
				tag.setTitle(cr.getString(8));
				tags.add(tag);
			} while (cr.moveToNext());
		}

		if (cr != null)
			cr.close();

		return tags;
	}

	public List getTagsForFile(SQLiteDatabase db, long user, long file, int startLevel1) {

		List tags = new ArrayList();
		Cursor cr = null;

		// Joining through the mapping table keeps only tags attached to file; since mapping rows
		// are unique per tag and file, each tag appears at most once.
		cr = db.rawQuery(
				"SELECT tbl_cloud_tag._id, "
						+ "tbl_cloud_tag.name, "
						+ "tbl_cloud_tag.disabled, "
						+ "tbl_cloud_tag.created, "
						+ "tbl_cloud_tag.modified, "
						+ "tbl_cloud_tag.timestamp, "
						+ "tbl_cloud_tag.color_fk, "
						+ "tbl_cloud_tag.user_fk, "
						+ "tbl_cloud_tag_color.value "
						+ "FROM tbl_cloud_tag "
						+ "JOIN tbl_cloud_tag_mapping ON "
						+ "tbl_cloud_tag_mapping._tag_id = tbl_cloud_tag._id "
						+ "JOIN tbl_cloud_tag_color ON "
						+ "tbl_cloud_tag_color._id = tbl_cloud_tag.color_fk "
						+ "WHERE tbl_cloud_tag.user_fk = ? AND tbl_cloud_tag_mapping._file_id = ? "
						+ "ORDER BY tbl_cloud_tag._id "
						+ "LIMIT ? ",
				new String[] { String.valueOf(user), String.valueOf(file), String.valueOf(startLevel1) });

		if (cr != null && cr.moveToFirst()) {

			do {
				XwTag tag = new XwTag();
				// Same cursor layout as getTagsForUser, so column 8 is again the color value.
				tag.readFromCursor(cr, 0);
				tag.setTitle(cr.getString(8));
				tags.add(tag);
			} while (cr.moveToNext());
		}

		if (cr != null)
			cr.close();

		return tags;
	}

	public final void saveTags(SQLiteDatabase db, JSONArray tags, long user, long timestamp) throws JSONException {

		if (tags == null)
			return;

		for (int i = 0; i < tags.length(); i++) {

			JSONObject tag = tags.getJSONObject(i);
			// A missing or non-numeric "id" becomes 0 and is stored under id 0; only negative ids
			// are skipped.
			long _id = tag.optLong("id");
			boolean insert = false;

			if (_id < 0)
				continue;

			ContentValues val = new ContentValues();
			val.put("_id", _id);
			val.put("user_fk", user);
			val.put("timestamp", timestamp);

			// Each optional field is written only when present and non-null, so an update leaves
			// absent columns as they were; an insert without a name violates the NOT NULL name
			// column.
			if (!tag.isNull("name"))
				val.put("name", tag.optString("name", ""));

			if (!tag.isNull("color"))
				val.put("color_fk", tag.optInt("color", 0));

			// a tag shown in the menu (menuDisplay 1) is stored as not disabled
			if (!tag.isNull("menuDisplay"))
				val.put("disabled", tag.optInt("menuDisplay", 0) > 0 ? 0 : 1);

			// Dates arrive as strings and are converted by DateUtils.parseDate before going into
			// the INTEGER columns.
			if (!tag.isNull("created"))
				val.put("created", DateUtils.parseDate(tag.getString("created")));
			if (!tag.isNull("modified"))
				val.put("modified", DateUtils.parseDate(tag.getString("modified")));

			// The existence check matches on id alone, not user, so a tag id already stored for
			// another user is updated and its user_fk set to this user.
			android.database.Cursor cr = SessionManager.getReadableDatabase().query("tbl_cloud_tag",
					new String[] { "_id" }, "_id = ?", new String[] { String.valueOf(_id) }, null, null, null);
			if (cr != null && cr.moveToFirst())
				insert = false;
			else
				insert = true;
			if (cr != null)
				cr.close();

			if (insert)
				db.insert("tbl_cloud_tag", null, val);
			else
				db.update("tbl_cloud_tag", val, "_id = ? ", new String[] { String.valueOf(_id) });
		}
	}
}
