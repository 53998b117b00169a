/*
 * Plain BackupItem with a fixed description and display name plus a settable id, summary and
 * untyped value; the Resources arguments are ignored and getKey returns null, so BackupAdapter
 * never starts an icon load for it.
 */
package app.backup;

import android.content.res.Resources;

public class ValueBackupItem implements BackupItem {

    /**
     * Stays 0 until setId; BackupAdapter uses it as a stable id, so distinct rows need distinct
     * ids.
     */
    public long id;
    public String summary;

    public final String description;
    public final String displayName;
    /**
     * Untyped; callers decide what it holds, and getValue hands it back as it was set.
     */
    public Object value;

    public ValueBackupItem(final String description, final String displayName) {
        this.description = description;
        this.displayName = displayName;
    }

    @Override
    public String getSummary() {
        return this.summary;
    }

    @Override
    public String getDisplayName(Resources resources) {
        return this.displayName;
    }

    @Override
    public String getDescription(Resources resources) {
        return this.description;
    }

    @Override
    public String getKey() {
        return null;
    }

    public void setId(long value) {
        this.id = value;
    }

    public void setSummary(final String value) {
        this.summary = value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
