package app.messages.sync;

import app.auth2.SessionManager;
import app.cache.UserTable;
import app.db.message.MessageTable;
import app.mail.types.MessageFolderTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import api.request.ApiRequest2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deletes one message from a notification: moves it from its folder to the trash, or deletes it
 * for good when it already is in the trash. Like ReplyMessageTask it runs for the user the
 * notification names, with that user's token, and first turns a numeric message id into the
 * server's id. Returns whether the server answered OK.
 */
public class MoveMessagesTask implements Callable<Boolean> {

  public final WeakReference<MessageCacheManager> hostRef;
  public final long accountId;
  public final long userId;
  public final long folderId;
  public String messageId;

  public MoveMessagesTask(MessageCacheManager host, long accountId, long userId, long folderId, String messageId) {
    this.hostRef = new WeakReference<>(host);
    this.accountId = accountId;
    this.userId = userId;
    this.folderId = folderId;
    this.messageId = messageId;
  }

  @Override
  public Boolean call() {
    MessageCacheManager host = hostRef.get();
    // Missing ids, a non-positive id or a collected host give false without any request.
    if (userId <= 0 || accountId <= 0 || messageId == null || host == null) {
      return false;
    }

    XwUser user = new UserTable().getUserById(SessionManager.getReadableDatabase(), userId);
    // The token is read from the user's phone field; without it nothing is sent.
    String token = user == null ? null : user.getPhone();
    if (token == null) {
      return false;
    }

    try {
      // Only a non-numeric id is caught below; any other exception from the conversion request
      // leaves call().
      long legacyId = Long.parseLong(messageId);
      Object resolved = ApiRequest2.newBuilder(host.getContext())
        .convertMessageId(legacyId)
        .withToken(token)
        .build()
        .executeSync();
      if (!(resolved instanceof JSONObject)) {
        return false;
      }
      // Replaced, so the lookup and the delete below use the server's id.
      messageId = ((JSONObject) resolved).optString("result");
    } catch (NumberFormatException cause) {
      // not numeric: already the server's id
    }

    long trashId = new MessageFolderTable().findTrashId(SessionManager.getReadableDatabase(), userId, accountId);
    // Purge only when the notification's folder is the trash; without a trash folder (id 0 or
    // less) nothing is purged.
    boolean purge = trashId > 0 && trashId == folderId;

    try {
      JSONObject entry = new JSONObject();
      entry.put("messageId", messageId);
      JSONObject params = new JSONObject();
      params.put("messageIdList", new JSONArray().put(entry));
      params.put("deleteMode", purge ? "1" : "0");

      Object response = ApiRequest2.newBuilder(host.getContext())
        .deleteMessages(params)
        .withToken(token)
        .build()
        .executeSync();

      // Anything but a JSON status of OK, in any case, is a failure, and the cache is left as it
      // is.
      if (!(response instanceof JSONObject) || !"OK".equalsIgnoreCase(((JSONObject) response).optString("status"))) {
        return false;
      }

      MessageTable table = new MessageTable();
      XwMessage message = table.findByUuid(SessionManager.getReadableDatabase(), userId, messageId);
      // The local row changes only after the server agreed; without a trash id it stays in its
      // folder.
      if (message != null) {
        if (purge) {
          table.deleteMessages(Collections.singletonList(message));
        } else if (trashId > 0) {
          table.moveToFolder(Collections.singletonList(message), trashId);
        }
      }
      return true;
    } catch (Exception cause) {
      cause.printStackTrace();
      return false;
    }
  }
}
