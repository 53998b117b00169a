/*
 * Clips the image to a rectangle with rounded corners: setCornerMode picks which corners are
 * rounded, and onDraw clips the canvas to that shape before the image draws. Drawing stays
 * unclipped until setCornerMode or a size change creates clipPath.
 */
package de.almelor.project.android.xworks.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.melrolix.directbox.R

class XwRoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(
    context, attrs, defStyleAttr

) {
    private lateinit var clipPath: Path
    private lateinit var rect: RectF
    private var cornerRadius = 22.0f
    private var radii = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.XwRoundedImageView, 0, 0)
        // The cornerRadius dimen is the fallback when the layout sets no value.
        cornerRadius = context.resources.getDimension(R.dimen.cornerRadius)

        try {
            cornerRadius = a.getDimension(0, cornerRadius)
        } finally {
            a.recycle()
        }
    }

    fun setCornerMode(mode: Int) {
        clipPath = Path()
        rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        radii = when(mode) {
            // Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs, so mode 1
            // rounds only the top two corners.
            2 -> floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius)
            1 -> floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f)
            else -> floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (::clipPath.isInitialized) {
            clipPath.addRoundRect(rect, radii, Path.Direction.CW)
            canvas.clipPath(clipPath)
        }
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        clipPath = Path()
        // Radii are kept, so the chosen corner mode still applies at the new size.
        rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        super.onSizeChanged(w, h, oldw, oldh)
    }
}
