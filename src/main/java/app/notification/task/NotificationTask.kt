/*
 * Base for tasks that a notification flow runs as Callables. Each subclass is built with the push
 * it turns into a result, and resolveUser ties that push to a stored user before any server call.
 */
package app.notification.task

import android.content.Context
import app.auth2.SessionManager
import app.cache.UserTable
import app.module.tasks.AppNotification
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs
import java.util.concurrent.Callable

internal abstract class NotificationTask(
    protected val context: Context,
    protected val notification: AppNotification,
    private val index: Int
) : Callable<Any?> {

    /**
     * Looks the user up by the args' moduleIdValue in UserTable on the session's writable database
     * and makes that user current as a side effect. Null args or an unknown id throw
     * UnsupportedOperationException.
     */
    protected fun resolveUser(args: XwModuleArgs?): XwUser {
        var user: XwUser? = null
        if (args != null) {
            val userId = args.moduleIdValue
            val uTable = UserTable()
            val database = SessionManager.getWritableDatabase()
            user = uTable.getUserById(database, userId)
        }

        if (user != null) {
            SessionManager.setCurrentUser(user)
        } else {
            throw UnsupportedOperationException("user is not set")
        }

        return user
    }

    companion object
}
