/*
 * Stores wiki items per user in the tbl_wiki_item SQLite table and reads them back as XwWikiItem
 * objects. saveItemsFromJson inserts or updates the rows from a JSON array and stamps each written
 * row with the given timestamp. deleteStaleItems then removes that user's rows whose timestamp
 * differs, so calling both with the same value drops rows the last save did not write. Reads
 * filter by user, either one row by url or all rows with the newest date first. deleteByUser uses
 * SessionManager's writable database, while the other row methods take the database as a
 * parameter.
 */
package app.eula;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;
import app.database.BaseTable;
import app.util2.DateUtils;

public class WikiItemTable extends BaseTable {

  public WikiItemTable() {
    super("tbl_wiki_item");
  }

  /**
   * Synchronized on the class, so two calls cannot interleave. A positive id deletes only that
   * user's rows and returns without resetting the sequence, while zero or a negative id falls
   * through to wiping the table.
   */
  public static synchronized void deleteByUser(long userId) {

    if (userId > 0) {
      SessionManager.getWritableDatabase().delete("tbl_wiki_item", "user_fk = ?", new String[]{Long.toString(userId)});
      return;
    }

    // If all items are to be removed, the entire table can be wiped.
    SessionManager.getWritableDatabase().delete("tbl_wiki_item", null, null);

    // The sequence is reset only after the full wipe, because other users' rows still exist after
    // a per-user delete.
    BaseTable.resetSequence("tbl_wiki_item");
  }

  @Override
  public String getCreateSql() {
    // _id alone is not unique: the key is (_id, user_fk), so two users may hold items with the
    // same id. Deleting a user row cascades to that user's items when SQLite foreign keys are
    // enabled.
    return "CREATE TABLE tbl_wiki_item (_id INTEGER NOT NULL,user_fk INTEGER NOT NULL,date INTEGER NOT NULL,title TEXT,description TEXT,content TEXT,url TEXT,timestamp INTEGER DEFAULT 0,PRIMARY KEY(_id,user_fk),FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE);";
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    super.onUpgrade(database, oldVersion, newVersion);
  }

  /**
   * Removes every row of the user whose timestamp differs from the given one. With timestamp 500,
   * rows stamped 500 stay, while rows stamped 499 or 0 (the column default) are deleted.
   */
  public void deleteStaleItems(SQLiteDatabase database, long timestamp, long userId) {
    database.delete(
      "tbl_wiki_item",
      "user_fk = ? AND timestamp != ? ",
      new String[] { Long.toString(userId), Long.toString(timestamp) });
  }

  /**
   * Returns null when no row matches. As the view holders read them, description goes to the url
   * field, content to author and url to content; user_fk and timestamp are read but not set.
   */
  public XwWikiItem getItemByUrl(Context context, SQLiteDatabase database, long userId, String url) {

    // LIMIT 1 keeps the do-while loop to one pass at most; user and url are bound as arguments
    // rather than joined into the SQL.
    final String sql = "SELECT tbl_wiki_item._id, tbl_wiki_item.user_fk, tbl_wiki_item.date, tbl_wiki_item.title, tbl_wiki_item.description, tbl_wiki_item.content, tbl_wiki_item.url, tbl_wiki_item.timestamp FROM tbl_wiki_item WHERE tbl_wiki_item.user_fk = ?  AND tbl_wiki_item.url = ?  LIMIT 1;";

    final String[] selectionArgs = { String.valueOf(userId), url };

    final Cursor cursor = database.rawQuery(sql, selectionArgs);
    XwWikiItem wikiItem = null;

    if (cursor != null && cursor.moveToFirst()) {
      do {
        wikiItem = new XwWikiItem();

        wikiItem.setId(cursor.getLong(0));
        wikiItem.setModified(cursor.getLong(2));
        wikiItem.setTitle(cursor.getString(3));
        wikiItem.setUrl(cursor.getString(4));
        wikiItem.setAuthor(cursor.getString(5));
        wikiItem.setContent(cursor.getString(6));

      } while (cursor.moveToNext());
    }

    // The cursor is closed even when it returned no rows.
    if (cursor != null) {
      cursor.close();
    }

    return wikiItem;
  }

