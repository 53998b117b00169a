package app.feed.parser

import java.util.Locale

class RssTagMatcher : BaseFeedParser() {
    override fun isItem(key: String?): Boolean {
        // Substring match on the lowercased tag, so a tag containing "item" starts and ends an
        // item.
        return key != null && key.lowercase(Locale.getDefault()).contains("item")
    }

    override fun isItemDate(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("pubdate")
    }

    override fun isChannelTitle(key: String?): Boolean {
        // The same "title" test also answers isItemName; which one applies depends on the
        // caller's context.
        return key != null && key.lowercase(Locale.getDefault()).contains("title")
    }

    override fun isChannelLink(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("link")
    }

    override fun isItemId(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("guid")
    }

    override fun isItemImage(key: String?): Boolean {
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

    override fun isItemContent(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("content")
    }

    override fun isItemDescription(key: String?): Boolean {
        // The RSS description tag feeds the item description, while "content" tags feed the
        // item content.
        return key != null && key.lowercase(Locale.getDefault()).contains("description")
    }

    override fun isItemName(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("title")
    }

    override fun isItemLink(key: String?): Boolean {
        return key != null && key.lowercase(Locale.getDefault()).contains("link")
    }
}
