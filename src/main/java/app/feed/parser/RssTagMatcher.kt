package app.feed.parser

import java.util.Locale

class RssTagMatcher : BaseFeedParser() {
    override fun isItemEnd(key: String?): Boolean {
        // Substring match on the lowercased tag, so a tag containing "item" ends the item.
        return key != null && key.lowercase(Locale.getDefault()).contains("item")
    }

    override fun isItemPubDate(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("pubdate")
    }

    override fun isChannelTitle(key: String?): Boolean {
        // The same "title" test also answers isItemAuthor; which one applies depends on the
        // caller's context.
        return key != null && key.lowercase(Locale.getDefault()).contains("title")
    }

    override fun isChannelLink(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("link")
    }

    override fun isItemTitle(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("guid")
    }

    override fun isImageUrl(key: String?): Boolean {
        // A null key is false; otherwise "enclosure" or "media:thumbnail" anywhere in the
        // lowercased tag counts as an image.
        return if (key == null) {
            false
        } else key.lowercase(Locale.getDefault())
            .contains("enclosure") || key.lowercase(Locale.getDefault())
            .contains("media:thumbnail")
    }

    override fun isChannelDescription(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("url")
    }

    override fun isItemDescription(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("content")
    }

    override fun isItemUrl(key: String?): Boolean {
        // The RSS description tag feeds the item URL check, while "content" tags feed the
        // description.
        return key != null && key.lowercase(Locale.getDefault()).contains("description")
    }

    override fun isItemAuthor(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("title")
    }

    override fun isItemLink(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("link")
    }
}
