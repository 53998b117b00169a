/*
 * Defines the shared posting flow for per-category push notifications. A subclass supplies the
 * channel id, name, description, light colour and a fixed summary id, and builds its
 * AppNotification through createNotification. postNotification sets up the channel with
 * ensureChannel on Android O and later, or sets lights, vibration and priority on the builder on
 * older versions. It then lets the AppNotification fill the builder and posts it only when the
 * notification is readable and POST_NOTIFICATIONS is granted. When grouping is enabled it next
 * calls postGroupSummary, which lets customizeSummary fill the summary, and finally the onPosted
 * hook runs.
 */
package app.notify.channel

import android.Manifest
import android.app.NotificationChannel
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.auth2.SessionManager
import app.module.tasks.AppNotification
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

abstract class BaseChannelNotification(
    val context: Context,
    val type: NotificationType
) {

    /**
     * The lowercase value is what toString returns, and that string is what gets passed to
     * getGroupKey for both children and summaries.
     */
    enum class NotificationType(private val value: String) {
        SYSTEM("system"),
        MAILBOX("mailbox"),
        CLOUD("cloud"),
        CALENDAR("calendar"),
        TASKS("tasks");

        override fun toString(): String {
            return value
        }
    }

    /**
     * These are backing flags read through the open is-getters; a subclass can override a getter
     * so that the flag is ignored, as the mailbox channel does for grouping.
     */
    var groupingEnabled: Boolean = false
    open val isGroupingEnabled
        get() = groupingEnabled
    /**
     * Used only as the channel importance in ensureChannel; the pre-O path sets PRIORITY_HIGH no
     * matter what this holds.
     */
    var priority: Int = NotificationManagerCompat.IMPORTANCE_HIGH
    var lightsEnabled: Boolean = true
    open val isLightsEnabled
        get() = lightsEnabled
    var vibrationEnabled: Boolean = true
    open val isVibrationEnabled
        get() = vibrationEnabled

    abstract val lightColor: Int
    abstract val description: String
    abstract val channelId: String
    abstract val channelName: String
    /**
     * Id of this channel's group summary, separate from each AppNotification's own notificationId;
     * postGroupSummary leaves it out when counting the channel's active notifications.
     */
    abstract val notificationId: Int

    abstract fun createNotification(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>): AppNotification

    open fun customizeSummary(
        recentNotification: AppNotification,
        activeNotifications: List<StatusBarNotification>,
        notificationBuilder: NotificationCompat.Builder,
        style: NotificationCompat.InboxStyle
    ) {
    }

    open fun onPosted(manager: NotificationManagerCompat, notification: AppNotification) {
    }

    /**
     * Returns true only when a summary was posted, which needs at least two other active
     * notifications and a granted permission.
     */
    fun postGroupSummary(context: Context, compat: NotificationManagerCompat, notification: AppNotification): Boolean {
        val activeNotifications = compat.getActiveNotifications()
            .filter {
                // Before O notifications have no channel id, so every active notification except
                // this summary id counts; from O on, only those on this channel count. Example:
                // three mailbox notifications plus the old summary give a size of 3.
                it.id != notificationId && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        && it.notification.channelId == channelId))
            }

        if (activeNotifications.size < 2) {
            // No Summary needed - there are less than 2 Notifications from current Channel...
            return false
        }

        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationCompat.Builder(context, channelId).setGroup(notification.getGroupKey(type.toString()))
        else
            NotificationCompat.Builder(context).setGroup(notification.getGroupKey(type.toString()))

        val style = NotificationCompat.InboxStyle()

        // Subclasses set the title, text and inbox lines here; the base version adds nothing.
        customizeSummary(notification, activeNotifications, notificationBuilder, style)

        notificationBuilder.setGroupSummary(true).setStyle(style).build()
        val systemNotification = notificationBuilder.build()

        // Posting under the fixed notificationId replaces any earlier summary of this channel
        // instead of adding a second one.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        // Post Notification...
        compat.notify(notificationId, systemNotification)
        return true
    }

    /**
     * Creates the channel only when none with channelId exists, and returns whether it did; an
     * existing channel is left as it is, so later changes to priority, lights or vibration do not
     * reach it through this method.
     */
    fun ensureChannel(compat: NotificationManagerCompat): Boolean {
        if (compat.getNotificationChannel(channelId) == null) {
            NotificationChannel(channelId, channelName, priority).let {
                it.setDescription(description)
                it.enableLights(isLightsEnabled)
                it.lightColor = lightColor
                it.enableVibration(isVibrationEnabled)
                if (isVibrationEnabled) {
                    // The pattern alternates wait and vibrate in milliseconds: start at once, buzz
                    // 250, pause 50, buzz 50, pause 50, buzz 50.
                    it.vibrationPattern = longArrayOf(0, 250, 50, 50, 50, 50)
                }
                compat.createNotificationChannel(it)
            }
            return true
        }

        return false
    }

    fun postNotification(manager: NotificationManagerCompat, notification: AppNotification) {
        // On O and later, lights, vibration and importance come from the channel, so the builder
        // needs only the channel id; older versions take them from each notification.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(manager)
            NotificationCompat.Builder(context, channelId)
        } else {
            NotificationCompat.Builder(context)
                .also {
                    if (isLightsEnabled) {
                        // Light in lightColor, on for 750 ms and off for 2500 ms.
                        it.setLights(lightColor, 750, 2500)
                    }

                    if (isVibrationEnabled) {
                        it.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        it.setVibrate(longArrayOf(0, 250, 50, 50, 50, 50))
                    }

                    it.setPriority(NotificationCompat.PRIORITY_HIGH)
                }
        }

        // The AppNotification fills the shared builder in this order before grouping and posting
        // are decided.
        notification.applyDefaults(notificationBuilder)
        notification.applyWearActions(notificationBuilder)
        notification.applyContentIntent(context, notificationBuilder)
        notification.configure(context, notificationBuilder)
        notification.build(context, notificationBuilder)

        // If the notification's permissions do not allow reading, nothing is posted, no summary is
        // made and onPosted is not called.
        if (notification.getPermissions().canRead()) {
            // Attach to Group...
            if (isGroupingEnabled) {
                notificationBuilder.setGroup(notification.getGroupKey(type.toString()))
                // With GROUP_ALERT_CHILDREN the children sound or vibrate and the group summary
                // stays silent.
                notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            }

            // Finally build & display...
            notificationBuilder.build().let {
                if (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    // Each notification uses its own id, so a new id adds an entry and a repeated
                    // id replaces the earlier one.
                    manager.notify(notification.notificationId, it)
                }
            }

            if (isGroupingEnabled) {
                // The summary is built after the child has gone to notify; its boolean result is
                // not used.
                postGroupSummary(context, manager, notification)
            }

            onPosted(manager, notification)
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to this app's package with all widget ids of the given
     * provider plus ARG_FETCH_REMOTE set to true; the broadcast is sent even when the id array is
     * empty, and any exception is printed and swallowed.
     */
    fun updateWidgets(context: Context, clazz: Class<*>) {
        try {
            val widgetClass = ComponentName(context, clazz)
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(widgetClass).also { ids ->
                    Intent().let {
                        it.setPackage(SessionManager.getAppPackageName())
                        it.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        it.putExtra("ARG_FETCH_REMOTE", true)
                        context.sendBroadcast(it)
                    }
                }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        /**
         * Removes whatever was posted under id, whether a channel's summary id or a single
         * notification's id.
         */
        fun cancelNotification(context: Context, id: Int) {
            NotificationManagerCompat.from(context).cancel(id)
        }
    }
}
