/*
 * Loads the event log of one folder, first from the local cache and then, if asked, from the
 * server. call() posts the cached events, up to 999 of them, to the listener as a non-final search
 * result. It then optionally fetches the remote event list and merges it into CloudEventTable in
 * one transaction. Finally it queries the cache again and posts that list as the final result. The
 * second post is made even when fetchRemote is false.
 */
package app.cloud.sync;

import app.auth2.SessionManager;
import app.db.cloud.CloudEventTable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import api.request.ApiRequest2;

public class SyncEventsTask implements Callable<Void> {

    public final WeakReference<CloudSyncManager> activityRef;
    public final String targetId;
    public final boolean fetchRemote;

    public SyncEventsTask(CloudSyncManager activity, String targetId, boolean fetchRemote) {
        this.activityRef = new WeakReference<>(activity);
        this.targetId = targetId;
        this.fetchRemote = fetchRemote;
    }

    @Override
    public Void call() {

        long currentUserId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        final CloudSyncManager activity = activityRef.get();
        if (activity == null || activity.getContext() == null || currentUserId <= 0L) {
            return null;
        }

        // First, return local cache ...

        CloudEventTable eventTable = new CloudEventTable();

        // Read before any network call so the listener gets cached data at once; 999 caps the
        // number of rows returned.
        List cachedList = eventTable.queryByFolder(SessionManager.getReadableDatabase(), targetId, 999);
        activity.getMainHandler().post(() -> notifyLocal(activity, cachedList));

        // Fetch remote data from the server and update the local cache ...

        if (fetchRemote) {

            // No try block surrounds this request, so an exception thrown here leaves call() and
            // the final result is not posted.
            Object response = ApiRequest2.newBuilder(activity.getContext())
                    .getEventLog(targetId)
                    .withDefaultToken()
                    .build()
                    .executeSync();

            if (response instanceof JSONObject) {

                JSONObject json = (JSONObject) response;

                // Taken once per fetch and given to both the sync call and the delete call, so the
                // two share one cutoff.
                long cacheTimeStamp = System.currentTimeMillis();

                if (!json.isNull("eventList")) {

                    SQLiteDatabase db = SessionManager.getWritableDatabase();
                    try {

                        db.beginTransaction();

                        eventTable.syncFromJson(db, json.getJSONArray("eventList"), targetId, cacheTimeStamp);
                        eventTable.deleteOlderThan(db, targetId, cacheTimeStamp);

                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        // On failure the transaction rolls back, and the final query returns the
                        // earlier cache.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }

            }

        }

        // Read again after the merge, so the posted list reflects what the cache now holds rather
        // than the raw server reply.
        List resultList = eventTable.queryByFolder(SessionManager.getReadableDatabase(), targetId, 999);

        activity.getMainHandler().post(() -> notifyRemote(activity, resultList));

        return null;
    }

    public static void notifyLocal(CloudSyncManager activity, List eventList) {
        activity.getListener().onSearchResult(eventList, false, null);
    }

    public static void notifyRemote(CloudSyncManager activity, List eventList) {
        activity.getListener().onSearchResult(eventList, true, null);
    }

}
