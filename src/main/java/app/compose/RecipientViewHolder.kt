package app.compose

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.core.FileIconHelper
import app.recycler.StatefulViewHolder
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient

/**
 * One row of the recipient suggestions under a recipient field: the name (or the address when
 * there is none) above the address. A tap hands the recipient to the delegate; the row at the
 * adapter's selected position, the one key navigation is on, is highlighted.
 */
class RecipientViewHolder(
    private val context: Context,
    private val delegate: RecipientSuggestionAdapter.RecipientClickListener?,
    itemView: View,
    private val iconHelper: FileIconHelper
) : StatefulViewHolder(itemView), View.OnClickListener {

    private val titleView: TextView? = itemView.findViewById(R.id.lbl_title)
    private val labelView: TextView? = itemView.findViewById(R.id.lbl_label)
    private val iconView: ImageView? = itemView.findViewById(R.id.icon_view)

    fun bind(recipient: XwMessageRecipient?, position: Int, selectedPosition: Int, query: String?, resources: Resources) {
        // bindState runs before the null check, so it is also called for a null recipient.
        bindState(recipient, position, selectedPosition, resources)
        if (recipient == null) {
            return
        }
        itemView.setOnClickListener(this)
        val name = recipient.getName()
        // An empty name puts the address in both lines.
        titleView?.text = if (name.isEmpty()) recipient.getAddress() else name
        labelView?.text = recipient.getAddress()
        // Only the row at the selected position, the one key navigation is on, is highlighted. All
        // others are cleared.
        itemView.isSelected = position == selectedPosition
    }

    override fun onClick(view: View) {
        // Taps are ignored when the saved state holds no recipient.
        val recipient = savedState as? XwMessageRecipient ?: return
        // During a removal animation this can be RecyclerView.NO_POSITION (-1). It is passed on as
        // is.
        delegate?.onRecipientClick(recipient, view, absoluteAdapterPosition)
    }
}
