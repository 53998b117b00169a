/*
 * Provides a horizontally scrolling strip whose single horizontal LinearLayout holds the toolbar
 * content. The layout is built during init, so it is ready to take children as soon as the view is
 * constructed.
 */
package de.almelor.project.android.xworks.view.richtext

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.melrolix.directbox.R

class MkRichEditTextToolbar(context: Context, attrs: AttributeSet?): HorizontalScrollView(context, attrs) {

    lateinit var layout: LinearLayout

    fun clear() {
    }

    init {
        setupLayout(attrs)
    }

    fun setupLayout(attrs: AttributeSet?) {
        // The spacing dimension is truncated to whole pixels and used on all four sides.
        val padding = context.resources.getDimension(R.dimen.smallElementSpacing).toInt()

        layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.colorBackground, context.theme))
            setPadding(padding, padding, padding, padding)
        }
        // The inner layout wraps its width so the scroll view can scroll when the content is wider
        // than the screen, and it fills the height.
        addView(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
