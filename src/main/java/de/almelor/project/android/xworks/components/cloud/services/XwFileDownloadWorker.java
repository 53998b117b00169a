/*
 * A WorkManager job that downloads one cloud file, named by uuid, into the user's cache or offline
 * storage or into a given directory. enqueueDownload builds a unique, network-bound request from a
 * key map. doWork, run on the background executor by XwFileJob, loads the file record, picks the
 * target file and streams the HTTP response into it while updating a notification. It reports
 * started, finished or failed through package-scoped broadcasts keyed by fileUuidKey. A file
 * already present with nonzero length is not fetched again, and onStopped adds a stopped broadcast
 * when WorkManager cancels the job.
 */
package de.almelor.project.android.xworks.components.cloud.services;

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

import app.adapter.BroadcastActions;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AppLog;

import app.cache3.CacheStorage;
import app.cache3.OfflineStorage;

public class XwFileDownloadWorker extends XwFileJob {

    // Request Keys
    public static final String fileUuidKey      = XwFileDownloadWorker.class.getSimpleName() + ".file_uuid";
    /**
     * Optional; without it the file goes to cache or offline storage instead of a chosen folder.
     */
    public static final String directoryPathKey = XwFileDownloadWorker.class.getSimpleName() + ".directory_path";
    /**
     * A caller value echoed back in the finished and failed broadcasts, so the caller can match
     * them to its request.
     */
    public static final String actionIdKey      = XwFileDownloadWorker.class.getSimpleName() + ".action_id";
    /**
     * When true the job shows no foreground or progress notifications; the flag is still passed on
     * in every broadcast.
     */
    public static final String silentKey        = XwFileDownloadWorker.class.getSimpleName() + ".is_silent_operation";
    // Set by the callers alongside directoryPathKey; the target is chosen by directoryPathKey alone.
    public static final String KEY_WITH_FILENAME = XwFileDownloadWorker.class.getSimpleName() + ".with_filename";

    // Attributes
    public long    lastProgress;
    /**
     * Content length reported by the server, used as the divisor for progress; lastProgress holds
     * the last percentage shown, so the notification is refreshed only when it changes.
     */
    public long    totalBytes;

    /**
     * Enqueues a new download request on the worker queue.
     *
     * @param context given context
     * @param request with download parameters
     * @param extension on which the request is queued
     */
    public static void enqueueDownload(Context context, Map request, String extension) {

        // One unique name per extension; for example "pdf" gives "download-ext-pdf". With REPLACE,
        // a new download for the same extension replaces the queued or running one.
        String  uniqueJobName   = String.format(Locale.getDefault(), "download-ext-%s", extension);
        // The map's values must be types that Data accepts, since putAll copies them into the work
        // input.
        Data    inputData       = new Data.Builder().putAll(request).build();

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        // Retries back off exponentially from 10 seconds, and the job waits for a connected
        // network.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(XwFileDownloadWorker.class)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build();

        WorkManager.getInstance(context).enqueueUniqueWork(uniqueJobName, ExistingWorkPolicy.REPLACE, workRequest);
    }

