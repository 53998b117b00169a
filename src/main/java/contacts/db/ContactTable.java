/*
 * Keeps the local copy of synced contacts, one row per contact id and user, and reads them back as
 * XwContact objects with their properties. A sync pass calls upsertContacts with one lastSync
 * stamp: it inserts or updates each contact row, has ContactPropertyTable write its property rows
 * and, unless excludeExtras is set, clear that contact's older ones. deleteNotSynced, called with
 * the same stamp, then removes contacts the pass did not touch. findById and findByEmail join the
 * contact and property tables and fold the joined rows into one XwContact.
 */
package contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.BaseTable;
import app.auth2.SessionManager;
import app.util2.DateUtils;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactTable extends BaseTable {

    public ContactTable() {
        super("tbl_contact");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        super.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public String getCreateSql() {
        // A contact is identified by the pair (_id, user_fk), so the same id can appear once per
        // user. sync_timestamp holds the lastSync of the upsert that last wrote the row, and
        // deleteNotSynced compares against it.
        return "CREATE TABLE tbl_contact (" +
                "_id INTEGER NOT NULL," +
                "user_fk INTEGER NOT NULL," +
                "folder_fk INTEGER NOT NULL," +
                "job_title TEXT," +
                "company TEXT," +
                "first_name TEXT," +
                "middle_name TEXT," +
                "last_name TEXT," +
                "prefix TEXT," +
                "nick_name TEXT," +
                "kind TEXT," +
                "type INTEGER DEFAULT 0," +
                "note TEXT," +
                "created INTEGER DEFAULT 0," +
                "modified INTEGER DEFAULT 0," +
                "sync_timestamp INTEGER DEFAULT 0," +
                "PRIMARY KEY(_id, user_fk), " +
                "FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE," +
                "FOREIGN KEY(folder_fk) REFERENCES tbl_folder(_id) ON DELETE CASCADE);";
    }

    /**
     * A positive secondUserId removes only that user's contacts. Zero or a negative value removes
     * every contact and then calls resetSequence for the table.
     */
    public synchronized static void deleteByUser(long secondUserId) {
        SQLiteDatabase database = SessionManager.getWritableDatabase();

        if (secondUserId > 0) {
            database.delete("tbl_contact", "user_fk = ?", new String[]{Long.toString(secondUserId)});
        } else {
            database.delete("tbl_contact", null, null);

            resetSequence("tbl_contact");
        }
    }

    /**
     * accountId binds to user_fk and folderId to folder_fk, in that order. A COUNT query gives one
     * row, read from column 0; the result is 0 when there is no cursor or no row.
     */
    public synchronized static int countInFolder(long folderId, long accountId) {
        SQLiteDatabase database = SessionManager.getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT COUNT(tbl_contact._id) as count FROM tbl_contact WHERE tbl_contact.user_fk = ? AND tbl_contact.folder_fk = ?", new String[]{ Long.toString(accountId), Long.toString(folderId)});

        int count = 0;

        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Processes the entries of contactArray one by one; a null array does nothing, and entries
     * whose id is missing, zero or negative are skipped. Every contact written and its new
     * property rows share the stamp lastSync, which deleteNotSynced and
     * ContactPropertyTable.deleteStale later compare against. A JSONException from a malformed
     * entry stops the loop, and the contacts already written stay.
     */
    public final void upsertContacts(Context context, SQLiteDatabase database, JSONArray contactArray, long secondUserId, long lastSync, boolean excludeExtras) throws JSONException {
        JSONObject contactObject;

        long jsonId;

        ContentValues values;

        Cursor cursor;

        // One property-table helper serves every contact in the batch.
        ContactPropertyTable contactPropertyTable = new ContactPropertyTable();

        boolean dateExists;

        if (contactArray == null) {
            return;
        }

        for (int i = 0; i < contactArray.length(); i++) {
            contactObject = contactArray.getJSONObject(i);

            jsonId = contactObject.optLong("id", 0);

            if (jsonId <= 0) {
                continue;
            }

            values = new ContentValues();

            // sync_timestamp is always set. The other columns are put only when the JSON value is
            // present and not null, so an update leaves columns absent from the JSON unchanged
            // instead of clearing them.
            values.put("sync_timestamp", lastSync);

            if (!contactObject.isNull("folderId")) {
                values.put("folder_fk", contactObject.getLong("folderId"));
            }

            if (!contactObject.isNull("contactType")) {
                values.put("type", contactObject.getInt("contactType"));
            }

            if (!contactObject.isNull("kind")) {
                values.put("kind", contactObject.getString("kind"));
            }

            if (!contactObject.isNull("prefix")) {
                values.put("prefix", contactObject.getString("prefix"));
            }

            if (!contactObject.isNull("firstName")) {
                values.put("first_name", contactObject.getString("firstName"));
            }

            if (!contactObject.isNull("lastName")) {
                values.put("last_name", contactObject.getString("lastName"));
            }

            if (!contactObject.isNull("middleName")) {
                values.put("middle_name", contactObject.getString("middleName"));
            }

            if (!contactObject.isNull("nickName")) {
                values.put("nick_name", contactObject.getString("nickName"));
            }

            if (!contactObject.isNull("company")) {
                values.put("company", contactObject.getString("company"));
            }

            if (!contactObject.isNull("jobTitle")) {
                values.put("job_title", contactObject.getString("jobTitle"));
            }

            if (!contactObject.isNull("note")) {
                values.put("note", contactObject.getString("note"));
            }

            if (!contactObject.isNull("creationDate")) {
                // created and modified hold what DateUtils.parseDate returns for the text;
                // findById later reads modified as the revision.
                values.put("created", DateUtils.parseDate(contactObject.getString("creationDate")));
            }

            if (!contactObject.isNull("modifiedDate")) {
                values.put("modified", DateUtils.parseDate(contactObject.getString("modifiedDate")));
            }

            // The existence check goes through SessionManager's readable database rather than the
            // database argument, and it matches both the contact id and the user.
            cursor = SessionManager.getReadableDatabase().query("tbl_contact", new String[] { "_id", "user_fk" }, "_id = ? AND user_fk = ? ", new String[]{ Long.toString(jsonId), Long.toString(secondUserId) }, null, null, null);

            // A cursor with at least one row means the contact already exists for this user.
            dateExists = (cursor != null && cursor.moveToFirst());

            if (cursor != null) {
                cursor.close();
            }

            // _id and user_fk are put only on insert; an update finds the row through its where
            // clause and leaves both unchanged.
            if (!dateExists) {
                values.put("user_fk", secondUserId);

                values.put("_id", jsonId);

                database.insert("tbl_contact", null, values);
            } else {
                database.update("tbl_contact", values, "_id = ? AND user_fk = ? ", new String[]{ Long.toString(jsonId), Long.toString(secondUserId) });
            }

            // Properties are written after the contact row. deleteStale runs only afterwards, so
            // the rows just stamped lastSync survive: lastSync 500 keeps rows stamped 500 and
            // removes those stamped 400.
            contactPropertyTable.insertProperties(database, contactObject, jsonId, lastSync, excludeExtras);

            // With excludeExtras set, none of this contact's property rows are removed.
            if (!excludeExtras) {
                contactPropertyTable.deleteStale(context, database, jsonId, lastSync);
            }
        }
    }

    /**
     * Gathers the ids of contactList into one IN list built by joinCollectionQuoted, then sets
     * folder_fk to targetId in a single update; rows are matched on _id alone.
     */
    public final void moveToFolder(Context context, SQLiteDatabase database, List<XwContact> contactList, long targetId) {
        List<Long> contactIds = new ArrayList<Long>();

        for (XwContact contact : contactList) {
            contactIds.add(contact.getId());
        }

        String ids = joinCollectionQuoted(contactIds);

        ContentValues values = new ContentValues();

        values.put("folder_fk", targetId);

        database.update("tbl_contact", values, "_id IN (" + ids + ")", null);
    }

    /**
     * Deletes, in one statement, every contact row whose _id appears in contactList, using an IN
     * list built the same way as in moveToFolder.
     */
    public final void deleteContacts(Context context, SQLiteDatabase database, List<XwContact> contactList) {
        List<Long> contactIds = new ArrayList<Long>();

        for (XwContact contact : contactList) {
            contactIds.add(contact.getId());
        }

        String ids = joinCollectionQuoted(contactIds);

        database.delete("tbl_contact", "_id IN (" + ids + ")", null);
    }

    /**
     * Overwrites modified on each row with this _id; findById reads this column as the revision.
     */
    public final void markModified(Context context, SQLiteDatabase database, long id, long modified) {
        ContentValues values = new ContentValues();

        values.put("modified", modified);

        database.update("tbl_contact", values, "_id = ?", new String[] { Long.toString(id) });
    }

    /**
     * Reads the contact's rows joined with its properties, ordered by property type and then key,
     * so each property arrives on its own row that repeats the contact columns. Because of the
     * LEFT JOIN, a contact without properties still gives one row, whose property columns are
     * null. Returns null when no contact has this id.
     */
    public final XwContact findById(Context context, long contactId) {
        SQLiteDatabase database = SessionManager.getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT " +
                        "tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.middle_name,tbl_contact.nick_name,tbl_contact.prefix,tbl_contact.job_title,tbl_contact.company,tbl_contact.kind,tbl_contact.type,tbl_contact.note,tbl_contact.created,tbl_contact.modified,tbl_contact_property._id,tbl_contact_property.type,tbl_contact_property.value,tbl_contact_property.searchable,tbl_contact_property.key,tbl_contact_property.priority" +
                        " FROM tbl_contact" +
                        " LEFT JOIN tbl_contact_property ON tbl_contact._id = tbl_contact_property.contact_fk" +
                        " WHERE tbl_contact._id = ? ORDER BY tbl_contact_property.type,tbl_contact_property.key;", new String[]{Long.toString(contactId)});

        XwContact contact = null;

        XwContactProperty contactProperty;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The XwContact is filled from the first row only, with column 2 feeding the sort
                // order; later rows just add properties.
                if (contact == null) {
                    contact = new XwContact();

                    contact.setContactId(cursor.getLong(0));
                    contact.setAccountId(cursor.getLong(1));
                    contact.setSortOrder(cursor.getInt(2));
                    contact.setFolderId(cursor.getLong(3));
                    contact.setFirstName(cursor.getString(4));
                    contact.setLastName(cursor.getString(5));
                    contact.setMiddleName(cursor.getString(6));
                    contact.setNickName(cursor.getString(7));
                    contact.setPrefix(cursor.getString(8));
                    contact.setJobTitle(cursor.getString(9));
                    contact.setCompany(cursor.getString(10));
                    contact.setNote(cursor.getString(13));
                    contact.setCreated(cursor.getLong(14));
                    contact.setRevision(cursor.getLong(15));
                }

                // Builds one property per joined row, and containsProperty screens out ones
                // already held before adding.
                contactProperty = new XwContactProperty();

                contactProperty.setId(cursor.getLong(16));
                contactProperty.setType(cursor.getInt(17));
                contactProperty.setData(cursor.getString(18));
                contactProperty.setSubLabel(cursor.getString(19));
                contactProperty.setValue(cursor.getString(20));
                contactProperty.setLabel(cursor.getString(20));
                contactProperty.setPosition(cursor.getInt(21));

                if (!contact.containsProperty(contactProperty)) {
                    contact.addProperty(contactProperty);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return contact;
    }

    /**
     * Finds a contact of userId that holds an email property (type 17) whose value matches email
     * under SQL LIKE. Emails are stored lowercased, and SQLite's LIKE ignores ASCII case, so an
     * address given in capitals still matches. The filter on property columns drops contacts
     * without a matching email despite the LEFT JOIN. Returns null when nothing matches.
     */
    public final XwContact findByEmail(Context context, long userId, String email) {
        SQLiteDatabase database = SessionManager.getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT " +
                        "tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.middle_name,tbl_contact.nick_name,tbl_contact.prefix,tbl_contact.job_title,tbl_contact.company,tbl_contact.kind,tbl_contact.type,tbl_contact.note,tbl_contact.created,tbl_contact.modified,tbl_contact_property._id,tbl_contact_property.type,tbl_contact_property.value,tbl_contact_property.searchable,tbl_contact_property.key,tbl_contact_property.priority" +
                        " FROM tbl_contact" +
                        " LEFT JOIN tbl_contact_property ON tbl_contact._id = tbl_contact_property.contact_fk" +
                        " WHERE tbl_contact.user_fk = ? AND tbl_contact_property.type = ? AND tbl_contact_property.value LIKE ? ORDER BY tbl_contact_property.type,tbl_contact_property.key;", new String[]{Long.toString(userId), Integer.toString(17), email});

        XwContact contact = null;

        XwContactProperty contactProperty;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (contact == null) {
                    contact = new XwContact();

                    contact.setContactId(cursor.getLong(0));
                    contact.setAccountId(cursor.getLong(1));
                    contact.setSortOrder(cursor.getInt(2));
                    contact.setFolderId(cursor.getLong(3));
                    contact.setFirstName(cursor.getString(4));
                    contact.setLastName(cursor.getString(5));
                    contact.setMiddleName(cursor.getString(6));
                    contact.setNickName(cursor.getString(7));
                    contact.setPrefix(cursor.getString(8));
                    contact.setJobTitle(cursor.getString(9));
                    contact.setCompany(cursor.getString(10));
                    contact.setCreated(cursor.getLong(14));
                    contact.setRevision(cursor.getLong(15));
                }

                // Only the matching email rows become properties, and unlike findById each one is
                // added without a duplicate check.
                contactProperty = new XwContactProperty();

                contactProperty.setId(cursor.getLong(16));
                contactProperty.setType(cursor.getInt(17));
                contactProperty.setData(cursor.getString(18));
                contactProperty.setSubLabel(cursor.getString(19));
                contactProperty.setValue(cursor.getString(20));
                contactProperty.setPosition(cursor.getInt(21));

                contact.addProperty(contactProperty);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return contact;
    }

    /**
     * Deletes contacts whose sync_timestamp differs from lastSync and returns how many rows were
     * removed. Run after upsertContacts with the same lastSync, it removes those the sync did not
     * deliver; with lastSync 500, a contact stamped 400 goes. Without checkFolderId, secondUserId
     * is matched against user_fk; with it, the same argument is matched against folder_fk.
     */
    public final int deleteNotSynced(Context context, SQLiteDatabase database, long lastSync, long secondUserId, boolean checkFolderId) {
        if (checkFolderId) {
            return database.delete("tbl_contact", "folder_fk = ? AND sync_timestamp != ? ", new String[]{Long.toString(secondUserId), Long.toString(lastSync)});
        } else {
            return database.delete("tbl_contact", "user_fk = ? AND sync_timestamp != ? ", new String[]{Long.toString(secondUserId), Long.toString(lastSync)});
        }
    }
}
