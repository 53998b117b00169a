/*
 * Feeds ViewPager2 with one page per message, or a single loading page while the list is empty.
 * The messages list is the shared state: item count, view type, ids and fragments are all derived
 * from it, and updateMessages replaces it while dispatching DiffUtil results as granular
 * notifications. Item ids are message hash codes, so containsItem scans the current positions to
 * let the state adapter tell which saved fragments are still valid.
 */
package mailbox.detail

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.viewpager2.adapter.FragmentStateAdapter
import de.almelor.project.android.xworks.components.message.detail.model.XwMessageMetadata

/**
 * @param context Reference to the context
 */
class MessagePagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val showDetails: Boolean,
    private val initialPosition: Int,
    vararg initialData: XwMessageMetadata
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    val messages = mutableListOf<XwMessageMetadata>();

    init {
        messages.addAll(initialData)
    }

    override fun createFragment(position: Int): Fragment {
        // With one message opened at a nonzero initialPosition, page 0 still shows messages[0] but
        // tells the fragment its position is initialPosition, for example 5 rather than 0.
        return if (getItemViewType(position) == 0) {
            LoadingPageFragment.newInstance(showDetails, 0)
        } else {
            if (getMessageCount() == 1 && initialPosition > 0) {
                MessageContentFragment.newInstance(
                    showDetails,
                    initialPosition,
                    messages[0]
                )
            } else {
                MessageContentFragment.newInstance(
                    showDetails, position, messages[position]
                )
            }
        }
    }


    override fun getItemCount(): Int {
        // An empty list still reports one page, which getItemViewType marks as type 0 for the
        // loading fragment.
        return messages.size.coerceAtLeast(1)
    }


    override fun getItemId(position: Int): Long {
        // The loading page keeps the default position-based id, 0, while real pages use the
        // message hash code, so two messages with equal hashes get the same id.
        return if (messages.isEmpty() && position == 0) {
            super.getItemId(position)
        } else {
            messages[position].hashCode().toLong()
        }
    }

    override fun containsItem(itemId: Long): Boolean {
        return (0 until itemCount).any { getItemId(it) == itemId }
    }

    override fun getItemViewType(position: Int): Int {
        return if (messages.isEmpty() && position == 0) {
            0
        } else {
            1
        }
    }

    /** * Adapter getter/helper methods
     */
    fun getMessageCount(): Int {
        return messages.size
    }

    /**
     * Prefers the next message and falls back to the previous one: with 3 messages, position 2
     * gives index 1, and with 1 message, position 0 gives null.
     */
    fun getAdjacentMessage(position: Int, uuid: String): XwMessageMetadata? {
        var targetPosition = position + 1
        if (targetPosition >= getMessageCount()) {
            targetPosition = position -1
            if (targetPosition < 0) {
                return null
            }
        }
        return messages[targetPosition]
    }

    fun updateMessages(list: List<XwMessageMetadata>, position: Int) {
        val callback = MessageDiffCallback(messages, list)
        // The diff must run before the list is cleared, because the callback's old list is this
        // same messages object and clearing first would compare against an empty list.
        val result = DiffUtil.calculateDiff(callback)
        if (messages.size > 0) {
            messages.clear()
        }
        messages.addAll(list)
        result.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            // Any payload is dropped, so changed pages get a plain range-change notification.
            override fun onChanged(position: Int, count: Int, payload: Any?) {
                notifyItemRangeChanged(position, count)
            }
        })
    }


    /**
     * Equality decides identity and isContentChanged decides content, so a changed item is seen as a
     * removal plus an insertion only when equality fails.
     */
    inner class MessageDiffCallback(
        private val oldItems: List<XwMessageMetadata>,
        private val newItems: List<XwMessageMetadata>
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldItems.size

        override fun getNewListSize() = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return !oldItem.isContentChanged(newItem)
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return super.getChangePayload(oldItemPosition, newItemPosition)
        }

    }

}
