/*
 * Holds the content of one app notification, filled from a data map and by subclass work, and
 * writes it onto a NotificationCompat.Builder. A subclass's loadImage can set title, body, bigText
 * and largeIcon, and build reads those fields, so image loading has to finish before build for its
 * results to show. applyDefaults, applyContentIntent, configure and build each write their part
 * onto the same builder, and the Boolean ones report whether they added anything. Every instance
 * takes a distinct id from a shared atomic counter, and getPermissions lets subclasses limit which
 * actions are offered.
 */
package app.module.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.melrolix.directbox.R

import app.auth2.SessionManager
import app.notify.channel.BaseChannelNotification.NotificationType
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

abstract class AppNotification(val type: NotificationType, val uri: Uri?, val args: XwModuleArgs?, val data: Map<String, Any?>) {

    /**
     * Seconds since the epoch, narrowed to Int.
     */
    open var timestamp: Int = (System.currentTimeMillis() / 1000).toInt()
    /**
     * This notification's own id: it is posted under it, and its actions cancel it by it.
     */
    val notificationId: Int = nextId.incrementAndGet()
    /**
     * Falls back to the literal placeholder "{title}" when the data has no String under "title",
     * including when the value there is of another type.
     */
    var title: String = if (data["title"] is String) data["title"] as String else "{title}"
    var body: String = if (data["body"] is String) data["body"] as String else "{body}"
    /**
     * Left empty here; build adds sub text only when it is non-empty.
     */
    open var subText: String = ""
    open var bigText: String = ""
    open var largeIcon: Bitmap? = null
    open var smallIcon: Int = R.drawable.ic_push_notification
    /**
     * Replaced in build only when data carries a "color" String; otherwise this value goes to
     * setColor unchanged.
     */
    open var color: Int = 0

    open var visibility: Int = NotificationCompat.VISIBILITY_PUBLIC
    open var category: String = NotificationCompat.CATEGORY_EVENT

    /**
     * Sets visibility and category from the open fields and makes the notification dismiss itself
     * when tapped; always returns true.
     */
    fun applyDefaults(notification: NotificationCompat.Builder): Boolean {
        notification.setVisibility(visibility)
        notification.setCategory(category)
        notification.setAutoCancel(true)
        return true
    }

    fun applyWearActions(notification: NotificationCompat.Builder): Boolean {
        return false
    }

    /**
     * Returns false and leaves the builder unchanged when there is no uri. Otherwise a tap opens
     * an ACTION_VIEW of the uri, limited to the app's own package.
     */
    fun applyContentIntent(context: Context, notification: NotificationCompat.Builder): Boolean {
        return if (uri != null) {
            val action = Intent(Intent.ACTION_VIEW)
            action.setPackage(SessionManager.getAppPackageName())
            action.data = uri

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent matching the same action,
            // package and uri, and FLAG_IMMUTABLE keeps the receiver from filling in the intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                action,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            notification.setContentIntent(pendingIntent)
            true
        } else {
            false
        }
    }

    abstract fun loadImage(context: Context, pixelSize: Int): Boolean

    open fun getPermissions(): XwModule.Permissions {
        return XwModule.Permissions.allowAll()
    }

    open // global configuration and actions
    /**
     * The base version adds no actions and returns false; subclasses override it to add theirs.
     */
    fun configure(context: Context, notification: NotificationCompat.Builder): Boolean {
        return false
    }

    open // scope/type based styling
    /**
     * A "color" String that Color.parseColor rejects, such as "blue-ish", falls back to the
     * branding color instead of failing the build.
     */
    fun build(context: Context, notification: NotificationCompat.Builder) {
        val maybeColor = data["color"]

        if (maybeColor is String) {
            try {
                color = Color.parseColor(maybeColor)
            } catch (ex: IllegalArgumentException) {
                color = ResourcesCompat.getColor(context.resources, R.color.colorBranding, context.theme)
            }
        }

        notification
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setColor(color);

        if (subText.isNotEmpty()) {
            notification.setSubText(subText)
        }

        if (largeIcon != null) {
            notification.setLargeIcon(largeIcon)
        }

        // BigTextStyle wins over BigPictureStyle: with both bigText and largeIcon set, only the
        // text expands and the bitmap stays as the large icon.
        if (bigText.isNotEmpty()) {
            notification.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(bigText)
            );
        } else if (largeIcon != null) {
            // Passing null to bigLargeIcon hides the large icon while expanded, so the picture is
            // not shown twice; the cast picks the Bitmap-typed overload.
            notification.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigLargeIcon(null as Bitmap?)
                    .bigPicture(largeIcon)
            );
        }
    }

    /**
     * With scope "mail" the key becomes "<package>.notification-group.mail", so each scope gets
     * its own group within the app.
     */
    open fun getGroupKey(scope: String): String {
        return String.format(Locale.getDefault(), "%s.notification-group.%s", SessionManager.getAppPackageName(), scope)
    }

    /**
     * Returns null when the drawable cannot be loaded or the bitmap cannot be created or drawn, so
     * callers get either a full size by size tinted square or nothing.
     */
    fun makeIcon(context: Context, drawableId: Int, colorId: Int, size: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        drawable.setTint(ResourcesCompat.getColor(context.resources, colorId, context.theme))

        var bitmap: Bitmap? = null

        try {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        } catch (ex: Exception) {
            ex.printStackTrace();
        }

        if (bitmap != null) {
            try {
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, size, size)
                drawable.draw(canvas)
            } catch (ex: Exception) {
                ex.printStackTrace()
                // A partly drawn bitmap is dropped rather than returned.
                bitmap = null
            }
        }

        return bitmap
    }

    /**
     * incrementAndGet makes the first id one above the seed: a process started at second 1000
     * hands out 1001, then 1002, even across threads.
     */
    companion object {
        /** Counts on from the start's time in seconds, so ids differ from an earlier run's too. **/
        private val nextId = AtomicInteger((System.currentTimeMillis() / 1000).toInt())
    }
}
