/*
 * Gives an empty body to every MessageListener callback it overrides, so a subclass overrides only
 * the events it needs and all other events are dropped silently. The class is abstract, so it is
 * used only through a subclass.
 */
package app.messages.sync;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;

import java.io.File;
import java.util.List;

public abstract class CacheListenerAdapter implements MessageListener {

    @Override
    public void onNotice(String text) {

    }

    @Override
    public void onFolderUpdated(String id, boolean background, String action) {

    }

    /**
     * MessageCacheManager and SearchMessagesTask both report through this callback with a null
     * folder, so an override must accept a null folder argument.
     */
    @Override
    public void onMessagesLoaded(XwMessageFolder folder, List messages, boolean selectionChanged, String error) {
    }

    @Override
    public void onMessageUpdated(String id, boolean updated, String error) {
    }

    @Override
    public void onFolderRemoved(String folderId) {
    }

    @Override
    public void onMessageBatchUpdated(List messages, boolean finished, String error) {
    }

    @Override
    public void onSelectionChanged(MessageCacheManager.StorageStats stats, boolean silentMode) {

    }

    @Override
    public void onSingleMessageUpdated(XwMessage message, boolean sync, String targetId) {

    }

    @Override
    public void onAttachmentSaved(File file, String targetId) {
    }

    @Override
    public void onMessagesMarked(List messages, boolean unread, String action) {

    }
}
