/*
 * Lists a message's attachments and keeps, per local file path, a record of which ones are
 * currently downloading. Each AttachmentViewHolder reads and changes that record through the
 * SelectionListener calls this adapter implements. The holder marks a path when it starts a
 * download and unmarks it on failure or completion, so a rebound row does not start a second
 * download of the same file. Holders are bound in onBindItem and recycled when detached, and
 * clicks are passed to the optional OnItemClickListener.
 */
package mailbox.detail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.FileIconHelper
import app.recycler.BaseSelectableAdapter
import app.recycler.StatefulViewHolder
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import java.util.HashSet

class AttachmentAdapter(
    context: Context,
    private val listener: OnItemClickListener?
) : BaseSelectableAdapter<XwMessageAttachment>(context), AttachmentViewHolder.SelectionListener
{
    companion object

    interface OnItemClickListener {
        fun onItemClick(view: View, item: XwMessageAttachment?, position: Int)
    }

    internal val resourceHandler = FileIconHelper()
    // Keyed by localPath, so two attachments with the same path share one state. Adding a path
    // twice or removing an absent one changes nothing.
    internal val selectedPaths = HashSet<String>()

    override fun setItemSelected(itemView: View, item: XwMessageAttachment, position: Int, selected: Boolean)
    {
        val path = item.localPath

        if (selected) {
            selectedPaths.add(path)
        }
        else {
            selectedPaths.remove(path)
        }
    }

    override fun isItemSelected(itemView: View, item: XwMessageAttachment, position: Int): Boolean {
        return selectedPaths.contains(item.localPath)
    }

    fun isAttachmentSelected(item: XwMessageAttachment): Boolean {
        return selectedPaths.contains(item.localPath)
    }

    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a file of exactly that size is refused.
    override fun isSizeAllowed(item: XwMessageAttachment): Boolean {
        // Don't download files of 5 MB or more
        return (item.size < 5 * 1024 * 1024)
    }

    override fun getItemId(position: Int): Long
    {
        // A row without an item gets a fresh id from newStableId instead of an attachment id.
        val item = getItem(position) as XwMessageAttachment? ?: return newStableId()
        return item.id
    }

    override fun getItemViewType(position: Int): Int
    {
        // Every present item uses view type 0; only a missing item defers to the base class.
        val item = getItem(position) ?: return super.getItemViewType(position)
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatefulViewHolder
    {
        val view = inflater.inflate(R.layout.list_item_mailbox_attachment, parent, false)
        return AttachmentViewHolder(context, resourceHandler, viewType, view, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindItem(holder as StatefulViewHolder, position)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // The cast in unbindHolder throws for any holder not created by onCreateViewHolder.
        unbindHolder(holder as StatefulViewHolder)
    }

    override fun onBindItem(holder: StatefulViewHolder, position: Int) {
        val item = getItem(position) as XwMessageAttachment?
        val recyclableHolder = holder as AttachmentViewHolder // Requires our custom implementation
        recyclableHolder.bind(item, position, context.resources)
    }

    fun unbindHolder(holder: StatefulViewHolder) {
        val recyclableHolder = holder as AttachmentViewHolder // Requires our custom implementation
        recyclableHolder.recycle()
        super.onViewDetachedFromWindow(holder)
    }

    override fun onItemClicked(itemView: View, item: XwMessageAttachment?, position: Int)
    {
        listener?.onItemClick(itemView, item, position)
    }

    override fun resetState()
    {
        super.resetState() // Don't break the hierarchy and ensure this is called before resetting this value
        initialized = false
    }
}
