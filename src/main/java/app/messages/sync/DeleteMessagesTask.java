package app.messages.sync;

import app.auth2.SessionManager;
import app.db.message.ContentFlag;
import app.db.message.MessageTable;
import app.mail.types.MessageFolderTable;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import api.request.ApiRequest2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole list is sent in slices of batchSize, and the listener is notified after each slice the
 * server accepts. A slice the server rejects ends the run with an error.
 */
public class DeleteMessagesTask implements Callable {

  public final WeakReference ownerRef;
  public final List messages;
  public final long fromFolder, toFolder;
  public final int batchSize;

  public DeleteMessagesTask(MessageCacheManager owner, List messages, long fromFolder, long toFolder, int batchSize) {

    this.ownerRef = new WeakReference<>(owner);
    this.messages = messages;
    this.fromFolder = fromFolder;
    this.toFolder = toFolder;
    this.batchSize = batchSize;
  }

  @Override
  public Void call() {

    long userId = (SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId());
    MessageCacheManager owner = (MessageCacheManager) ownerRef.get();

    // Does nothing without a logged-in user, because a missing user maps to id 0.
    if (owner == null || owner.getContext() == null || userId <= 0) return null;
    MessageTable messageTable = new MessageTable();
    MessageFolderTable messageFolderTable = new MessageFolderTable();

    try {

      List batch = new ArrayList<>(batchSize);
      JSONObject params;
      JSONArray batchJson;

      for (int i = 0; i < messages.size(); i += batchSize) {

        batch.clear();
        // Each slice takes up to batchSize items starting at i while i steps by batchSize.
        // Neighbouring slices therefore do not overlap; with a size of 2 and 5 messages, the
        // slices are [0..1], [2..3] and [4].
        batch.addAll(messages.subList(i, Math.min(i + batchSize, messages.size())));
        params = new JSONObject();
        batchJson = new JSONArray();

        for (int j = 0; j < batch.size(); ++j) {
          JSONObject json = new JSONObject();
          XwMessage message = (XwMessage)batch.get(j);
          json.put("messageId", message.getUuid());
          json.put("feature", ContentFlag.ATTACHMENT_INLINE.getValue().equals(message.getFeatures()) ? ContentFlag.DEFAULT.getValue() : message.getFeatures());
          batchJson.put(json);
          // Moving an unread message moves one unit of the unread badge from the source folder to
          // the target. The badges are adjusted before the server replies.
          if (!message.isRead() && fromFolder != toFolder) {
            messageFolderTable.adjustBadgeValue(fromFolder, 1, userId, -1);
            messageFolderTable.adjustBadgeValue(toFolder, 1, userId, 1);
          }
        }

        params.put("messageIdList", batchJson);
        // "1" means permanent delete, used when the source and target folders are the same; "0"
        // means move.
        params.put("deleteMode", fromFolder == toFolder ? "1" : "0");

        Object response = ApiRequest2.newBuilder(owner.getContext())
          .deleteMessages(params)
          .withDefaultToken().build()
          .executeSync();

        // The local table is changed only after the server returns status OK. A rejected slice is
        // reported through the error below.
        if (response instanceof JSONObject && "OK".equalsIgnoreCase(((JSONObject)response).optString("status"))) {

          if (fromFolder == toFolder) {
            messageTable.deleteMessages(batch);
          } else {
            messageTable.moveToFolder(batch, toFolder);
          }

          boolean endOfBatch = i+(batchSize+1) > messages.size();
          List postedBatch = new ArrayList<>(batch);
          owner.getMainHandler().post(() -> notifyBatch(owner, postedBatch, endOfBatch));
        } else {
          throw new Exception("E_UNKNOWN_ERROR");
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      // The error is reported against the full original list, with finished set to true.
      owner.getMainHandler().post(() -> notifyError(owner, e));
    }

    return null;
  }

  public static void notifyBatch(MessageCacheManager owner, List batch, boolean finished) {
    owner.getListener().onMessageBatchUpdated(batch, finished, null);
  }

  public final void notifyError(MessageCacheManager owner, Exception e) {
    owner.getListener().onMessageBatchUpdated(messages, true, e.getMessage());
  }
}
