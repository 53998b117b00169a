/*
 * Loads the user's cached tags and, when asked, refreshes them from the server's tag colour list,
 * notifying the listener before and after. call() posts the cached list at once with a false flag,
 * then, if includeTags is set, fetches tagColourList. It writes that list under one timestamp and
 * deletes rows older than that timestamp, both in one transaction. It then rereads the cache and
 * posts it with a true flag, whether or not the fetch ran or succeeded.
 */
package app.cloud.sync;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.db.cloud.TagStore;

public class RefreshTagsTask implements Callable<Void> {
        public final WeakReference<CloudSyncManager> hostRef;
        /**
         * When false no request is made, and the listener still gets both notices with the same
         * cached data.
         */
        public final boolean includeTags;

        public RefreshTagsTask(CloudSyncManager host, boolean includeTags) {
            hostRef = new WeakReference<>(host);
            this.includeTags = includeTags;
        }

        @Override
        public Void call() {
            long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
            CloudSyncManager host = hostRef.get();
            if (host != null && host.getContext() != null && userId > 0) {
                TagStore tagStore = new TagStore();
                List localTags = tagStore.queryByUser(SessionManager.getReadableDatabase(), userId, 999);
                // Posted before the request so the listener can show cached tags while the network
                // call runs.
                host.getMainHandler().post(() -> notifyTagsPrepared(host, localTags));

                if (includeTags) {
                    // As in the other tasks, an exception from the request is caught here so the
                    // final notification is still sent.
                    Object response = null;
                    try {
                        response = ApiRequest2.newBuilder(host.getContext())
                            .getTagColours()
                            .withDefaultToken()
                            .build()
                            .executeSync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (response instanceof JSONObject) {
                        JSONObject payload = (JSONObject) response;
                        if (!payload.isNull("tagColourList")) {
                            SQLiteDatabase database = SessionManager.getWritableDatabase();
                            // The same timestamp goes to syncFromJson and deleteOlderThan, and
                            // both run in one transaction, so a failure in either rolls back both.
                            long timestamp = System.currentTimeMillis();

                            try {
                                database.beginTransaction();
                                tagStore.syncFromJson(database, payload.getJSONArray("tagColourList"), userId, timestamp);
                                tagStore.deleteOlderThan(database, userId, timestamp);
                                database.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                }

                // Read again from the cache, so it holds the synced rows after a successful
                // refresh and the earlier rows otherwise.
                List cachedTags = tagStore.queryByUser(SessionManager.getReadableDatabase(), userId, 999);
                host.getMainHandler().post(() -> notifyTagsRefreshed(host, cachedTags));
            }
            return null;
        }

        /**
         * The boolean tells the early cached list (false) apart from the final one (true).
         */
        public static void notifyTagsPrepared(CloudSyncManager host, List tags) {
            host.getListener().onFilesListed(tags, false, null);
        }

        public static void notifyTagsRefreshed(CloudSyncManager host, List tags) {
            host.getListener().onFilesListed(tags, true, null);
        }
    }
