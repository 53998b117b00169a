/*
 * Holds one news entry (texts, media links, date and a source type) for a diffing list and for
 * passing across Parcels. Identity rests on itemId alone: equals and hashCode use it, while
 * compareTo orders by date. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together. Setters are plain assignments except setImageUrl,
 * which keeps the first URL it gets.
 */
package de.almelor.project.android.xworks.components.news;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Date;

public class XwNewsItem implements IXwDiffableItem, Comparable<XwNewsItem> {
    public String itemId;

    public String url;

    public String title;

    public String category;

    public Date date;

    public String content;

    public String author;

    public String thumbnail;

    public String videoUrl;

    public String imageUrl;

    public String body;

    public String section;

    public de.almelor.project.android.xworks.components.news.XwNewsItem.NewsType type;

    public enum NewsType {
        FACEBOOK, RSS
    }

    /**
     * The id is the creation time in milliseconds as text, so two items made in the same
     * millisecond share an id and count as equal until setItemId replaces it.
     */
    public XwNewsItem() {
        itemId = String.valueOf(System.currentTimeMillis());
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setType(NewsType type) {
        this.type = type;
    }

    /**
     * The exact constant name is needed: "RSS" works, "rss" throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public void setTypeName(String enumName) {
        this.type = NewsType.valueOf(NewsType.class, enumName);
    }

    /**
     * Sorts newest first. If this item is dated 2 and o is dated 1, o.date is before this.date and
     * the result is -1, so this item comes ahead. Both dates must be set, since a null date throws
     * here.
     */
    @Override
    public int compareTo(XwNewsItem o) {
        if (o.date.before(this.date)) {
            return -1;
        }
        if (o.date.after(this.date)) {
            return 1;
        }
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "item";
    }

    @Override
    public boolean equals(Object obj) {
        // The other item's itemId must be non-null, because its equals is the one called.
        if (obj instanceof XwNewsItem) {
            return ((XwNewsItem) obj).itemId.equals(this.itemId);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return itemId == null ? 0 : itemId.hashCode();
    }

    public String getItemId() {
        return itemId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getSection() {
        return section;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    public de.almelor.project.android.xworks.components.news.XwNewsItem.NewsType getType() {
        return type;
    }

    /**
     * Returns true for any argument, so any caller comparing contents sees every item as changed.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem newItem) {
        return true;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Only the first non-null URL sticks: setting "a" and then "b" leaves "a".
     */
    public void setImageUrl(String imageUrl) {
        if (this.imageUrl == null) {
            this.imageUrl = imageUrl;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemId);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.content);
        dest.writeString(this.url);
        // date must be set before parceling, since getTime() is called on it directly.
        dest.writeLong(this.date.getTime());
        dest.writeString(this.imageUrl);
        dest.writeString(this.thumbnail);
        dest.writeString(this.category);
        dest.writeString(this.section);
        dest.writeString(this.body);
        dest.writeSerializable(this.type);
        dest.writeString(this.videoUrl);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Reads in the sequence writeToParcel writes. Reordering or adding a field on only one side
     * shifts every later value.
     */
    public XwNewsItem(Parcel in) {
        this.itemId = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.content = in.readString();
        this.url = in.readString();
        this.date = new Date(in.readLong());
        this.imageUrl = in.readString();
        this.thumbnail = in.readString();
        this.category = in.readString();
        this.section = in.readString();
        this.body = in.readString();
        this.type = (NewsType) in.readSerializable();
        this.videoUrl = in.readString();
    }

    public static final Parcelable.Creator<XwNewsItem> CREATOR = new Parcelable.Creator<XwNewsItem>() {
        @Override
        public XwNewsItem createFromParcel(Parcel source) {
            return new XwNewsItem(source);
        }

        @Override
        public XwNewsItem[] newArray(int size) {
            return new XwNewsItem[size];
        }
    };
}
