/*
 * XwUserPreferenceSet caches one account's preferences in a map keyed by version number. It
 * exposes typed getters built on getOrDefault, which looks up the key and converts the entry
 * through XwUserPreference.resolveValue. savePreference replaces the cached entry at once, then
 * persists it on a new thread in its own transaction through UserPreferenceTable, optionally
 * posting a completion to a Handler. saveAllAsync and saveAllInTransaction persist the whole map
 * in one transaction instead. Only accountId survives parceling, so an unparceled set starts with
 * an empty map and must be refilled, for example with addPreferences.
 */
package de.almelor.project.android.xworks.components.preferences.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;

import app.preferences.UserPreferenceTable;

import app.passwordreset.FeatureFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

/**
 * Serves as cache of user preferences.
 */
public class XwUserPreferenceSet implements Parcelable {
    /**
     * savePreference copies this into the id of every preference it creates, so it should be set
     * before saving.
     */
    public long accountId;
    /**
     * Keyed by preference version; addPreferences and savePreference both replace any entry
     * already under the same key.
     */
    public Map<Integer, XwUserPreference> preferences;

    public XwUserPreferenceSet() {
        this.preferences = new HashMap<>();
    }

    public final long getAccountId() {
        return this.accountId;
    }

    /**
     * This reads key 2050, appends the id and saves the whole array back as type 3. Duplicates are
     * not checked, so adding 7 twice leaves [7,7].
     */
    public void addCalendarId(long id) {
        try {
            JSONArray ids = this.getOrDefault(2050, new JSONArray("[]"));
            ids.put(id);
            this.savePreference(2050, ids.toString(), 3, null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored list entirely; an empty list stores "[]".
     */
    public void setCalendarIds(List<XwCalendar> ids) {
        try {
            JSONArray list = new JSONArray();

            for (XwCalendar item : ids) {
                list.put(item.getId());
            }

            this.savePreference(2050, list.toString(), 3, null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * optLong returns 0 for non-numeric entries, so anything not positive is skipped; for example,
     * ["x",5,-1] yields [5].
     */
    public List<Long> getCalendarIds() {
        List<Long> result = new ArrayList<>();

        try {
            JSONArray array = this.getOrDefault(2050, new JSONArray("[]"));

            for (int i = 0; i < array.length(); i ++) {
                if (array.optLong(i, 0) > 0) {
                    result.add(array.getLong(i));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getDisplayName() {
        return (String) this.getOrDefault(1028, null);
    }

    public String getSignature() {
        return (String) this.getOrDefault(1029, null);
    }

    /**
     * A stored signature wins; otherwise the signature template is formatted with the app name.
     * Both strings are built even when the stored one is returned.
     */
    public String getSignatureOrDefault(Context context) {
        String stored = this.getSignature();
        String applicationName = context.getString(R.string.appName);
        String signature = String.format(context.getResources().getString(R.string.lblMailboxSettingsSignatureF), applicationName);

        return stored == null ? signature : stored;
    }

    public String getGreetingText() {
        return (String) this.getOrDefault(1798, null);
    }

    public JSONArray getRecipientList() throws JSONException {
        return this.getOrDefault(1801, new JSONArray("[]"));
    }

    public String getRecipientFilter() {
        return (String) this.getOrDefault(1802, null);
    }

    public JSONArray getBlockedSenders() throws JSONException {
        return this.getOrDefault(1797, new JSONArray("[]"));
    }

    /**
     * Key 257 defaults to 1, so mailbox is included when the key is absent; the other keys default
     * to 0. Cloud additionally needs the feature flag and a session match, and calendar needs a
     * session match.
     */
    public Set<String> getAvailableModules(XwUser session) {
        Set<String> result = new HashSet<>();
        new ModuleTable();

        if (this.getOrDefault(257, 1) > 0) {
            result.add("mailbox");
        }

        if (FeatureFlags.isCloudEnabled() && this.getOrDefault(258, 0) > 0 && session.isMatch(String.valueOf(6))) {
            result.add("cloud");
        }

        if (this.getOrDefault(259, 0) > 0 && session.isMatch(String.valueOf(4))) {
            result.add("calendar");
        }

        if (this.getOrDefault(260, 0) > 0) {
            result.add("system");
        }

        return result;
    }

    /**
     * The loop never breaks, so the last matching index is returned, or -1 when there is none.
     * Entries without an "id" read as 0 and so match a senderId of 0. Each element must be a JSON
     * object, or getJSONObject throws.
     */
    public int indexOfSender(long senderId) throws JSONException {
        JSONArray senders = this.getBlockedSenders();
        int result = -1;

        for (int i = 0; i < senders.length(); i++) {
            JSONObject item = senders.getJSONObject(i);

            if (item.optLong("id", 0) == senderId) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Same scan as indexOfSender: last match wins, -1 when absent, and a missing "id" counts as 0.
     */
    public int indexOfRecipient(long recipientId) throws JSONException {
        JSONArray recipients = this.getRecipientList();
        int result = -1;

        for (int i = 0; i < recipients.length(); i++) {
            JSONObject item = recipients.getJSONObject(i);

            if (item.optLong("id", 0) == recipientId) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Only the cache changes and nothing is persisted; a later item with the same version replaces
     * an earlier one.
     */
    public final void addPreferences(List<XwUserPreference> items) {
        Iterator<XwUserPreference> iterator = items.iterator();

        while (iterator.hasNext()) {
            XwUserPreference item = iterator.next();
            this.preferences.put(item.getVersion(), item);
        }
    }

    /**
     * This runs on the calling thread. If the save throws, the exception is printed and the
     * transaction ends without being marked successful, so it rolls back. The completion is posted
     * either way, so it signals that the attempt finished, not that it succeeded.
     */
    public static void saveInTransaction(XwUserPreference preference, Handler handler, Runnable completion) {
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        UserPreferenceTable table = new UserPreferenceTable();

        try {
            db.beginTransaction();

            table.savePreference(db, preference);

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

        if (handler != null && completion != null) {
            handler.post(completion);
        }
    }

    /**
     * Every entry is written in one transaction, so one failure rolls back all of them.
     */
    public final void saveAllInTransaction(SQLiteDatabase db, UserPreferenceTable table) {
        try {
            db.beginTransaction();

            for (Map.Entry<Integer, XwUserPreference> item : this.preferences.entrySet()) {
                table.savePreference(db, item.getValue());
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * An empty map starts no thread. The thread iterates this.preferences itself, not a snapshot.
     */
    public final void saveAllAsync(SQLiteDatabase db, UserPreferenceTable table) {
        if (this.preferences.isEmpty()) {
            return ;
        }

        XwUserPreferenceSet self = this;
        Runnable block = () -> self.saveAllInTransaction(db, table);
        Thread t = new Thread(block);
        t.start();
    }

    /**
     * The cache is updated before the write thread starts, so getOrDefault returns the new value
     * at once even if the database write later fails.
     */
    public void savePreference(int version, String value, int type, Handler completionHandler, Runnable completion) {
        XwUserPreference wrapper = new XwUserPreference();
        wrapper.setId(this.accountId);
        wrapper.setVersion(version);
        wrapper.setType(type);
        wrapper.setValue(value);
        this.preferences.put(version, wrapper);

        Runnable block = () -> XwUserPreferenceSet.saveInTransaction(wrapper, completionHandler, completion);
        Thread t = new Thread(block);
        t.start();
    }

    public void setPreference(int version, String value, int type) {
        this.savePreference(version, value, type, null, null);
    }
    public final void setAccountId(long accountId) {
        this.accountId = accountId;
    }
    /**
     * A missing key returns a fresh preference with only the version set (id 0, type 0, value
     * null), and it is not added to the map.
     */
    public XwUserPreference getPreference(int version) {
        XwUserPreference result = this.preferences.get(version);
        if (result == null) {
            result = new XwUserPreference();
            result.setVersion(version);
        }
        return result;
    }
    /**
     * The result has the type of defaultValue, so defaultValue must match the type the stored type
     * resolves to. A stored type that differs makes the caller's use of the result throw.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(int version, T defaultValue) {
        try {
            // A missing key returns defaultValue; for example, an absent 1794 gives
            // isBackupWifiOnly a 1 and so true.
            XwUserPreference pref = this.preferences.get(version);

            if (pref == null) {
                return defaultValue;
            }

            return (T) pref.resolveValue(defaultValue);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }
    /**
     * Any positive integer counts as enabled; of these flags, only 1794 defaults to on.
     */
    public boolean isPhotoSyncEnabled() { return this.getOrDefault(1796, 0) > 0; }
    public boolean isVideoBackupEnabled() { return this.getOrDefault(1799, 0) > 0; }
    public boolean isVideoSyncEnabled() { return this.getOrDefault(1800, 0) > 0; }
    public boolean isBackupEnabled() { return this.getOrDefault(1793, 0) > 0; }
    public boolean isBackupWifiOnly() { return this.getOrDefault(1794, 1) > 0; }
    public boolean isPhotoBackupEnabled() { return this.getOrDefault(1795, 0) > 0; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwUserPreferenceSet that = (XwUserPreferenceSet) o;
        // Only accountId counts, so two sets for the same account are equal whatever their cached
        // preferences.
        return accountId == that.accountId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The preferences map is not written, so the receiver gets only the account id.
        dest.writeLong(this.accountId);
    }

    public XwUserPreferenceSet(Parcel in) {
        this.preferences = new HashMap<>();
        this.accountId = in.readLong();
    }

    public static final Parcelable.Creator<XwUserPreferenceSet> CREATOR = new Parcelable.Creator<XwUserPreferenceSet>() {
        @Override
        public XwUserPreferenceSet createFromParcel(Parcel source) {
            return new XwUserPreferenceSet(source);
        }

        @Override
        public XwUserPreferenceSet[] newArray(int size) {
            return new XwUserPreferenceSet[size];
        }
    };
}
