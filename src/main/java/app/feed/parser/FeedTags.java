/*
 * Contract each feed format implements so FeedHandler can classify element names as channel or
 * item fields without knowing the format; processText lets a format rework item text before it is
 * stored.
 */
package app.feed.parser;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

public interface FeedTags {
    public boolean isChannelDescription(String tag);

    public boolean isItemContent(String tag);

    public boolean isItem(String tag);

    public boolean isItemDate(String tag);

    public boolean isChannelTitle(String tag);

    public boolean isChannelLink(String tag);

    public boolean isItemId(String tag);

    public boolean isItemImage(String tag);

    public boolean isItemDescription(String tag);

    public boolean isItemName(String tag);

    public boolean isItemLink(String tag);

    // prepares element text before it is stored on the item
    public String processText(String value, XwNewsItem entry);
}
