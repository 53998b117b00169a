package de.almelor.project.android.xworks.recycler

import android.content.Context
import android.util.AttributeSet

import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.core.Paginator
import app.recycler.SelectableListAdapter

/**
 * RecyclerView wrapper for paginated lists.
 *
 * [setPaginationDelegate] attaches a scroll listener and reports [Paginator] updates
 * when the list reaches the end of the currently loaded window.
 */
@StabilityInferred(parameters = 0)
class XwPageRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : XwRecyclerView(context, attrs, defStyleAttr) {

    private val scrollListener = object : OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val adapter = recyclerView.adapter
            // Items beyond the adapter's data items, such as the difference reported by
            // getCount, are excluded from the loaded count.
            var trimmedItemCount = 0
            if (adapter is SelectableListAdapter) {
                trimmedItemCount = manager.itemCount - (adapter).getCount()
            }
            val childCount = manager.childCount
            val loadedItemCount = 0.coerceAtLeast(manager.itemCount - trimmedItemCount)
            val firstVisibleItemPosition = firstVisibleItemPosition

            // More pages can only follow when the loaded count is a full multiple of the page size
            val hasLimitReached = loadedItemCount % Paginator.DEFAULT_PAGE_SIZE == 0
            val paginator = paginationDelegate
            if (paginator != null) {
                // The trigger point sits 5 items before the end but never below one page; with a
                // page size of 20 and 60 items loaded it is 55.
                val threshold = Paginator.DEFAULT_PAGE_SIZE.coerceAtLeast(loadedItemCount - 5)
                // A page is requested only when the loaded count is a full multiple of the page
                // size and the visible window reaches the threshold. Example: page size 20, 40
                // loaded, first visible 30 with 10 children gives 40 >= 35.
                if (hasLimitReached && childCount + firstVisibleItemPosition >= threshold && firstVisibleItemPosition >= 0 && threshold >= Paginator.DEFAULT_PAGE_SIZE) {
                    // The new page starts at the current loaded count, so the request offset
                    // equals the number of items already present.
                    paginator.requestPage(Paginator(loadedItemCount, Paginator.DEFAULT_PAGE_SIZE))
                }
            }
        }
    }

    private var paginationDelegate: PaginationDelegate? = null

    /** Register or replace scroll-based pagination callback handling. */
    fun setPaginationDelegate(paginationDelegate: PaginationDelegate) {
        this.paginationDelegate = paginationDelegate
        // Each call adds the same listener again; the latest delegate is the one every copy calls.
        addOnScrollListener(scrollListener)
    }

    /** Callback contract for requesting the next page window from host logic. */
    interface PaginationDelegate {

        /** Called when list scroll reaches a point that can load more items. */
        fun requestPage(requestPage: Paginator)
    }
}
