/*
 * Configures the tasks notification channel: colour, description and name come from resources, the
 * channel id is the app package name with a tasks suffix, and push data is wrapped in a TasksPush.
 */
package app.notify.channel

import android.content.Context
import android.net.Uri
import androidx.core.content.res.ResourcesCompat
import app.module.tasks.TasksPush
import app.auth2.SessionManager
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class TasksChannelNotification(context: Context) : BaseChannelNotification(context, BaseChannelNotification.NotificationType.TASKS) {

    override val lightColor: Int get() = ResourcesCompat.getColor(
        context.resources, R.color.colorTasks, context.theme)

    override val description: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushTasksDescription)

    override val channelId: String get() = "${SessionManager.getAppPackageName()}.n-channel.tasks"

    override val channelName: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushTasks)

    /**
     * Grouping stays off unless the inherited groupingEnabled flag is set.
     */
    override val isGroupingEnabled: Boolean get() = super.isGroupingEnabled

    /**
     * Fixed summary id for this channel, used by postGroupSummary and cancelNotification.
     */
    override val notificationId: Int get() = 243

    override fun createNotification(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>): TasksPush {
        return TasksPush(uri, args, data)
    }

    companion object {
    }
}
