/*
 * Acts as tag handler, image getter and text watcher for Html parsing and editing; tags and text
 * changes are ignored, and every image gets one fixed application icon.
 */
package app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import androidx.core.content.res.ResourcesCompat
import com.melrolix.directbox.R
import org.xml.sax.XMLReader

/**
 * Custom HTML Parser
 */
class HtmlHelper(
    private val context: Context

) : TextWatcher, Html.TagHandler, Html.ImageGetter {

    // Manage HTML Attributes
    private var attributes: MutableMap<String, String> = mutableMapOf()

    /**
     * Adds no spans, so any tag Html itself does not handle keeps only its inner text.
     */
    override fun handleTag(opening: Boolean,
                           tag: String?,
                           output: Editable?,
                           xmlReader: XMLReader?) {

    }


    /**
     * The source is ignored, so each image gets the same icon, themed by the context.
     */
    override fun getDrawable(source: String?): Drawable? {
        // Get an application icon
        return ResourcesCompat.getDrawable(context.resources, R.drawable.ic_app_button, context.theme)
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {

    }
}
