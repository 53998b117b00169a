/*
 * Backs the compose screen's list: one mutable list of typed rows whose view type picks the
 * layout. Attachment rows are kept as the last rows and mirrored by a separate attachment list,
 * which bindHolder uses to give each such row its attachment. updateRecipients inserts, updates or
 * removes the suggestion row just below a recipient field and tracks it as the selected row. The
 * plain add, insert and remove methods do not notify the RecyclerView, so callers must do that.
 */
package app.compose

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melrolix.directbox.R
import mail.compose.ComposeItem
import app.compose2.MessageComposer
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient

class ComposeAdapter(
    private val context: Context,
    private val delegate: ComposeRecipientViewHolder.ComposeCallbacks,
    private var handler: MessageComposer,
    private val items: MutableList<ComposeItem>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnKeyListener {

    /**
     * NO_POSITION (-1) means no row is selected; the checks below test for any negative value.
     */
    private var selectedPosition: Int = RecyclerView.NO_POSITION
    /**
     * Set by showLoadingMore and passed to every bind; nothing in this class sets it back to
     * false.
     */
    private var loadingMore: Boolean = false
    /**
     * Must be set through setAttachments before bindHolder, addAttachment or the remove methods
     * touch it, or the lateinit access throws.
     */
    private lateinit var attachmentList: MutableList<XwMessageAttachment>

    override fun getItemId(pos: Int): Long {
        val itemType: Int = getItemViewType(pos)
        // attachment items (type 50) share a type, so the position keeps their ids apart
        return when(itemType != 50) {
            true -> itemType.toLong()
            false -> (pos + itemType).toLong()
        }
    }

    override fun getItemViewType(pos: Int): Int = getItem(pos).type

    override fun getItemCount(): Int = items.size

    fun getItem(pos: Int): ComposeItem = items[pos]

    init {
        setHasStableIds(true)
    }

    fun addItem(item: ComposeItem) {
        items.add(item)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.setOnKeyListener(this)
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    fun insertItem(item: ComposeItem, position: Int) {
        items.add(position, item)
    }

    /**
     * Guarded by loadingMore so this adds at most one type 20 row after pos; the row at pos is
     * also refreshed so it redraws with the new flag.
     */
    fun showLoadingMore(pos: Int) {
        if (loadingMore) {
            return
        }
        loadingMore = true
        handler.quoted = true
        items.add(pos + 1, ComposeItem(20))
        notifyItemChanged(pos)
        notifyItemInserted(pos + 1)
    }

    fun refreshSelected() {
        if (selectedPosition < 0) {
            return
        }
        notifyItemChanged(selectedPosition)
    }

    fun getSelectedRecipient(): XwMessageRecipient? {
        if (selectedPosition < 0) {
            return null
        }
        // Unchecked cast: the selected row's tag is expected to hold the recipient list set by
        // updateRecipients.
        val recipients = getItem(selectedPosition).tag as List<XwMessageRecipient>
        if (recipients.isEmpty()) {
            return null
        }
        return recipients[0]
    }

    fun setAttachments(attachments: MutableList<XwMessageAttachment>) {
        // Copies into a fresh list so later changes to the caller's list do not shift the
        // attachment rows.
        attachmentList = mutableListOf()
        attachmentList.addAll(attachments)
    }

    fun removeItem(pos: Int) {
        items.removeAt(pos)
    }

    fun replaceOrInsertItem(item: ComposeItem, pos: Int) {
        // If pos equals the size, the item is appended and then found at pos with its own type, so
        // it simply replaces itself.
        if (items.size - 1 < pos) {
            addItem(item)
        }
        if (items[pos].type == item.type) {
            items[pos] = item
        } else {
            items.add(pos, item)
        }
    }

    fun addAttachment(attachment: XwMessageAttachment): Boolean {
        return attachmentList.add(attachment)
    }

    fun removeAttachments() {
        // With 10 rows of which 3 are attachments, rows 7 to 9 are removed and the RecyclerView is
        // told about 3 rows from position 7.
        val pos = itemCount - attachmentList.size
        val attachmentListSize = attachmentList.size
        removeRange(pos, attachmentListSize)
        attachmentList.clear()
        notifyItemRangeRemoved(pos, attachmentListSize)
    }

    fun clearRecipientItem(pos: Int) {
        getItem(pos).apply {
            // Text and tag are cleared before removal, so the item no longer holds the recipient
            // list.
            this.text = null
            this.tag = null
        }
        items.removeAt(pos)
        notifyItemRemoved(pos)
        selectedPosition = RecyclerView.NO_POSITION
    }

    fun removeAttachment(attachment: XwMessageAttachment): Boolean {
        return attachmentList.remove(attachment)
    }

    /**
     * The attachments that have a row, in row order.
     */
    fun getAttachments(): List<XwMessageAttachment> = attachmentList

    /**
     * Handles typing in the recipient field at position with view type type; its suggestion row is
     * expected at position + 1 with type + 1, so a field of type 18 at row 3 pairs with type 19 at
     * row 4.
     */
    fun updateRecipients(itemView: View, position: Int, type: Int, str: String?, recipients: MutableList<XwMessageRecipient>) {
        val newPosition = position + 1
        val newType = type + 1
        var recipient: XwMessageRecipient
        // When nothing matches but text was typed, a single placeholder recipient with the typed
        // address and the add-recipient label is offered instead.
        if (recipients.isEmpty() && !str.isNullOrEmpty()) {
            recipient = XwMessageRecipient()
            recipient.setAddress(str)
            recipient.setFirstName(context.resources.getString(R.string.actionAddRecipient))
            recipients.add(recipient)
        }

        val equal = getItem(newPosition).type == newType
        if (str.isNullOrEmpty() || recipients.isEmpty()) {
            if (equal) {
                delegate?.onSearchUpdated(newPosition, newType, str)
                clearRecipientItem(newPosition)
            }
            return
        }
        val hasRecipients = !recipients.isEmpty()
        if (!equal && hasRecipients) {
            delegate?.onRecipientTextChanged(newPosition, newType, str)
            val item2 = ComposeItem(newType)
            item2.text = str
            item2.tag = recipients
            items.add(newPosition, item2)
            notifyItemInserted(newPosition)
            // The suggestion row becomes the selected row, so refreshSelected,
            // getSelectedRecipient and clearSelectedRecipient act on it.
            selectedPosition = newPosition
        } else if (equal && hasRecipients) {
            val item3 = getItem(newPosition)
            item3.text = str
            item3.tag = recipients
            notifyItemChanged(newPosition)
            selectedPosition = newPosition
        }
    }

    fun removeRange(pos: Int, size: Int) {
        val subList: MutableList<ComposeItem> = items.subList(pos, pos + size)
        items -= subList
    }

    fun clearSelectedRecipient(): Boolean {
        if (selectedPosition < 0) {
            return false
        }
        this.clearRecipientItem(selectedPosition)
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComposeRecipientViewHolder {
        return ComposeRecipientViewHolder(
            context = context,
            listener = delegate,
            itemView = when (viewType) {
                48 -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_message, parent, false)
                49 -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_message_ref, parent, false)
                0 -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_sender, parent, false)
                16, 18, 20 -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_recipient, parent, false)
                17, 19, 21 -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_recipient_suggestion, parent, false)
                32 -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_subject, parent, false)
                else -> LayoutInflater.from(parent.context).inflate(R.layout.list_item_mailbox_compose_attachment, parent, false)
            }
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as ComposeRecipientViewHolder, position)
    }

    fun bindHolder(holder: ComposeRecipientViewHolder, position: Int) {
        val item: ComposeItem = getItem(position)
        item.let {
            it.contact = handler
            // attachments occupy the last rows of the list
            val attachmentStart = items.size - attachmentList.size
            if (position >= attachmentStart) {
                // With 8 rows and 2 attachments, attachmentStart is 6, so row 7 gets
                // attachmentList[1].
                it.tag = attachmentList[position - attachmentStart]
            }
        }
        holder.bind(item, context.resources, loadingMore)
    }

    companion object
}
