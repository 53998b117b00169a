/*
 * Draws a divider line at the bottom edge of each visible row whose adapter view type is 1. The
 * drawable and its start inset are loaded once, from the defaultBorder dimension. Nothing is drawn
 * when the drawable is missing or the list has no adapter. Each line spans from the start padding
 * plus the inset to the end padding.
 */
package app.cloud.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.melrolix.directbox.R

class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    @JvmField
    val divider: Drawable?
    @JvmField
    val insetStart: Int

    init {
        this.divider =
            ResourcesCompat.getDrawable(context.resources, R.drawable.recycler_divider_vertical, context.theme)
        this.insetStart = context.resources.getDimension(R.dimen.defaultBorder).toInt()
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter
        if (this.divider != null && adapter != null) {
            val end = parent.width - parent.paddingEnd
            // The last visible child is skipped. With 5 children on screen, only indices 0 to 3
            // can get a divider.
            val count = parent.childCount - 1
            for (i in 0..<count) {
                val child: View = parent.getChildAt(i)
                // Only items of view type 1 get a divider
                if (adapter.getItemViewType(parent.getChildAdapterPosition(child)) == 1) {
                    // Places the line inside the child's bottom edge, one intrinsic height tall,
                    // so it never overlaps the next row.
                    this.divider.setBounds(
                        parent.paddingStart + this.insetStart,
                        child.bottom - this.divider.intrinsicHeight,
                        end,
                        child.bottom
                    )
                    this.divider.draw(canvas)
                }
            }
        }
    }
}
