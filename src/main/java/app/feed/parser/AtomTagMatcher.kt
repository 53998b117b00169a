/*
 * Classifies Atom XML tag names for the shared feed parser by lowercasing each tag with the
 * default locale and checking for a fixed substring. Every test returns false for a null tag, and
 * because matching is by substring, a prefixed tag such as "atom:Entry" still matches isItem as
 * "atom:entry".
 */
package app.feed.parser

import java.util.Locale

class AtomTagMatcher : BaseFeedParser() {
    override fun isItem(key: String?): Boolean {
        // Substring test, so any tag containing "entry" begins or ends an item.
        return key != null && key.lowercase(Locale.getDefault()).contains("entry")
    }

    override fun isItemContent(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("content")
    }

    override fun isChannelDescription(key: String?): Boolean {
        // The channel description check looks for "logo", not a description element.
        return key != null && key.lowercase(Locale.getDefault()).contains("logo")
    }

    override fun isItemDate(key: String?): Boolean {
        if (key == null) {
            return false
        }
        val tagLower = key.lowercase(Locale.getDefault())
        // Either timestamp counts, so whichever of "published" or "updated" the caller reads last
        // sets the date.
        return tagLower.contains("published") || tagLower.contains("updated")
    }

    override fun isChannelTitle(key: String?): Boolean {
        // The same test is used for isItemName, so a tag containing "title" satisfies both
        // checks; callers decide which meaning applies.
        return key != null && key.lowercase(Locale.getDefault()).contains("title")
    }

    override fun isChannelLink(key: String?): Boolean {
        // Shares its "link" test with isItemLink; the caller's context decides which one applies.
        return key != null && key.lowercase(Locale.getDefault()).contains("link")
    }

    override fun isItemId(key: String?): Boolean {
        // Any tag containing "id" matches, so the item id comes from Atom's id element.
        return key != null && key.lowercase(Locale.getDefault()).contains("id")
    }

    override fun isItemImage(key: String?): Boolean {
        // Only tags containing "enclosure" count as item images.
        return key != null && key.lowercase(Locale.getDefault()).contains("enclosure")
    }

    override fun isItemDescription(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("summary")
    }

    override fun isItemName(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("title")
    }

    override fun isItemLink(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("link")
    }
}
