/*
 * Callback contract for FileMoveBottomSheet, extending AccountListener with a rename report
 * carrying the new name, and a move report carrying the new name and target folder.
 */
package app.filemove;

import de.almelor.project.android.xworks.components.folder.IXwFolder;

import app.ui2.AccountListener;

public interface FolderActionListener extends AccountListener {
    void onRenamed(FileMoveBottomSheet fileMoveBottomSheet, String newDirectoryName);
    void onMoved(FileMoveBottomSheet fileMoveBottomSheet, String newDirectoryName, IXwFolder newFolder);
}
