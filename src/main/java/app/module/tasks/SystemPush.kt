/*
 * System notification that needs no image loading and keeps every base behaviour, including
 * allowing all actions.
 */
package app.module.tasks

import android.content.Context
import android.net.Uri

import app.notify.channel.BaseChannelNotification.NotificationType
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class SystemPush(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>)
    : AppNotification(NotificationType.SYSTEM, uri, args, data) {

    override fun loadImage(context: Context, pixelSize: Int): Boolean {
        return true
    }

}
