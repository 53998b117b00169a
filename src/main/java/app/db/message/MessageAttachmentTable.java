/*
 * Caches attachment metadata per message and user, keyed by message uuid and attachment position.
 * saveAttachments turns a JSON array into rows: it cleans the file name, builds a cache path with
 * FileSizeFormatter.getCacheFile, derives a MIME type from the extension, and inserts or updates
 * by message and index. getAttachments reads the rows back in index order as XwMessageAttachment
 * objects. deleteForUser clears one user's rows, or for a non-positive id the whole table and its
 * sequence.
 */
package app.db.message;

import android.content.ContentValues;
import android.content.Context;
import android.webkit.MimeTypeMap;

import app.auth2.SessionManager;
import app.database.BaseTable;
import app.util2.FileSizeFormatter;

import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageAttachmentTable extends BaseTable {

	public MessageAttachmentTable() {
		super("tbl_message_attachment");
	}

	public static synchronized void deleteForUser(long user) {

		if (user > 0)
			SessionManager.getWritableDatabase().delete("tbl_message_attachment", "user_fk = ?",
					new String[] { Long.toString(user) });
		else {
			SessionManager.getWritableDatabase().delete("tbl_message_attachment", null, null);
			BaseTable.resetSequence("tbl_message_attachment");
		}
	}

	@Override
	public String getCreateSql() {

		// UNIQUE with ON CONFLICT IGNORE makes a second insert for the same message and index do
		// nothing; _id is an INTEGER PRIMARY KEY, so SQLite assigns it when no value is given.
		return "CREATE TABLE tbl_message_attachment ("
				+ "_id INTEGER,"
				+ "user_fk INTEGER NOT NULL,"
				+ "message_fk TEXT NOT NULL,"
				+ "cloud_id TEXT,"
				+ "attachment_index INTEGER NOT NULL,"
				+ "name TEXT NOT NULL,"
				+ "path TEXT,"
				+ "type TEXT,"
				+ "size INTEGER DEFAULT 0,"
				+ "PRIMARY KEY(_id),"
				+ "FOREIGN KEY(message_fk) REFERENCES tbl_message(uuid) ON DELETE CASCADE,"
				+ "UNIQUE (message_fk,attachment_index) ON CONFLICT IGNORE);";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
	}

	public List getAttachments(SQLiteDatabase db, String message, long user) {

		List attachments = new ArrayList();
		Cursor cr = null;

		// Columns are listed in table order and handed to readFromCursor from offset 0, filtered
		// by both message uuid and user.
		cr = db.rawQuery(
				" SELECT tbl_message_attachment._id,tbl_message_attachment.user_fk,tbl_message_attachment.message_fk,tbl_message_attachment.cloud_id,tbl_message_attachment.attachment_index,tbl_message_attachment.name,tbl_message_attachment.path,tbl_message_attachment.type,tbl_message_attachment.size FROM tbl_message_attachment WHERE tbl_message_attachment.message_fk = ?  AND tbl_message_attachment.user_fk = ?  ORDER BY attachment_index",
				new String[] { message, Long.toString(user) });
		if (cr != null && cr.moveToFirst())
			do {
				XwMessageAttachment attachment = new XwMessageAttachment();
				attachment.readFromCursor(cr, 0);
				attachments.add(attachment);
			} while (cr.moveToNext());
		if (cr != null)
			cr.close();

		return attachments;
	}

	public void saveAttachments(Context context, SQLiteDatabase db, JSONArray attachments, long user, String message) {

		if (attachments == null)
			return;
		try {

			// an attachment without an index keeps the index of the previous one
			int index_ = 0;
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject attachment = attachments.getJSONObject(i);

				// Slashes become underscores, for example "a/b.pdf" becomes "a_b.pdf", so the name
				// holds no separator; an empty name becomes "unknown".
				String name = attachment.optString("fileName", "").replaceAll("/", "_");

				if (name.isEmpty())
					name = "unknown";

				ContentValues val = new ContentValues();
				val.put("user_fk", user);
				val.put("message_fk", message);
				if (!attachment.isNull("index")) {
					index_ = attachment.getInt("index");
					val.put("attachment_index", index_);
				}
				val.put("name", name);
				val.put("path", FileSizeFormatter.getCacheFile(context, user, message, name).getAbsolutePath());

				// The text after the last dot is lowercased for the MIME lookup, e.g. "Report.PDF"
				// gives "pdf"; a name without a dot gets no type column, and an unrecognised
				// extension stores null.
				int idx = name.lastIndexOf(".");
				if (idx >= 0) {
					String suffix = name.substring(idx + 1).toLowerCase();
					val.put("type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix));
				}

				if (!attachment.isNull("size"))
					val.put("size", attachment.getLong("size"));

				boolean insert = false;
				// The lookup uses the current index_ and the message uuid, regardless of user.
				android.database.Cursor cr = SessionManager
						.getReadableDatabase()
						.query("tbl_message_attachment", new String[] { "_id" },
								"message_fk = ? AND attachment_index = ?",
								new String[] { message, Integer.toString(index_) }, null, null, null);
				if (cr != null && cr.moveToFirst())
					insert = false;
				else
					insert = true;
				if (cr != null)
					cr.close();

				if (insert) {
					// message_fk and attachment_index are set again so every insert carries an
					// index even when the entry had none; updates match on the same pair.
					val.put("message_fk", message);
					val.put("attachment_index", index_);
					db.insert("tbl_message_attachment", null, val);
				} else {
					db.update("tbl_message_attachment", val, "message_fk = ? AND attachment_index = ?",
							new String[] { message, Integer.toString(index_) });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
