package app.usagedialog;

import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.io.File;

/**
 * What the main screen does with a file handed to the app: mail it, or upload it to a cloud
 * folder after the folder was chosen, and the update of a transfer.
 */
public interface FileActionListener {

    void onTransferUpdated(long transferId, String fileName, long fileSize);

    /** The user chose to upload the file; a folder still has to be picked. */
    void onFileChosen(File file);

    void onUploadToFolder(IXwFolder folder, File file, String fileName, String extension);

    void onSendByEmail(File file);
}
