/*
 * Keeps per-user recipient addresses with their names, a last-use timestamp and a use counter, and
 * reads them back as XwMessageRecipient objects for address suggestions. saveConversationLists and
 * insertRecipients look up each address for the user through the session's readable database. They
 * then insert a new row or update the existing one through the database passed in.
 * searchRecipients and getFrequentRecipients rank rows by the counter, and deleteByUser clears one
 * user's rows or the whole table.
 */
package app.db.message;

import android.content.ContentValues;
import android.content.Context;

import app.auth2.SessionManager;
import app.contacts4.ContactRecipientLoader;
import app.database.BaseTable;

import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient;
import de.almelor.project.android.xworks.components.message.model.XwConversationList;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table that holds recipient metadata including message sequences
 */
public class MessageRecipientTable extends BaseTable {


    /**
     * Passes the table name to BaseTable, which this class relies on for shared table handling.
     */
    public MessageRecipientTable() { super("tbl_message_recipient"); }



    /**
     * The method is static synchronized, so concurrent calls serialize on the class. A positive id
     * removes only that user's rows. Zero or a negative id empties the table and resets its
     * auto-increment sequence so new ids start again from the beginning.
     */
    public synchronized static void deleteByUser(final long _id) {

        if(_id > 0) {
            SessionManager.getWritableDatabase().delete("tbl_message_recipient",
                    "user_fk = ?",
                    new String[] { Long.toString(_id)});
        } else {
            SessionManager.getWritableDatabase().delete("tbl_message_recipient", null, null);
            /* Reset auto-increment values: */
            BaseTable.resetSequence("tbl_message_recipient");
        }

    }

    @Override
    public String getCreateSql() {

        // The address is unique across the whole table with ON CONFLICT IGNORE, so inserting an
        // address already present is silently skipped rather than raising an error. Deleting the
        // tbl_user row cascades to its recipients. timestamp and count default to 0.
        return "CREATE TABLE tbl_message_recipient (_id INTEGER,user_fk INTEGER NOT NULL,contact_ref INTEGER,address TEXT NOT NULL,first_name TEXT,last_name TEXT,timestamp INTEGER DEFAULT 0,count INTEGER DEFAULT 0,PRIMARY KEY(_id),FOREIGN KEY(user_fk) REFERENCES tbl_user(_id) ON DELETE CASCADE,UNIQUE (address) ON CONFLICT IGNORE);";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // There is no table-specific migration; the upgrade is left entirely to BaseTable.
        super.onUpgrade(db, oldVersion, newVersion);

    }

    /**
     * Load recipients from database.
     *
     * @param db Opened database object.
     * @param userRowId User primary key.
     * @param criteria Search criteria
     * @param rtype Recipient type.
     * @param limit Return count.
     *
     * @return List of recipients.
     */
    public List<XwMessageRecipient> searchRecipients(final SQLiteDatabase db, final long userRowId, String criteria, final ContactRecipientLoader.RecipientType rtype, final int limit) {

        // A null criteria is treated as empty, which later selects the unfiltered query.
        if(criteria == null) {

            criteria = "";

        }

        final StringBuilder stb = new StringBuilder();

        final String s = criteria;
        // The criteria is split on whitespace, and each term must appear in the address, first
        // name or last name, with the terms joined by AND. For example, "ann smith" needs both
        // "ann" and "smith" to match somewhere. Leading whitespace yields an empty first term
        // whose pattern '%%' matches any non-null column.
        final String[] crits = s.split("\\s+");

        for(int i = 0; i < crits.length;i++) {

            if(i > 0) {

                stb.append(" AND ");

            }

            /* Escape quotes, the term is placed inside a string literal: */
            final String crit = crits[i].replace("'", "''");

            stb.append("( ").append("tbl_message_recipient").append(".").append("address").append(" LIKE ('%").append(crit).append("%')");
            stb.append(" OR ").append("tbl_message_recipient").append(".").append("first_name").append(" LIKE ('%").append(crit).append("%')");
            stb.append(" OR ").append("tbl_message_recipient").append(".").append("last_name").append(" LIKE ('%").append(crit).append("%')");
            stb.append(")");

        }

        final List<XwMessageRecipient> ret = new ArrayList<>();

        String sql = "";

        Cursor c = null;

        // s is never null here. A non-empty criteria always produces at least one clause, so the
        // filtered query ranks by use count first; empty criteria lists the user's rows by name
        // only.
        if(s != null && !s.isEmpty()) {

            sql = "SELECT tbl_message_recipient._id,tbl_message_recipient.user_fk,tbl_message_recipient.contact_ref,tbl_message_recipient.address,tbl_message_recipient.first_name,tbl_message_recipient.last_name,tbl_message_recipient.timestamp,tbl_message_recipient.count FROM tbl_message_recipient WHERE tbl_message_recipient.user_fk = ?" +
                    (stb.length() == 0 ? "" : " AND (" + stb.toString() + ")") +
                    " ORDER BY " + "count" + " DESC," + "last_name" + "," + "first_name" + "," + "address" + " LIMIT ?";
            // The user id and the limit are bound as parameters; only the escaped search terms are
            // inlined into the SQL.
            c = db.rawQuery(sql, new String[]{Long.toString(userRowId), Integer.toString(limit)});

        } else {

            sql = "SELECT tbl_message_recipient._id,tbl_message_recipient.user_fk,tbl_message_recipient.contact_ref,tbl_message_recipient.address,tbl_message_recipient.first_name,tbl_message_recipient.last_name,tbl_message_recipient.timestamp,tbl_message_recipient.count FROM tbl_message_recipient WHERE tbl_message_recipient.user_fk = ? " +
                    " ORDER BY " + "last_name" + "," + "first_name" + "," + "address" + " LIMIT ?";
            c = db.rawQuery(sql, new String[]{Long.toString(userRowId), Integer.toString(limit)});

        }

        if(c != null) {

            if(c.moveToFirst()) {
                do {

                    final XwMessageRecipient r = new XwMessageRecipient();
                    // Offset 0 means the recipient fields are read starting at the first selected
                    // column, matching the SELECT order.
                    r.loadFromCursor(c, 0);

                    ret.add(r);

                } while (c.moveToNext());
            }

        }

        if(c != null) {

            c.close();

        }

        return ret;

    }

