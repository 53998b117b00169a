package de.almelor.project.android.xworks.components.message.compose.view

import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText

import app.ui3.ChipDragShadowBuilder
import app.ui3.RecipientChipSpan
import chips.ChipClickableSpan

import com.melrolix.directbox.R

import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient
import de.almelor.project.android.xworks.components.message.cache.XwRecipient

import kotlin.math.max
import kotlin.math.min

/**
 * Recipient field of the compose screen. Each recipient is a chip: the text "address, " covered by
 * a RecipientChipSpan that draws it and a ChipClickableSpan that reacts to tap and hold. The text
 * after the last chip is the query being typed; a comma, semicolon or the done action turns it
 * into a chip. Holding a chip drags it to another recipient field.
 */
class XwComposeRecipientEditText : AppCompatEditText, TextWatcher {

    /**
     * Set by the row holding the field; the field asks it for recipients and tells it about
     * changes.
     */
    interface RecipientEditTextDelegate {
        /** Asked before a typed recipient becomes a chip; false keeps it out. */
        fun shouldAcceptRecipient(recipient: XwMessageRecipient): Boolean

        /** A chip of this field is being dragged. */
        fun onRecipientEditorReady(field: XwComposeRecipientEditText)

        /** Delete was pressed in an empty field. */
        fun onDeleteRequested()

        /** The query typed after the last chip changed. */
        fun onTrimmedQuery(query: String?)

        /** The chips changed: every recipient of the field, and the index of the changed one. */
        fun onContactsAdded(recipients: List<XwMessageRecipient>, position: Int)

        /** The row holding the field; no chip is drawn wider than it. */
        fun getItemContainer(): ViewGroup

        /** The recipient for a typed query, or null when there is none. */
        fun createRecipientFromQuery(query: String): XwMessageRecipient?
    }

    private var delegate: RecipientEditTextDelegate? = null

    /**
     * Set while the field changes its own text, so the watcher leaves those changes alone.
     */
    private var updating = false

    /**
     * The query last reported to the delegate; an unchanged query is not reported again.
     */
    private var lastQuery: String? = null

    /**
     * Chip count last reported to the delegate. A different count after an edit is reported as a
     * change.
     */
    private var chipCount = 0

