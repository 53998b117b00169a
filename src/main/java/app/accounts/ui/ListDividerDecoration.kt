/*
 * Draws divider lines over a RecyclerView's visible rows after they are drawn, picking each line's
 * position and left edge from the adapter's item view type. The drawable and inset are resolved
 * once in init. onDrawOver skips drawing entirely when either the drawable or the adapter is
 * missing.
 */
package app.accounts.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.melrolix.directbox.R

class ListDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable?
    private val leftInset: Int

    init {
        this.divider = ResourcesCompat.getDrawable(
            context.getResources(), R.drawable.recycler_divider_vertical, context.getTheme()
        )
        // Left inset in pixels, applied only to dividers under view type 2 rows.
        this.leftInset = context.getResources().getDimension(R.dimen.defaultBorder).toInt()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter: RecyclerView.Adapter<*>? = parent.getAdapter()
        if (null == divider || null == adapter) return

        var position: Int
        var adapterItemType: Int
        var left: Int
        var top: Int
        var bottom: Int
        val right: Int = parent.getWidth() - parent.getPaddingEnd()
        val childCount: Int = parent.getChildCount()

        for (i in 0..<childCount) {
            val child: View = parent.getChildAt(i)
            position = parent.getChildAdapterPosition(child)
            adapterItemType = adapter.getItemViewType(position)
            // Type 2 rows get a divider under them, except the first visible child; type 3 rows
            // get a full-width one at their top; other types get none.
            if (adapterItemType == 2 && i != 0 || adapterItemType == 3) {
                // Compute position
                if (adapterItemType == 3) {
                    top = child.getTop()
                    val layoutParams: RecyclerView.LayoutParams =
                        child.getLayoutParams() as RecyclerView.LayoutParams
                    top -= layoutParams.bottomMargin
                    left = parent.getPaddingStart() //Full Width
                } else {
                    top = child.getBottom()
                    val layoutParams: RecyclerView.LayoutParams =
                        child.getLayoutParams() as RecyclerView.LayoutParams
                    top -= layoutParams.bottomMargin
                    left = parent.getPaddingStart() + this.leftInset // Inset
                }
                // Height comes from the drawable: with a child bottom of 200, no bottom margin and
                // a 1px divider, the bounds run from 200 to 201.
                bottom = top + divider.getIntrinsicHeight()
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }
}
