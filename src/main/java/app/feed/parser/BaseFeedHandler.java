/*
 * Base state for SAX feed parsing: the open item, the current element name, channel title, link
 * and description, the text buffer and the date format, bound to the NewsSection that receives
 * items.
 */
package app.feed.parser;

import app.news.NewsSection;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.text.SimpleDateFormat;

import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseFeedHandler extends DefaultHandler {
    public XwNewsItem item;
    public String currentElement;
    public String channelTitle;
    public String channelLink;
    public String channelDescription;
    public NewsSection feed;
    public StringBuilder textBuffer;
    public SimpleDateFormat dateFormat;

    public BaseFeedHandler(NewsSection feed) {
        this.feed = feed;
    }
}
