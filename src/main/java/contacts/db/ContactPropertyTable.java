/*
 * Stores a contact's list-like details (dates, emails, phone numbers, URLs, addresses, instant
 * messaging handles and social media fields) as rows of one table, tied to the contact's id.
 * insertProperties walks a contact JSON object, turns each entry into a row stamped with the sync
 * time lastSync, and writes it. deleteStale then removes that contact's rows carrying any other
 * stamp, so calling the two in that order with one lastSync leaves only the rows of that sync.
 * joinLabels builds the key column and addressToJson builds the address value.
 */
package contacts.db;

import android.content.ContentValues;
import android.content.Context;

import app.database.BaseTable;
import app.auth2.SessionManager;
import app.util2.DateUtils;

import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPropertyTable extends BaseTable {

    public ContactPropertyTable() {
        super("tbl_contact_property");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        super.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public String getCreateSql() {
        // Each row belongs to one contact through contact_fk. type holds the numeric kind that
        // insertProperties writes: 16 for dates, 17 for emails, 18 for URLs, 19 for phone numbers,
        // 20 for instant messaging, 21 for social media and 22 for addresses. timestamp holds the
        // sync stamp that deleteStale compares.
        return "CREATE TABLE tbl_contact_property (" +
                "_id INTEGER NOT NULL," +
                "contact_fk INTEGER NOT NULL," +
                "type INTEGER DEFAULT 0," +
                "value TEXT," +
                "searchable TEXT," +
                "priority INTEGER DEFAULT 0," +
                "key TEXT," +
                "timestamp INTEGER," +
                "PRIMARY KEY(_id)," +
                "FOREIGN KEY(contact_fk) REFERENCES tbl_contact(_id) ON DELETE CASCADE);";
    }

    /**
     * Empties the whole table for every contact, not just one user's, and then passes the table
     * name to resetSequence from BaseTable; being static synchronized, concurrent calls of this
     * method run one at a time.
     */
    public synchronized static void deleteAll() {
        SQLiteDatabase database = SessionManager.getWritableDatabase();

        database.delete("tbl_contact_property", null, null);

        resetSequence("tbl_contact_property");
    }

    /**
     * Writes one row per detail found in contactObject for contact jsonId, each stamped with
     * lastSync; a null object writes nothing. With excludeExtras set, only emails and phone
     * numbers are written. A present key holding something other than an array, or an array entry
     * that is not an object, throws JSONException midway, and rows already written stay.
     */
    public final void insertProperties(SQLiteDatabase database, JSONObject contactObject, long jsonId, long lastSync, boolean excludeExtras) throws JSONException {
        if (contactObject == null) {
            return;
        }

        // One ContentValues is reused for every row, and each loop clears it first, so a row never
        // carries columns left over from the previous one.
        ContentValues values = new ContentValues();

        // Birthday.
        if ((!excludeExtras) && (!contactObject.isNull("birthday") && !contactObject.getString("birthday").isEmpty())) {
            values.put("contact_fk", jsonId);
            values.put("type", 16);
            values.put("key", "_$!<BIRTHDAY>!$_");
            values.put("value", Long.toString(DateUtils.parseDate(contactObject.getString("birthday"))));
            values.put("searchable", "");
            values.put("priority", 0);
            values.put("timestamp", lastSync);

            // values has no _id and _id is the table's only key, so replace meets no conflict and
            // adds a new row each time; rows from earlier syncs stay until deleteStale removes
            // them.
            database.replace("tbl_contact_property", null, values);
        }

        // Email.
        if ((!contactObject.isNull("emails")) && (contactObject.getJSONArray("emails").length() > 0)) {
            JSONObject emailObject;
            JSONArray emailArray = contactObject.getJSONArray("emails");

            for (int i = 0; i < emailArray.length(); i++) {
                values.clear();

                emailObject = emailArray.getJSONObject(i);

                values.put("contact_fk", jsonId);
                values.put("type", 17);
                // An entry with no labels array or an empty one gets the fixed no-label marker as
                // its key.
                values.put("key", joinLabels(emailObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                // Lowercasing with Locale.ROOT keeps the stored text independent of the device
                // language. value and searchable get the same string, and a missing address
                // becomes an empty string.
                values.put("value", emailObject.optString("address", "").toLowerCase(Locale.ROOT));
                values.put("searchable", emailObject.optString("address", "").toLowerCase(Locale.ROOT));
                // preference becomes priority; it falls back to 0 when absent or not numeric.
                values.put("priority", emailObject.optInt("preference", 0));
                values.put("timestamp", lastSync);

                database.replace("tbl_contact_property", null, values);
            }
        }

        // Phone numbers.
        if ((!contactObject.isNull("numbers")) && (contactObject.getJSONArray("numbers").length() > 0)) {
            JSONObject phoneObject;
            JSONArray phoneArray = contactObject.getJSONArray("numbers");

            for (int i = 0; i < phoneArray.length(); i++) {
                values.clear();

                phoneObject = phoneArray.getJSONObject(i);

                values.put("contact_fk", jsonId);
                values.put("type", 19);
                values.put("key", joinLabels(phoneObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                // Uses the same layout as emails, but under type 19 and reading the number key.
                values.put("value", phoneObject.optString("number", "").toLowerCase());
                values.put("searchable", phoneObject.optString("number", "").toLowerCase());
                values.put("priority", phoneObject.optInt("preference", 0));
                values.put("timestamp", lastSync);

                database.replace("tbl_contact_property", null, values);
            }
        }

        // Urls.
        if ((!excludeExtras) && (!contactObject.isNull("urls")) && (contactObject.getJSONArray("urls").length() > 0)) {
            JSONObject urlObject;
            JSONArray urlArray = contactObject.getJSONArray("urls");

            for (int i = 0; i < urlArray.length(); i++) {
                values.clear();

                urlObject = urlArray.getJSONObject(i);

                values.put("contact_fk", jsonId);
                values.put("type", 18);
                values.put("key", joinLabels(urlObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                values.put("value", urlObject.optString("url", "").toLowerCase());
                values.put("searchable", urlObject.optString("url", "").toLowerCase());
                values.put("priority", urlObject.optInt("preference", 0));
                values.put("timestamp", lastSync);

                database.replace("tbl_contact_property", null, values);
            }
        }

        // Addresses.
        if ((!excludeExtras) && (!contactObject.isNull("addresses")) && (contactObject.getJSONArray("addresses").length() > 0)) {
            JSONObject addressObject;
            JSONArray addressArray = contactObject.getJSONArray("addresses");

            for (int i = 0; i < addressArray.length(); i++) {
                values.clear();

                addressObject = addressArray.getJSONObject(i);

                values.put("contact_fk", jsonId);
                values.put("type", 22);
                values.put("key", joinLabels(addressObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                // value holds the JSON text built by addressToJson from five address parts, while
                // searchable stays empty.
                values.put("value", addressToJson(addressObject, "{}"));
                values.put("searchable", "");
                values.put("priority", addressObject.optInt("preference", 0));
                values.put("timestamp", lastSync);

                database.replace("tbl_contact_property", null, values);
            }
        }

        // InstantMessaging.
        if ((!excludeExtras) && (!contactObject.isNull("instantMessagings")) && (contactObject.getJSONArray("instantMessagings").length() > 0)) {
            JSONObject instantMessagingObject;
            JSONArray instantMessagingArray = contactObject.getJSONArray("instantMessagings");

            for (int i = 0; i < instantMessagingArray.length(); i++) {
                values.clear();

                instantMessagingObject = instantMessagingArray.getJSONObject(i);

                values.put("contact_fk", jsonId);
                values.put("type", 20);
                values.put("key", joinLabels(instantMessagingObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                // The handle is read from the instantMessaging key and is stored lowercased in
                // both value and searchable.
                values.put("value", instantMessagingObject.optString("instantMessaging", "").toLowerCase());
                values.put("searchable", instantMessagingObject.optString("instantMessaging", "").toLowerCase());
                values.put("priority", instantMessagingObject.optInt("preference", 0));
                values.put("timestamp", lastSync);

                database.replace("tbl_contact_property", null, values);
            }
        }

        // Fields.
        if ((!excludeExtras) && (!contactObject.isNull("fields")) && (contactObject.getJSONArray("fields").length() > 0)) {
            JSONObject fieldObject;
            JSONArray fieldArray = contactObject.getJSONArray("fields");

            for (int i = 0; i < fieldArray.length(); i++) {
                values.clear();

                fieldObject = fieldArray.getJSONObject(i);

                // Only fields named date or socialMedia, in any letter case, produce a row; any
                // other name is skipped without error.
                if (fieldObject.optString("name", "").equalsIgnoreCase("date")) {
                    values.put("contact_fk", jsonId);
                    values.put("type", 16);
                    values.put("key", joinLabels(fieldObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                    // Unlike the optional reads elsewhere, getString requires a value key here, so
                    // a date field without one throws JSONException.
                    values.put("value", Long.toString(DateUtils.parseDate(fieldObject.getString("value"))));
                    values.put("searchable", "");
                    values.put("priority", 0);
                    values.put("timestamp", lastSync);

                    database.replace("tbl_contact_property", null, values);
                } else if (fieldObject.optString("name", "").equalsIgnoreCase("socialMedia")) {
                    values.put("contact_fk", jsonId);
                    // Social media entries are type 21, with an empty searchable and priority
                    // fixed at 0.
                    values.put("type", 21);
                    values.put("key", joinLabels(fieldObject.optJSONArray("labels"), "_$!<NULL>!$_"));
                    values.put("value", fieldObject.optString("value", "").toLowerCase());
                    values.put("searchable", "");
                    values.put("priority", 0);
                    values.put("timestamp", lastSync);

                    database.replace("tbl_contact_property", null, values);
                }
            }
        }
    }

    /**
     * Wraps each label in the _$!< and >!$_ markers and joins the results with commas. For
     * example, ["work","home"] gives _$!<work>!$_,_$!<home>!$_ and ["home"] gives _$!<home>!$_. A
     * null or empty array returns defaultValue unchanged.
     */
    public final String joinLabels(JSONArray array, String defaultValue) throws JSONException {
        if ((array == null) || (array.length() == 0)) {
            return defaultValue;
        }

        StringBuilder sb = new StringBuilder();
        // comma is empty before the first label and a comma before each later one, so no separator
        // leads or trails.
        String comma = "";

        for (int i = 0; i < array.length(); i++) {
            sb.append(comma).append("_$!<").append(array.getString(i)).append(">!$_");
            comma = ",";
        }

        return sb.toString();
    }

    /**
     * Copies street, zipCode, city, region and country into a new object, which always has all
     * five keys as strings. A missing key, a JSON null or the literal text null in any letter case
     * becomes an empty string. So {"city":"Berlin","street":null} yields all five keys with only
     * city non-empty. defaultValue is returned only for a null object.
     */
    public final String addressToJson(JSONObject addressObject, String defaultValue) throws JSONException {
        if (addressObject == null) {
            return defaultValue;
        }

        JSONObject addressObjectFixed = new JSONObject();

        // The fallback text null makes a missing key take the same branch as a stored null, so
        // both end up as an empty string.
        addressObjectFixed.put("street", (addressObject.optString("street", "null").equalsIgnoreCase("null")) ? "" : addressObject.optString("street", ""));
        addressObjectFixed.put("zipCode", (addressObject.optString("zipCode", "null").equalsIgnoreCase("null")) ? "" : addressObject.optString("zipCode", ""));
        addressObjectFixed.put("city", (addressObject.optString("city", "null").equalsIgnoreCase("null")) ? "" : addressObject.optString("city", ""));
        addressObjectFixed.put("region", (addressObject.optString("region", "null").equalsIgnoreCase("null")) ? "" : addressObject.optString("region", ""));
        addressObjectFixed.put("country", (addressObject.optString("country", "null").equalsIgnoreCase("null")) ? "" : addressObject.optString("country", ""));

        return addressObjectFixed.toString();
    }

    /**
     * Removes this contact's rows whose timestamp differs from lastSync. Called after
     * insertProperties with the same lastSync, it keeps just the rows that pass wrote. Example:
     * with lastSync 500, rows stamped 400 from an older sync are deleted, while the new rows
     * stamped 500 stay.
     */
    public final void deleteStale(Context context, SQLiteDatabase database, long contactId, long lastSync) {
        database.delete("tbl_contact_property", "contact_fk = ? AND timestamp != ?", new String[]{Long.toString(contactId), Long.toString(lastSync)});
    }
}
