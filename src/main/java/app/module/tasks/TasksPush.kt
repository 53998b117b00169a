/*
 * Builds a notification of the TASKS type, handing source, module arguments and data to
 * AppNotification. It reports the image step as done and reads the module's permissions from the
 * session database.
 */
package app.module.tasks

import android.content.Context
import android.net.Uri
import app.auth2.SessionManager
import app.notify.channel.BaseChannelNotification
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

class TasksPush : AppNotification {
    constructor(
        source: Uri?,
        moduleArgs: XwModuleArgs?,
        data: Map<String, Any?>
    ) : super(
        BaseChannelNotification.NotificationType.TASKS,
        source,
        moduleArgs,
        data
    )


    /**
     * Returns true at once for any timeout, so no image is fetched and no time is spent waiting.
     */
    override fun loadImage(context: Context, timeout: Int): Boolean = true

    /**
     * Computed on every call, so each call queries the session database. A missing module row
     * yields all permissions.
     */
    override fun getPermissions(): XwModule.Permissions {
        // args must be set before permissions are asked for; requireNotNull throws
        // IllegalArgumentException when it is null.
        val moduleArgs = requireNotNull(args)
        val db = SessionManager.getReadableDatabase()
        // The module is found by the fixed first argument together with the module id carried in
        // the arguments.
        val module = ModuleTable().findModule(db, "15", moduleArgs.moduleIdValue)
        return module?.permissions ?: XwModule.Permissions.allowAll()
    }
}
