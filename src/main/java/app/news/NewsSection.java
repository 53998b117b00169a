/*
 * Mutable holder for a section id and its news items in the order they were added. getItems
 * returns the live list, so changes made through it affect the section.
 */
package app.news;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsSection {

    public List items = new ArrayList<XwNewsItem>();
    public String id;

    public NewsSection() {
    }

    public void addItem(XwNewsItem newsItem) {
        items.add(newsItem);
    }

    public List getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
