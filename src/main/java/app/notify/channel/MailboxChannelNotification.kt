/*
 * Configures the mailbox notification channel, the only one of these channels that forces grouping
 * on, so each posted mail can also produce a group summary once two or more are active.
 * customizeSummary shows how many mail notifications are active, along with the latest
 * notification's title and body. onPosted refreshes the mailbox home-screen widgets after each
 * post on Android 12 and later.
 */
package app.notify.channel

import android.content.Context
import android.net.Uri
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import app.module.tasks.AppNotification
import app.module.tasks.MailboxPush
import app.auth2.SessionManager
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.app.widget.XwAppWidgetMailboxProvider
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs
import java.util.Locale

class MailboxChannelNotification(context: Context) : BaseChannelNotification(context, BaseChannelNotification.NotificationType.MAILBOX) {

    /**
     * postNotification calls this only for readable notifications; widget errors are printed and
     * swallowed so they never reach the caller.
     */
    override fun onPosted(manager: NotificationManagerCompat, notification: AppNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                updateWidgets(context.applicationContext, XwAppWidgetMailboxProvider::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun customizeSummary(
        recentNotification: AppNotification,
        activeNotifications: List<StatusBarNotification>,
        notificationBuilder: NotificationCompat.Builder,
        style: NotificationCompat.InboxStyle
    ) {
        val locale = Locale.getDefault()
        // The resource format takes the active count; for example, three active mail notifications
        // give a summary text built with 3.
        val summaryText = String.format(locale,
            context.resources.getString(R.string.lblNotificationMailboxActiveCountF),
            activeNotifications.size
        )
        // Title and text come from the notification that triggered the summary, not from the
        // active list.
        val bigContentTitle = recentNotification.title
        val contentText = recentNotification.body

        style.setBigContentTitle(bigContentTitle).setSummaryText(summaryText)

        for (item in activeNotifications) {
            style.addLine(null)
        }

        // These settings apply to the summary builder only, giving it the push icon and the
        // branding colour whatever the children use.
        notificationBuilder.setContentTitle(bigContentTitle)
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setColor(ResourcesCompat.getColor(context.resources, R.color.colorBranding, context.theme))
    }

    override val lightColor: Int get() = ResourcesCompat.getColor(
        context.resources, R.color.colorMailbox, context.theme)

    override val description: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushMailboxDescription)

    override val channelId: String get() = "${SessionManager.getAppPackageName()}.n-channel.mailbox"

    override val channelName: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushMailbox)

    /**
     * Ignores groupingEnabled, so mail is grouped however the flag is set.
     */
    override val isGroupingEnabled: Boolean get() = true

    /**
     * Fixed summary id for the mailbox group, replaced on each new summary.
     */
    override val notificationId: Int get() = 240

    override fun createNotification(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>): MailboxPush {
        return MailboxPush(uri, args, data)
    }

    companion object {
    }
}