    // ---------------------------------------------------------------- constructors
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The movement method passes taps and long presses on to the ChipClickableSpan of a chip.
        movementMethod = SpanClickMovementMethod.movementMethod
        addTextChangedListener(this)
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finishInput()
                true
            } else {
                false
            }
        }
    }

    fun setDelegate(delegate: RecipientEditTextDelegate?) {
        this.delegate = delegate
    }

    /**
     * Shows the recipients the message already has. The delegate is not told, since they come
     * from the message.
     */
    fun setInitialText(recipients: List<XwRecipient>) {
        for (recipient in recipients) {
            val contact = XwMessageRecipient()
            contact.setAddress(recipient.getAddress())
            contact.setFirstName(recipient.displayName)
            // A duplicate address, compared without case, is skipped.
            if (isNewRecipient(contact)) {
                insertChip(contact)
            }
        }
        // Set without telling the delegate, so the next edit does not report these chips as a
        // change.
        chipCount = getRecipients().size
    }

    fun getRecipients(): List<XwMessageRecipient> {
        val editable = text ?: return ArrayList()
        return getChips(editable).map { it.contact }
    }

    fun isNewRecipient(recipient: XwMessageRecipient): Boolean {
        return getRecipients().none { it.getAddress().equals(recipient.getAddress(), ignoreCase = true) }
    }

    /**
     * Replaces the typed query by a chip for recipient. A recipient already shown only clears the
     * query; with confirm set the delegate may still refuse it.
     */
    fun commitRecipient(recipient: XwMessageRecipient, confirm: Boolean) {
        val editable = text ?: return
        // Without confirm the delegate is not asked; with no delegate the recipient is accepted.
        if (!isNewRecipient(recipient) || (confirm && delegate?.shouldAcceptRecipient(recipient) == false)) {
            // Set so that afterTextChanged leaves this deletion alone.
            updating = true
            editable.delete(getQueryStart(editable), editable.length)
            updating = false
            reportQuery()
            return
        }
        insertChip(recipient)
        // The new chip is the last one, so its index is size - 1.
        notifyRecipients(getRecipients().size - 1)
        reportQuery()
    }

    /**
     * Removes every chip of recipient's address; returns true when there was one.
     */
    fun removeChipsFor(recipient: XwMessageRecipient): Boolean {
        val editable = text ?: return false
        var position = -1
        updating = true
        val chips = getChips(editable)
        // Walked from the end, so position ends as the lowest removed index.
        for (index in chips.indices.reversed()) {
            if (chips[index].contact.getAddress().equals(recipient.getAddress(), ignoreCase = true)) {
                removeChip(editable, chips[index])
                position = index
            }
        }
        updating = false
        if (position < 0) {
            return false
        }
        notifyRecipients(position)
        return true
    }

    /**
     * Turns the typed query into a chip, e.g. before the message is sent or saved.
     */
    fun finishInput() {
        val editable = text ?: return
        val query = editable.substring(getQueryStart(editable)).trim()
        if (query.isEmpty()) {
            return
        }
        // Without a delegate, or when no recipient is found, the query stays as typed.
        val recipient = delegate?.createRecipientFromQuery(query) ?: return
        commitRecipient(recipient, true)
    }

    /**
     * Called when the suggestions for the query were closed from outside; the next change of the
     * query is reported even when it gives the same text again.
     */
    fun resetDropDown() {
        lastQuery = null
    }

    /**
     * The chip movement method drops the cursor when the field takes focus; it is put back at the
     * end, where the query is typed.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        val editable = text
        // selectionStart below 0 means there is no cursor.
        if (focused && editable != null && selectionStart < 0) {
            Selection.setSelection(editable, editable.length)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only an empty field reports the delete; the key still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0) {
            delegate?.onDeleteRequested()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * A chip whose text was cut into is removed as a whole; a comma or semicolon typed after the
     * query commits it.
     */
    override fun afterTextChanged(editable: Editable) {
        if (updating) {
            return
        }
        updating = true
        var position = -1
        val chips = getChips(editable)
        for (index in chips.indices.reversed()) {
            val chip = chips[index]
            val start = editable.getSpanStart(chip)
            val end = editable.getSpanEnd(chip)
            if (end - start != chip.end - chip.start) {
                removeChip(editable, chip)
                position = index
            } else {
                chip.start = start
                chip.end = end
            }
        }
        updating = false
        val count = getChips(editable).size
        // A chip whose whole text was deleted loses its span and shows only as a smaller count.
        // The count is then given as the position.
        if (position >= 0 || count != chipCount) {
            notifyRecipients(if (position >= 0) position else count)
        }
        val query = editable.substring(getQueryStart(editable))
        if (query.endsWith(",") || query.endsWith(";")) {
            // The separator is dropped. An empty address is not committed and stays in the query.
            val address = query.substring(0, query.length - 1).trim()
            if (address.isNotEmpty()) {
                val recipient = delegate?.createRecipientFromQuery(address)
                if (recipient != null) {
                    commitRecipient(recipient, true)
                    // commitRecipient reports the query itself.
                    return
                }
            }
        }
        reportQuery()
    }

    private fun reportQuery() {
        val editable = text ?: return
        val query = editable.substring(getQueryStart(editable))
        if (query == lastQuery) {
            return
        }
        lastQuery = query
        delegate?.onTrimmedQuery(query)
    }

    private fun notifyRecipients(position: Int) {
        val recipients = getRecipients()
        chipCount = recipients.size
        delegate?.onContactsAdded(recipients, position)
    }

    private fun getChips(editable: Spanned): List<RecipientChipSpan> {
        return editable.getSpans(0, editable.length, RecipientChipSpan::class.java)
            .sortedBy { editable.getSpanStart(it) }
    }

    private fun getQueryStart(editable: Spanned): Int {
        // The query starts after the last chip, or at 0 when there is none.
        return getChips(editable).maxOfOrNull { editable.getSpanEnd(it) } ?: 0
    }

    /**
     * The chip takes the place of the typed query at the end of the text.
     */
    private fun insertChip(recipient: XwMessageRecipient) {
        val editable = text ?: return
        updating = true
        val start = getQueryStart(editable)
        val token = recipient.getAddress() + ", "
        // The query typed so far is replaced by the chip text.
        editable.replace(start, editable.length, token)
        val end = start + token.length
        val chip = RecipientChipSpan(createChip(recipient), recipient, start, end)
        // With EXCLUSIVE_EXCLUSIVE, text typed at either edge of the chip stays outside it, so it
        // becomes part of the query.
        editable.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        editable.setSpan(object : ChipClickableSpan() {
            override fun onClick(widget: View) {
                // A tapped chip is selected, so delete removes it.
                val chipStart = editable.getSpanStart(chip)
                // The start is -1 once the chip has been removed.
                if (chipStart >= 0) {
                    Selection.setSelection(editable, chipStart, editable.getSpanEnd(chip))
                }
            }

            override fun onLongClick(widget: View) {
                startChipDrag(chip)
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(editable, editable.length)
        updating = false
    }

    private fun removeChip(editable: Editable, chip: RecipientChipSpan) {
        val start = editable.getSpanStart(chip)
        val end = editable.getSpanEnd(chip)
        // Both spans of the chip go first, then its text.
        for (span in editable.getSpans(start, end, ChipClickableSpan::class.java)) {
            editable.removeSpan(span)
        }
        editable.removeSpan(chip)
        // A span that is no longer attached gives -1, and then there is no text to delete.
        if (start in 0..end) {
            editable.delete(start, end)
        }
    }

    /**
     * The dragged text is "Name <address>", the form the drop target parses.
     */
    private fun startChipDrag(chip: RecipientChipSpan) {
        // startDragAndDrop exists from API 24 (N). Older versions do not drag chips.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return
        }
        val contact = chip.contact
        val name = contact.getName()
        val label = if (name.isEmpty()) contact.getAddress() else "$name <${contact.getAddress()}>"
        // The delegate is told before the drag starts.
        delegate?.onRecipientEditorReady(this)
        startDragAndDrop(
            ClipData.newPlainText(contact.getAddress(), label),
            ChipDragShadowBuilder(this, createChip(contact)),
            null,
            0
        )
    }

    /**
     * Draws the recipient's name, or its address when it has none, on a rounded background one
     * line high.
     */
    private fun createChip(recipient: XwMessageRecipient): Drawable {
        val name = recipient.getName()
        val label = if (name.isEmpty()) recipient.getAddress() ?: "" else name
        val textPaint = TextPaint(paint)
        textPaint.color = currentTextColor
        // For example, a line height of 48 px gives 16 px padding.
        val padding = lineHeight / 3
        // Before the row is laid out its width is 0, and the screen width is the limit.
        val maxWidth = delegate?.getItemContainer()?.width?.takeIf { it > 0 }
            ?: width.takeIf { it > 0 }
            ?: resources.displayMetrics.widthPixels
        // Room is left for three paddings: one on each side of the text and the gap after the
        // chip.
        val shown = TextUtils.ellipsize(label, textPaint, (maxWidth - 3 * padding).toFloat(), TextUtils.TruncateAt.END)
        val height = max(lineHeight, 1)
        val chipWidth = min(textPaint.measureText(shown, 0, shown.length).toInt() + 2 * padding, maxWidth)
        // The bitmap is one padding wider than the rounded chip, leaving a clear gap before the
        // next chip. It is at least 1 px wide, since createBitmap throws on 0.
        val bitmap = Bitmap.createBitmap(max(chipWidth + padding, 1), height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint(Paint.ANTI_ALIAS_FLAG)
        background.color = resources.getColor(R.color.colorBackgroundSelected, context.theme)
        canvas.drawRoundRect(RectF(0f, 0f, chipWidth.toFloat(), height.toFloat()), height / 2f, height / 2f, background)
        // Centres the text vertically: ascent is negative, so this lowers the baseline by half the
        // glyph height.
        val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(shown, 0, shown.length, padding.toFloat(), baseline, textPaint)
        val drawable = BitmapDrawable(resources, bitmap)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        return drawable
    }
}
