/*
 * Sends a delete request for a cloud folder by its cloud id, then removes the cached folder row
 * and reports to the host's listener. call() first reads the local folder record, then runs the
 * request synchronously. Only a state of SUCCESS, compared ignoring case, leads to the local
 * delete, done in a transaction. A SUCCESS state, any other state, or a thrown exception each post
 * one listener call to the main handler, while a response that is not a JSONObject posts none.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;

public class RefreshFolderTask implements Callable<Void> {
        public final WeakReference<CloudSyncManager> hostRef;
        public final String folderId;

        public RefreshFolderTask(CloudSyncManager host, String folderId) {
            hostRef = new WeakReference<>(host);
            this.folderId = folderId;
        }

        @Override
        public Void call() {
            long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
            CloudSyncManager host = hostRef.get();
            if (host != null && host.getContext() != null && userId > 0) {
                CloudFolderTable folderTable = new CloudFolderTable();
                // Read from the cache before the request, so the record is still at hand for the
                // local delete and for both listener calls.
                XwCloudFolder parent = folderTable.getFolderByCloudId(host.getContext(), SessionManager.getReadableDatabase(), userId, folderId);

                try {
                    Object response = ApiRequest2.newBuilder(host.getContext())
                        .deleteFolder(folderId)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                    if (response instanceof JSONObject) {
                        JSONObject result = (JSONObject) response;
                        // The state comparison ignores case; any other state skips the delete and
                        // reports a failure below.
                        if ("SUCCESS".equalsIgnoreCase(result.optString("state"))) {
                            SQLiteDatabase database = SessionManager.getWritableDatabase();

                            try {
                                database.beginTransaction();
                                // An exception here rolls the delete back but is only logged; the
                                // success notice below is still posted.
                                folderTable.deleteFolders(host.getContext(), database, ObjectListUtil.toList(parent));
                                database.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                database.endTransaction();
                            }

                            // Posted only when state was SUCCESS.
                            host.getMainHandler().post(() -> notifySuccess(host, parent));
                        } else {
                            // The state text becomes the exception message, so a state of DENIED
                            // reaches the listener as the error text DENIED.
                            Exception stateError = new Exception(result.optString("state"));
                            host.getMainHandler().post(() -> notifyFailure(host, parent, stateError));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Request and JSON errors end here and reach the listener as e.getMessage(),
                    // which can be null.
                    host.getMainHandler().post(() -> notifyFailure(host, parent, e));
                }
            }
            return null;
        }

        /**
         * Runs on the main thread; passing null as the message is how this task reports success to
         * onItemsShared.
         */
        public static void notifySuccess(CloudSyncManager host, XwCloudFolder parent) {
            host.getListener().onItemsShared(ValueListUtil.toList(parent), null);
        }

        /**
         * Uses the same listener method as notifySuccess, but passes the exception's message
         * instead of null.
         */
        public static void notifyFailure(CloudSyncManager host, XwCloudFolder parent, Exception e) {
            host.getListener().onItemsShared(TagListUtil.toList(parent), e.getMessage());
        }
    }
