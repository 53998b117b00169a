/*
 * Holds one media sync entry for the backup list. The id and end are fixed at construction, while
 * the title, subtitle, label, count, checked flag and media type are filled in through setters.
 * The BackupItem methods read these fields: the key is the label, the value is the checked flag,
 * the summary is the subtitle and the description is the title. The display name is a plural
 * string chosen by media type and count. The title is compared with two fixed tags to tell image
 * sync entries from video sync entries.
 */
package app.files;

import android.content.res.Resources;

import com.melrolix.directbox.R;

import app.backup.BackupItem;

public class SyncItem implements Comparable, BackupItem {
  /**
   * Both tags are compared case-insensitively against the title by isImagesSync and isVideosSync.
   */
  public static final String syncImagesTag = "sync_images_" + "directbox".toLowerCase();
  public static final String syncVideosTag = "sync_videos_" + "directbox".toLowerCase();
  public final long id;
  public final long end;
  public String title;
  public String subtitle;
  public String label;
  public int count;
  public boolean checked;
  public MediaType mediaType;

  public SyncItem(long id, long end) {
    this.id = id;
    this.end = end;
  }

  public int compareWith(SyncItem item) {
    return 0;
  }

  @Override
  public int compareTo(Object o) {
    // The argument is cast to SyncItem, so any other type throws ClassCastException.
    return compareWith((SyncItem) o);
  }

  @Override
  public String getKey() {
    return label;
  }

  public int getCount() {
    return count;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public Boolean getValue() {
    return checked;
  }

  @Override
  public String getSummary() {
    return subtitle;
  }

  @Override
  public String getDisplayName(Resources res) {
    // Switching on a null mediaType throws NullPointerException, so setMediaType must be called
    // first. For IMAGE with count 3, the image plural for quantity 3 is chosen and 3 is formatted
    // into it.
    switch (mediaType) {
      case IMAGE:
        return res.getQuantityString(R.plurals.pluralsImageF, count, count);

      case VIDEO:
        return res.getQuantityString(R.plurals.pluralsVideoF, count, count);

      default:
        return res.getQuantityString(R.plurals.pluralsDefaultF, count, count);
    }
  }

  @Override
  public String getDescription(Resources res) {
    return title;
  }

  public boolean isImagesSync() {
    return title != null && title.equalsIgnoreCase(syncImagesTag);
  }

  public boolean isVideosSync() {
    return title != null && title.equalsIgnoreCase(syncVideosTag);
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setMediaType(MediaType mediaType) {
    this.mediaType = mediaType;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  @Override
  public String toString() {
    // Formats the id and title separated by a space, for example 7 followed by the title.
    return String.format("%d %s", id, title);
  }
}
