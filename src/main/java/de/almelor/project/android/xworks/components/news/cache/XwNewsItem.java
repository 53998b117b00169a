/*
 * Holds one cached news entry, such as an RSS item, as a plain record. Items sort newest first,
 * are equal when their item ids match, travel between Android components as a Parcelable and are
 * stored through XwNewsItemTable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package de.almelor.project.android.xworks.components.news.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;
import de.almelor.project.android.xworks.sqlite.IXwSqliteEntity;

import java.util.Date;

public class XwNewsItem implements IXwDiffableItem, Comparable<XwNewsItem>, IXwSqliteEntity {

    public enum XwNewsItemType {
        RSS
    }


    /**
     * All fields are public and may be read or written directly as well as through the accessors;
     * any of them stays null until something sets it.
     */
    public String providerLink, name, description, content, link, imageRef, providerName, providerAvatarLink, providerId, moduleFk, itemId;
    public Date datePublished;
    public XwNewsItemType type;



    /**
     * Gives each new item a default id from the current time in milliseconds, so two items made in
     * the same millisecond share an id until setItemId replaces it; findById always replaces it.
     */
    public XwNewsItem() {
        itemId = String.valueOf(System.currentTimeMillis());
    }


    public void setModuleFk(String moduleFk) {
        this.moduleFk = moduleFk;
    }

    public void setProviderAvatarLink(String providerAvatarLink) {
        this.providerAvatarLink = providerAvatarLink;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setProviderLink(String providerLink) {
        this.providerLink = providerLink;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setDatePublished(Date datePublished) {
        this.datePublished = datePublished;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(XwNewsItemType type) {
        this.type = type;
    }

    /**
     * Maps a stored enum name back to the type, e.g. "RSS" gives XwNewsItemType.RSS; Enum.valueOf
     * throws IllegalArgumentException for any name that is not a constant, including one in a
     * different case.
     */
    public void setType(String description) {
        this.type = XwNewsItemType.valueOf(XwNewsItemType.class, description);
    }


    @Override
    public int compareTo(XwNewsItem item) {
        // Orders newer items first: if the other item was published before this one, this one
        // sorts ahead. Example: this item dated the 5th against one dated the 3rd gives -1. Both
        // dates must be non-null.
        if (item.datePublished.before(this.datePublished))
            return -1;
        else if (item.datePublished.after(this.datePublished))
            return 1;
        else
            return 0;
    }


    public String getContent() {
        return content;
    }


    public String getDescription() {
        return description;
    }


    public String getItemId() {
        return itemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof XwNewsItem) {
            XwNewsItem item = (XwNewsItem) obj;
            // Only item ids are compared, so items with different content but the same id are
            // equal; the other item's id must be non-null.
            return item.itemId.equals(this.itemId);
        }
        return false;
    }

    public String getImageRef() {
        return imageRef;
    }


    public String getLink() {
        return link;
    }


    public String getModuleFk() {
        return moduleFk;
    }


    public String getProviderAvatarLink() {
        return providerAvatarLink;
    }


    public String getProviderId() {
        return providerId;
    }


    public String getProviderLink() {
        return providerLink;
    }


    public String getProviderName() {
        return providerName;
    }


    public Date getDatePublished() {
        return datePublished;
    }


    public String getName() {
        return name;
    }


    @Override
    public String toString() {
        return "item";
    }


    public XwNewsItemType getType() {
        return type;
    }


    public void setContent(String content) {
        this.content = content;
    }


    public void setItemId(String itemId) {
        this.itemId = itemId;
    }


    public void setImageRef(String imageRef) {
        this.imageRef = imageRef;
    }


    /**
     * Keeps the first non-null link ever set and ignores later calls, so changing an existing link
     * means writing the public field directly.
     */
    public void setLink(String link) {
        if (this.link == null)
            this.link = link;
    }


    @Override
    public boolean isContentChanged(IXwDiffableItem oldItem) {
        // Always reports no content change, so a diffing list treats two items that match by
        // identity as unchanged.
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(providerLink);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(content);
        // The date goes out as epoch milliseconds, so datePublished must be non-null here; the
        // type enum goes through Java serialization.
        dest.writeLong(datePublished.getTime());
        dest.writeString(link);
        dest.writeString(imageRef);
        dest.writeString(providerName);
        dest.writeString(providerAvatarLink);
        dest.writeString(providerId);
        dest.writeSerializable(type);
        dest.writeString(moduleFk);
    }


    /**
     * Rebuilds an item in the same field order writeToParcel used; a reordered read would silently
     * put values into the wrong fields.
     */
    public XwNewsItem(Parcel in) {
        itemId = in.readString();
        providerLink = in.readString();
        name = in.readString();
        description = in.readString();
        content = in.readString();
        datePublished = new Date(in.readLong());
        link = in.readString();
        imageRef = in.readString();
        providerName = in.readString();
        providerAvatarLink = in.readString();
        providerId = in.readString();
        type = (XwNewsItemType) in.readSerializable();
        moduleFk = in.readString();
    }



    /**
     * Lets Android rebuild single items and arrays of items from a Parcel, as the Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<XwNewsItem> CREATOR = new Parcelable.Creator<XwNewsItem>() {
        @Override
        public XwNewsItem createFromParcel(Parcel in) {
            return new XwNewsItem(in);
        }

        @Override
        public XwNewsItem[] newArray(int size) {
            return new XwNewsItem[size];
        }
    };
}
