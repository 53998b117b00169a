/*
 * Stores news items in the tbl_news table of the session database, keyed by item id together with
 * the owning module. save inserts a row or, on a constraint failure, updates it; findById reads
 * one back into an XwNewsItem; deleteOthers prunes one module's rows down to a list of ids;
 * clearAll empties the table for every module. Each call fetches its database handle from
 * SessionManager.
 */
package de.almelor.project.android.xworks.components.news.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import app.core.AppLog;
import app.database.BaseTable;
import app.auth2.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class XwNewsItemTable extends BaseTable {

    public XwNewsItemTable() {
        super("tbl_news");
    }


    /**
     * Deletes every row for all modules and then resets the table's sequence.
     */
    public static synchronized void clearAll() {
        SessionManager.getWritableDatabase().execSQL("DELETE FROM tbl_news");
        BaseTable.resetSequence("tbl_news");
    }

    /**
     * Rows are unique per (_id, module_fk), so the same item id can be stored once for each
     * module; the foreign key ties each row to a tbl_module uid and asks for cascading deletes.
     */
    @Override
    public String getCreateSql() {
        //@formatter:off
        String query = "CREATE TABLE tbl_news (" +
                "_id TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "module_fk TEXT NOT NULL," +
                "provider_name TEXT NOT NULL," +
                "name TEXT," +
                "description TEXT," +
                "content TEXT," +
                "date_published INTEGER DEFAULT 0," +
                "image_ref TEXT," +
                "link TEXT," +
                "provider_link TEXT," +
                "provider_id TEXT," +
                "provider_avatar_link TEXT," +
                "PRIMARY KEY(_id,module_fk)," +
                "FOREIGN KEY(module_fk) REFERENCES tbl_module(uid) ON DELETE CASCADE);";
        //@formatter:on

        return query;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Matches on _id alone, so when several modules hold the same id the loop keeps replacing item
     * and the last row the cursor returns wins; returns null when no row matches.
     */
    public XwNewsItem findById(String id) {
        SQLiteDatabase db = SessionManager.getReadableDatabase();

        String query = "SELECT " +
                "n._id"
                + ", n.name"
                + ", n.description"
                + ", n.content"
                + ", n.link"
                + ", n.image_ref"
                + ", n.date_published"
                + ", n.provider_id"
                + ", n.provider_name"
                + ", n.provider_link"
                + ", n.provider_avatar_link"
                + ", n.type"
                + ", n.module_fk"
                + " FROM tbl_news n"
                + " WHERE n._id = ?";

        Cursor cursor = db.rawQuery(query, new String[]{id});

        XwNewsItem item = null;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                item = new XwNewsItem();
                item.setItemId(cursor.getString(0));
                item.setName(cursor.getString(1));
                item.setDescription(cursor.getString(2));
                item.setContent(cursor.getString(3));
                // setLink only takes the first value, which is fine here because the item is new.
                item.setLink(cursor.getString(4));
                item.setImageRef(cursor.getString(5));
                // date_published holds epoch milliseconds, the form save writes.
                item.setDatePublished(new Date(cursor.getLong(6)));
                item.setProviderId(cursor.getString(7));
                item.setProviderName(cursor.getString(8));
                item.setProviderLink(cursor.getString(9));
                item.setProviderAvatarLink(cursor.getString(10));
                // The type column holds the enum name that save writes, turned back into the enum
                // by name.
                item.setType(cursor.getString(11));
                item.setModuleFk(cursor.getString(12));
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return item;
    }


    /**
     * Deletes this module's rows whose ids are not in retainedIds, a comma-separated list parsed
     * by splitIdList; any failure, including in parsing, is logged and swallowed, so callers never
     * see an exception.
     */
    public void deleteOthers(String retainedIds, String moduleFk) {
        SQLiteDatabase db = SessionManager.getWritableDatabase();

        try {
            List<String> ids = splitIdList(retainedIds);
            StringBuilder placeholders = new StringBuilder();
            // One bound argument per id plus a last one for module_fk. Example: "a, b" with module
            // m gives placeholders "?,?" and args [a, b, m].
            String[] args = new String[ids.size() + 1];
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0)
                    placeholders.append(',');
                placeholders.append('?');
                args[i] = ids.get(i);
            }
            // String.valueOf turns a null moduleFk into the text "null" instead of binding null.
            args[ids.size()] = String.valueOf(moduleFk);

            // endTransaction runs in finally, so the transaction ends whether or not delete
            // succeeds.
            db.beginTransaction();
            int count;
            try {
                count = SessionManager.getWritableDatabase().delete("tbl_news", "_id NOT IN (" + placeholders + ") AND module_fk = ?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            AppLog.logDebugSimple(XwNewsItemTable.class, "Deleted " + count + " users, except=" + retainedIds);
        } catch (Exception ex) {
            AppLog.logDebugSimple(XwNewsItemTable.class, ex.getMessage());
        }
    }


    /**
     * Splits a comma-separated id list and drops unquoted whitespace; single quotes wrap a token
     * that may hold commas or spaces, and a doubled quote inside them stands for one quote.
     * Example: "'a,b', c" gives the tokens "a,b" and "c", and "'it''s'" gives "it's".
     */
    private static List<String> splitIdList(String ids) {
        List<String> result = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < ids.length(); i++) {
            char c = ids.charAt(i);
            if (quoted) {
                if (c != '\'')
                    token.append(c);
                else if (i + 1 < ids.length() && ids.charAt(i + 1) == '\'')
                    token.append(ids.charAt(++i));
                else
                    quoted = false;
            } else if (c == '\'') {
                quoted = true;
            } else if (c == ',') {
                result.add(token.toString());
                token.setLength(0);
            } else if (!Character.isWhitespace(c)) {
                token.append(c);
            }
        }
        // An empty input yields an empty list, but a trailing comma yields a final empty token:
        // "a," gives "a" and "".
        if (token.length() > 0 || !result.isEmpty())
            result.add(token.toString());
        return result;
    }



    /**
     * Tries an insert first; any constraint failure, such as an existing key, falls back to an
     * update. getDatePublished and getType must be non-null or this throws before the database is
     * touched.
     */
    public void save(XwNewsItem publicationItem) {
        ContentValues values = new ContentValues();

        values.put("_id", publicationItem.getItemId());
        values.put("provider_link", publicationItem.getProviderLink());
        values.put("provider_name", publicationItem.getProviderName());
        values.put("description", publicationItem.getDescription());
        values.put("content", publicationItem.getContent());
        values.put("image_ref", publicationItem.getImageRef());
        values.put("link", publicationItem.getLink());
        values.put("name", publicationItem.getName());
        values.put("date_published", publicationItem.getDatePublished().getTime());
        values.put("provider_id", publicationItem.getProviderId());
        values.put("provider_avatar_link", publicationItem.getProviderAvatarLink());
        values.put("type", publicationItem.getType().name());
        values.put("module_fk", publicationItem.getModuleFk());

        try {
            SessionManager.getWritableDatabase().insertOrThrow("tbl_news", null, values);
        } catch (SQLiteConstraintException ex) {
            // The update matches on _id alone, so it writes these values to every row with that
            // id, whatever its module.
            SessionManager.getWritableDatabase().updateWithOnConflict("tbl_news", values, "_id = ?", new String[]{publicationItem.getItemId()}, 4);
        }
    }
}
