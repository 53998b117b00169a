/*
 * Subject edit field that only adds a two-argument constructor over AppCompatEditText. The public
 * attribute hook it calls ignores its argument, so calling it again changes nothing.
 */
package de.almelor.project.android.xworks.components.message.compose.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class XwComposeSubjectEditText : AppCompatEditText {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(attrs)
    }

    @Suppress("UNUSED_PARAMETER")
    fun applyAttributes(attrs: AttributeSet?) {
        // no-op
    }
}
