/*
 * Deletes an account's stored user row and then reports the account to the loader's callback with
 * a null value, posted to the loader's main handler. The loader is held only weakly, so once it
 * has been collected the task does nothing and returns null.
 */
package app.avatar

import app.auth2.SessionManager
import app.cache.UserTable
import de.almelor.project.android.xworks.components.authentication.IXwAccount
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import java.lang.ref.WeakReference
import java.util.concurrent.Callable

// -----------------------------
// Helper: Cleanup task
// -----------------------------
class AccountCleanupTask(
    api: AvatarLoader,
    val account: IXwAccount
) : Callable<Void> {

    private val apiRef = WeakReference(api)

    override fun call(): Void? {
        val api = apiRef.get() ?: return null

        val userTable = UserTable()
        // Only XwUser accounts have a row deleted, but every other account still gets the callback
        // below.
        if(account is XwUser) {
            userTable.deleteUser(api.context, SessionManager.getWritableDatabase(), account)
        }

        // The callback is notified on the main thread
        api.getMainHandler().post {
            removeAccountFromCache(api, this)
        }

        return null
    }

    companion object {
        private fun removeAccountFromCache(api: AvatarLoader, task: AccountCleanupTask) {
            api.callback.onAccountUpdated(task.account, null)
        }
    }
}
