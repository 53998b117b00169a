/*
 * Runs one WorkManager job that turns its input data into a posted notification. At construction
 * it parses the serialized intent URI and takes the scope from the first path segment; the scope
 * selects the channel notification class. doWork then takes an attempt count for the work name,
 * builds the notification, and posts it only when its image loads. The attempt state kept by
 * XwFirebaseMessagingService is reset on success, on a negative attempt, on any
 * UnsupportedOperationException and on stop.
 */
package de.almelor.project.android.xworks.components.notification

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import app.notify.channel.BaseChannelNotification
import app.notify.channel.CalendarChannelNotification
import app.notify.channel.CloudChannelNotification
import app.notify.channel.MailboxChannelNotification
import app.notify.channel.SystemChannelNotification
import app.notify.channel.TasksChannelNotification

import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

/**
 * Build and publish scoped notifications.
 *
 * The worker re-parses the serialized intent and dispatches to the correct
 * [BaseChannelNotification] based on the URI scope segment.
 *
 * Outcome semantics:
 * - A missing `work` name, missing notification data or an unresolved scope returns `Result.failure()`.
 * - A negative attempt value from [XwFirebaseMessagingService] returns `Result.failure()`.
 * - On worker stop, the attempt state of the work is reset.
 */
@StabilityInferred(parameters = 0)
class XwNotificationWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    private val workName = inputData.getString("work")
    private val intentData = inputData.getString("intent")
    private val notificationData = inputData.keyValueMap
    /**
     * Stays uninitialized when the intent URI is missing or fails to parse. createScopeHandler
     * then throws, and doWork turns that into a failure.
     */
    private lateinit var scope: String

    init {
        buildScope()
    }

    fun buildScope(): XwModuleArgs? {
        val uri = parseUri()
        if (uri != null) {
            // A URI with no path segments gets an empty scope, which later maps to the system
            // channel.
            scope = if (uri.pathSegments.size > 0) {
                uri.pathSegments.first()
            } else ""
            return XwModuleArgs.fromSegments(uri.pathSegments)
        }
        return null
    }

    fun parseUri(): Uri? {
        return if (intentData == null) {
            null
        } else {
            // Any parse exception is swallowed, so a malformed string behaves like a missing one.
            try {
                Uri.parse(intentData)
            }
            catch (error: Exception) {
                null
            }
        }
    }

    fun createScopeHandler(context: Context): BaseChannelNotification {
        if (!this::scope.isInitialized) {
            throw UnsupportedOperationException("notification scope was not initialized")
        }
        // Scope names are matched case-insensitively. Any other value, including an empty one,
        // falls back to SystemChannelNotification.
        return if ("mailbox".equals(scope, ignoreCase = true)) {
            MailboxChannelNotification(context)
        } else if ("cloud".equals(scope, ignoreCase = true)) {
            CloudChannelNotification(context)
        } else if ("calendar".equals(scope, ignoreCase = true)) {
            CalendarChannelNotification(context)
        } else if ("tasks".equals(scope, ignoreCase = true)) {
            TasksChannelNotification(context)
        } else {
            SystemChannelNotification(context)
        }
    }

    override fun doWork(): Result {
        val context = applicationContext
        try {
            // The handler is resolved first, so an unset scope fails before any attempt is taken.
            val handler = createScopeHandler(context)
            val work = workName ?: throw UnsupportedOperationException("work name is null")
            val data = notificationData ?: throw UnsupportedOperationException("notification data is null")
            val attempts = XwFirebaseMessagingService.takeAttempt(work)
            if (attempts < 0) {
                XwFirebaseMessagingService.resetAttempts(work)
                return Result.failure()
            }
            // buildScope runs again here to supply the parsed module args, re-parsing the URI and
            // reassigning scope. It yields null when there is no URI.
            val notification = handler.createNotification(parseUri(), buildScope(), data)
            // Only a successful loadImage posts the notification and resets attempts; otherwise the
            // throw below routes into the failure path.
            if (notification.loadImage(context, attempts)) {
                val manager = NotificationManagerCompat.from(context)
                handler.postNotification(manager, notification)
                XwFirebaseMessagingService.resetAttempts(work)
                return Result.success()
            }
            throw UnsupportedOperationException("work " + work + " could not be executed")
        } catch (error: UnsupportedOperationException) {
            clearWork()
            return Result.failure()
        }
    }

    fun clearWork() {
        // A null work name leaves nothing to reset. Errors from the reset are printed rather than
        // rethrown, so stopping the worker does not fail.
        workName?.let {
            try {
                XwFirebaseMessagingService.resetAttempts(it)
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    override fun onStopped() {
        super.onStopped()
        clearWork()
    }
}
