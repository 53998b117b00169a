/*
 * Configures the calendar notification channel: its colour, description and name come from
 * resources, its channel id is the app package name plus a calendar suffix, and incoming push data
 * is wrapped in a CalendarPush.
 */
package app.notify.channel

import android.content.Context
import android.net.Uri
import androidx.core.content.res.ResourcesCompat
import app.module.tasks.CalendarPush
import app.auth2.SessionManager
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class CalendarChannelNotification(context: Context) : BaseChannelNotification(context, BaseChannelNotification.NotificationType.CALENDAR) {

    override val lightColor: Int get() = ResourcesCompat.getColor(
        context.resources, R.color.colorCalendar, context.theme)

    override val description: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushCalendarDescription)

    override val channelId: String get() = "${SessionManager.getAppPackageName()}.n-channel.calendar"

    override val channelName: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushCalendar)

    /**
     * Grouping follows the inherited groupingEnabled flag, which stays false unless a caller sets
     * it.
     */
    override val isGroupingEnabled: Boolean get() = super.isGroupingEnabled

    /**
     * Summary id for this channel; the other channels here use 240, 241, 243 and 244, so summaries
     * never collide.
     */
    override val notificationId: Int get() = 242

    override fun createNotification(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>): CalendarPush {
        return CalendarPush(uri, args, data)
    }

    companion object {
    }
}
