/*
 * Keeps a per-user local copy of mail messages in tbl_message: its schema, an upsert from JSON
 * arrays, lookups, searches and small per-message flag updates. JSON goes through saveFromJson,
 * which builds one ContentValues per item from the keys present, finds any existing row by uuid
 * and user, inserts or updates it, and then hands body parts and address lists to
 * MessageAttachmentTable and MessageRecipientTable. Reads rebuild XwMessage or XwMessageMetadata
 * objects by column position, so the order of each SELECT list is part of the contract with the
 * code that reads the cursor. Some methods use SessionManager's databases and others the handle
 * the caller passes.
 */
package app.db.message;

import static app.db.message.MessageBase.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.message.detail.model.XwMessageMetadata;
import de.almelor.project.android.xworks.components.message.model.XwConversationList;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;
import app.database.BaseTable;
import app.database.XworksDatabase;
import app.mail.types.MessageFolderTable;
import app.messages.sync.MessageCacheManager;
import app.text.BodyContent;
import app.util2.DateUtils;

public class MessageTable extends BaseTable {

    /**
     * Chooses how saveFromJson treats an item. CHANGED and SEARCH drop the sender and recipient
     * columns when updating an existing row, so stored addresses stay. DRAFT keeps the body raw,
     * as any non-email type does. NEW alone passes true with the to-list given to
     * MessageRecipientTable. DETAIL takes the default path in each of these checks.
     */
    public enum SaveMode {
        NEW, CHANGED, DETAIL, SEARCH, DRAFT
    }

    public MessageTable() {
        super(TABLE_NAME);
    }

    /**
     * Synchronized on the class, so two calls of this method never overlap. A positive userId
     * removes only that user's rows; zero or a negative id clears the whole table for every user.
     */
    public synchronized static void deleteByUserId(long userId) {
        if (userId > 0)
            SessionManager.getWritableDatabase().delete(TABLE_NAME, FIELD_USER_FK + " = ?", new String[] { Long.toString(userId) });
        else {
            // Only this clear-all branch also calls BaseTable.resetSequence for the table.
            SessionManager.getWritableDatabase().delete(TABLE_NAME, null, null);
            BaseTable.resetSequence(TABLE_NAME);
        }
    }

    /**
     * Returns SQL only. The caller binds arguments in placeholder order: userId, then folderId
     * unless allFolders is set, then four values per search term, then the row limit. With
     * paramCount 2 and allFolders false that is 1 + 1 + 8 + 1 = 11 arguments. Each result row
     * holds the 23 message columns followed by the folder name at index 23.
     */
    public static String buildSearchQuery(int paramCount, boolean allFolders, List<String> filteredUuids) {
        StringBuilder msb = new StringBuilder();
        // Each term becomes one parenthesised group matching subject, sender, recipient or cc, and
        // the groups are joined with AND. A row must therefore match every term in at least one of
        // those four columns. No % wildcards are added here, so any must come with the bound
        // values.
        for (int i = 0; i < paramCount; i++) {
            if (i > 0) {
                msb.append(" AND ");
            }
            msb.append("( ");
            msb.append(TABLE_NAME).append(".").append(FIELD_SUBJECT).append(" LIKE (?) ");
            msb.append("OR ");
            msb.append(TABLE_NAME).append(".").append(FIELD_SENDER).append(" LIKE (?) ");
            msb.append("OR ");
            msb.append(TABLE_NAME).append(".").append(FIELD_RECIPIENT).append(" LIKE (?) ");
            msb.append("OR ");
            msb.append(TABLE_NAME).append(".").append(FIELD_RECIPIENT_CC).append(" LIKE (?)");
            msb.append(")");
        }

        // The inner join drops any message whose folder_fk has no row in tbl_message_folder, so
        // such a message never appears in results even when it matches.
        String query = "SELECT " +
                TABLE_NAME + "." + FIELD_ID + "," +
                TABLE_NAME + "." + FIELD_UUID + "," +
                TABLE_NAME + "." + FIELD_FOLDER_FK + "," +
                TABLE_NAME + "." + FIELD_FOLDER_UUID + "," +
                TABLE_NAME + "." + FIELD_USER_FK + "," +
                TABLE_NAME + "." + FIELD_TYPE + "," +
                TABLE_NAME + "." + FIELD_DATE + "," +
                TABLE_NAME + "." + FIELD_SENDER + "," +
                TABLE_NAME + "." + FIELD_SENDER_REPLY + "," +
                TABLE_NAME + "." + FIELD_RECIPIENT + "," +
                TABLE_NAME + "." + FIELD_RECIPIENT_CC + "," +
                TABLE_NAME + "." + FIELD_RECIPIENT_BCC + "," +
                TABLE_NAME + "." + FIELD_SUBJECT + "," +
                TABLE_NAME + "." + FIELD_PREVIEW + "," +
                TABLE_NAME + "." + FIELD_BODY + "," +
                TABLE_NAME + "." + FIELD_SIZE + "," +
                TABLE_NAME + "." + FIELD_FEATURE + "," +
                TABLE_NAME + "." + FIELD_STATUS + "," +
                TABLE_NAME + "." + FIELD_PRIORITY + "," +
                TABLE_NAME + "." + FIELD_CREATED + "," +
                TABLE_NAME + "." + FIELD_MODIFIED + "," +
                TABLE_NAME + "." + FIELD_CHECKSUM + "," +
                TABLE_NAME + "." + FIELD_HEADERS + "," +
                "tbl_message_folder" + "." + "name" +
                " FROM " + TABLE_NAME +
                " JOIN " + "tbl_message_folder" + // INNER
                " ON " + "tbl_message_folder" + "." + FIELD_ID + " = " + TABLE_NAME + "." + FIELD_FOLDER_FK +
                " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ?";

        // This placeholder comes before the search-term placeholders, matching its place in the
        // WHERE text.
        if (!allFolders) {
            query += " AND " + TABLE_NAME + "." + FIELD_FOLDER_FK + " = ?";
        }

        // Listed uuids are ORed with the search terms inside the parentheses, so they are still
        // limited to the given user and folder.
        if (msb.length() > 0 && filteredUuids != null && !filteredUuids.isEmpty()) {
            // The uuids are joined into the SQL text, not bound, so they add no placeholders. They
            // are only added when at least one search term exists; with paramCount 0 the list is
            // ignored.
            msb.append(" OR ").append(TABLE_NAME).append(".").append(FIELD_UUID).append(" IN (").append(joinListQuoted(filteredUuids)).append(")");
        }

        // With no search terms there is no term filter at all, and every row of the user, in the
        // folder if one is given, qualifies up to the limit.
        if (msb.length() > 0) {
            query += " AND (" + msb + ")";
        }

        // Newest first; the limit is always the last argument.
        query += " ORDER BY " + TABLE_NAME + "." + FIELD_DATE + " DESC LIMIT ?";

        return query;
    }

