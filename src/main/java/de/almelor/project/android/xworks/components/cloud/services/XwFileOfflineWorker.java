/*
 * Runs a background WorkManager job that mirrors the user's server-side list of offline files onto
 * the device. enqueue schedules one network-constrained run under a fixed unique name. doWork
 * posts the sort settings to the file-list endpoint and stores the returned entries. It then
 * deletes local copies and index rows of files no longer listed, and downloads each listed file
 * that is missing on disk through downloadFile, provided the summed size of all listed files fits
 * the configured limit. Progress and outcome reach the app as package-scoped broadcasts and
 * foreground notification text; errors after the user check end in a retry result, while a missing
 * user or missing preferences end in failure.
 */
package de.almelor.project.android.xworks.components.cloud.services;

import app.db.cloud.OfflineFileIndex;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import api.request.ApiRequest;
import api.request.ApiRequest2;

import com.melrolix.directbox.R;

import http.HttpRequest;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import app.core.AppLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cache3.MediaCacheManager;

import app.cache3.OfflineStorage;

import app.auth2.SessionManager;

import app.adapter.BroadcastActions;

import app.util2.FileSizeFormatter;

/**
 * Sets and uses the notification fields of XwFileJob (smallIcon, ticker, contentTitle,
 * notificationId) and calls its helpers createForegroundInfo and showProgressNotification. Each
 * path through doWork sets one Result on the completer it receives.
 */
public class XwFileOfflineWorker extends XwFileJob {
    /**
     * Input-data key that doWork reads as a boolean, with true as the default.
     */
    public static final String offlineTag = XwFileOfflineWorker.class.getSimpleName() + ".offline";
    /**
     * Intent extra key under which the XwCloudFile entry is attached to the per-file pending and
     * completed broadcasts; the final completion broadcast in doWork carries no such extra.
     */
    public static final String resultFileKey = XwFileOfflineWorker.class.getSimpleName() + ".result_file";

    /**
     * Holds the files of the current run that were not found on disk; it is cleared and refilled
     * on each run after the stale-file cleanup, then walked in order for downloads.
     */
    public final List<XwCloudFile> pendingFiles = new ArrayList<>();

