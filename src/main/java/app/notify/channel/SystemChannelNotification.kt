/*
 * Configures the system notification channel: it reuses the branding colour as its light colour,
 * reads its description and name from resources, builds its channel id from the app package name
 * with a system suffix, and wraps push data in a SystemPush.
 */
package app.notify.channel

import android.content.Context
import android.net.Uri
import androidx.core.content.res.ResourcesCompat
import app.module.tasks.SystemPush
import app.auth2.SessionManager
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class SystemChannelNotification(context: Context) : BaseChannelNotification(context, BaseChannelNotification.NotificationType.SYSTEM) {

    override val lightColor: Int get() = ResourcesCompat.getColor(
        context.resources, R.color.colorBranding, context.theme)

    override val description: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushSystemDescription)

    override val channelId: String get() = "${SessionManager.getAppPackageName()}.n-channel.system"

    override val channelName: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushSystem)

    /**
     * Grouping stays off unless the inherited groupingEnabled flag is set.
     */
    override val isGroupingEnabled: Boolean get() = super.isGroupingEnabled

    /**
     * Fixed summary id for this channel, distinct from the other channels' ids 240 to 243.
     */
    override val notificationId: Int get() = 244

    override fun createNotification(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>): SystemPush {
        return SystemPush(uri, args, data)
    }

    companion object {
    }
}
