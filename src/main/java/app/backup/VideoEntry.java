/*
 * Video-specific BackupEntry that passes name and value straight to its parent constructor.
 */
package app.backup;

public class VideoEntry extends BackupEntry {

    public VideoEntry(String name, String value) {
        super(name, value);
    }
}