    /**
     * Get frequent recipients from database.
     *
     * @param db Opened database object.
     * @param userRowId User primary key.
     * @param ts Minimum timestamp.
     * @param rtype Recipient type.
     * @param limit Return count.
     *
     * @return List of recipients.
     */
    public List<XwMessageRecipient> getFrequentRecipients(final SQLiteDatabase db, final long userRowId, final long ts, final ContactRecipientLoader.RecipientType rtype, final int limit) {

        final List<XwMessageRecipient> ret = new ArrayList<>();

        // The query keeps only recipients used at least once (count > 0) with a timestamp strictly
        // after ts. Results are ordered by use count, most used first, with address breaking ties.
        final String sql = "SELECT tbl_message_recipient._id,tbl_message_recipient.user_fk,tbl_message_recipient.contact_ref,tbl_message_recipient.address,tbl_message_recipient.first_name,tbl_message_recipient.last_name,tbl_message_recipient.timestamp,tbl_message_recipient.count FROM tbl_message_recipient WHERE tbl_message_recipient.user_fk = ? " +
                            " AND tbl_message_recipient.timestamp > ? " +
                            " AND tbl_message_recipient.count > 0 " +
                            " ORDER BY count DESC, address LIMIT ?";

        /* Query database: */
        final Cursor c = db.rawQuery(sql, new String[] { Long.toString(userRowId),
                Long.toString(ts),
                Integer.toString(limit) });

        if(c != null) {

            if(c.moveToFirst()) {
                do {

                    final XwMessageRecipient r = new XwMessageRecipient();
                    r.loadFromCursor(c, 0);

                    ret.add(r);

                } while (c.moveToNext());
            }

        }

        if(c != null) {

            c.close();

        }

        return ret;

    }


