/*
 * Handles touches on ChipClickableSpan spans inside a TextView. A quick tap calls the span's
 * onClick when the finger lifts, and holding for a second calls onLongClick instead. Touches
 * outside a chip go to LinkMovementMethod. One shared instance, built lazily, keeps a main-looper
 * Handler for the pending long-press and a longPressed flag that suppresses the click after a
 * long-press has fired. That state belongs to the instance, so every TextView using it shares it.
 */
package de.almelor.project.android.xworks.components.message.compose.view

import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.view.MotionEvent
import android.widget.TextView

import chips.ChipClickableSpan

class SpanClickMovementMethod : LinkMovementMethod() {

    /**
     * Only the movementMethod getter sets this; an instance built with the constructor keeps it
     * null, so every handler?. call is skipped and no long-press is ever scheduled.
     */
    private var handler: Handler? = null
    /**
     * Set by the delayed long-press callback and cleared on each release, so one release after a
     * long-press skips onClick.
     */
    private var longPressed = false

    companion object {
        private var sInstance: SpanClickMovementMethod? = null

        /**
         * The first call creates the instance and attaches the handler; later calls return that
         * same object.
         */
        val movementMethod: MovementMethod?
            get() {
                if (sInstance == null) {
                    sInstance = SpanClickMovementMethod()
                    sInstance?.handler = Handler(Looper.getMainLooper())
                }
                return sInstance
            }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        // A cancelled gesture drops the pending long-press so it cannot fire after the touch is
        // gone.
        if (action == MotionEvent.ACTION_CANCEL) handler?.removeCallbacksAndMessages(null)

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Moves the touch from view coordinates into layout coordinates: a touch at x=50 with
            // 10 px left padding and no scroll becomes x=40.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // A zero-length range returns the spans that cover the character under the touch.
            val link = buffer.getSpans(off, off, ChipClickableSpan::class.java)

            if (link.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    // Releasing before the 1000 ms delay removes the long-press callback, so only
                    // onClick runs.
                    handler?.removeCallbacksAndMessages(null)
                    if (!longPressed) {
                        link[0].onClick(widget)
                    }
                    longPressed = false
                } else {
                    // Selecting the span's range highlights the chip while it is held.
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]))
                    // holding the span for a second triggers its long-press action instead of a click
                    handler?.postDelayed({
                        link[0].onLongClick(widget)
                        longPressed = true
                    }, 1000)
                }
                // Consuming the event keeps LinkMovementMethod from handling this chip touch as
                // well.
                return true
            }
        }
        // A release outside any chip still clears the pending long-press and the flag, so they do
        // not carry into the next gesture.
        if (action == MotionEvent.ACTION_UP) {
            handler?.removeCallbacksAndMessages(null)
            longPressed = false
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
