/*
 * Uploads one local file to the cloud service's upload endpoint as a WorkManager job and records
 * the server's answer in the local SQLCipher database. enqueueUpload queues a worker in a
 * per-folder chain, with the caller's key-value map as input data. doWork reads those keys,
 * streams the file as the raw POST body while updating a foreground notification, parses the JSON
 * reply and saves the returned file entry through CloudFileTable inside a transaction. Start,
 * success, failure and cancel are announced by broadcasts restricted to the app package, and the
 * silent flag suppresses every notification in doWork. Once input passes its checks, doWork
 * removes the pending-operation row and deletes the local file whether the upload worked or not.
 */
package de.almelor.project.android.xworks.components.cloud.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import api.request.RequestManager;
import api.request.ApiRequest2;

import com.melrolix.directbox.R;

import http.HttpRequest;

import app.cache2.PendingOperationTable;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import app.core.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

import app.adapter.BroadcastActions;

/**
 * Runs one upload per WorkManager run; the key constants below name the entries of the input Data
 * map and are reused as extra names on the broadcasts.
 */
public class XwFileUploadWorker
        extends XwFileJob
{
    /**
     * Each key is the class simple name plus a suffix, e.g. ID_KEY becomes
     * "XwFileUploadWorker.id"; callers must use these constants so the names match what doWork
     * reads.
     */
    public static final String NOTIFICATION_ID_KEY;
    public static final String ID_KEY;
    public static final String USER_ID_KEY;
    public static final String IS_SILENT_KEY;
    /**
     * Path of the local file to send; after any attempt that passes the input check, the file at
     * this path is deleted.
     */
    public static final String FILE_PATH_KEY;
    public static final String FILE_NAME_KEY;
    public static final String FILE_EXTENSION_KEY;
    public static final String FOLDER_UUID_KEY;
    /**
     * Never read from input: the success broadcast carries the server-assigned id of the new file
     * under this key.
     */
    public static final String TARGET_FILE_ID_KEY;
    // Set by the callers; the worker reads the size from the file and does not use the others.
    public static final String KEY_SIZE;
    public static final String KEY_LAST_MODIFIED;
    public static final String KEY_TO_FOLDER;
    /**
     * Row id in the pending-operation table, 0 when the input lacks it; both doWork and onStopped
     * delete the row by this id.
     */
    public long jobId;
    public long userId;
    /**
     * File length in bytes, used for the Content-Length header, the fixed-length streaming mode
     * and the progress percentage.
     */
    public long totalBytes;
    /**
     * Last percentage shown, so the notification is rebuilt only when the value changes; starts at
     * 0.
     */
    public long lastProgress;
    /**
     * onStopped cancels this when it is not null.
     */
    public RequestManager activeTask;

    static
    {
        NOTIFICATION_ID_KEY = XwFileUploadWorker.class.getSimpleName() + ".notification_id";
        ID_KEY = XwFileUploadWorker.class.getSimpleName() + ".id";
        USER_ID_KEY = XwFileUploadWorker.class.getSimpleName() + ".user_id";
        IS_SILENT_KEY = XwFileUploadWorker.class.getSimpleName() + ".is_silent_operation";
        FILE_PATH_KEY = XwFileUploadWorker.class.getSimpleName() + ".file_path";
        FILE_NAME_KEY = XwFileUploadWorker.class.getSimpleName() + ".file_name";
        FILE_EXTENSION_KEY = XwFileUploadWorker.class.getSimpleName() + ".file_extension";
        FOLDER_UUID_KEY = XwFileUploadWorker.class.getSimpleName() + ".folder_uuid";
        TARGET_FILE_ID_KEY = XwFileUploadWorker.class.getSimpleName() + ".target_file_id";
        KEY_SIZE = XwFileUploadWorker.class.getSimpleName() + ".size";
        KEY_LAST_MODIFIED = XwFileUploadWorker.class.getSimpleName() + ".last_modified";
        KEY_TO_FOLDER = XwFileUploadWorker.class.getSimpleName() + ".to_folder";
    }

    /**
     * Sets the inherited icon and ticker used for this job's notifications.
     */
    public XwFileUploadWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);

        this.smallIcon = R.drawable.ic_notify_cloud_upload;
        this.ticker = "Upload";
    }

    /**
     * The unique work name is per folder and uses APPEND_OR_REPLACE. Another upload for the same
     * folder queues behind the uploads already queued or running under that name.
     */
    public static void enqueueUpload(Context context, Map<String, Object> data, String folderUuid)
    {
        // define name
        String name = String.format(Locale.getDefault(), "upload-ext-%s", folderUuid);

        // build params
        Data params = new Data.Builder()
            .putAll(data)
            .build();

        // Work waits until a network is connected; with folder "abc" the name above is
        // "upload-ext-abc", so each folder gets its own chain. putAll accepts only value types
        // that Data supports and throws on others.
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        // build work request
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(XwFileUploadWorker.class)
            .setInputData(params)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build();

        // enqueue unique work
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
    }

    /**
     * Reads the input, validates it, streams the file and reports through the completer. The
     * completer gets failure only when required input is missing; every other run ends with
     * success after cleanup, and the real outcome is told by broadcasts.
     */
    @Override
    public void doWork(CallbackToFutureAdapter.Completer<Result> completer)
    {
        Context context = this.getApplicationContext();
        Data p = this.getInputData();

        // set vars
        this.jobId = p.getLong(XwFileUploadWorker.ID_KEY, 0);
        // Missing numbers fall back to 0 and the silent flag to false; the four strings have no
        // default and are checked below.
        this.userId = p.getLong(XwFileUploadWorker.USER_ID_KEY, 0);
        this.notificationId = p.getInt(XwFileUploadWorker.NOTIFICATION_ID_KEY, 0);
        String contentPath = p.getString(XwFileUploadWorker.FILE_PATH_KEY);
        String fileName = p.getString(FILE_NAME_KEY);
        String fileExtension = p.getString(FILE_EXTENSION_KEY);
        // Name "report" and extension "pdf" give "report.pdf", used both as notification title and
        // as the file name sent to the server.
        this.contentTitle = fileName + '.' + fileExtension;
        String folderUuid = p.getString(FOLDER_UUID_KEY);
        boolean isSilent = p.getBoolean(IS_SILENT_KEY, false);

        // Without these four values no request can be built, so the pending row is removed and the
        // work fails; no broadcast is sent and no file is deleted here.
        if (contentPath == null || fileName == null || fileExtension == null || folderUuid == null) {
            // delete pending operation
            PendingOperationTable operationTable = new PendingOperationTable();
            operationTable.deleteById(SessionManager.getWritableDatabase(), this.jobId);

            completer.set(Result.failure());
            return;
        }

        XwCloudFile cloudFileItem;

        // start foreground
        {
            // define content
            String content = context.getResources().getString(R.string.lblUploadPrepare);

            // file item, filled with the details of the uploaded file
            cloudFileItem = new XwCloudFile();

            // build and notify job
            if (!isSilent) {
                // Promotes the worker to the foreground with the preparing text; silent uploads
                // stay in the background without a notification.
                this.setForegroundAsync(this.createForegroundInfo(content));
            }
        }

        // open file
        File uploadFile = new File(contentPath);

        // init streams
        DataOutputStream outputStream = null;
        BufferedReader inputStream = null;
        HttpURLConnection connection1 = null;

        // File.length() returns 0 for a path that does not exist, so such a path goes through the
        // zero-byte branch below with an empty body.
        try {
            // set max length of file
            this.totalBytes = uploadFile.length();

            // define encoded name
            String encodedName;
            // The Charset overload of URLEncoder.encode exists on Android only from API 33; older
            // releases use the charset name, which declares the checked
            // UnsupportedEncodingException handled by the catch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                encodedName = URLEncoder.encode(this.contentTitle, StandardCharsets.UTF_8);
            }
            else {
                encodedName = URLEncoder.encode(this.contentTitle, "UTF-8");
            }

            // define upload url
            String query = "folderId=" + folderUuid + "&fileName=" + encodedName.replaceAll("&", "%26") + "&option=Rename";
            // No separator is added, so the base URL must end where "cloud/Upload" can follow
            // directly; option=Rename is sent with every upload.
            String u = String.format("%s%s", SessionManager.getBaseUrl(), "cloud/Upload?" + query);

            // define content type
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            // broadcast start upload
            Intent intentLoad = new Intent(BroadcastActions.ACTION_UPLOAD_START);
            // Setting the package keeps the start broadcast inside this app; receivers get folder
            // uuid, file name and silent flag.
            intentLoad.setPackage(SessionManager.getAppPackageName());
            intentLoad.putExtra(FOLDER_UUID_KEY, folderUuid);
            intentLoad.putExtra(FILE_NAME_KEY, fileName);
            intentLoad.putExtra(IS_SILENT_KEY, isSilent);
            context.sendBroadcast(intentLoad);

            URL url = new URL(u);

            // build http connection
            HttpRequest request = new HttpRequest(url);
            // The file bytes form the raw request body, not a multipart form, so the file name
            // travels only in the query.
            connection1 = request.openConnection("POST");

            // setup http connection
            connection1.setDoInput(true);
            connection1.setDoOutput(true);
            connection1.setRequestProperty("Accept", "application/json");
            // The type comes from the extension, e.g. pdf maps to application/pdf; unknown
            // extensions fall back to application/octet-stream.
            connection1.setRequestProperty("Content-Type", mimeType != null ? mimeType : "application/octet-stream");

            // load http headers
            long rid = System.currentTimeMillis();
            // Default token and app headers are built by ApiRequest2 and copied onto this
            // connection; rid only ties the log lines of one request together.
            Map<String, String> headers3 = ApiRequest2.newBuilder(context).withDefaultToken().build().initHeaders(context);

            // log http request
            AppLog.logDebug(ApiRequest2.class, String.format("%s [GET] %s", rid, url));

            // log headers (values masked)
            for (Map.Entry<String, String> h : headers3.entrySet()) {
                // Only header names reach the log; values are masked.
                AppLog.logDebug(ApiRequest2.class, String.format("%s %s : %s", rid, h.getKey(), "***"));
                connection1.setRequestProperty(h.getKey(), h.getValue());
            }

            // disable output (only on null-byte uploads)
            connection1.setDoOutput(this.totalBytes > 0);

            // configure header
            connection1.setRequestProperty("Content-Length", String.valueOf(this.totalBytes));

            // build data stream, skipped when there are no bytes to upload
            if (this.totalBytes > 0) {
                // Fixed-length streaming sends the body without buffering it all in memory and
                // requires exactly totalBytes bytes to be written.
                connection1.setFixedLengthStreamingMode(this.totalBytes);
                outputStream = new DataOutputStream(connection1.getOutputStream());

                // chunk upload
                byte[] buffer = new byte[2048];
                // The file is read in 2048-byte chunks, each written and counted before the
                // progress check.
                InputStream in = new BufferedInputStream(new FileInputStream(uploadFile));
                int read;
                long uploaded = 0;

                while ((read = in.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);

                    // define progress
                    uploaded += read;
                    // The +1 shifts every value one step up: with totalBytes 10000, a first chunk
                    // of 2048 gives 20.48, cast to 20, then 21; the last chunk gives 101.
                    int progress = (int) ((uploaded / (float) this.totalBytes) * 100) + 1;

                    // Below 100 the progress text is shown; exactly 100, reached when at least 99
                    // percent but not all bytes are sent, switches to the finalizing text, and 101
                    // matches neither branch.
                    if (this.lastProgress != progress && progress < 100) {
                        // define content
                        this.lastProgress = progress;
                        String content = String.format(Locale.getDefault(), context.getResources().getString(R.string.lblUploadProgress), progress);

                        // build and notify job
                        if (!isSilent) {
                            this.setForegroundAsync(this.createForegroundInfo(content));
                        }
                    }
                    else if (this.lastProgress != progress && progress == 100) {
                        // define content
                        this.lastProgress = progress;
                        String content = context.getResources().getString(R.string.lblUploadFinalize);

                        // build and notify job
                        if (!isSilent) {
                            this.setForegroundAsync(this.createForegroundInfo(content));
                        }
                    }

                    // A stop request ends streaming by throwing, which runs the failure branch;
                    // onStopped sends its own cancel broadcast, so receivers of a stopped upload
                    // can get both cancel and failure.
                    if (this.isStopped()) {
                        in.close();
                        outputStream.flush();
                        throw new Exception();
                    }
                }
                in.close();
                outputStream.flush();
            }

            // connect stream
            connection1.connect();

            // connect() above has no effect when getOutputStream already opened the connection;
            // getResponseCode waits for the server's status.
            int status = connection1.getResponseCode();

            StringBuilder result = new StringBuilder();
            String line;

            // Only the JSON decides the outcome, so any status whose body holds a successful state
            // and a file object counts as success. getErrorStream can be null when no body came
            // back, and the resulting exception lands in the failure branch.
            if (status == HttpURLConnection.HTTP_OK) {
                // read response
                inputStream = new BufferedReader(new InputStreamReader(connection1.getInputStream()), 8 * 256);
            }
            else {
                // read response error
                inputStream = new BufferedReader(new InputStreamReader(connection1.getErrorStream()), 8 * 256);
            }

            while ((line = inputStream.readLine()) != null) {
                result.append(line);
            }

            // read json response
            JSONObject jsonResponse;
            try {
                jsonResponse = new JSONObject(result.toString());
            }
            catch (JSONException ex) {
                throw new IllegalStateException("Upload error");
            }

            // Success needs state equal to "success" in any letter case plus a file entry; a
            // missing state reads as empty text and fails.
            if (!"success".equalsIgnoreCase(jsonResponse.optString("state", "")) || !jsonResponse.has("file")) {
                throw new IllegalStateException("Upload error");
            }

            JSONObject uploadedFile = jsonResponse.getJSONObject("file");
            JSONArray uploadedFileArray = new JSONArray();
            // saveFilesFromJson takes an array, so the single file object is wrapped in a
            // one-element array.
            uploadedFileArray.put(uploadedFile);

            // push files into db
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            CloudFileTable cftTable = new CloudFileTable();

            // start db flow
            db.beginTransaction();

            // Without setTransactionSuccessful the endTransaction below rolls back, so an error
            // while saving leaves no partial rows and goes on to the failure branch.
            try {
                // save files
                cftTable.saveFilesFromJson(context, db, uploadedFileArray, userId, System.currentTimeMillis());

                // mark db success
                db.setTransactionSuccessful();
            }
            finally {
                // end transaction
                db.endTransaction();
            }

            // fill file item with details
            cloudFileItem.setUuid(uploadedFile.getString("id"));
            // getString throws when id or name is missing, which reports failure even though the
            // rows are already committed.
            cloudFileItem.setName(uploadedFile.getString("name"));

            // define content
            String content = context.getResources().getString(R.string.lblUploadSuccess);

            // build and notify job
            if (!isSilent) {
                this.showProgressNotification(content);
            }

            // broadcast upload success
            Intent intent = new Intent(BroadcastActions.ACTION_UPLOAD_SUCCESS);
            intent.setPackage(SessionManager.getAppPackageName());
            intent.putExtra(FOLDER_UUID_KEY, folderUuid);
            intent.putExtra(FILE_NAME_KEY, fileName);
            intent.putExtra(TARGET_FILE_ID_KEY, uploadedFile.getString("id"));
            intent.putExtra(IS_SILENT_KEY, isSilent);
            context.sendBroadcast(intent);
        }
        catch (Exception e) {
            // log error
            e.printStackTrace();

            // define content
            String content = context.getResources().getString(R.string.lblUploadFailure);

            // show notification
            if (!isSilent) {
                // Every exception from the try ends here, whether from the stop signal, the
                // connection, a bad reply or the database; it is only printed and the worker still
                // finishes with success below.
                this.showProgressNotification(content);
            }

            // broadcast upload failure
            Intent intent = new Intent(BroadcastActions.ACTION_UPLOAD_FAILURE);
            intent.setPackage(SessionManager.getAppPackageName());
            intent.putExtra(FOLDER_UUID_KEY, folderUuid);
            intent.putExtra(FILE_NAME_KEY, fileName);
            intent.putExtra(IS_SILENT_KEY, isSilent);
            context.sendBroadcast(intent);
        }
        finally {
            // close streams
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (connection1 != null) {
                connection1.disconnect();
            }

            // Runs after success and failure alike: the pending row is removed and the local file
            // is deleted, and errors here are printed and ignored.
            PendingOperationTable operationTable = new PendingOperationTable();

            try {
                // delete pending operation
                operationTable.deleteById(SessionManager.getWritableDatabase(), this.jobId);

                // delete temp file
                uploadFile.delete();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // With APPEND_OR_REPLACE, reporting success lets the uploads queued behind this one in the
        // same folder chain run, since WorkManager fails the dependents of failed work.
        completer.set(Result.success());
    }

    /**
     * Called by WorkManager when running work is stopped or cancelled; the cancel broadcast reads
     * folder, name and silent flag straight from the input data rather than from doWork's locals.
     */
    @Override
    public void onStopped()
    {
        // run parent
        super.onStopped();

        // delete pending operation
        PendingOperationTable operationTable = new PendingOperationTable();
        // jobId is filled by doWork, so it is still 0 if the stop comes before doWork has read the
        // input.
        operationTable.deleteById(SessionManager.getWritableDatabase(), this.jobId);

        // cancel request
        if (this.activeTask != null) {
            this.activeTask.cancel();
        }

        Context context = this.getApplicationContext();
        Data p = this.getInputData();
        String folderUuid = p.getString(FOLDER_UUID_KEY);
        String fileName = p.getString(FILE_NAME_KEY);
        boolean isSilent = p.getBoolean(IS_SILENT_KEY, false);

        // broadcast upload cancellation
        Intent intentStart = new Intent(BroadcastActions.ACTION_UPLOAD_CANCEL);
        intentStart.setPackage(SessionManager.getAppPackageName());
        intentStart.putExtra(FOLDER_UUID_KEY, folderUuid);
        intentStart.putExtra(FILE_NAME_KEY, fileName);
        intentStart.putExtra(IS_SILENT_KEY, isSilent);
        context.sendBroadcast(intentStart);
    }
}