    /**
     * Update conversation list recipients in the database.
     *
     * @param ctx Appplication Context.
     * @param db Opened database object.
     * @param timestamp Message timestamp.
     * @param user_fk User primary key.
     * @param increaseSequence Increase sequence count.
     * @param recipients Conversation Lists.
     */
    public void saveConversationLists(final Context ctx, final SQLiteDatabase db, final long timestamp, final long user_fk, final boolean increaseSequence, final XwConversationList... recipients) {

        // A null or empty varargs array writes nothing.
        if( recipients == null || recipients.length == 0 ) {

            return;

        }

        try {

            // These are declared outside the loops. rowId and count are reset for each item that
            // has no stored row. firstName, lastName and ts are only read after being set from a
            // found row.
            long rowId = 0;
            String firstName = null;
            String lastName = null;

            long ts = 0;

            int count = 0;

            boolean update;

            /* Save recipients:*/
            for(final XwConversationList recip : recipients) {

                /* Parse Conversation List items: */
                recip.parseItems();

                for(int i = 0; i < recip.size(); i++) {

                    final XwConversationList.Item item = recip.getItem(i);

                    // A null item is skipped, so the remaining items of the list are still saved.
                    if(item == null) {

                        continue;

                    }

                    update = false;

                    final ContentValues cv = new ContentValues();
                    cv.put("user_fk", user_fk);
                    cv.put("contact_ref", 0L);
                    // The address is stored lower-cased, and the lookup below uses the same
                    // lower-cased form, so differently cased spellings share one row.
                    cv.put("address", item.getLowerCaseAddress());
                    cv.put("first_name", item.getFirstName());
                    cv.put("last_name", item.getLastName());

                    // Find contact with address:
                    final Cursor c = SessionManager.getReadableDatabase().query("tbl_message_recipient",
                            new String[] { "_id", "first_name", "last_name","timestamp","count" },
                            "address = ? AND user_fk = ?",
                            new String[] { item.getLowerCaseAddress(), Long.toString(user_fk) },
                            null,
                            null,
                            null);

                    // The lookup reads from the session database keyed by address and user, while
                    // all writes go through db.
                    if( c != null && c.moveToFirst() ) {

                        /* Get current record data: */
                        rowId = c.getLong(0);
                        firstName = c.getString(1);
                        lastName = c.getString(2);
                        ts = c.getLong(3);
                        count = c.getInt(4);

                        /* Rewrite the whole record only if a name is missing. */
                        update = ( firstName == null || firstName.isEmpty() ) || ( lastName == null || lastName.isEmpty() );

                    } else {

                        rowId = 0;

                        count = 0;

                    }

                    if( c != null ) {

                        c.close();

                    }

                    // A new row always gets the message timestamp. With increaseSequence its count
                    // goes from the reset 0 to 1; otherwise the column default 0 applies.
                    if( rowId == 0 ) {

                        cv.put("timestamp", timestamp);

                        if(increaseSequence) {

                            count++;

                            cv.put("count", count);

                        }

                        /* Insert new recipient: */
                        db.insert("tbl_message_recipient", null, cv);

                    } else if ( update ) {

                        /* Keep the newer timestamp: */
                        if(timestamp > ts) {

                            cv.put("timestamp", timestamp);

                        }

                        if(increaseSequence) {

                            // The stored count is carried forward; for example, a stored 3 is
                            // written as 4.
                            count++;

                            /* Increase recipient sequence: */
                            cv.put("count", count);

                        }

                        /* Update database recipient record: */
                        db.update("tbl_message_recipient", cv, "_id = ?", new String[] { Long.toString(rowId) });

                    } else if(increaseSequence) {

                        // Both names are present, so cv is cleared. This leaves the stored names
                        // and contact_ref untouched, and only count and possibly the timestamp are
                        // written. When there is no missing name and no increaseSequence, the row
                        // is not written at all.
                        count++;

                        cv.clear();

                        /* Keep the newer timestamp: */
                        if(timestamp > ts) {

                            cv.put("timestamp", timestamp);

                        }


                        /* Increase recipient sequence: */
                        cv.put("count", count);

                        /* Update database recipient record: */
                        db.update("tbl_message_recipient", cv, "_id = ?", new String[] { Long.toString(rowId) });

                    }

                }

            }

        } catch (Exception e) {

            // An exception stops all remaining items, but rows already written stay written.
            e.printStackTrace();

        }

    }

    /**
     * Insert recipients into the database; existing records are updated only if a name is missing.
     *
     * @param ctx Application Context.
     * @param db Opened database object.
     * @param user_fk User primary key.
     * @param recipients Recipients to be added in the database.
     */
    public void insertRecipients(final Context ctx, final SQLiteDatabase db, final long user_fk, final List<XwMessageRecipient> recipients) {

        // A null or empty list writes nothing.
        if( recipients == null || recipients.isEmpty() ) {

            return;

        }

        long rowId = 0;
        String firstName = null;
        String lastName = null;

        try {

            /* Save recipients:*/
            for(final XwMessageRecipient recip : recipients) {

                final ContentValues cv = new ContentValues();
                cv.put("user_fk", user_fk);
                cv.put("contact_ref", 0L);
                // The address is stored and looked up exactly as given here, without the
                // lower-casing used by saveConversationLists.
                cv.put("address", recip.getAddress());
                cv.put("first_name", recip.getFirstName());
                cv.put("last_name", recip.getLastName());

                // Find contact with address:
                final Cursor c = SessionManager.getReadableDatabase().query("tbl_message_recipient",
                        new String[] { "_id", "first_name", "last_name" },
                        "address = ? AND user_fk = ?",
                        new String[] { recip.getAddress(), Long.toString(user_fk) },
                        null,
                        null,
                        null);

                if( c != null && c.moveToFirst() ) {

                    /* Get current record data: */
                    rowId = c.getLong(0);
                    firstName = c.getString(1);
                    lastName = c.getString(2);


                } else {

                    rowId = 0;

                }

                if( c != null ) {

                    c.close();

                }

                // New rows get no timestamp or count, so both default to 0. Such rows are excluded
                // by getFrequentRecipients until count rises above 0.
                if( rowId == 0 ) {

                    /* Insert new recipient: */
                    db.insert("tbl_message_recipient", null, cv);

                } else if ( (firstName == null || firstName.isEmpty()) || (lastName == null || lastName.isEmpty()) ) {

                    /* Update database recipient record: */
                    db.update("tbl_message_recipient", cv, "_id = ?", new String[] { Long.toString(rowId) });

                }

            }

        } catch (Exception e) {

            // An exception ends the loop, and recipients already written keep their changes.
            e.printStackTrace();

        }

    }

}
