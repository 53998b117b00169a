/*
 * Loads the current user's tags for a CloudSyncManager on a background thread and reports them
 * twice through the host's main handler. The first report comes straight from the local table.
 * When refresh is set, a second report follows after the server's tag list has replaced the cached
 * one inside one transaction. The host is held weakly, and a missing host, context or user ends
 * the task before any work. A failed request still posts the reread list, with the exception
 * message as error.
 */
package app.cloud.sync;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.db.cloud.TagTable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Lists the user's tags: first from the cache, then, when refresh is set, after syncing the tag
 * list from the server. Both lists reach the listener's onFavoritesChanged, the first with false.
 */
public class OfflineModeTask implements Callable<Void> {

    /**
     * Weak, so a pending task does not keep the manager reachable; call reads it once and keeps
     * that strong reference for the posted callbacks.
     */
    public final WeakReference<CloudSyncManager> hostRef;
    public final boolean refresh;

    public OfflineModeTask(CloudSyncManager host, boolean refresh) {
        this.hostRef = new WeakReference<>(host);
        this.refresh = refresh;
    }

    @Override
    public Void call() {
        // No signed-in user counts as id 0, which the guard below treats like a missing host.
        long userId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
        CloudSyncManager host = hostRef.get();
        if (host == null || host.getContext() == null || userId <= 0L) {
            return null;
        }

        TagTable tagTable = new TagTable();
        // 999 is passed as the LIMIT of getTagsForUser, so at most 999 tags are reported, ordered
        // by id.
        List cachedTags = tagTable.getTagsForUser(SessionManager.getReadableDatabase(), userId, 999);
        host.getMainHandler().post(() -> notifyTags(host, cachedTags, false, null));

        if (!refresh) {
            return null;
        }

        String error = null;
        try {
            Object response = ApiRequest2.newBuilder(host.getContext())
                    .getTags()
                    .withDefaultToken()
                    .build()
                    .executeSync();

            // A reply that is not a JSONObject, or one whose tagList is null or missing, leaves
            // the cache untouched; the second post then repeats the cached list with a null error.
            if (response instanceof JSONObject) {
                JSONObject payload = (JSONObject) response;
                if (!payload.isNull("tagList")) {
                    SQLiteDatabase database = SessionManager.getWritableDatabase();
                    long timestamp = System.currentTimeMillis();
                    try {
                        // saveTags and deleteOlderThan run inside this outer transaction. A
                        // JSONException from saveTags skips setTransactionSuccessful, so
                        // endTransaction rolls back the whole sync.
                        database.beginTransaction();
                        // Saved with this timestamp first, so the delete only drops the tags the
                        // server no longer sent.
                        tagTable.saveTags(database, payload.getJSONArray("tagList"), userId, timestamp);
                        tagTable.deleteOlderThan(database, userId, timestamp);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        // Reread after the sync attempt whether it worked or not, so the listener always gets the
        // table's current contents with refreshed true.
        List tags = tagTable.getTagsForUser(SessionManager.getReadableDatabase(), userId, 999);
        // The lambda needs an effectively final copy of error.
        final String message = error;
        host.getMainHandler().post(() -> notifyTags(host, tags, true, message));
        return null;
    }

    /**
     * Runs on the main thread; a manager without a listener drops the result.
     */
    public static void notifyTags(CloudSyncManager host, List tags, boolean refreshed, String error) {
        CloudListener listener = host.getListener();
        if (listener != null) {
            listener.onFavoritesChanged(tags, refreshed, error);
        }
    }
}
