/*
 * A base for WorkManager file jobs that runs a subclass's doWork on the worker's background
 * executor and supplies its notifications. startWork wraps the job in a CallbackToFutureAdapter
 * future, runOnBackground hands runWork to the executor, and doWork must set the completer to
 * finish that future. Subclasses set smallIcon, ticker, contentTitle and notificationId, which
 * createForegroundInfo and showProgressNotification read when they build notifications on the
 * shared system channel.
 */
package de.almelor.project.android.xworks.components.cloud.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.melrolix.directbox.R;

import app.auth2.SessionManager;

public abstract class XwFileJob extends ListenableWorker{

    // Attributes
    public final   NotificationManager notificationManager;
    /**
     * Used to post notifications on the main looper from the background thread.
     */
    public final   Handler             mainHandler;

    public       int     smallIcon;
    public       String  contentTitle;
    public       String  ticker;
    public       int     notificationId;
    public       String  channelId;
    public       String  channelName;
    public       String  channelDescription;

    public static final String notificationIdKey    = XwFileJob.class.getSimpleName() + ".notification_id";
    // Set by the callers (3 for the offline sync); no job reads it back.
    public static final String KEY_JOB_TYPE         = XwFileJob.class.getSimpleName() + ".job_type";

    public XwFileJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        this.mainHandler            = new Handler(Looper.getMainLooper());
        this.notificationManager    =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id comes from the app package, so every job shares one system channel.
        this.channelId              = SessionManager.getAppPackageName() + ".n-channel.system";
        this.channelName            = context.getResources().getString(R.string.lblNotificationSettingsPushSystem);
        this.channelDescription     = context.getResources().getString(R.string.lblNotificationSettingsPushSystemDescription);
    }

    public final void ensureNotificationChannel(){
        try {
            // The channel is created only when it is missing; any exception from the notification
            // manager is printed and ignored.
            NotificationChannel notificationChannel = this.notificationManager.getNotificationChannel(this.channelId);

            if(notificationChannel == null){
                NotificationChannel channel = new NotificationChannel(this.channelId, this.channelName, 2);
                channel.setDescription(this.channelDescription);

                this.notificationManager.createNotificationChannel(channel);
                this.notificationManager.notify();
            }

        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public ForegroundInfo createForegroundInfo(String text) {
        Context         context = this.getApplicationContext();
        // The cancel action's PendingIntent cancels this work by its id through WorkManager, which
        // then leads to onStopped.
        PendingIntent   intent  = WorkManager.getInstance(context).createCancelPendingIntent(getId());

        // Notification channels exist only from Android O, so the check is skipped on older
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)ensureNotificationChannel();

        // Ongoing, so the user cannot swipe it away while the job runs in the foreground.
        Notification    notification    = new NotificationCompat.Builder(context, this.channelId)
            .setContentText(text)
            .setContentTitle(this.contentTitle)
            .setTicker(this.ticker)
            .setSmallIcon(this.smallIcon)
            .setOngoing(true)
            .addAction(0, context.getString(R.string.actionCancel), intent)
            .build();

        // From Android Q the foreground info declares the data sync service type; older versions
        // use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            int fgService = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;

            return new ForegroundInfo(this.notificationId, notification, fgService);
        }else{
            return new ForegroundInfo(this.notificationId, notification);
        }
    }

    /**
     * Implementations must set the completer, or the future from startWork never completes.
     */
    public abstract void doWork(CallbackToFutureAdapter.Completer<Result> completer);

    public final void runWork(CallbackToFutureAdapter.Completer completer){
        this.doWork(completer);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork(){
        // getFuture calls runOnBackground at once and returns a future that is completed through
        // the completer.
        return CallbackToFutureAdapter.getFuture(this::runOnBackground);
    }

    /**
     * Returns right after queueing the work; the null return is only the debug tag that getFuture
     * accepts.
     */
    public final Object runOnBackground(CallbackToFutureAdapter.Completer completer){

        this.getBackgroundExecutor().execute(
            () -> runWork(completer)
        );

        return null;
    }

    public final void showNotification(Notification notification){
        // Reusing notificationId replaces the job's earlier notification, including the foreground
        // one.
        this.notificationManager.notify(this.notificationId, notification);
    }

    public void showProgressNotification(String text){
        Context context = this.getApplicationContext();

        try {
            PendingIntent   intent  = WorkManager.getInstance(context).createCancelPendingIntent(getId());

            // Unlike the foreground notification, this one is not ongoing, but it keeps the cancel
            // action.
            Notification notification   = new NotificationCompat.Builder(context, channelId)
                .setContentText(text)
                .setContentTitle(this.contentTitle)
                .setTicker(ticker)
                .setSmallIcon(smallIcon)
                .addAction(0, context.getString(R.string.actionCancel), intent)
                .build();

            // Built on the worker thread, then posted to the main looper for display.
            this.mainHandler.post(
                () -> this.showNotification(notification)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopped(){
        super.onStopped();
    }
}
