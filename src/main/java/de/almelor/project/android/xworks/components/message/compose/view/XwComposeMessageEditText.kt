/*
 * Message-body edit field that only adds a two-argument constructor over TagAwareEditText. The
 * attribute hook it calls does nothing, so all behaviour comes from the superclass.
 */
package de.almelor.project.android.xworks.components.message.compose.view

import android.content.Context
import android.util.AttributeSet

import androidx.compose.runtime.internal.StabilityInferred

import app.widget.TagAwareEditText

@StabilityInferred(parameters = 1)
class XwComposeMessageEditText : TagAwareEditText {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initHtmlHandler(attrs)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun initHtmlHandler(attrs: AttributeSet?) {
        // no-op
    }
}
