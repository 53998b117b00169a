/*
 * Shows recipient suggestions as a selectable list, binding each row to its recipient, the
 * adapter's selected position and the current query; clicks go to the given
 * RecipientClickListener.
 */
package app.compose

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.melrolix.directbox.R
import app.core.FileIconHelper
import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient
import app.recycler.SelectableListAdapter
import app.recycler.StatefulViewHolder

class RecipientSuggestionAdapter(
    context: Context,
    private val delegate: RecipientClickListener
) : SelectableListAdapter(context) {

    /**
     * One helper instance is shared by every view holder this adapter creates.
     */
    private val cache: FileIconHelper = FileIconHelper()
    /**
     * Null until setQuery is first called; each bind reads the value current at that time, so rows
     * already shown keep the old query until rebound.
     */
    private var query: String? = null

    fun getQuery(): String? = query

    fun setQuery(query: String) {
        this.query = query
    }

    override fun isSelectable(position: Int): Boolean {
        // Any index inside the list counts as selectable.
        return position >= 0 && position < itemCount
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StatefulViewHolder {
        return RecipientViewHolder(
            context,
            delegate,
            inflater.inflate(
                R.layout.list_item_mailbox_compose_recipient_suggestion_item,
                viewGroup,
                false
            ),
            cache
        )
    }

    override fun onBindItem(holder: StatefulViewHolder, position: Int) {
        (holder as RecipientViewHolder).bind(
            getItem(position) as XwMessageRecipient,
            position,
            selectedPosition,
            query,
            context.resources
        )
    }

    interface RecipientClickListener {
        fun onRecipientClick(
            recipient: XwMessageRecipient,
            view: View,
            position: Int
        )
    }

}
