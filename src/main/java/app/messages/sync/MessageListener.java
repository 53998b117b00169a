/*
 * Callback interface through which the message tasks report back. Of the shown tasks,
 * MessageLoadTask uses onMessageUpdated and onFolderUpdated, calling them through the host's main
 * handler. Most methods end with a String message argument, and the shown callers pass null there.
 */
package app.messages.sync;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;

import java.io.File;
import java.util.List;

/**
 * Handler dedicated to mailbox driven background tasks.
 */
public interface MessageListener {

    void onNotice(String message);

    void onFolderRemoved(String folderId);

    void onSelectionChanged(MessageCacheManager.StorageStats stats, boolean deletable);

    void onMessagesMarked(List<XwMessage> messages, boolean deletable, String message);

    void onMessageUpdated(String messageId, boolean deletable, String message);

    void onMessageBatchUpdated(List<XwMessage> messages, boolean deletable, String message);

    void onMessagesLoaded(XwMessageFolder folder, List<XwMessage> messages, boolean resetPaging, String message);

    void onFolderUpdated(String folderId, boolean deletable, String message);

    void onSingleMessageUpdated(XwMessage message, boolean deletable, String text);

    void onAttachmentSaved(File file, String text);
}
