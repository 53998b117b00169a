package app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Base receiver that keeps a context and forwards every onReceive call to [handle].
 */
abstract class BaseReceiver(val context: Context) : BroadcastReceiver() {

    /**
     * Set only by the subclasses' register methods after a successful registration, and cleared by
     * unregister, so a second register call is a no-op.
     */
    var registered = false

    /**
     * This method will call on every onReceive
     */
    abstract fun handle(context: Context?, intent: Intent?)

    override fun onReceive(context: Context, intent: Intent) {
        handle(context, intent)
    }

    /**
     * If unregisterReceiver throws, the exception is printed and swallowed, and registered keeps
     * its old value.
     */
    open fun unregister(context: Context) {
        try {
            context.unregisterReceiver(this)
            registered = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
