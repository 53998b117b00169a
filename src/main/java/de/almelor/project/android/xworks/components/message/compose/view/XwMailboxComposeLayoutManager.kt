package de.almelor.project.android.xworks.components.message.compose.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Vertical layout of the compose rows. The compose screen locks scrolling while the recipient
 * suggestions are open, so a drag moves the suggestion list and not the form.
 */
class XwMailboxComposeLayoutManager(context: Context) : LinearLayoutManager(context) {

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    /**
     * Both must allow it: while locked, the list reports no vertical scrolling even when its rows
     * overflow.
     */
    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }
}
