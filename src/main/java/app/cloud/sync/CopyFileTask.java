/*
 * Copies one attachment, picked by file id and index, into a cloud folder on a worker thread, then
 * caches the returned file entries and shows a toast. call() turns the folder's local key into its
 * cloud id, builds a JSON payload and runs the copy request synchronously. If the JSON response
 * lists files, it saves them in one database transaction and posts a toast to the host's main
 * handler. The host is held only weakly, so the task does nothing once the manager has been
 * collected or no user is signed in.
 */
package app.cloud.sync;

import android.widget.Toast;

import com.melrolix.directbox.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;

public class CopyFileTask implements Callable<Void> {
        /**
         * Held weakly so a queued task does not keep the manager alive; call() reads it once and
         * then works with that strong reference.
         */
        public final WeakReference<CloudSyncManager> hostRef;
        /**
         * Local key of the target folder, turned into the folder's cloud id inside call().
         */
        public final long folderKey;
        public final String fileId;
        /**
         * Position of the attachment, sent as the only entry of indexList.
         */
        public final long fileIndex;

        public CopyFileTask(CloudSyncManager host,
                     long folderKey,
                     String fileId,
                     long fileIndex) {
            this.hostRef = new WeakReference<>(host);
            this.folderKey = folderKey;
            this.fileId = fileId;
            this.fileIndex = fileIndex;
        }

        @Override
        public Void call() {
            // A missing session yields 0, which the check below treats as no user, so no request
            // is made.
            long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
            CloudSyncManager host = hostRef.get();
            if (host != null && host.getContext() != null && userId > 0) {
                CloudFileTable fileTable = new CloudFileTable();
                String folderId = CloudFolderTable.getCloudIdById(folderKey, SessionManager.getCurrentUser().getId(), 6L);

                try {
                    JSONObject payload = new JSONObject();
                    JSONArray indexArray = new JSONArray();
                    // For fileIndex 2 the payload gets indexList [2].
                    indexArray.put(fileIndex);
                    payload.put("folderId", folderId);
                    payload.put("id", fileId);
                    payload.put("overwriteOption", "Rename");
                    payload.put("indexList", indexArray);

                    // executeSync blocks this worker thread until the server answers; a response
                    // that is not a JSONObject ends the task with no toast.
                    Object response = ApiRequest2.newBuilder(host.getContext())
                            .copyEmailAttachment(payload)
                            .withDefaultToken()
                            .build()
                            .executeSync();

                    if (response instanceof JSONObject) {
                        JSONObject result = (JSONObject) response;
                        // One timestamp is shared by every row saved from this response.
                        long timestamp = System.currentTimeMillis();

                        if (!result.isNull("fileList")) {
                            SQLiteDatabase database = SessionManager.getWritableDatabase();

                            // On an exception setTransactionSuccessful is skipped, so
                            // endTransaction rolls the rows back; the error is only logged and the
                            // success toast below is posted either way.
                            try {
                                database.beginTransaction();
                                fileTable.saveFilesFromJson(host.getContext(), database, result.getJSONArray("fileList"), userId, timestamp);
                                database.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                database.endTransaction();
                            }

                            // Toasts must be shown on the main thread, so both outcomes are posted
                            // to the host's handler rather than shown here.
                            host.getMainHandler().post(() -> showCopySuccess(host));
                        } else {
                            host.getMainHandler().post(() -> showCopyError(host));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public static void showCopySuccess(CloudSyncManager host) {
            Toast.makeText(host.getContext(), R.string.STR_CopyAttachmentDone, Toast.LENGTH_SHORT).show();
        }

        public static void showCopyError(CloudSyncManager host) {
            Toast.makeText(host.getContext(), R.string.lblActionError, Toast.LENGTH_SHORT).show();
        }
    }
