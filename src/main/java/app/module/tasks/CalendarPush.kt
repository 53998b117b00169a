/*
 * Calendar notification that needs no image work and takes its action permissions from the module
 * record matching its args.
 */
package app.module.tasks

import android.content.Context
import android.net.Uri

import app.auth2.SessionManager
import app.notify.channel.BaseChannelNotification.NotificationType
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class CalendarPush(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>)
    : AppNotification(NotificationType.CALENDAR, uri, args, data) {

    override fun loadImage(context: Context, pixelSize: Int): Boolean {
        return true
    }

    /**
     * Throws when args is null. Otherwise it looks the module up under type "4" and the module id,
     * and falls back to allowing everything when no module or no permissions are stored.
     */
    override fun getPermissions(): XwModule.Permissions {
        if (args == null) {
            throw IllegalArgumentException("Required value was null.")
        } else {
            val table = ModuleTable()
            val module = table.findModule(SessionManager.getReadableDatabase(), "4", args!!.getModuleIdValue())

            return if (module == null || module.permissions == null) {
                XwModule.Permissions.allowAll()
            } else {
                module.permissions!!
            }
        }
    }

}
