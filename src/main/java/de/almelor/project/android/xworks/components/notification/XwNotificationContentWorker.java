/*
 * Runs as a WorkManager job that turns its input data into a shown notification. doWork first
 * calls parseInput, which reads the work key and an xworks URI, builds module arguments and a
 * NotificationBuilder from the URI, and picks a channel from its first path segment. It then asks
 * XwFirebaseMessagingService for the notification id tied to the key, lets the builder prepare the
 * content, and shows it through NotificationHelper. After parsing, the key is released with
 * removeWork on each outcome except a retry, and again when the job is stopped.
 */
package de.almelor.project.android.xworks.components.notification;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import java.util.ArrayList;
import java.util.List;

import notify.NotificationHelper;

import app.AppInfo;

public class XwNotificationContentWorker extends Worker {

    public String workKey;

    public XwModuleArgs moduleArgs;

    public NotificationBuilder builder;

    /**
     * The channel fields are filled by parseInput and stay unset when the first path segment
     * matches none of the five known names.
     */
    public String channelId;

    public String channelName;

    public String channelDescription;

    public XwNotificationContentWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        if (!parseInput(context)) {
            return Result.failure();
        }

        // A negative id is treated as nothing to show: the key is released and the job fails
        // without retrying.
        int id = XwFirebaseMessagingService.getNotificationId(workKey);
        try {
            if (id < 0) {
                XwFirebaseMessagingService.removeWork(workKey);

                return Result.failure();
            } else {
                // When prepare returns false, the key is kept and Result.retry() has WorkManager
                // run the job again later with the same input.
                if (builder.prepare(context, moduleArgs, id)) {
                    XwFirebaseMessagingService.removeWork(workKey);

                    // Notification channels exist only from Android O on, so the channel fields
                    // are passed only on those versions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        NotificationHelper.getInstance().showNotification(context, builder);
                    } else {
                        NotificationHelper.getInstance().showNotificationWithChannel(context, builder, channelId, channelName, channelDescription);
                    }

                    return Result.success();
                } else {
                    return Result.retry();
                }
            }
        } catch (Exception ex) {
            // Any exception in the try block releases the key and fails the job for good.
            // Exceptions from parseInput or getNotificationId happen before the try and are not
            // caught here.
            ex.printStackTrace();

            XwFirebaseMessagingService.removeWork(workKey);

            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();

        // Cancellation or a system stop also releases the key. Any exception from that is printed
        // and swallowed.
        try {
            XwFirebaseMessagingService.removeWork(workKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean parseInput(Context context) {
        // Read the work key and the target URI from the input data
        Data inputData = getInputData();
        workKey = inputData.getString("work");
        String param = inputData.getString("intent");
        Uri intent = null;
        if (param != null) {
            intent = Uri.parse(param);
            if (intent != null && "xworks".equalsIgnoreCase(intent.getScheme())) {
                moduleArgs = XwModuleArgs.fromPathSegments(intent.getPathSegments());
                builder = new NotificationBuilder(intent, inputData.getKeyValueMap());
            }
        }

        if (moduleArgs == null || builder == null) {
            return false;
        }

        builder.setSmallIcon(R.drawable.ic_push_notification);

        List<String> segments;
        // Falling back to an empty list lets the checks below run without a null test.
        if (intent == null || intent.getPathSegments() == null) {
            segments = new ArrayList<>();
        } else {
            segments = intent.getPathSegments();
        }

        // pick the notification channel from the first path segment
        if (!segments.isEmpty() && "mailbox".equalsIgnoreCase(segments.get(0))) {
            channelId = AppInfo.getId() + ".n-channel.mailbox";
            channelName = context.getResources().getString(R.string.lblModuleMailbox);
            channelDescription = context.getResources().getString(R.string.lblModuleMailboxChannel);

            builder.setChannelType(NotificationBuilder.ChannelType.MAILBOX);
        } else if (!segments.isEmpty() && "cloud".equalsIgnoreCase(segments.get(0))) {
            channelId = AppInfo.getId() + ".n-channel.cloud";
            channelName = context.getResources().getString(R.string.lblModuleCloud);
            channelDescription = context.getResources().getString(R.string.lblNotificationSettingsPushCloudDescription);

            builder.setChannelType(NotificationBuilder.ChannelType.CLOUD);
        } else if (!segments.isEmpty() && "calendar".equalsIgnoreCase(segments.get(0))) {
            channelId = AppInfo.getId() + ".n-channel.calendar";
            channelName = context.getResources().getString(R.string.lblNotificationSettingsPushCalendar);
            channelDescription = context.getResources().getString(R.string.lblNotificationSettingsPushCalendarDescription);

            builder.setChannelType(NotificationBuilder.ChannelType.CALENDAR);
        } else if (!segments.isEmpty() && "tasks".equalsIgnoreCase(segments.get(0))) {
            channelId = AppInfo.getId() + ".n-channel.tasks";
            channelName = context.getResources().getString(R.string.lblNotificationSettingsPushTasks);
            channelDescription = context.getResources().getString(R.string.lblNotificationSettingsPushTasksDescription);

            builder.setChannelType(NotificationBuilder.ChannelType.TASK);
        } else if (!segments.isEmpty() && "system".equalsIgnoreCase(segments.get(0))) {
            channelId = AppInfo.getId() + ".n-channel.system";
            channelName = context.getResources().getString(R.string.lblNotificationSettingsPushSystem);
            channelDescription = context.getResources().getString(R.string.lblNotificationSettingsPushSystemDescription);

            builder.setChannelType(NotificationBuilder.ChannelType.SYSTEM);
        }

        // A first segment outside the five names still returns true, with no channel type set on
        // the builder.
        return true;
    }
}
