/*
 * Image span for a recipient chip that keeps its contact and its start and end offsets in the
 * text.
 */
package app.ui3

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient

import java.util.Objects

class RecipientChipSpan(d: Drawable, val contact: XwMessageRecipient, var start: Int, var end: Int): ImageSpan(d) {

    /**
     * Equality looks only at start and end, so two spans over the same range are equal even with
     * different contacts.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is RecipientChipSpan) {
            false
        } else {
            start == other.start && end == other.end
        }
    }

    /**
     * The hash follows start and end, as equals does, so changing either changes the hash.
     */
    override fun hashCode(): Int {
        return Objects.hash(*arrayOf<Any>(start, end))
    }

    override fun toString(): String {
        return "XwRecipientSpan{contact=$contact, start=$start, end=$end}"
    }

}
