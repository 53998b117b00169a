/*
 * Quote span that reserves a 45-pixel leading margin and fills a thin gray bar inside it, 30
 * pixels from the margin's start.
 */
package de.almelor.project.android.xworks.view.richtext.spans

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.style.QuoteSpan

class MkQuoteSpan : QuoteSpan() {

    companion object {

    }

    override fun getLeadingMargin(first: Boolean): Int {
        return 45
    }

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int,
        top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int,
        first: Boolean, layout: Layout
    ) {

        // Undone at the end so later drawing on this canvas isn't offset.
        c.translate(30F, 0F);
        val oldStyle = p.style
        val oldColor = p.color

        p.style = Paint.Style.FILL
        p.color = Color.GRAY
        // Width is dir * 2 + 5, so 7 pixels for left-to-right text (dir 1) and 3 for right-to-left
        // (dir -1).
        c.drawRect(x.toFloat(), top.toFloat(), (x + dir * 2 + 5).toFloat(), bottom.toFloat(), p)

        // The paint is shared with text drawing, so its style and color are put back.
        p.style = oldStyle
        p.color = oldColor
        c.translate(-30F, 0F);
    }
}
