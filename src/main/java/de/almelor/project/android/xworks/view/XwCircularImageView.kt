/*
 * Draws the view's image as a circular avatar: onDraw turns the drawable into a bitmap with
 * toBitmap and fills a disc as wide as the view's shorter side. It then scales and circle-masks
 * the bitmap with circleCrop and draws it 4 px inside that disc. Only vector and bitmap drawables
 * yield an image, so for other drawables nothing is drawn.
 */
package de.almelor.project.android.xworks.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.melrolix.directbox.R

open class XwCircularImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Fill for the background disc, public so a subclass can recolour it before drawing.
     */
    val paint = Paint().apply {
        isAntiAlias = true
        color = context.resources.getColor(R.color.colorGray, context.theme)
    }

    fun Drawable.toBitmap(): Bitmap? {
        var result: Bitmap? = null

        try {
            result = if (this is VectorDrawable) {
                Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888).apply {
                    val canvas = Canvas(this)
                    // Vectors are rendered at their intrinsic size, with bounds from (8, 8) to
                    // (width-16, height-16) of that bitmap.
                    setBounds(8, 8, canvas.width - (8*2), canvas.height - (8*2))
                    draw(canvas)
                }
            } else {
                (this as? BitmapDrawable)?.bitmap
            }
        } catch (e: OutOfMemoryError) {
            // Running out of memory gives null, which makes onDraw return without drawing.
            return null
        }
        return result
    }

    fun circleCrop(bitmap: Bitmap, size: Int) : Bitmap {
        val correct: Bitmap = if (bitmap.width != size || bitmap.height != size) {
            // Scales so the shorter side equals size: a 200x100 bitmap with size 50 gives factor 2
            // and a 100x50 result.
            val coffset = bitmap.width.coerceAtMost(bitmap.height) / size.toFloat()
            val cw = (bitmap.width / coffset).toInt()
            val ch = (bitmap.height / coffset).toInt()
            Bitmap.createScaledBitmap(bitmap, cw, ch, false)
        } else {
            bitmap
        }

        // Create a new Bitmap with ARGB_8888 configuration
        val output: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // Source and destination area of the bitmap
        val rect = Rect(0, 0, size, size)

        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        // SRC_IN keeps bitmap pixels only where the disc was painted, and using rect as the source
        // takes the top-left size x size square of the scaled bitmap.
        canvas.drawBitmap(correct, rect, rect, paint)

        return output
    }

    override fun onDraw(canvas: Canvas) {
        val d: Drawable = drawable ?: return  // Get the drawable from the ImageView
        if (width == 0 || height == 0) {
            return  // Nothing to draw without a size
        }
        // Convert the drawable to a bitmap
        var bitmap: Bitmap = d.toBitmap() ?: return

        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val space = width.coerceAtMost(height)

        canvas.drawCircle(width / 2f,  height / 2f, space / 2f, paint)
        // Crops to 8 px less than the disc and draws it centred on the disc, leaving a 4 px
        // background ring.
        bitmap = circleCrop(bitmap, space-8)
        canvas.drawBitmap(bitmap, (width - space) / 2f + 4f, (height - space) / 2f + 4f, null)
    }
}
