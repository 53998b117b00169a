package components.message.move;

import de.almelor.project.android.xworks.components.folder.IXwFolder;

import app.ui2.AccountListener;

/**
 * Callbacks of the message move sheet to the fragment that opened it: a target folder was chosen,
 * or the sheet was closed without one. mailboxId is the folder the messages are in.
 */
public interface FolderListener extends AccountListener {
    /**
     * mailboxId stays the folder the messages are in; the target is folder.
     */
    void onFolderChanged(MessageMoveBottomSheet dialogFragment, long mailboxId, IXwFolder folder);
    void onFolderRemoved(MessageMoveBottomSheet dialogFragment, long mailboxId);
}
