/*
 * Gives tag matchers one way to turn an HTML item body into plain text, and fills the item's
 * imageRef from the first element BodyContent.split returns.
 */
package app.feed.parser

import android.text.Html
import app.text.BodyContent
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem

abstract class BaseFeedParser : FeedTags {

    override fun processText(html: String, item: XwNewsItem): String {
        val bodyContent = BodyContent(html)

        val imageUrlList = bodyContent.split(" ")

        if (imageUrlList.isNotEmpty()) {
            // Only fills an empty imageRef, so an image set earlier on the item is kept.
            if (null == item.imageRef) {
                item.imageRef = imageUrlList[0]
            }
        }
        // Html.fromHtml drops tags and decodes entities in the plain-text form before it is
        // returned.
        return Html.fromHtml(bodyContent.toPlainText()).toString()
    }
}
