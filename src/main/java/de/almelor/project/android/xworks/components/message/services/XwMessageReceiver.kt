/*
 * Handles the two notification actions for mailbox messages, a quick reply and a delete. Each
 * action reads the module, scope and message values from the intent's URI path segments; a delete
 * also reads the folder value. It passes them with the notification id to a MessageCacheManager,
 * which is created on first use and reused by this receiver instance, and then cancels the
 * notification.
 */
package de.almelor.project.android.xworks.components.message.services

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.internal.StabilityInferred

import app.notify.channel.BaseChannelNotification

import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

import app.messages.sync.CacheListenerAdapter
import app.messages.sync.MessageCacheManager
import app.messages.sync.MessageListener

@StabilityInferred(parameters = 0)
class XwMessageReceiver : BroadcastReceiver() {

    private val listener: MessageListener = MailboxCallback()
    private var mailboxApi: MessageCacheManager? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored. The action is matched case-insensitively
        // against the TAG-prefixed constants.
        val action = intent.action ?: return
        when {
            action.equals(REPLY_ACTION, ignoreCase = true) -> {
                // Without a data URI, nothing is forwarded and the notification is not cancelled.
                val uri = intent.data ?: return
                val parts = XwModuleArgs.fromSegments(uri.pathSegments)
                val moduleId = parts.getModuleIdValue()
                val definitionId = parts.getScopeValue()
                val messageId = parts.getMessageId()
                // A missing extra falls back to 0, and that value is used both for the manager
                // call and for cancelling.
                val notifId = intent.getIntExtra(NOTIFICATION_ID_EXTRA, 0)
                // The reply text is forwarded only when RemoteInput results are present, but the
                // notification is cancelled either way.
                RemoteInput.getResultsFromIntent(intent)?.let { reply ->
                    getMailboxApi(context).copyMessages(notifId, moduleId, definitionId, messageId, reply
                        .getCharSequence("quick_reply")
                        .toString())
                }
                BaseChannelNotification.cancelNotification(context, notifId)
            }
            action.equals(DELETE_ACTION, ignoreCase = true) -> {
                val uri = intent.data ?: return
                val parts = XwModuleArgs.fromSegments(uri.pathSegments)
                val moduleId = parts.getModuleIdValue()
                val definitionId = parts.getScopeValue()
                val shardId = parts.getFolderIdValue()
                val messageId = parts.getMessageId()
                val notifId = intent.getIntExtra(NOTIFICATION_ID_EXTRA, 0)
                // Unlike a reply, a delete also passes the folder id taken from the same path.
                getMailboxApi(context).moveMessages(notifId, moduleId, definitionId, shardId, messageId)
                BaseChannelNotification.cancelNotification(context, notifId)
            }
        }
    }

    /**
     * On the first call it builds the manager, attaches the listener and stores it in mailboxApi.
     * Later calls return the stored instance.
     */
    fun getMailboxApi(context: Context): MessageCacheManager {
        var u = mailboxApi
        if (u != null) return u
        u = MessageCacheManager(context).apply { setListener(listener) }
        mailboxApi = u
        return u
    }

    class MailboxCallback : CacheListenerAdapter()

    companion object {
        @JvmField
        val TAG = XwMessageReceiver::class.java.simpleName
        @JvmField
        val REPLY_ACTION = "$TAG.message_reply"
        @JvmField
        val DELETE_ACTION = "$TAG.message_delete"
        @JvmField
        val NOTIFICATION_ID_EXTRA = "$TAG.notification_id"
    }
}