  /**
   * Returns an empty list, not null, when the user has no rows; items are filled with the same
   * column mapping as getItemByUrl.
   */
  public List getItemsByUser(Context context, SQLiteDatabase database, long userId) {

    final List items = new ArrayList();

    final String sql = "SELECT tbl_wiki_item._id, tbl_wiki_item.user_fk, tbl_wiki_item.date, tbl_wiki_item.title, tbl_wiki_item.description, tbl_wiki_item.content, tbl_wiki_item.url, tbl_wiki_item.timestamp FROM tbl_wiki_item WHERE tbl_wiki_item.user_fk = ?  ORDER BY date DESC;";

    final String[] selectionArgs = { String.valueOf(userId) };

    final Cursor cursor = database.rawQuery(sql, selectionArgs);

    if (cursor != null && cursor.moveToFirst()) {
      do {
        final XwWikiItem wikiItem = new XwWikiItem();

        wikiItem.setId(cursor.getLong(0));
        wikiItem.setModified(cursor.getLong(2));
        wikiItem.setTitle(cursor.getString(3));
        wikiItem.setUrl(cursor.getString(4));
        wikiItem.setAuthor(cursor.getString(5));
        wikiItem.setContent(cursor.getString(6));

        items.add(wikiItem);

      } while (cursor.moveToNext());
    }

    if (cursor != null) {
      cursor.close();
    }

    return items;
  }

  /**
   * Only content and timestamp change, and only on rows matching both url and user; nothing is
   * inserted when no row matches. The new timestamp decides whether a later deleteStaleItems keeps
   * the row.
   */
  public void updateContent(Context context, long timestamp, SQLiteDatabase database, String content, long userId, String url) {

    final ContentValues cv = new ContentValues();

    cv.put("content", content);
    cv.put("timestamp", timestamp);

    database.update(
      "tbl_wiki_item",
      cv,
      "url = ? AND user_fk = ? ",
      new String[] { url, Long.toString(userId) });
  }

  /**
   * Entries whose date parses to 0 are skipped. The parsed date doubles as the row id, so two
   * entries with the same date for one user end up in one row, which the later entry updates.
   */
  public void saveItemsFromJson(Context context, long timestamp, SQLiteDatabase database, JSONArray items, long userId) throws JSONException {

    // Iterate items.
    for (int i = 0; i < items.length(); ++i) {
      // getJSONObject throws JSONException for an element that is not an object, which ends the
      // loop after the earlier items have already been written.
      final JSONObject item = items.getJSONObject(i);

      if (item != null) {
        final long date = DateUtils.parseDate(item.optString("date", null));
        if (date != 0) {

          final ContentValues cv = new ContentValues();

          cv.put("_id", date);
          cv.put("date", date);

          cv.put("timestamp", timestamp);

          // isNull is true for a missing key or a JSON null. Such fields are left out of the
          // values, so an update keeps the stored column and an insert leaves it NULL.
          if (!item.isNull("title")) {
            cv.put("title", item.getString("title"));
          }

          if (!item.isNull("description")) {
            cv.put("description", item.getString("description"));
          }

          if (!item.isNull("link")) {
            cv.put("url", item.getString("link"));
          }

          // Item exists?

          final Cursor cursor = database.query(
            "tbl_wiki_item",
            new String[] { "_id" },
            "_id = ? AND user_fk = ? ",
            new String[] { Long.toString(date), Long.toString(userId) },
            null,
            null,
            null);

          // The query matches _id against date, so any id read back equals date; itemExists is
          // what decides between insert and update.
          long id = date;
          boolean itemExists = false;

          if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
              id = cursor.getLong(0);
              itemExists = true;
            }
          }
          cursor.close();

          if (!itemExists) {
            // This is a new item, so add it.
            cv.put("user_fk", userId);
            // user_fk is added only on insert; the update path selects by user_fk instead, so a
            // row never moves to another user.
            database.insert("tbl_wiki_item", null, cv);
          }
          else {
            // Update existing item.
            database.update(
              "tbl_wiki_item",
              cv,
              "_id = ? AND user_fk = ? ",
              new String[] { Long.toString(id), Long.toString(userId) });
          }
        }
      }
    }
  }
}
