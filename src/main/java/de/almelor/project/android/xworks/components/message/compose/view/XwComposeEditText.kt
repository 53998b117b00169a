/*
 * Compose message edit text that, when inflated from XML, sets its text size to 15.
 */
package de.almelor.project.android.xworks.components.message.compose.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class XwComposeEditText : AppCompatEditText {

    // ---------------------------------------------------------------- constructors
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyTextSize(attrs, 0)
    }

    // ---------------------------------------------------------------- init
    fun applyTextSize(attrs: AttributeSet?, defStyleAttr: Int) {
        // Both parameters are ignored; the one-argument setTextSize uses scaled pixels, so the
        // size follows the user's font scale.
        setTextSize(15f)
    }
}
