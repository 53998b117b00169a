/*
 * Listens for the token-change broadcast and answers it by subscribing to the topic that the
 * subscription registry returns. handle asks the registry of notificationApiWb for a token. Its
 * callback passes the topic id and the intent's scopes to onTopicSelected, which sends a SUBSCRIBE
 * request through the same client. notificationApiWb builds the SubscriptionClient on first use
 * and attaches the listener only then. register requires senders to hold
 * SessionManager.broadcastPermission.
 */
package app.receivers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import app.auth2.SessionManager
import app.subscription.NoOpSubscriptionCallback
import app.subscription.SubscriptionCallback
import app.subscription.SubscriptionClient
import de.almelor.project.android.xworks.components.notification.XwFirebaseMessagingService

class NotificationReceiver(context: Context) : BaseReceiver(context) {

    private lateinit var notificationApi: SubscriptionClient
    private val listener: SubscriptionCallback = NotificationListener()

    override fun handle(context: Context?, intent: Intent?) {
        val action = intent?.action

        if (XwFirebaseMessagingService.TOKEN_CHANGE_ACTION == action) {
            // scopes is null when the extra is missing; onTopicSelected then throws at scopes!!
            // unless the topic id is null or empty.
            val scopes = intent?.getStringArrayExtra("scopes")
            // Every token change asks the registry for the current token; the callback captures
            // this receiver.
            notificationApiWb.registry.requestToken { topicId: String?, action: String? ->
                onTopicSelected(
                    this,
                    scopes,
                    topicId,
                    action
                )
            }
        }
    }

    val notificationApiWb: SubscriptionClient
        get() {
            // Built once per receiver; later reads return the same client, so setCallback runs
            // only on the first access.
            if (this::notificationApi.isInitialized) {
                return notificationApi
            }
            notificationApi = SubscriptionClient(context)
            notificationApi.setCallback(listener)
            return notificationApi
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
                SessionManager.broadcastPermission,
                null,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    class NotificationListener : NoOpSubscriptionCallback()

    companion object {
        private val TAG: String = NotificationReceiver::class.java.simpleName

        fun createFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction(XwFirebaseMessagingService.TOKEN_CHANGE_ACTION)
            }
        }

        private fun onTopicSelected(
            receiver: NotificationReceiver,
            scopes: Array<String?>?,
            topicId: String?,
            action: String?
        ) {
            // A null or empty topic id ends here without any request.
            if (topicId.isNullOrEmpty()) {
                return
            }

            // Scopes are spread as varargs, so each array entry, nulls included, becomes a
            // separate argument.
            receiver.notificationApiWb.requestSubscription(SubscriptionClient.SubscriptionAction.SUBSCRIBE, topicId, *scopes!!)
        }
    }
}
