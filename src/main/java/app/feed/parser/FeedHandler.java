/*
 * Turns SAX events from an RSS or Atom document into XwNewsItem objects added to the NewsSection
 * given to the constructor. The first start tag named rss or feed picks the FeedTags matcher that
 * classifies every later element name. startElement opens items and reads link, image and
 * channel-link attributes, characters collects text for the current element, and endElement stores
 * that text on the channel fields or on the open item. Channel values are copied into an item when
 * it opens, so only channel elements seen before an item reach it, and an item is added on its end
 * tag only when it has an id, a date and a link.
 */
package app.feed.parser;

import android.util.Log;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import app.core.AppLog;

import app.news.NewsSection;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FeedHandler extends BaseFeedHandler {

    public FeedTags feedTags;

	/**
	 * Starts with a day-name pattern without zone, such as Tue, 10 Jun 2003 04:00:00; endElement
	 * may swap the pattern with applyPattern while trying other date layouts.
	 */
	public FeedHandler(NewsSection feed) {
		super(feed);
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	}

    @Override
    public void characters(char[] ch, int start, int length) {
        // Only recognized elements
        if (currentElement == null) return;

        // currentElement is null after any end tag, so text between a child's end and its parent's
        // end, whitespace included, is dropped rather than appended.
        String theString = new String(ch, start, length);
        textBuffer.append(theString);
    }

    @Override
    public void endDocument() {
        // No action needed
    }

    @Override
    public void endElement(String ns, String localName, String name) {
        // The buffer is emptied on every end tag, and characters ignores text while currentElement
        // is null, so an element that contains child elements ends with no text and none of the
        // branches below run for it.
        String theString = textBuffer.toString();
        textBuffer.setLength(0); // Clear buffer
        if (!theString.isEmpty()) {
            theString = theString.trim();

            // item is null outside an item, so text here belongs to the channel; matching uses
            // currentElement, the last start tag, rather than the ending name.
            if (item == null) {
                // In channel
                if (feedTags.isChannelTitle(currentElement)) {
                    channelTitle = theString;
                } else if (feedTags.isChannelLink(currentElement)) {
                    channelLink = theString;
                } else if (feedTags.isChannelDescription(currentElement)) {
                    channelDescription = theString;
                }
            } else {

                // Article elements
                if (feedTags.isItemId(currentElement)) {
	                // Only the first id element is kept; a later one is ignored, and the id is
	                // replaced by the link anyway before the item is added.
	                if (item.getItemId() == null) item.setItemId(theString.trim().trim());
	
	            } else if (feedTags.isItemName(currentElement)) {
	                item.setName(theString);
	
	            } else if (feedTags.isItemLink(currentElement)) {
	                item.setLink(theString);
	
	            } else if (feedTags.isItemDescription(currentElement)) {
	                // The stored description is whatever processText returns for this text and
	                // item; the content branch below does the same.
	                String url = feedTags.processText(theString, item);
	                item.setDescription(url);
	
	            } else if (feedTags.isItemContent(currentElement)) {
	                String url = feedTags.processText(theString, item);
	                item.setContent(url);
	
	            } else if (feedTags.isItemDate(currentElement)) {
                    // Tries each pattern in turn and falls back to the current time, so a date
                    // element always leaves a non-null date. Only this first try checks that the
                    // whole string was consumed; parse(String) in the later tries accepts trailing
                    // text. For example 2003-06-10T04:00:00+0000 fails both day-name patterns and
                    // is taken by yyyy-MM-dd'T'HH:mm:ssZ.
                    boolean dateParsed = false;

                    ParsePosition position = new ParsePosition(0);
                    Date firstDate = dateFormat.parse(theString, position);
                    if (firstDate != null && position.getIndex() == theString.length()) {
                        item.setDatePublished(firstDate);
                        dateParsed = true;
                    }

                    if (!dateParsed) {
                        try {
                            // applyPattern changes the shared dateFormat itself, so the first try
                            // for the next date uses the pattern applied last here, not the one
                            // set in the constructor.
                            dateFormat.applyPattern("EEE, dd MMM yyyy HH:mm:ssZ");
                            item.setDatePublished(dateFormat.parse(theString));
                            dateParsed = true;
                        } catch (ParseException e) {
                            // Try again
                        }
                    }

                    if (!dateParsed) {
                        try {
                            dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                            item.setDatePublished(dateFormat.parse(theString));
                            dateParsed = true;
                        } catch (ParseException e) {
                            // Try again
                        }
                    }

                    if (!dateParsed) {
                        try {
                            dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            item.setDatePublished(dateFormat.parse(theString));
                            dateParsed = true;
                        } catch (ParseException e) {
                            // Try again
                        }
                    }

                    if (!dateParsed) {
                        try {
                            dateFormat.applyPattern("EEE, dd MMM yyyy HH:mm:ss Z");
                            item.setDatePublished(dateFormat.parse(theString));
                            dateParsed = true;
                        } catch (ParseException e) {
                            // Try again
                        }
                    }

                    if (!dateParsed) {
                        try {
                            dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
                            item.setDatePublished(dateFormat.parse(theString));
                            dateParsed = true;
                        } catch (ParseException e) {
                            // Try again
                        }
                    }

                    if (!dateParsed) {
                        try {
                            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                            item.setDatePublished(dateFormat.parse(theString));
                            dateParsed = true;
                        } catch (ParseException e) {
                            // falls back to the current date below
                        }
                    }

                    if (!dateParsed) {
                        item.setDatePublished(new Date());
                    }
	
	            } else if (feedTags.isItemImage(currentElement)) {
	                item.setImageRef(theString);
	
	            }
            }
        }

        // Cleared here so characters ignores text until the next start tag.
        currentElement = null;

        // Closing an item uses the ending tag name, unlike the field checks above, which use
        // currentElement.
        if (feedTags.isItem(name)) {

            // With id, date or link missing, the item is dropped with a debug log yet stays in
            // item until the next item start replaces it, so text read in between is still stored
            // on it rather than on the channel fields.
            if (item.getItemId() == null || item.getDatePublished() == null || item.getLink() == null) {
                String feedId = feed.getId();
                AppLog.logDebug(FeedHandler.class, "could not add item to: " + feedId);
            } else {
            	// The link becomes the stored id, whatever the id element held; clearing item
            	// makes later tags count as channel tags again.
            	item.setItemId(item.getLink());
                feed.addItem(item);
                item = null;
            }
        }
    }

    @Override
    public void error(SAXParseException e) {
        try {
            super.error(e);
	    } catch (SAXException ez) {
	    	Log.w(getClass().getSimpleName(), ez.getMessage());
	    } finally {
	    	Log.w(getClass().getSimpleName(), e.getMessage());
	    }
    }

    @Override
    public void fatalError(SAXParseException e) {
        try {
            super.error(e);
	    } catch (SAXException ez) {
	    	Log.w(getClass().getSimpleName(), ez.getMessage());
	    } finally {
	    	Log.w(getClass().getSimpleName(), e.getMessage());
	    }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws IOException, SAXException {
        // DefaultHandler returns null here, leaving resolution to the parser.
        return super.resolveEntity(publicId, systemId);
    }

    @Override
    public void skippedEntity(String name) {
    	try {
    		Log.w(getClass().getSimpleName(), "skippedEntity: "+name);
    		super.skippedEntity(name);
    	} catch (SAXException e) {
        	Log.w(getClass().getSimpleName(), e.getMessage());
    	}
    }

    @Override
    public void startDocument() {
        // A fresh buffer for each document; characters and endElement use it, so startDocument has
        // to run before them, as SAX guarantees.
        textBuffer = new StringBuilder();
    }

    @Override
    public void startElement(String ns, String localName, String name, Attributes atts) throws SAXException {
        // Element names are taken from the qualified name, as in endElement.
        currentElement = name;

        try {
	        // First time thru, figure out what kind of feed this is
	        if (feedTags == null) {
	            // The first element decides, compared without case: rss selects RSS tags and feed
	            // selects Atom tags. Any other root leaves feedTags null, and every later start
	            // tag returns below; once set, the matcher is not checked again.
	            if (name.equalsIgnoreCase("rss")) {
	                feedTags = new RssTagMatcher();
	            } else if (currentElement.equalsIgnoreCase("feed")) {
	                feedTags = new AtomTagMatcher();
	            }
	        }
	
	        if (feedTags == null) {
	            return; // still don't know what type of feed this is
	        }
	
	        // Item element
	        if (feedTags.isItem(currentElement)) {
	            // Create a new item and store info from channel
	            item = new XwNewsItem();
	            // Channel values seen so far are copied in; the channel description goes into the
	            // provider avatar link.
	            item.setProviderName(channelTitle);
	            item.setProviderLink(channelLink);
	            item.setProviderAvatarLink(channelDescription);
	            item.setType(XwNewsItem.XwNewsItemType.RSS);
	        }
	
	        if (item == null && feedTags.isChannelLink(currentElement)) {
	            // Outside items, a channel link start tag with no rel or with rel alternate sets
	            // channelLink from href; endElement overwrites it if the element also has text.
	            if (atts.getValue("rel") == null || atts.getValue("rel").equalsIgnoreCase("alternate")) {
	                channelLink = atts.getValue("href");
	            }
	        }
	
	        if (item == null) {
	            return;
	        }
	
	        if (feedTags.isItemImage(currentElement)) {
	            String type = atts.getValue("type");
	            // An image element with an image type sets the url attribute even when it is null;
	            // with any other type or none, only a non-empty url replaces the current image.
	            if (type != null && type.startsWith("image")) {
	                String url = atts.getValue("url");
	                item.setImageRef(url);
	            } else {
	            	String url = atts.getValue("url");
	            	if (url != null && !url.isEmpty())
	            		item.setImageRef(url);
	            }
	        } else if (feedTags.isItemLink(currentElement)) {
	            // Item links follow the same rel rule; setLink gets null when href is absent, and
	            // text inside the element overrides it at the end tag.
	            if (atts.getValue("rel") == null || atts.getValue("rel").equalsIgnoreCase("alternate")) {
	                String link = atts.getValue("href");
	                item.setLink(link);
	            }
	        }
        } catch (Exception e) {
        	// Any runtime failure while handling the tag is rethrown as SAXException, which ends
        	// the parse.
        	throw new SAXException(e);
        }
    }
}
