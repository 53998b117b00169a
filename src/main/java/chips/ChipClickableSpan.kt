package chips

import android.text.style.ClickableSpan
import android.view.View

/**
 * A recipient chip in a text field that reacts to a tap (onClick) and to holding it
 * (onLongClick); SpanClickMovementMethod tells the two apart.
 */
abstract class ChipClickableSpan : ClickableSpan() {
    /**
     * Called in place of onClick when the chip is held rather than tapped.
     */
    abstract fun onLongClick(widget: View)
}
