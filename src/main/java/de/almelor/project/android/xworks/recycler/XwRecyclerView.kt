/*
 * Extends RecyclerView with visible-range lookups and forwards D-pad up and down keys to a
 * selectable adapter. The view is made non-focusable at construction. An IllegalStateException
 * thrown during layout is caught and printed instead of propagating.
 */
package de.almelor.project.android.xworks.recycler

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View

import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.recycler.SelectableListAdapter

/**
 * Base list container with keyboard navigation forwarding for selectable adapters.
 *
 * Exposes convenience helpers for inspecting the current visible item range.
 */
@StabilityInferred(parameters = 1)
open class XwRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * GridLayoutManager extends LinearLayoutManager, so both branches make the same call. Any
     * other layout manager, or none at all, yields 0. The paging subclass reads this value on
     * every scroll.
     */
    val firstVisibleItemPosition: Int
        get() {
            return when (val layoutManager = layoutManager) {
                is GridLayoutManager -> layoutManager.findFirstVisibleItemPosition()
                is LinearLayoutManager -> layoutManager.findFirstVisibleItemPosition()
                else -> 0
            }
        }

    val lastVisibleItemPosition: Int
        get() {
            return when (val layoutManager = layoutManager) {
                is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
                is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
                else -> 0
            }
        }

    init {
        isFocusable = false
        isFocusableInTouchMode = false
        // Forward key navigation for up/down keys when adapter is selectable.
        setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Returning false leaves the key to other handling. Otherwise the adapter's
                    // onKey result decides whether the key is consumed.
                    if (adapter !is SelectableListAdapter) {
                        false
                    } else {
                        val adapter = adapter as SelectableListAdapter
                        adapter.onKey(v, event.keyCode, event)
                    }
                }
                else -> false
            }
        }
    }

    /**
     * An IllegalStateException from the superclass layout is printed and dropped, so it never
     * reaches the caller of onLayout.
     */
    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        try {
            super.onLayout(changed, l, t, r, b)
        } catch (error: IllegalStateException) {
            error.printStackTrace()
        }
    }
}
