package app.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Custom EditText with better handling tag processing
 * For example: <b>  </b>, <i>  </i> , ...
 */
abstract class TagAwareEditText(context: Context, attrs: AttributeSet?):
    AppCompatEditText(context, attrs) {

    // HTML TAG Handler
    protected var htmlHandler: HtmlHelper? = null

    var listener: SelectionListener? = null


    /**
     * This runs before any subclass init block, so htmlHandler is already set when subclass
     * initialisation begins.
     */
    init {
        // Init the Html Handler
        initHtmlHandler(attrs)
    }


    /**
     * Init Html Handler, used after initialization
     */
    private fun initHtmlHandler(attrs: AttributeSet?) {
        htmlHandler = HtmlHelper(context)
    }


    /**
     * Determine if some text inside the EditText is selected
     */
    val hasSelection: Boolean
        get() = selectionEnd > selectionStart


    /**
     * Call when focus is changed
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }


    /**
     * Method that is called when you change the position of the cursor
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // The super call comes first so the platform updates its selection state before the
        // listener is told.
        super.onSelectionChanged(selStart, selEnd)

        // This can be called from the superclass constructor, before the listener property is
        // initialised, so a listener set later misses those early changes.
        listener?.onSelectionChanged(this@TagAwareEditText, selStart, selEnd)
    }



    /**
     * Interface definition for a callback to be invoked when
     * the cursor position is changed.
     */
    interface SelectionListener {
        /** Called when the change of the cursor position is done. */
        fun onSelectionChanged(view: TagAwareEditText, selStart: Int, selEnd: Int)
    }
}
