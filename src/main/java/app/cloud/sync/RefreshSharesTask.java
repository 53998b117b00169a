/*
 * Sends a share request for a set of files, optionally limited to given users, then refreshes the
 * cached shares and shared flags for those files. call() first collects the shares already cached
 * for each file, then posts fileIdList and userList synchronously. When the response carries
 * fileList, each listed file with a shareList has its shares upserted and is marked shared inside
 * one transaction. Afterwards each requested file's shares are reread, its shared flag is set from
 * whether any exist, and the combined list is posted to the listener. If an exception escapes, the
 * listener instead gets the shares collected before the request, with the error message.
 */
package app.cloud.sync;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudSharedCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;

public class RefreshSharesTask implements Callable<Void> {
        public final WeakReference<CloudSyncManager> hostRef;
        /**
         * Varargs: one request covers all the ids, and each id is also queried in the local cache
         * before and after it.
         */
        public final String[] fileIds;
        /**
         * May be null, in which case userList is sent as an empty string instead of an array.
         */
        public final String[] userIds;

        public RefreshSharesTask(CloudSyncManager host, String[] userIds, String... fileIds) {
            hostRef = new WeakReference<>(host);
            this.userIds = userIds;
            this.fileIds = fileIds;
        }

        @Override
        public Void call() {
            long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
            CloudSyncManager host = hostRef.get();
            if (host != null && host.getContext() != null && userId > 0) {
                XwCloudSharedCache shareCache = new XwCloudSharedCache();
                CloudFileTable fileTable = new CloudFileTable();
                // Filled before the request so the error path can report the shares as they stood
                // in the cache.
                List<XwCloudShare> shares = new ArrayList<>();

                try {
                    JSONObject payload = new JSONObject();
                    JSONArray fileArray = new JSONArray();

                    // Builds the id array and gathers the cached shares in the same pass, in the
                    // order the ids were given.
                    for (String fileId : fileIds) {
                        fileArray.put(fileId);
                        shares.addAll(shareCache.queryShares(host.getContext(), SessionManager.getReadableDatabase(), fileId, 999));
                    }

                    payload.put("fileIdList", fileArray);
                    if (userIds != null) {
                        JSONArray userArray = new JSONArray();
                        for (String user : userIds) {
                            userArray.put(user);
                        }
                        payload.put("userList", userArray);
                    } else {
                        payload.put("userList", "");
                    }

                    Object response = ApiRequest2.newBuilder(host.getContext())
                        .createFileShare(payload)
                        .withDefaultToken()
                        .build()
                        .executeSync();

                    if (response instanceof JSONObject) {
                        JSONObject result = (JSONObject) response;
                        // A response without fileList skips the cache update but still goes on to
                        // reread and report the shares below.
                        if (!result.isNull("fileList")) {
                            SQLiteDatabase database = SessionManager.getWritableDatabase();
                            JSONArray files = result.getJSONArray("fileList");

                            try {
                                database.beginTransaction();
                                // Files in the response that have no shareList are not touched
                                // here; their flags are set in the pass below.
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject file = files.getJSONObject(i);
                                    if (!file.isNull("shareList")) {
                                        JSONArray fileShares = file.getJSONArray("shareList");
                                        // Shares are stored as FILE kind under the id taken from
                                        // the response entry, and updateSharedInFolder marks that
                                        // same id as shared.
                                        shareCache.upsertFromJson(host.getContext(), SessionManager.getWritableDatabase(), fileShares, file.optString("id"), XwCloudShare.CloudItemKind.FILE);
                                        fileTable.updateSharedInFolder(SessionManager.getWritableDatabase(), file.optString("id"), true);
                                    }
                                }
                                database.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                database.endTransaction();
                            }
                        }

                        // Built from the cache, not from the raw response, so two files with 1 and
                        // 3 cached shares give a list of 4.
                        List<XwCloudShare> aggregated = new ArrayList<>();
                        for (String fileId : fileIds) {
                            List<XwCloudShare> fileSharesList = shareCache.queryShares(host.getContext(), SessionManager.getReadableDatabase(), fileId, 999);
                            try {
                                // A file with no cached shares gets false; a failure here is
                                // logged and the loop goes on with the next file.
                                fileTable.updateShared(SessionManager.getWritableDatabase(), fileId, !fileSharesList.isEmpty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            aggregated.addAll(fileSharesList);
                        }

                        // Reached only for a JSONObject response; any other response type ends the
                        // task with no notice.
                        host.getMainHandler().post(() -> notifySharesLoaded(host, aggregated));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    host.getMainHandler().post(() -> notifyShareError(host, shares, e));
                }
            }
            return null;
        }

        /**
         * Success and failure both call onItemsRestored, and success passes null as the message.
         */
        public static void notifySharesLoaded(CloudSyncManager host, List<XwCloudShare> shares) {
            host.getListener().onItemsRestored(shares, null);
        }

        public static void notifyShareError(CloudSyncManager host, List<XwCloudShare> shares, Exception e) {
            host.getListener().onItemsRestored(shares, e.getMessage());
        }
    }
