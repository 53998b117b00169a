/*
 * Cloud notification that fetches a thumbnail as its large icon and takes its permissions from its
 * module record. loadImage blocks the calling thread until ThumbnailTask, run on a one-thread
 * executor, hands back a bitmap.
 */
package app.module.tasks

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.res.ResourcesCompat

import com.melrolix.directbox.R

import app.auth2.SessionManager
import app.notification.task.ThumbnailTask
import app.notify.channel.BaseChannelNotification.NotificationType
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CloudPush(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>)
    : AppNotification(NotificationType.CLOUD, uri, args, data) {

    /**
     * Returns true only when a bitmap arrived and became largeIcon; a null result leaves largeIcon
     * as it was and returns false.
     */
    override fun loadImage(context: Context, pixelSize: Int): Boolean {
        val executor: ExecutorService = Executors.newFixedThreadPool(1)

        try {
            var hasValue = true
            val fallbackDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.va_ic_listview_data_default, context.theme)
            // The fallback drawable must exist: a missing resource throws here, outside the inner
            // try, though finally still shuts the executor down.
            val thumbTask = ThumbnailTask(context, this, pixelSize, fallbackDrawable!!)
            val futureTask = executor.submit(thumbTask)

            try {
                // get waits with no timeout, so this call lasts as long as the task runs.
                val bitmap = futureTask.get() as Bitmap?

                if (bitmap != null) {
                    largeIcon = bitmap
                } else {
                    hasValue = false
                }
            } catch (ex: Exception) {
                // Failures inside the task surface as ExecutionException and reach the caller;
                // other exceptions, such as an interrupt or a failed cast, are logged and give
                // false.
                when (ex) {
                    is ExecutionException -> throw ex
                    else -> {
                        ex.printStackTrace()
                        return false
                    }
                }
            }

            return hasValue
        } finally {
            // Runs on every path, including rethrows, so no worker thread is left behind.
            executor.shutdown()
        }
    }

    /**
     * Same lookup as the calendar variant but under type "6"; a null args throws.
     */
    override fun getPermissions(): XwModule.Permissions {
        if (args == null) {
            throw IllegalArgumentException("Required value was null.")
        } else {
            val table = ModuleTable()
            val module = table.findModule(SessionManager.getReadableDatabase(), "6", args.getModuleIdValue())

            return if (module == null || module.permissions == null) {
                XwModule.Permissions.allowAll()
            } else {
                module.permissions!!
            }
        }
    }

}