    public XwFileOfflineWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // Icon and ticker text used by the base job for this worker's notifications.
        smallIcon = R.drawable.ic_notify_cloud_sync;
        ticker = "Offline sync";
    }

    /**
     * The params map is copied into the worker's input Data, so its values must be types that
     * Data.Builder.putAll accepts, such as an int under notificationIdKey and a boolean under
     * offlineTag.
     */
    public static void enqueue(Context context, Map<String, Object> params) {

        // The formatted name is the same on every call, so all calls share one unique-work slot.
        String name = String.format(Locale.getDefault(), "offline-ext-%s", "");
        Data input = new Data.Builder().putAll(params).build();

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // A retry result from doWork reschedules this request with exponential backoff, starting
        // at 10 seconds, and only once a network connection is available.
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(XwFileOfflineWorker.class)
                .setInputData(input)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels any queued or running work under that name before adding this request,
        // so only the newest call's input is used.
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Fetches the list of offline files, removes stale local copies and downloads missing ones.
     */
    @Override
    public void doWork(@NonNull CallbackToFutureAdapter.Completer<Result> c) {
        final Context context = getApplicationContext();
        final Data data = getInputData();

        // The notification id comes from the input, 0 if absent.
        this.notificationId = data.getInt(XwFileJob.notificationIdKey, 0);
        final boolean offlineOnly = data.getBoolean(offlineTag, true);

        // A missing session user yields userId 0 and null preferences, which leads to the failure
        // result at the end instead of a retry.
        final long userId = SessionManager.getCurrentUser() == null
                ? 0
                : SessionManager.getCurrentUser().getId();

        final XwUserPreferenceSet preferences = (SessionManager.getCurrentUser() == null)
                ? null
                : SessionManager.getCurrentUser().getPreferences();

        if (userId > 0 && preferences != null) {

            // Preference 517 is compared below against a total in megabytes, so it acts as the
            // storage limit in MB, 200 when unset.
            final float offlineCacheSize = preferences.getOrDefault(517, 200).intValue();
            final String text = context.getResources().getString(R.string.lblOfflineFilesPrepare);

            this.contentTitle = SessionManager.getCurrentUser().getEmail();
            // Shows the prepare text, with the user's email as title, before any network call
            // starts.
            setForegroundAsync(createForegroundInfo(text));

            // With the defaults, 514 gives 0 and so DESC order, and 515 gives 1 and so the
            // Modified field.
            Integer sortField_c = preferences.getOrDefault(514, 0);
            Integer sortType_c = preferences.getOrDefault(515, 1);

            String fileListUrl = String.format("%s%s", SessionManager.getBaseUrl(), "cloud/GetFileList");
            HttpURLConnection conn = null;
            OutputStream os = null;
            BufferedReader reader = null;

            JSONObject jsonParams;
            JSONObject jsonSort;

            try {

                // Requests a single page of up to 9999 entries from offset 0, with an empty id
                // list and the offline flag set.
                jsonParams = new JSONObject();
                jsonParams.put("idList", new JSONArray());
                jsonParams.put("offset", 0);
                jsonParams.put("count", 9999);

                jsonSort = new JSONObject();

                // Set the correct order by field
                if (sortType_c == 1) {
                    jsonSort.put("field", "Modified");
                } else if (sortType_c == 2) {
                    jsonSort.put("field", "Name");
                } else {
                    jsonSort.put("field", "Created");
                }

                // Any positive value of 514 selects ascending order; 0 or a negative value selects
                // descending.
                jsonSort.put("order", sortField_c > 0 ? "ASC" : "DESC");
                jsonParams.put("sort", jsonSort);
                jsonParams.put("offline", true);

                byte[] output_bytes = jsonParams.toString().getBytes(StandardCharsets.UTF_8);

                URL urlObject = new URL(fileListUrl);

                conn = new HttpRequest(urlObject).openConnection("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");

                // Headers built with the default token are set after the fixed Accept and
                // Content-Type, and each one is logged with a request id taken from the current
                // time.
                Map<String, String> headers = ApiRequest2.newBuilder(context)
                        .withDefaultToken()
                        .build()
                        .initHeaders(context);

                String reqId = String.valueOf(System.currentTimeMillis());

                AppLog.logDebug(ApiRequest2.class, String.format("%s [%s] %s", reqId, "GET", urlObject));

                for (Map.Entry<String, String> h : headers.entrySet()) {
                    AppLog.logDebug(ApiRequest2.class, String.format("%s %s : %s", reqId, h.getKey(), h.getValue()));
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }

                long content_length = output_bytes == null ? 0 : output_bytes.length;
                conn.setDoOutput(content_length > 0);
                conn.setRequestProperty("Content-Length", String.valueOf(content_length));

                // The body must be written before getResponseCode below sends the request.
                if (content_length > 0) {
                    os = conn.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(os);
                    dos.write(output_bytes);
                    dos.flush();
                }

                conn.connect();

                int responseCode = conn.getResponseCode();
                StringBuilder stringBuilder = new StringBuilder();
                // Non-200 responses read the error stream instead; whatever it holds, the status
                // check below rejects the response.
                InputStream iStream = responseCode != HttpURLConnection.HTTP_OK
                        ? conn.getErrorStream()
                        :
                        conn.getInputStream();

                reader = new BufferedReader(new InputStreamReader(iStream), 1024);
                String readerLine;

                while ((readerLine = reader.readLine()) != null) {
                    stringBuilder.append(readerLine);
                }

                String jsonString = stringBuilder.toString();

                JSONObject jsonResponse = null;
                try {
                    // An unparsable body leaves jsonResponse null and falls into the same
                    // IOException path as a bad status.
                    jsonResponse = new JSONObject(jsonString);

                } catch (JSONException e) {

                    e.printStackTrace();
                }


                // Needs both a 200 status and a parsed body; a body whose state is ERROR, in any
                // letter case, is rejected as well.
                if (responseCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {

                    String state_c = jsonResponse.optString("state", "");

                    if (state_c.equalsIgnoreCase("ERROR")) {
                        throw new IOException("Unknown error");
                    }

                    // Collects the non-empty ids of the new array; this list is the keep-list for
                    // both the stale lookup and deleteNotInList. A missing new array is treated as
                    // an empty one.
                    List<String> arrayList = new ArrayList<>();
                    JSONArray arrayObject_new = jsonResponse.optJSONArray("new");
                    if (arrayObject_new == null) arrayObject_new = new JSONArray();

                    // Entries are saved into the file table, with the current time as timestamp,
                    // before the offline index is synced.
                    new CloudFileTable().saveFilesFromJson(context, SessionManager.getWritableDatabase(), arrayObject_new, userId, System.currentTimeMillis());

                    for (int i = 0; i < arrayObject_new.length(); i++) {

                        String fileId = arrayObject_new.getJSONObject(i).optString("id", "");
                        if (!fileId.isEmpty()) {
                            arrayList.add(fileId);
                        }
                    }
                    int total = jsonResponse.optInt("total", 0);

                    // fileBytes sums every listed offline file, downloaded or not, and is the
                    // figure checked against the limit; totalBytes below sums only the files still
                    // to download.
                    long fileBytes = 0;
                    boolean synced = false;

                    // Errors in this block, including the storage limit check, are passed on to
                    // the outer catch. The finally block shows the success text and broadcasts
                    // offlineSyncCompleted only when the block completed.
                    try {
                        OfflineFileIndex offlineFileIdx = new OfflineFileIndex();

                        offlineFileIdx.syncFromJson(context, SessionManager.getWritableDatabase(), arrayObject_new, userId);

                        // Index rows whose ids are not in arrayList are the stale ones.
                        List<XwCloudFile> cloudFileList = offlineFileIdx.getFilesExcluding(
                                context,
                                SessionManager.getReadableDatabase(),
                                arrayList,
                                userId
                        );

                        // Local files must be deleted before deleteNotInList drops the rows.
                        // Once the rows are gone, nothing records which uuid, name and etag paths
                        // to remove.
                        for (XwCloudFile staleFile : cloudFileList) {
                            File staleOfflineFile = OfflineStorage.getOfflineFile(context, userId, staleFile.getUuid(), staleFile.getName(), staleFile.getEtag());
                            if (staleOfflineFile.exists()) {
                                staleOfflineFile.delete();
                            }
                        }

                        offlineFileIdx.deleteNotInList(
                                context, SessionManager.getWritableDatabase(),
                                arrayList,
                                userId,
                                true
                        );

                        AppLog.logDebug(XwFileOfflineWorker.class, String.format(Locale.getDefault(), "Deleted %d deprecated offline file(s)", cloudFileList.size()));

                        // Cleared so a rerun on the same instance does not keep entries from an
                        // earlier pass.
                        this.pendingFiles.clear();

                        long totalBytes = 0;
                        List<XwCloudFile> offlineFiles = offlineFileIdx.getOfflineFiles(context, SessionManager.getReadableDatabase(), userId);

                        for (XwCloudFile file : offlineFiles) {

                            // Presence is judged only by whether the path built from uuid, name
                            // and etag exists, not by the file's size.
                            File offlineFile = OfflineStorage.getOfflineFile(context, userId, file.getUuid(), file.getName(), file.getEtag());
                            fileBytes += file.getSize();

                            if (!offlineFile.exists()) {

                                AppLog.logDebug(XwFileOfflineWorker.class, String.format(Locale.getDefault(), "Need download file with %.2f KiB to %s", ((float) file.getSize() / 1024), offlineFile.getPath()));

                                totalBytes += file.getSize();
                                this.pendingFiles.add(file);

                            } else {

                                // A file already on disk is marked downloaded without a network
                                // call.
                                offlineFileIdx.markDownloaded(context, SessionManager.getWritableDatabase(), file);
                            }
                        }

                        // Worked example: a 200 MB limit and listed files totalling 262144000
                        // bytes give 250 MB used and diff -50, so the storage failure path reports
                        // 50. At exactly 200 MB, diff is 0 and downloads proceed.
                        float totalUsedStorage = ((float) fileBytes / 1024 / 1024); // MB
                        float diff = (offlineCacheSize - totalUsedStorage);

                        if (diff >= 0) {
                            long bytesLoaded = 0;

                            // Downloads run one after another in list order; bytesLoaded grows
                            // only by successful downloads and is passed to each call as the run's
                            // earlier progress.
                            for (XwCloudFile entry : this.pendingFiles) {

                                // Each entry is announced as pending before its download starts,
                                // even if that download then fails.
                                Intent broadcastIntent = new Intent(BroadcastActions.offlineFilePending);
                                broadcastIntent.setPackage(SessionManager.getAppPackageName());
                                broadcastIntent.putExtra(resultFileKey, entry);
                                context.sendBroadcast(broadcastIntent);

                                // The entry's name replaces the email as title for the progress
                                // notifications that follow.
                                this.contentTitle = entry.getName();

                                long downloaded = downloadFile(userId, entry, totalBytes, bytesLoaded);

                                // A result of 0 means the download failed or a non-empty copy
                                // already existed. Such an entry is neither marked downloaded nor
                                // reported, and the loop moves on without failing the run.
                                if (downloaded > 0) {
                                    bytesLoaded += downloaded;
                                    offlineFileIdx.markDownloaded(context, SessionManager.getWritableDatabase(), entry);
                                    showProgressNotification(String.format(Locale.getDefault(), context.getResources().getString(R.string.lblOfflineFilesProgress), FileSizeFormatter.formatFileSize(bytesLoaded, true)));

                                    Intent intent = new Intent(BroadcastActions.offlineSyncCompleted);
                                    intent.setPackage(SessionManager.getAppPackageName());
                                    intent.putExtra(resultFileKey, entry);
                                    context.sendBroadcast(intent);
                                }
                            }

                        } else {

                            // Math.abs(diff) truncated to int is the overrun in MB for the
                            // message. Throwing here skips synced = true, so the outer catch shows
                            // the failure text and sets a retry result.
                            String message = String.format(Locale.getDefault(), context.getResources().getString(R.string.lblOfflineFilesStorageFailure), (int) Math.abs(diff));

                            showProgressNotification(message);

                            throw new IllegalStateException(message);
                        }

                        synced = true;

                    } catch (Exception e) {

                        e.printStackTrace();
                        // Rethrown unchanged so the outer catch reports the failure and sets the
                        // retry result.
                        throw e;

                    } finally {

                        // Recomputed because the try-block locals are out of scope here; if an
                        // error came before the size loop, fileBytes is still 0.
                        float totalUsedStorage = ((float) fileBytes / 1024 / 1024); // MB
                        float diff = (offlineCacheSize - totalUsedStorage);

                        // total is the count reported by the response, 0 when absent, not the
                        // number of entries processed.
                        AppLog.logDebug(XwFileOfflineWorker.class, String.format(Locale.getDefault(), "Required disk space for %d offline file(s): %.2f MiB (%.2f of %.2f MiB available)", total, totalUsedStorage, diff, offlineCacheSize));

                        if (synced) {
                            String message = context.getResources().getString(R.string.lblOfflineFilesSuccess);
                            setForegroundAsync(createForegroundInfo(message));
                            Intent intent = new Intent(BroadcastActions.offlineSyncCompleted);
                            intent.setPackage(SessionManager.getAppPackageName());
                            context.sendBroadcast(intent);
                        }
                    }
                } else {

                    // Reached on a non-200 status or an unparsable body.
                    throw new IOException("Unknown error");
                }

            } catch (Exception e) {

                e.printStackTrace();

                // Every exception from the request, the parsing, the index work or the storage
                // check ends up here.
                AppLog.logWarningWithThrowable(getClass(), e.getMessage(), e);

                // The failure text replaces the notification, and offlineSyncFailed is broadcast
                // to the app's own package before the retry result is set.
                setForegroundAsync(createForegroundInfo(context.getResources().getString(R.string.lblOfflineFilesFailure)));
                Intent intent = new Intent(BroadcastActions.offlineSyncFailed);
                intent.setPackage(SessionManager.getAppPackageName());
                context.sendBroadcast(intent);

                // The return skips the success result; the finally block below still runs and
                // closes the stream, the reader and the connection.
                c.set(ListenableWorker.Result.retry());
                return;

            } finally {

                // Close errors are only printed, so they cannot replace the result already set.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached only when the whole try block finished without an exception.
            c.set(ListenableWorker.Result.success());
        } else {

            // Without a user or preferences the result is failure, so WorkManager does not
            // reschedule this request.
            c.set(ListenableWorker.Result.failure());
        }
    }

    /**
     * Downloads the file unless a non-empty local copy exists.
     *
     * @return the number of bytes written, 0 if nothing was downloaded
     */
    public final long downloadFile(long userId, XwCloudFile offlineFile, long totalBytes, long bytesLoaded) {
        final Context context = getApplicationContext();
        String fileDownloadUrl = ApiRequest.downloadUrl(context, offlineFile.getUuid());
        // The download target is resolved through MediaCacheManager from the same uuid, name and
        // etag that doWork uses.
        File offlineFileObject = MediaCacheManager.getInstance().getOfflineFile(context, userId, offlineFile.getUuid(), offlineFile.getName(), offlineFile.getEtag(), false);

        long size = offlineFileObject.length() == 0 ? 0 : offlineFileObject.length();
        long count = 0;
        HttpURLConnection conn = null;

        // A missing or zero-length file is downloaded; an existing non-empty file is left alone,
        // and count stays 0 as the return value.
        if (!offlineFileObject.exists() || size == 0) {
            try {

                // The offline cache is trimmed for this file's expected size before any bytes are
                // fetched.
                OfflineStorage.trimOfflineCache(context, userId, offlineFile.getSize());

                URL urlObject = new URL(fileDownloadUrl);
                int progressLast = 0;
                conn = new HttpRequest(urlObject).openConnection("GET");
                conn.setDoInput(true);

                // The same default-token headers as the list request, logged in the same way with
                // a time-based request id.
                Map<String, String> headers = ApiRequest2.newBuilder(context)
                        .withDefaultToken()
                        .build()
                        .initHeaders(context);

                String reqId = String.valueOf(System.currentTimeMillis());

                AppLog.logDebug(ApiRequest2.class, String.format("%s [%s] %s", reqId, "GET", urlObject));

                for (Map.Entry<String, String> h : headers.entrySet()) {
                    AppLog.logDebug(ApiRequest2.class, String.format("%s %s : %s", reqId, h.getKey(), h.getValue()));
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }

                conn.connect();

                int responseCode = conn.getResponseCode();
                // Any status of 300 or above, redirects included, reads the whole error body and
                // throws it with the status, for example "Server responded with 404: …". The catch
                // below turns this into a 0 result.
                if (responseCode >= 300) {

                    StringBuilder streamReader = new StringBuilder();
                    BufferedReader streamBuffered = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String streamLine;
                    do {
                        streamLine = streamBuffered.readLine();
                        if (streamLine == null) {

                            streamBuffered.close();
                            String exceptionMessage = streamReader.toString();
                            throw new IOException(String.format("Server responded with %d: %s", responseCode, exceptionMessage));

                        } else {

                            streamReader.append(streamLine);
                        }

                    } while (true);

                } else {

                    // The response is streamed into the target in chunks of 2048 bytes; count
                    // holds the bytes written and becomes the return value.
                    FileOutputStream fileOutputStream = new FileOutputStream(offlineFileObject);
                    InputStream inputStream = conn.getInputStream();

                    int totalSize = conn.getContentLength();
                    byte[] buffer = new byte[2048];
                    int bufferLength;

                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                        count += bufferLength;

                        float percentDone = ((float) (bytesLoaded + count) / (float) totalBytes) * 95;
                        int progres = ((int) percentDone) + 1;

                        if (progres > progressLast || progressLast == 0) {
                            progressLast = progres;
                        }
                    }

                    fileOutputStream.flush();
                    inputStream.close();
                    fileOutputStream.close();
                }

            } catch (Exception ex) {

                ex.printStackTrace();

                AppLog.logWarningWithThrowable(this.getClass(), ex.getMessage(), ex);

                // Any failure deletes the partial or empty file and resets count to 0. The caller
                // then treats the entry as not downloaded, and a later run finds it missing again.
                offlineFileObject.delete();
                count = 0;

            } finally {

                // Logs the file's length after the attempt, which is 0 KiB when the file was
                // deleted.
                AppLog.logDebug(this.getClass(), String.format(Locale.getDefault(), "Downloaded file with %.2f KiB %s", offlineFileObject.length() / 1024f, offlineFileObject.getAbsolutePath()));

                // The connection is released on every path, including the error-status and
                // exception paths.
                if (conn != null) {
                    conn.disconnect();
                }

            }

        }
        return count;
    }

    @Override
    public void onStopped() {
        // Runs when WorkManager stops the work, for example on cancellation or when a new enqueue
        // replaces it; the app is told through a broadcast limited to its own package.
        super.onStopped();
        Context context = this.getApplicationContext();

        // Broadcast that offline worker has stopped
        Intent intent = new Intent(BroadcastActions.offlineSyncStopped);
        intent.setPackage(SessionManager.getAppPackageName());
        context.sendBroadcast(intent);
    }
}
