/*
 * Image-specific BackupEntry that passes name and value straight to its parent constructor.
 */
package app.backup;

public class ImageEntry extends BackupEntry {

    public ImageEntry(String name, String value) {
        super(name, value);
    }
}
