/*
 * Describes one backup entry by id, key, localized name and description, summary and value, plus
 * media categories.
 */
package app.backup;

import android.content.res.Resources;

public interface BackupItem {

    long getId();

    String getKey();

    String getDisplayName(Resources resources);

    String getDescription(Resources resources);

    String getSummary();

    Object getValue();

    enum MediaType {
        MEDIA, IMAGE, VIDEO, CONTACT, EVENT
    }
}