    /**
     * Counts the user's rows in one folder, hidden ones included. Returns 0 when the cursor is
     * null or has no row.
     */
    public synchronized static int countInFolder(long folderId, long userId) {
        int numRows = 0;
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(
                "SELECT COUNT(" + TABLE_NAME + "." + FIELD_ID + ") as count FROM " + TABLE_NAME +
                        " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ?" +
                        " AND " + TABLE_NAME + "." + FIELD_FOLDER_FK + " = ?",
                new String[] { Long.toString(userId), Long.toString(folderId) }
        );
        if (cursor != null && cursor.moveToFirst()) {
            numRows = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();
        return numRows;
    }

    @Override
    public String getCreateSql() {
        // _id is declared INTEGER and is the only primary-key column, so SQLite makes it the rowid
        // alias. An insert that leaves it out, as saveFromJson does, therefore gets a new id. Both
        // foreign keys cascade, so deleting a user or folder row removes its messages when the
        // connection enforces foreign keys.
        String createTable = "CREATE TABLE " + TABLE_NAME +
                " (" + FIELD_ID + " INTEGER NOT NULL," +
                FIELD_UUID + " TEXT NOT NULL," +
                FIELD_FOLDER_FK + " INTEGER NOT NULL," +
                FIELD_FOLDER_UUID + " TEXT NOT NULL," +
                FIELD_USER_FK + " INTEGER NOT NULL," +
                FIELD_TYPE + " INTEGER," +
                FIELD_DATE + " INTEGER DEFAULT 0," +
                FIELD_SENDER + " TEXT," +
                FIELD_SENDER_REPLY + " TEXT," +
                FIELD_RECIPIENT + " TEXT," +
                FIELD_RECIPIENT_CC + " TEXT," +
                FIELD_RECIPIENT_BCC + " TEXT," +
                FIELD_SUBJECT + " TEXT," +
                FIELD_PREVIEW + " TEXT," +
                FIELD_BODY + " TEXT," +
                FIELD_SIZE + " INTEGER," +
                FIELD_FEATURE + " TEXT," +
                FIELD_STATUS + " TEXT," +
                FIELD_PRIORITY + " TEXT," +
                FIELD_CREATED + " INTEGER DEFAULT 0," +
                FIELD_MODIFIED + " INTEGER DEFAULT 0," +
                FIELD_CHECKSUM + " TEXT," +
                FIELD_HEADERS + " TEXT," +
                FIELD_IMAGES + " INTEGER DEFAULT 0," +
                FIELD_UNSUBSCRIBE_MAIL + " TEXT," +
                FIELD_UNSUBSCRIBE_LINK + " TEXT," +
                FIELD_UNSUBSCRIBE_METHOD + " TEXT," +
                FIELD_UNSUBSCRIBE_IGNORE + " INTEGER DEFAULT 0," +
                FIELD_LIGHT_MODE + " INTEGER DEFAULT 0," +
                FIELD_HIDDEN + " INTEGER DEFAULT 0," +
                "PRIMARY KEY (" + FIELD_ID + ")," +
                "FOREIGN KEY (" + FIELD_USER_FK + ") REFERENCES " + "tbl_user" + "(" + FIELD_ID + ") ON DELETE CASCADE," +
                "FOREIGN KEY (" + FIELD_FOLDER_FK + ") REFERENCES " + "tbl_message_folder" + "(" + FIELD_ID + ") ON DELETE CASCADE);";

        return createTable;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Deletes each message matched by both account id and row id, inside one transaction. Null or
     * empty input does nothing.
     */
    public void deleteMessages(List<XwMessage> messages)
    {
        if (messages == null || messages.isEmpty())
            return;
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        try {
            db.beginTransaction();
            for (int i=0; i<messages.size(); i++) {
                db.delete(
                        TABLE_NAME,
                        FIELD_USER_FK + " = ? AND " + FIELD_ID + " = ? ",
                        new String[]{
                                Long.toString(messages.get(i).getAccountId()),
                                Long.toString(messages.get(i).getId())
                        }
                );
            }
            // Reached only if every delete ran without throwing; otherwise endTransaction rolls
            // back the deletes already made in this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the given user's rows whose uuid equals each item's id field, on the caller's
     * database and without a transaction of its own. Items with no id or an empty one are skipped.
     * An element that is not a JSON object throws; the exception is caught and stops the loop, and
     * deletions already made stay unless the caller rolls back.
     */
    public final void deleteByUuids(SQLiteDatabase db, JSONArray messages, long userId)
    {
        if (messages == null)
            return;
        try {
            for (int i=0; i<messages.length(); i++) {
                String idString = messages.getJSONObject(i).optString("id", "");
                if (!idString.isEmpty()) {
                    db.delete(
                            TABLE_NAME,
                            FIELD_USER_FK + " = ? AND " + FIELD_UUID + " = ? ",
                            new String[]{ Long.toString(userId), idString }
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the full row of one message for a user. Returns null when uuid is null, when no row
     * matches, or when the query throws, in which case the exception is only printed.
     */
    public XwMessage findByUuid(SQLiteDatabase db, long userId, String uuid)
    {
        if (uuid == null)
            return null;

        XwMessage msg = null;
        try {
            // The first 23 columns match findByUuids and buildSearchQuery. The seven after
            // headers, from images to hidden, are read below by position, so their order here must
            // stay in step with the setter calls.
            net.sqlcipher.Cursor cursor = db.rawQuery("SELECT " + TABLE_NAME + "." + FIELD_ID
                            + "," + TABLE_NAME + "." + FIELD_UUID
                            + "," + TABLE_NAME + "." + FIELD_FOLDER_FK
                            + "," + TABLE_NAME + "." + FIELD_FOLDER_UUID
                            + "," + TABLE_NAME + "." + FIELD_USER_FK
                            + "," + TABLE_NAME + "." + FIELD_TYPE
                            + "," + TABLE_NAME + "." + FIELD_DATE
                            + "," + TABLE_NAME + "." + FIELD_SENDER
                            + "," + TABLE_NAME + "." + FIELD_SENDER_REPLY
                            + "," + TABLE_NAME + "." + FIELD_RECIPIENT
                            + "," + TABLE_NAME + "." + FIELD_RECIPIENT_CC
                            + "," + TABLE_NAME + "." + FIELD_RECIPIENT_BCC
                            + "," + TABLE_NAME + "." + FIELD_SUBJECT
                            + "," + TABLE_NAME + "." + FIELD_PREVIEW
                            + "," + TABLE_NAME + "." + FIELD_BODY
                            + "," + TABLE_NAME + "." + FIELD_SIZE
                            + "," + TABLE_NAME + "." + FIELD_FEATURE
                            + "," + TABLE_NAME + "." + FIELD_STATUS
                            + "," + TABLE_NAME + "." + FIELD_PRIORITY
                            + "," + TABLE_NAME + "." + FIELD_CREATED
                            + "," + TABLE_NAME + "." + FIELD_MODIFIED
                            + "," + TABLE_NAME + "." + FIELD_CHECKSUM
                            + "," + TABLE_NAME + "." + FIELD_HEADERS
                            + "," + TABLE_NAME + "." + FIELD_IMAGES
                            + "," + TABLE_NAME + "." + FIELD_UNSUBSCRIBE_MAIL
                            + "," + TABLE_NAME + "." + FIELD_UNSUBSCRIBE_LINK
                            + "," + TABLE_NAME + "." + FIELD_UNSUBSCRIBE_METHOD
                            + "," + TABLE_NAME + "." + FIELD_UNSUBSCRIBE_IGNORE
                            + "," + TABLE_NAME + "." + FIELD_LIGHT_MODE
                            + "," + TABLE_NAME + "." + FIELD_HIDDEN
                            + " FROM " + TABLE_NAME
                            + " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ? AND " + TABLE_NAME + "." + FIELD_UUID + " = ?;"
                    , new String[] { Long.toString(userId), uuid });

            if (cursor != null && cursor.moveToFirst()) {
                msg = new XwMessage();
                // readFromCursor returns the next column index, and the reads below advance it one
                // at a time; they assume it points at images. Integer columns become booleans by >
                // 0, so any nonzero value counts as true.
                int readState = msg.readFromCursor(cursor, 0);
                msg.setStarred(cursor.getInt(readState++) > 0);
                msg.setAddress(cursor.getString(readState++));
                msg.setUrl(cursor.getString(readState++));
                msg.setPreview(cursor.getString(readState++));
                msg.setHidden(cursor.getInt(readState++) > 0);
                msg.setDraft(cursor.getInt(readState++) > 0);
                msg.setPending(cursor.getInt(readState) > 0);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Returns one page of a folder, newest first, as lightweight messages that carry only uuid and
     * checksum.
     */
    public List<XwMessage> listChecksums(long userId, long folderId, long offset, long limit)
    {
        List<XwMessage> result = new ArrayList<>();
        SQLiteDatabase db = SessionManager.getReadableDatabase();

        // In SQLite LIMIT a,b skips a rows and then returns at most b, so offset 50 with limit 25
        // gives the 51st to 75th newest messages of the folder.
        Cursor cursor = db.rawQuery("SELECT " + TABLE_NAME + "." + FIELD_UUID
                + ", " + TABLE_NAME + "." + FIELD_CHECKSUM
                + " FROM " + TABLE_NAME
                + " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ?"
                + " AND " + TABLE_NAME + "." + FIELD_FOLDER_FK + " = ?"
                + " ORDER BY date DESC LIMIT ?,?"
                , new String[] { Long.toString(userId), Long.toString(folderId), Long.toString(offset), Long.toString(limit) });

        if (cursor != null && cursor.moveToFirst()) {
            do {
                XwMessage msg = new XwMessage();
                msg.setUuid(cursor.getString(0));
                // The checksum is kept in the avatar-seed field, the only field set besides the
                // uuid.
                msg.setAvatarSeed(cursor.getString(1));
                result.add(msg);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Loads messages by uuid on the caller's database, newest first, with no user filter. Only
     * what readFromCursor maps from the 23 leading columns is filled in. Uuids that match no row
     * are simply absent from the result.
     */
    public List<XwMessage> findByUuids(SQLiteDatabase db, String[] uuids)
    {
        List<XwMessage> result = new ArrayList<>();
        // The uuids are quoted into the SQL text, so the query has no bound arguments.
        net.sqlcipher.Cursor cursor = db.rawQuery("SELECT " + TABLE_NAME + "." + FIELD_ID
                        + "," + TABLE_NAME + "." + FIELD_UUID
                        + "," + TABLE_NAME + "." + FIELD_FOLDER_FK
                        + "," + TABLE_NAME + "." + FIELD_FOLDER_UUID
                        + "," + TABLE_NAME + "." + FIELD_USER_FK
                        + "," + TABLE_NAME + "." + FIELD_TYPE
                        + "," + TABLE_NAME + "." + FIELD_DATE
                        + "," + TABLE_NAME + "." + FIELD_SENDER
                        + "," + TABLE_NAME + "." + FIELD_SENDER_REPLY
                        + "," + TABLE_NAME + "." + FIELD_RECIPIENT
                        + "," + TABLE_NAME + "." + FIELD_RECIPIENT_CC
                        + "," + TABLE_NAME + "." + FIELD_RECIPIENT_BCC
                        + "," + TABLE_NAME + "." + FIELD_SUBJECT
                        + "," + TABLE_NAME + "." + FIELD_PREVIEW
                        + "," + TABLE_NAME + "." + FIELD_BODY
                        + "," + TABLE_NAME + "." + FIELD_SIZE
                        + "," + TABLE_NAME + "." + FIELD_FEATURE
                        + "," + TABLE_NAME + "." + FIELD_STATUS
                        + "," + TABLE_NAME + "." + FIELD_PRIORITY
                        + "," + TABLE_NAME + "." + FIELD_CREATED
                        + "," + TABLE_NAME + "." + FIELD_MODIFIED
                        + "," + TABLE_NAME + "." + FIELD_CHECKSUM
                        + "," + TABLE_NAME + "." + FIELD_HEADERS
                        + " FROM " + TABLE_NAME
                        + " WHERE " + TABLE_NAME + "." + FIELD_UUID + " IN (" + joinCollectionQuoted(Arrays.asList(uuids)) + ")"
                        + " ORDER BY " + TABLE_NAME + "." + FIELD_DATE + " DESC"
                , null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                XwMessage msg = new XwMessage();
                msg.readFromCursor(cursor, 0);
                result.add(msg);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Lists id, uuid, type, status and a completed flag for a user's messages, newest first. The
     * flag is 1 exactly when body is not NULL.
     */
    public List<XwMessageMetadata> listMetadata(long userId, long folderId)
    {
        List<XwMessageMetadata> result = new ArrayList<>();
        String sqlQuery = "";
        String[] sqlParams = null;

        // A folderId of -1 lists all folders, and that branch also returns hidden messages; a
        // single-folder listing leaves them out.
        if (folderId != -1) {
            sqlParams = new String[] { Long.toString(userId), Long.toString(folderId) };
            sqlQuery = "SELECT " + TABLE_NAME + "." + FIELD_ID
                    + "," + TABLE_NAME + "." + FIELD_UUID
                    + "," + TABLE_NAME + "." + FIELD_TYPE
                    + "," + TABLE_NAME + "." + FIELD_STATUS
                    + ",CASE WHEN " + TABLE_NAME + "." + FIELD_BODY + " IS NULL THEN 0 ELSE 1 END AS completed"
                    + " FROM " + TABLE_NAME
                    + " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ?"
                    + " AND " + TABLE_NAME + "." + FIELD_FOLDER_FK + " = ?"
                    + " AND " + TABLE_NAME + "." + FIELD_HIDDEN + " = 0"
                    + " ORDER BY date DESC;";
        } else {
            sqlParams = new String[] { Long.toString(userId) };
            sqlQuery = "SELECT " + TABLE_NAME + "." + FIELD_ID
                    + "," + TABLE_NAME + "." + FIELD_UUID
                    + "," + TABLE_NAME + "." + FIELD_TYPE
                    + "," + TABLE_NAME + "." + FIELD_STATUS
                    + ",CASE WHEN " + TABLE_NAME + "." + FIELD_BODY + " IS NULL THEN 0 ELSE 1 END AS completed"
                    + " FROM " + TABLE_NAME
                    + " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ?"
                    + " ORDER BY date DESC;";
        }
        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(sqlQuery, sqlParams);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Type is read as text and mapped through MessageType.typeOf, the same lookup
                // saveFromJson applies to incoming type strings.
                XwMessageMetadata msg = new XwMessageMetadata(
                        cursor.getLong(0),
                        cursor.getString(1),
                        MessageType.typeOf(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getInt(4) > 0
                );
                result.add(msg);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Works like listMetadata for an explicit uuid list. It has no user filter, excludes hidden
     * rows, and quotes the uuids into the SQL instead of binding them.
     */
    public List<XwMessageMetadata> listMetadataByUuids(String[] uuids)
    {
        String sqlIds = joinCollectionQuoted(Arrays.asList(uuids));
        List<XwMessageMetadata> result = new ArrayList<>();
        String sqlQuery = "SELECT " + TABLE_NAME + "." + FIELD_ID
                + "," + TABLE_NAME + "." + FIELD_UUID
                + "," + TABLE_NAME + "." + FIELD_TYPE
                + "," + TABLE_NAME + "." + FIELD_STATUS
                + ",CASE WHEN " + TABLE_NAME + "." + FIELD_BODY + " IS NULL THEN 0 ELSE 1 END AS completed"
                + " FROM " + TABLE_NAME
                + " WHERE " + TABLE_NAME + "." + FIELD_UUID + " IN (" + sqlIds + ")" + " AND " + TABLE_NAME + "." + FIELD_HIDDEN + " = 0"
                + " ORDER BY date DESC;";

        Cursor cursor = SessionManager.getReadableDatabase().rawQuery(sqlQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                XwMessageMetadata msg = new XwMessageMetadata(
                        cursor.getLong(0),
                        cursor.getString(1),
                        MessageType.typeOf(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getInt(4) > 0
                );
                result.add(msg);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Reads six columns of one message for a user. Returns null on a null uuid, no match, or a
     * caught exception. updateStatuses uses it to compare the stored read state with the incoming
     * one.
     */
    public XwMessage findSummaryByUuid(SQLiteDatabase db, long userId, String uuid)
    {
        if (uuid == null)
            return null;

        XwMessage msg = null;
        try {
            Cursor cursor = db.rawQuery("SELECT " + TABLE_NAME + "." + FIELD_ID
                            + "," + TABLE_NAME + "." + FIELD_UUID
                            + "," + TABLE_NAME + "." + FIELD_FOLDER_FK
                            + "," + TABLE_NAME + "." + FIELD_FOLDER_UUID
                            + "," + TABLE_NAME + "." + FIELD_USER_FK
                            + "," + TABLE_NAME + "." + FIELD_STATUS
                            + " FROM " + TABLE_NAME
                            + " WHERE " + TABLE_NAME + "." + FIELD_USER_FK + " = ? AND " + TABLE_NAME + "." + FIELD_UUID + " = ?;"
                    , new String[] { Long.toString(userId), uuid });
            if (cursor != null && cursor.moveToFirst()) {
                msg = new XwMessage();
                // Values are copied by position, with folder_fk passed to setDateReceived and
                // folder_uuid to setSenderName.
                msg.setMessageId(cursor.getLong(0));
                msg.setUuid(cursor.getString(1));
                msg.setDateReceived(cursor.getLong(2));
                msg.setSenderName(cursor.getString(3));
                msg.setAccountId(cursor.getLong(4));
                msg.setStatus(cursor.getString(5));
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Moves each message, matched by account id and row id, to folderId in one transaction. Only
     * folder_fk is written, and a throw rolls back every move made in the call.
     */
    public void moveToFolder(List<XwMessage> messages, long folderId)
    {
        if (messages == null || messages.isEmpty())
            return;
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // One ContentValues serves every row because each update writes the same folder value.
            ContentValues cv = new ContentValues();
            cv.put(FIELD_FOLDER_FK, folderId);

            for (int i=0; i<messages.size(); i++) {
                db.update(TABLE_NAME, cv,
                        FIELD_USER_FK + " = ? AND " + FIELD_ID + " = ? ",
                        new String[] {
                                Long.toString(messages.get(i).getAccountId()),
                                Long.toString(messages.get(i).getId())
                        }
                );
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts each JSON item for the given user, then stores its body parts and address lists.
     * Only keys that are present and non-null are written, so an update leaves absent fields as
     * they are. Items without an id are skipped. A JSONException from a malformed item reaches the
     * caller after earlier items have already been written through db.
     */
    public final void saveFromJson(Context context, SQLiteDatabase db, JSONArray data, long userId, SaveMode saveMode) throws JSONException {
        if (data == null)
            return;

        // folderId lives outside the loop. An item without folderId is therefore compared with
        // sentId using the previous item's folder, or 0 for the first item.
        long folderId = 0;
        JSONObject json;
        MessageRecipientTable recipientTable = new MessageRecipientTable();
        MessageAttachmentTable bodyTable = new MessageAttachmentTable();
        MessageFolderTable folderTable = new MessageFolderTable();
        // Looked up once per call on SessionManager's readable database. It is compared with each
        // item's folder to choose which addresses go to the conversation lists.
        long sentId = folderTable.findSentId(SessionManager.getReadableDatabase(), userId, 1);

        for (int i=0; i<data.length(); i++) {
            long updatedId = 0;
            json = data.getJSONObject(i);
            String idString = json.optString("id", "");
            if (idString.isEmpty())
                continue;
            ContentValues cv = new ContentValues();

            // folder_uuid receives the same numeric folder id, as text.
            if (!json.isNull("folderId")) {
                folderId = json.getLong("folderId");
                cv.put(FIELD_FOLDER_FK, folderId);
                cv.put(FIELD_FOLDER_UUID, String.valueOf(folderId));
            }

            // Stays null when the item has no type, which sends any body down the raw path below.
            MessageType type = null;
            if (!json.isNull("type")) {
                type = MessageType.typeOf(json.getString("type"));
                cv.put(FIELD_TYPE, type.getValue());
            }

            if (!json.isNull("feature"))
                cv.put(FIELD_FEATURE, ContentFlag.numericValueOf(json.getString("feature")));

            if (!json.isNull("date"))
                cv.put(FIELD_DATE, DateUtils.parseDate(json.getString("date")));

            if (!json.isNull("from"))
                cv.put(FIELD_SENDER, stripQuotes(json.getString("from")));

            if (!json.isNull("to")) {
                cv.put(FIELD_RECIPIENT, stripQuotes(json.getString("to")));
            }

            if (!json.isNull("replyTo"))
                cv.put(FIELD_SENDER_REPLY, stripQuotes(json.getString("replyTo")));

            if (!json.isNull("cc"))
                cv.put(FIELD_RECIPIENT_CC, stripQuotes(json.getString("cc")));

            if (!json.isNull("bcc"))
                cv.put(FIELD_RECIPIENT_BCC, stripQuotes(json.getString("bcc")));

            if (!json.isNull("subject"))
                cv.put(FIELD_SUBJECT, json.getString("subject"));

            if (!json.isNull("priority"))
                cv.put(FIELD_PRIORITY, Priority.numericValueOf(json.getString("priority")));

            if (!json.isNull("size"))
                cv.put(FIELD_SIZE, json.getInt("size"));

            if (!json.isNull("checkSum"))
                cv.put(FIELD_CHECKSUM, json.getString("checkSum"));

            if (!json.isNull("status")) {
                cv.put(FIELD_STATUS, MessageFlag.numericValueOf(json.getString("status")));
            }

            if (!json.isNull("created"))
                cv.put(FIELD_CREATED, DateUtils.parseDate(json.getString("created")));

            if (!json.isNull("modified"))
                cv.put(FIELD_MODIFIED, DateUtils.parseDate(json.getString("modified")));

            if (!json.isNull("preview"))
                cv.put(FIELD_PREVIEW, json.getString("preview"));

            if (!json.isNull("unsubscribeInfo")) {
                JSONObject unsubscribe = json.optJSONObject("unsubscribeInfo");
                if (unsubscribe != null) {
                    if (!unsubscribe.isNull("unsubscribeMail"))
                        cv.put(FIELD_UNSUBSCRIBE_MAIL, unsubscribe.getString("unsubscribeMail"));
                    if (!unsubscribe.isNull("unsubscribeLink"))
                        cv.put(FIELD_UNSUBSCRIBE_LINK, unsubscribe.getString("unsubscribeLink"));
                    if (!unsubscribe.isNull("isUnsubscribePost"))
                        cv.put(FIELD_UNSUBSCRIBE_METHOD, unsubscribe.getBoolean("isUnsubscribePost") ? "POST" : "GET");
                }
            }

            if (!json.isNull("body")) {
                BodyContent bodyContent = new BodyContent(json.getString("body"));
                // Only email items outside DRAFT mode get their body resolved; drafts and items of
                // another or missing type keep the raw text.
                if (saveMode != SaveMode.DRAFT && type == MessageType.EMAIL)
                {
                    long maxSize = XworksDatabase.MAX_FILE_SIZE;
                    // Below MAX_FILE_SIZE characters, an exception from resolve leaves this
                    // method. At or above that size, the failure is printed and an empty body is
                    // stored instead.
                    if (json.getString("body").length() < maxSize)
                        cv.put(FIELD_BODY, bodyContent.resolve(context));
                    else {
                        try {
                            cv.put(FIELD_BODY, bodyContent.resolve(context));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            cv.put(FIELD_BODY, "");
                        }
                    }
                } else {
                    cv.put(FIELD_BODY, bodyContent.getRaw());
                }
            }

            //insert or update
            Cursor cursor = SessionManager.getReadableDatabase().query(
                    TABLE_NAME, new String[] { FIELD_ID, FIELD_HIDDEN, FIELD_DATE },
                    FIELD_UUID + " = ? AND " + FIELD_USER_FK + " = ? ", new String[] { idString, Long.toString(userId) }, null, null, null
            );
            // insertId stays 0 when no row matches, which selects the insert branch. storedDate
            // keeps the row's existing date for the conversation lists when the item carries none.
            long insertId = 0;
            long storedDate = 0;
            if (cursor != null && cursor.moveToFirst()) {
                insertId = cursor.getLong(0);
                storedDate = cursor.getLong(2);
            }
            if (cursor != null)
                cursor.close();

            if (insertId == 0) {
                //new id
                cv.put(FIELD_USER_FK, userId);
                cv.put(FIELD_UUID, idString);
                // insert returns the new row id, or -1 on failure, and -1 skips the follow-up work
                // below.
                updatedId = db.insert(TABLE_NAME, null, cv);

            } else {
                //update
                if (saveMode == SaveMode.CHANGED || saveMode == SaveMode.SEARCH) {
                    //clean up where needed
                    cv.remove(FIELD_SENDER);
                    cv.remove(FIELD_RECIPIENT);
                    cv.remove(FIELD_SENDER_REPLY);
                    cv.remove(FIELD_RECIPIENT_CC);
                    cv.remove(FIELD_RECIPIENT_BCC);
                }
                // For CHANGED and SEARCH the address columns were removed just above. An existing
                // row therefore keeps its stored sender and recipients while every other present
                // field is overwritten.
                db.update(TABLE_NAME, cv, FIELD_ID + " = ? AND " + FIELD_USER_FK + " = ? ", new String[] { String.valueOf(insertId), Long.toString(userId) });
                updatedId = insertId;
            }

            // Body parts and conversation lists are saved only after a successful insert or
            // update.
            if (updatedId > 0) {
                //save body parts
                if (!json.isNull("bodyParts")) {
                    bodyTable.saveAttachments(context, db, json.getJSONArray("bodyParts"), userId, idString);
                }
                // getAsLong returns null when "date" was absent, and then the stored date is used.
                Long newDate = cv.getAsLong(FIELD_DATE);
                long date = newDate != null ? newDate : storedDate;
                // The raw JSON strings are passed here, not the quote-stripped values stored in
                // the row. For example, a NEW item in the sent folder with to set and cc empty
                // makes one call, for to, with the flag true.
                if (sentId == folderId)     //for "sent" folder use both to and cc
                {
                    if (!json.isNull("to") && !json.getString("to").isEmpty()) {
                        recipientTable.saveConversationLists(context, db, date, userId, saveMode == SaveMode.NEW,
                                new XwConversationList(json.getString("to")));
                    }
                    if (!json.isNull("cc") && !json.getString("cc").isEmpty()) {
                        recipientTable.saveConversationLists(context, db, date, userId, false,
                                new XwConversationList(json.getString("cc")));
                    }
                } else {
                    //any other use <from> sender address
                    if (!json.isNull("from") && !json.getString("from").isEmpty()) {
                        recipientTable.saveConversationLists(context, db, date, userId, false,
                                new XwConversationList(json.getString("from")));
                    }
                }
            }
        }
    }

    /**
     * Removes every single and double quote character. Null or empty input gives an empty string,
     * so this path never stores null in an address column; for example 'x' becomes x.
     */
    public final String stripQuotes(String value) {
        if (value == null || value.isEmpty())
            return "";
        return value.replaceAll("([\'\"])", "");
    }

    /**
     * Stores 1 or 0 in force_light_mode for the row with this uuid and user; nothing changes when
     * no row matches.
     */
    public void setForceLightMode(String uuid, long userId, boolean value)
    {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_LIGHT_MODE, value ? 1 : 0);
        SessionManager.getWritableDatabase().update(
                TABLE_NAME, cv,
                FIELD_UUID + " = ?" + " AND " + FIELD_USER_FK + " = ?",
                new String[] { uuid, Long.toString(userId) }
        );
    }

    /**
     * Same pattern as setForceLightMode, for unsubscribe_ignore.
     */
    public void setUnsubscribeIgnore(String uuid, long userId, boolean value)
    {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_UNSUBSCRIBE_IGNORE, value ? 1 : 0);
        SessionManager.getWritableDatabase().update(
                TABLE_NAME, cv,
                FIELD_UUID + " = ?" + " AND " + FIELD_USER_FK + " = ?",
                new String[] { uuid, Long.toString(userId) }
        );
    }

    /**
     * Records whether images are allowed for the row matching this uuid and user. Allowing them
     * also sets body to NULL; disallowing leaves the stored body untouched.
     */
    public void setImagesAllowed(String uuid, long userId, boolean value)
    {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_IMAGES, value ? 1 : 0);
        if (value) {
            // A NULL body makes listMetadata and listMetadataByUuids report the message as not
            // completed.
            cv.putNull(FIELD_BODY);
        }
        SessionManager.getWritableDatabase().update(TABLE_NAME, cv,
                FIELD_UUID + " = ?" + " AND " + FIELD_USER_FK + " = ?",
                new String[] { uuid, Long.toString(userId) }
        );
    }

    /**
     * Overwrites both columns of the matching row; a null argument is stored as NULL.
     */
    public void updatePreviewAndHeaders(String uuid, long userId, String preview, String headers)
    {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_PREVIEW, preview);
        cv.put(FIELD_HEADERS, headers);
        SessionManager.getWritableDatabase().update(TABLE_NAME, cv,
                FIELD_UUID + " = ?" + " AND " + FIELD_USER_FK + " = ?",
                new String[] { uuid, Long.toString(userId) }
        );
    }

    /**
     * Writes each message's status for the current user in one transaction. When the read state
     * differs from the stored row, it also moves the mail folder badge and the mail module's
     * unread label by one. Does nothing without a current user or with an empty list.
     */
    public void updateStatuses(List<XwMessage> messages)
    {
        // A missing current user becomes 0, which the next check treats as no user.
        long userId = (SessionManager.getCurrentUser() == null) ? 0 : SessionManager.getCurrentUser().getId();
        if (messages.isEmpty() || userId == 0)
            return;

        SQLiteDatabase db = SessionManager.getWritableDatabase();
        MessageTable messageTable = new MessageTable();
        MessageFolderTable folderTable = new MessageFolderTable();
        ModuleTable moduleTable = new ModuleTable();

        try {
            XwModule mailModule = moduleTable.findModule(SessionManager.getReadableDatabase(), String.valueOf(MODULE_MAIL_ID), userId);
            db.beginTransaction();
            for (int i = 0; i < messages.size(); i++) {
                ContentValues cv = new ContentValues();
                XwMessage message = messages.get(i);

                XwMessage dbMessage = messageTable.findSummaryByUuid(SessionManager.getReadableDatabase(), userId, message.getUuid());
                // Status is always put, so every message is updated even when its read state is
                // unchanged.
                cv.put(FIELD_STATUS, message.getStatus());

                // Counters move only on a read-state change. Stored read with incoming unread adds
                // 1; stored unread with incoming read subtracts 1. A message not yet stored
                // changes no counters, and none change when the user has no mail module.
                if (dbMessage != null && mailModule != null) {
                    if (!message.isRead() && dbMessage.isRead()) {
                        folderTable.adjustBadgeValue(message.getDateReceived(), MODULE_MAIL_ID, userId, 1);
                        mailModule.setLabel(MessageCacheManager.StorageStats.withUnreadDelta(mailModule.getLabel(), 1));
                    } else if (message.isRead() && !dbMessage.isRead()) {
                        folderTable.adjustBadgeValue(message.getDateReceived(), MODULE_MAIL_ID, userId, -1);
                        mailModule.setLabel(MessageCacheManager.StorageStats.withUnreadDelta(mailModule.getLabel(), -1));
                    }
                    // The module is saved on every iteration where both the stored row and the
                    // module exist, whether its label changed or not.
                    moduleTable.saveData(SessionManager.getWritableDatabase(), mailModule);
                }

                //update message
                if (cv.size() > 0) {
                    // The update matches by uuid and current user, so a message not in the table
                    // changes no row.
                    db.update(TABLE_NAME, cv,
                            FIELD_UUID + " = ? AND " + FIELD_USER_FK + " = ? ",
                            new String[] { message.getUuid(), Long.toString(userId) }
                    );
                }
            }
            // Commits the status updates made through db together. Any exception is printed, and
            // endTransaction then rolls them back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
