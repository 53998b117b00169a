/*
 * Shows a contact avatar: with a drawable set it draws as XwCircularImageView, and otherwise it
 * fills the disc with a colour picked from the initial and centres that letter on it. Setting text
 * recomputes the initial with extractInitials and calls invalidate, which measures the letter for
 * onDraw. createAvatar renders the same letter disc into a new bitmap, outside any view.
 */
package de.almelor.project.android.xworks.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.core.content.res.ResourcesCompat
import app.auth2.SessionManager
import com.melrolix.directbox.R
import kotlin.math.max

class XwContactImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : XwCircularImageView(
    context, attrs, defStyleAttr

) {
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = context.resources.getColor(R.color.colorBackground, context.theme)
        typeface = ResourcesCompat.getFont(context, R.font.app_font)
        textSize = context.resources.getDimension(R.dimen.textSizeXLarge)
        textAlign = Paint.Align.LEFT
    }
    private var initials: String = "-"
    private var textBounds: Rect? = null
    var text: String? = "-"
        set(value) {
            // The initial is set before invalidate runs, so the measured bounds match the new
            // letter.
            initials = extractInitials(context, value)
            field = value
            invalidate()
        }

    /**
     * Measures the initials for onDraw, then redraws.
     */
    override fun invalidate() {
        // ImageView's constructor invalidates before the fields above are set.
        @Suppress("SENSELESS_COMPARISON")
        if (initials == null) {
            super.invalidate()
            return
        }
        textBounds = Rect()
        textPaint.getTextBounds(initials, 0, initials.length, textBounds!!)
        super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The letter disc replaces the image only when there is no drawable and the size is
        // non-zero.
        if (drawable != null || width <= 0 || height <= 0) {
            super.onDraw(canvas)
        } else {
            val space = width.coerceAtMost(height)

            paint.color = pickColor(context, initials)
            canvas.drawCircle(width / 2f, height / 2f, space / 2f, paint)
            // Subtracting the bounds' centre puts the glyph's visual centre on the view centre,
            // because bounds are measured from the left-aligned baseline origin.
            textBounds?.let { bounds ->
                canvas.drawText(
                    initials,
                    (width / 2f) - bounds.centerX(),
                    (height / 2f) - bounds.centerY(),
                    textPaint
                )
            }
        }
    }

    companion object {
        const val DEFAULT_PADDING = 8

        /**
         * Uses the same paints and layout as onDraw on a new ARGB_8888 bitmap, and pickColor
         * replaces the gray set on paint.
         */
        fun createAvatar(context: Context, width: Int, height: Int, text: String) : Bitmap {
            val initials = extractInitials(context, text)
            val paint = Paint().apply {
                isAntiAlias = true
                color = context.resources.getColor(R.color.colorGray, context.theme)
            }
            val textPaint = Paint().apply {
                isAntiAlias = true
                color = context.resources.getColor(R.color.colorBackground, context.theme)
                typeface = ResourcesCompat.getFont(context, R.font.app_font)
                textSize = context.resources.getDimension(R.dimen.textSizeXLarge)
                textAlign = Paint.Align.LEFT
            }
            val textBounds = Rect()
            textPaint.getTextBounds(initials, 0, initials.length, textBounds)


            val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val space = width.coerceAtMost(height)

            paint.color = pickColor(context, initials)
            canvas.drawCircle(width / 2f, height / 2f, space / 2f, paint)

            canvas.drawText(
                initials,
                (width / 2f) - textBounds.centerX(),
                (height / 2f) - textBounds.centerY(),
                textPaint
            )

            return bitmap
        }

        fun pickColor(context: Context, letter: String) : Int {
            // These two brands always get light gray, whatever the letter.
            if (SessionManager.isBrand("topfarmplan") || SessionManager.isBrand("vodafone")) {
                return context.resources.getColor(R.color.colorGrayLight, context.theme)
            }

            val table = "abcdefghijklmnopqrstuvwxyz"

            val ix = table.indexOf(letter, 0, true).toDouble()
            // Letters fall into groups of six: "m" has index 12 and pos 2.0, so it gives c[2]. "y"
            // (24) gives pos 4 and falls back to light gray, as does any string not found in the
            // table.
            val pos = max(ix, 0.0) / 6

            // alphabetColors needs at least four entries, for pos 0 to 3.
            val c = context.resources.getIntArray(R.array.alphabetColors)

            return if (ix < 0 || pos.toInt() > 3) {
                context.resources.getColor(R.color.colorGrayLight, context.theme)
            } else {
                c[pos.toInt()]
            }
        }

        fun extractInitials(context: Context, name: String?) : String {

            // Takes the first character of the first space-separated word, uppercased: "  anna
            // berg" gives "A". A blank name leaves no word and gives "-", and a null name uses the
            // STR_Unknown text.
            val initials = (name ?: context.getString(R.string.STR_Unknown))
                .trim { it <= ' ' }
                .split(" ".toRegex())
                .dropLastWhile { it.isEmpty() }
                .firstOrNull() ?: "-"

            return initials[0].uppercaseChar().toString()
        }
    }
}
