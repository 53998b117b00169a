/*
 * Drag shadow that draws a given drawable at its intrinsic size, with the touch point at its
 * centre.
 */
package app.ui3

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View

class ChipDragShadowBuilder(view: View, var shadow: Drawable): View.DragShadowBuilder(view) {

    override fun onDrawShadow(canvas: Canvas) {
        shadow.draw(canvas)
    }

    override fun onProvideShadowMetrics(size: Point, touch: Point) {
        val width: Int = shadow.intrinsicWidth
        val height: Int = shadow.intrinsicHeight

        shadow.setBounds(0, 0, width, height)
        size.set(width, height)
        // A 120 by 40 drawable puts the touch point at (60, 20).
        touch.set(width / 2, height / 2)
    }

}
