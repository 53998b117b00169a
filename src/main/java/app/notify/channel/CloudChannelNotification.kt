/*
 * Configures the cloud notification channel: colour, description and name come from resources, the
 * channel id is the app package name with a cloud suffix, and push data is wrapped in a CloudPush.
 */
package app.notify.channel

import android.content.Context
import android.net.Uri
import androidx.core.content.res.ResourcesCompat
import app.module.tasks.CloudPush
import app.auth2.SessionManager
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class CloudChannelNotification(context: Context) : BaseChannelNotification(context, BaseChannelNotification.NotificationType.CLOUD) {

    override val lightColor: Int get() = ResourcesCompat.getColor(
        context.resources, R.color.colorCloud, context.theme)

    override val description: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushCloudDescription)

    /**
     * Rebuilt on every read, so the id follows whatever SessionManager returns at that moment.
     */
    override val channelId: String get() = "${SessionManager.getAppPackageName()}.n-channel.cloud"

    override val channelName: String get() = context.resources.getString(
        R.string.lblNotificationSettingsPushCloud)

    /**
     * Grouping stays off unless the inherited groupingEnabled flag is set.
     */
    override val isGroupingEnabled: Boolean get() = super.isGroupingEnabled

    /**
     * Fixed summary id used by postGroupSummary for this channel.
     */
    override val notificationId: Int get() = 241

    override fun createNotification(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>): CloudPush {
        return CloudPush(uri, args, data)
    }

    companion object {
    }
}
