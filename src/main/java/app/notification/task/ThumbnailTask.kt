/*
 * Produces the bitmap shown with a cloud push. It first looks for a cached thumbnail file for the
 * user and item. Without one, it requests the thumbnail from the server with size 240, stores the
 * bytes in that file and decodes them. A missing or undecodable image ends in the fallback
 * drawable drawn into a bitmap.
 */
package app.notification.task

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import api.request.ApiRequest2
import app.cache3.CacheStorage
import app.module.tasks.CloudPush
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

internal class ThumbnailTask(
    context: Context,
    notification: CloudPush,
    index: Int,
    private val fallback: Drawable
) : NotificationTask(context, notification, index) {

    override fun call(): Bitmap {
        val push = this.notification as CloudPush
        val user = resolveUser(push.args)
        val args = push.args

        requireNotNull(args)

        val ownerId = user.id
        val phone = user.phone

        val messageId = args.messageId

        var thumbnail: Bitmap? = null

        // The cache file is keyed by owner and message id, so each user keeps separate thumbnails.
        val cacheFile = CacheStorage.getScaledCacheFile(context, ownerId, messageId, "thumbnail", "", false)

        try {
            if (cacheFile.exists()) {
                // A cached file that fails to decode returns the fallback at once; it is not
                // fetched again.
                return decodeThumbnail(cacheFile) ?: toBitmap(fallback)
            } else {
                val request = ApiRequest2.newBuilder(context).getThumbnail(messageId, 240).withToken(phone).build()
                val response = request.executeSync()

                // Only a ByteArray reply is written; any other reply leaves no file, and the
                // fallback follows.
                if (response is ByteArray) {
                    saveToFile(response, cacheFile)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Checked again because the fetch may have written nothing; BitmapFactory returns null for
        // bytes it cannot decode.
        if (cacheFile.exists()) {
            thumbnail = decodeThumbnail(cacheFile)
        }

        return thumbnail ?: toBitmap(fallback)
    }

    private fun decodeThumbnail(file: File): Bitmap? {
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    /**
     * Write and close errors are only logged, so callers learn of a failure only through the state
     * of the file.
     */
    private fun saveToFile(data: ByteArray, file: File) {
        var outputStream: OutputStream? = null
        try {
            outputStream = BufferedOutputStream(FileOutputStream(file))
            outputStream.write(data)
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                outputStream?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn at its intrinsic
     * size onto a new ARGB_8888 bitmap, with bounds set to the whole canvas so it fills it.
     */
    private fun toBitmap(drawable: Drawable): Bitmap {
        val bitmap: Bitmap

        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        } else {

            bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }

        return bitmap
    }
}