    public XwFileDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        // These values feed the notifications built by XwFileJob.
        smallIcon   = R.drawable.ic_notify_cloud_download;
        ticker      = "Download";
    }

    // Implementation

    @Override
    public void doWork(CallbackToFutureAdapter.Completer completer){
        Context context         = this.getApplicationContext();
        Data    parameters      = this.getInputData();

        // Defaults to 0 when the caller passes no notification id.
        this.notificationId     = parameters.getInt(XwFileJob.notificationIdKey, 0);

        int             actionId        = parameters.getInt(XwFileDownloadWorker.actionIdKey, 0);
        String          fileUuid        = parameters.getString(XwFileDownloadWorker.fileUuidKey);
        String          directoryPath   = parameters.getString(XwFileDownloadWorker.directoryPathKey);
        boolean         silent          = parameters.getBoolean(XwFileDownloadWorker.silentKey, false);

        // Check sanity
        if(fileUuid == null){
            completer.set(ListenableWorker.Result.failure());
            return;
        }

        // Get file
        XwUser      owner    = SessionManager.getCurrentUser();
        // Without a signed-in user the id falls back to 0, which passes the userId < 0 check
        // below.
        long        userId   = owner == null ? 0 : owner.getId();
        CloudFileTable cloudFileTable   = new CloudFileTable();
        // Looks the file up in the local database; a uuid that is unknown there fails the job.
        XwCloudFile file    = cloudFileTable.loadFileWithContents(SessionManager.getWritableDatabase(), fileUuid);

        if(file == null || userId < 0){

            completer.set(ListenableWorker.Result.failure());

            return;
        }

        // Download URL
        String downloadUrl  = ApiRequest.downloadUrl(context, fileUuid);

        this.contentTitle   = file.getName();

        // Cache path
        File    targetFile  = null;

        // Prepare progress notification
        String prepareMessage = context.getResources().getString(R.string.lblDownloadPrepare);

        // Shown before the target is chosen, so unless silent the job runs in the foreground for
        // the whole transfer.
        if(!silent)this.setForegroundAsync(createForegroundInfo(prepareMessage));

        if(directoryPath == null){
            // Check, if cache contains our file
            targetFile = CacheStorage.getCacheFile(context, userId, file.getUuid(), file.getName(), file.getEtag());

            // The cache copy is used when it exists with content; otherwise the offline copy's
            // path becomes the target, whether or not that file exists yet.
            if (!targetFile.exists() || targetFile.length() == 0) targetFile = OfflineStorage.getOfflineFile(context, userId, file.getUuid(), file.getName(), file.getEtag());

        }else{
            // Obtain destination file reference
            File    targetDirectory = new File(directoryPath);

            // Returns null when the name is null or would land outside the directory, which fails
            // the job.
            targetFile  = resolveInDirectory(targetDirectory, file.getName());

            if(targetFile == null){
                completer.set(ListenableWorker.Result.failure());

                return;
            }
        }

        // Download file
        long fileLength = targetFile.length();

        // An existing nonzero file is taken as already downloaded; an empty or missing one is
        // fetched.
        if(!targetFile.exists() || fileLength == 0){

            // Download file initialization
            Intent downloadIntent   = new Intent(BroadcastActions.ACTION_DOWNLOAD_STARTED);

            downloadIntent.setPackage(SessionManager.getAppPackageName());
            downloadIntent.putExtra(fileUuidKey, fileUuid);
            downloadIntent.putExtra(silentKey, silent);

            context.sendBroadcast(downloadIntent);

            HttpURLConnection   connection = null;

            try {
                // Trim target folder to the max size
                CacheStorage.trimToLimit(context, userId, file.getSize());

                // Configure download request
                URL             url     = new URL(downloadUrl);
                                connection      = new HttpRequest(url).openConnection("GET");

                connection.setDoInput(true);

                // Prepare request
                String          eventId         = String.valueOf(System.currentTimeMillis());
                // The headers carry the default token; eventId ties together the log lines of this
                // request.
                Map<String,String>  httpHeaders     = ApiRequest2.newBuilder(context).withDefaultToken().build().initHeaders(context);

                // Set request headers
                AppLog.logDebug(ApiRequest2.class, String.format("%s [GET] %s", eventId, url));

                for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                    // Header values are masked as *** in the log, and only the header names are
                    // written.
                    AppLog.logDebug(ApiRequest2.class, String.format("%s %s : %s", eventId, entry.getKey(), "***"));

                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                // Connect
                connection.connect();

                // Check response code
                int responseCode    = connection.getResponseCode();

                // Any status of 300 or more, redirects included, is read from the error stream and
                // thrown, so the catch block handles it as a failure.
                if(responseCode >= 300){

                    StringBuilder message   = new StringBuilder();
                    BufferedReader reader   = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        message.append(line);
                    }

                    reader.close();

                    throw new IOException(String.format("Server responded with %d: %s", responseCode, message.toString()));
                }

                // Setup file to store download stream data
                FileOutputStream    outputStream    = new FileOutputStream(targetFile);
                InputStream         inputStream     = connection.getInputStream();
                                    totalBytes      = connection.getContentLength();

                byte[] buffer            = new byte[2048];
                int    chunkLength;
                int    totalTransferedBytes = 0;

                while ((chunkLength = inputStream.read(buffer)) > 0) {

                    outputStream.write(buffer, 0, chunkLength);

                    totalTransferedBytes += chunkLength;

                    // Notify UI agent about progress
                    float   fraction    = (float)totalTransferedBytes / (float)totalBytes;
                    // The percentage is offset by one and only shown below 100. For example, 512
                    // of 2048 bytes gives fraction 0.25 and progress 26, and a second chunk that
                    // still gives 26 posts nothing.
                    int     progress    = 1 + (int) (fraction * 100.f);

                    if(this.lastProgress != progress && progress < 100){

                        this.lastProgress   = progress;

                        String  resource    = context.getResources().getString(R.string.lblDownloadProgress);
                        String  message     = String.format(Locale.getDefault(), resource, progress);

                        if(!silent)this.showProgressNotification(message);
                    }

                    // A cancel from WorkManager ends the loop by throwing, so the catch block
                    // deletes the partial file and sends the failed broadcast.
                    if (isStopped()){
                        outputStream.flush();
                        inputStream.close();
                        outputStream.close();

                        throw new Exception();
                    }
                }

                // Release resources
                outputStream.flush();
                inputStream.close();
                outputStream.close();

                // Download file completion
                downloadIntent  = new Intent(BroadcastActions.ACTION_DOWNLOAD_FINISHED);

                downloadIntent.setPackage(SessionManager.getAppPackageName());
                downloadIntent.putExtra(fileUuidKey, fileUuid);
                downloadIntent.putExtra(actionIdKey, actionId);
                downloadIntent.putExtra(silentKey, silent);

                context.sendBroadcast(downloadIntent);

            } catch (Exception e) {
                e.printStackTrace();

                // Remove any leftovers
                targetFile.delete();

                String  failureMessage  = context.getResources().getString(R.string.lblDownloadFailure);

                if(!silent)this.setForegroundAsync(createForegroundInfo(failureMessage));
                
                // Failed file download completion
                downloadIntent  = new Intent(BroadcastActions.ACTION_DOWNLOAD_FAILED);

                downloadIntent.setPackage(SessionManager.getAppPackageName());
                downloadIntent.putExtra(fileUuidKey, fileUuid);
                downloadIntent.putExtra(actionIdKey, actionId);
                downloadIntent.putExtra(silentKey, silent);

                context.sendBroadcast(downloadIntent);
            } finally {
                // Runs after both success and failure; after a failure the file has been deleted,
                // so the logged size is 0.00 KiB.
                AppLog.logDebug(
                    this.getClass(),
                    String.format(
                        Locale.getDefault(),
                        "Downloaded file with %.2f KiB %s",
                        (float)targetFile.length()/1024.f,
                        targetFile.getAbsolutePath()
                    )
                );

                if(connection != null){
                    connection.disconnect();
                }
            }
        }else{

            // Download file completion
            String successMessage   = context.getResources().getString(R.string.lblDownloadSuccess);

            // A file that is already present skips the network but still sends the finished
            // broadcast with the caller's action id.
            if(!silent)this.showProgressNotification(successMessage);

            Intent downloadIntent  = new Intent(BroadcastActions.ACTION_DOWNLOAD_FINISHED);

            downloadIntent.setPackage(SessionManager.getAppPackageName());
            downloadIntent.putExtra(fileUuidKey, fileUuid);
            downloadIntent.putExtra(actionIdKey, actionId);
            downloadIntent.putExtra(silentKey, silent);

            context.sendBroadcast(downloadIntent);
        }

        // Reached from both branches, including after a caught download error, so the outcome of
        // the transfer is carried by the broadcasts rather than by the work result.
        completer.set(ListenableWorker.Result.success());
    }

    /**
     * Keeps directory downloads from using names that climb out of the target folder. Both paths
     * are made canonical, and the candidate must start with the directory path plus a trailing
     * separator. For example, directory /a/b with name ../x resolves to /a/x and is refused, and
     * the separator keeps /a/bc from matching /a/b. Any IOException while resolving also returns
     * null.
     */
    private static File resolveInDirectory(File directory, String name) {
        if(name == null) return null;

        File candidate = new File(directory, name);

        try {
            String basePath      = directory.getCanonicalPath();
            String candidatePath = candidate.getCanonicalPath();

            if(!candidatePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)){
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return candidate;
    }

    @Override
    public void onStopped(){
        // Sends the stopped broadcast with the same uuid and silent flag, but without the action
        // id.
        super.onStopped();

        Context context     = this.getApplicationContext();

        Data    parameters  = this.getInputData();
        String  fileUuid    = parameters.getString(XwFileDownloadWorker.fileUuidKey);
        boolean silent      = parameters.getBoolean(XwFileDownloadWorker.silentKey, false);

        // Download file stopped
        Intent downloadIntent  = new Intent(BroadcastActions.ACTION_DOWNLOAD_STOPPED);

        downloadIntent.setPackage(SessionManager.getAppPackageName());
        downloadIntent.putExtra(fileUuidKey, fileUuid);
        downloadIntent.putExtra(silentKey, silent);

        context.sendBroadcast(downloadIntent);
    }
}
