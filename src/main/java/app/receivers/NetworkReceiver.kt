/*
 * Reports connectivity changes and app-defined error actions to the NetworkDelegate objects added
 * to it. handle checks the connectivity broadcast against the ConnectivityManager's active network
 * and tells delegates whether a network is present. Every other action it receives goes to
 * onErrorReceived with the intent and its action string. register attaches the createFilter
 * actions once. unregister empties the delegate map before detaching, so delegates must be added
 * again after any re-registration.
 */
package app.receivers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat

class NetworkReceiver(context: Context) : BaseReceiver(context) {

    private var delegates: MutableMap<String, NetworkDelegate>? = null

    override fun handle(context: Context?, intent: Intent?) {
        val action = intent?.action

        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION, ignoreCase = true)) {
            // If the context is null or the service is not a ConnectivityManager, manager stays
            // null and no delegate is told anything.
            var manager: ConnectivityManager? = null
            val systemService = context?.getSystemService(Context.CONNECTIVITY_SERVICE)

            if (systemService is ConnectivityManager) {
                manager = systemService
            }
            if (manager != null) {
                // Any active network, whether connected or not, counts as true; only a null
                // activeNetworkInfo yields false.
                if (manager.activeNetworkInfo != null) {
                    delegates?.values?.forEach {
                        it.onSessionChanged(true)
                    }
                } else {
                    delegates?.values?.forEach {
                        it.onSessionChanged(false)
                    }
                }
            }
        } else if (action != null && action.equals("E_DEPRECATED_CLIENT", ignoreCase = true)) {
            delegates?.values?.forEach {
                it.onErrorReceived(intent, action)
            }
        } else if (action != null && action.equals("E_OBSOLETE_CLIENT", ignoreCase = true)) {
            delegates?.values?.forEach {
                it.onErrorReceived(intent, action)
            }
        } else {
            // The deprecated, obsolete and fallback branches make the same call, so every
            // non-connectivity action, including a null one, ends up in onErrorReceived.
            delegates?.values?.forEach {
                it.onErrorReceived(intent, action)
            }
        }
    }

    override fun unregister(context: Context) {
        // Delegates are dropped even if unregisterReceiver then fails, since the base method only
        // prints its exception.
        delegates?.clear()

        super.unregister(context)
    }

    fun addDelegate(delegate: NetworkDelegate) {
        if (delegates == null) {
            delegates = HashMap()
        }
        delegates!!.put(delegate.javaClass.simpleName, delegate)
    }

    fun register(context: Context) {
        if (registered) {
            return
        }
        try {
            ContextCompat.registerReceiver(
                context,
                this,
                createFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        fun createFilter(): IntentFilter {
            return IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).apply {
                addAction("E_NETWORK_ERROR")
                addAction("E_API_ERROR")

                addAction("E_DEPRECATED_CLIENT")
                addAction("E_OBSOLETE_CLIENT")

                addAction("A_USER_LOGOUT")

                addAction("E_EMPTY_TOKEN")
                addAction("E_INVALID_TOKEN")
                addAction("E_INSUFFICIENT_TARIFF")
            }
        }
    }
}
