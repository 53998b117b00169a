package app.backup;

/**
 * A backup settings row whose value the row's switch or folder picker changes; its summary names
 * the setting ("backup_photos", "backup_videos_sync", ...) for onItemToggled.
 */
public class BackupEntry extends ValueBackupItem {

    public BackupEntry(final String description, final String displayName) {
        super(description, displayName);
    }

    /**
     * Checking only stores the boolean as the row's value.
     */
    public void setChecked(final boolean checked) {
        setValue(checked);
    }
}
