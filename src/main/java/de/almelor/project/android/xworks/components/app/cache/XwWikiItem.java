/*
 * Holds one wiki entry so it can be sorted, diffed in a list and passed through an Android Parcel.
 * compareTo sorts by modification stamp, equals matches on id alone, and isContentChanged compares
 * only title, url and author. writeToParcel and the Parcel constructor must use the same field
 * order: id, modified, title, url, author, content.
 */
package de.almelor.project.android.xworks.components.app.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

public class XwWikiItem implements IXwDiffableItem, Comparable<XwWikiItem> {

    //region VARIABLES
    public String author;
    public long id;
    public long modified;
    public String title;
    public String content;
    public String url;
    //endregion

    //region METHODS >> Getters
    public String getAuthor() {
        return this.author;
    }
    public long getModified() {
        return this.modified;
    }
    public String getUrl() {
        return this.url;
    }
    public String getTitle() {
        return this.title;
    }
    public String getContent() {
        return this.content;
    }
    public long getId() {
        return this.id;
    }
    //endregion

    //region METHODS >> Setters
    public void setAuthor(String author) {
        this.author = author;
    }
    public void setModified(long modified) {
        this.modified = modified;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setContent(String content) {
        this.content = content;
    }
    //endregion

    //region METHODS >> Comparer
    // Newest items first
    @Override
    public int compareTo(XwWikiItem e) {
        // Sorts in descending order of the stamp: an item modified at 200 compared with one at 100
        // gives -1, so the newer item comes first. Equal stamps give 0.
        long other = e.getModified();
        if (getModified() == other) {
            return 0;
        }
        return getModified() > other ? -1 : 1;
    }

    /**
     * Two items are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof XwWikiItem) {
            return ((XwWikiItem) obj).getId() == getId();
        }
        return false;
    }

    /**
     * The argument is cast without a check, so it must be an XwWikiItem or a ClassCastException
     * follows. A field that is null on this side is never reported as changed, even if the other
     * item has a value there. Content and modified are not compared.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem item) {
        XwWikiItem xwWikiItem = (XwWikiItem) item;
        if (this.title != null && !this.title.equals(xwWikiItem.title)) {
            return true;
        }
        if (this.url != null && !this.url.equals(xwWikiItem.url)) {
            return true;
        }
        if (this.author != null && !this.author.equals(xwWikiItem.author)) {
            return true;
        }
        return false;
    }
    //endregion

    //region METHODS >> Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in the Parcel constructor field for field, or
        // values land in the wrong fields.
        out.writeLong(id);
        out.writeLong(modified);
        out.writeString(title);
        out.writeString(url);
        out.writeString(this.author);
        out.writeString(content);
    }

    public static final Parcelable.Creator<XwWikiItem> CREATOR = new Parcelable.Creator<XwWikiItem>() {
        public XwWikiItem createFromParcel(Parcel in) {
            return new XwWikiItem(in);
        }

        public XwWikiItem[] newArray(int size) {
            return new XwWikiItem[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public XwWikiItem(Parcel in) {
        this.id = in.readLong();
        this.modified = in.readLong();
        this.title = in.readString();
        this.url = in.readString();
        this.author = in.readString();
        this.content = in.readString();
    }
    //endregion

    public XwWikiItem() {}
}
