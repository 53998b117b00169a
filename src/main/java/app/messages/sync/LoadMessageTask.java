/*
 * Holds the host only through a weak reference and returns without posting anything if the host,
 * its context, the signed-in user or the message id is missing. Fetch and save errors are caught,
 * so with sync the second post always comes, flagged as synced, carrying whatever the table then
 * holds. The server's body is merged into messageInfo before one DETAIL save.
 */
package app.messages.sync;

import android.content.Context;

import app.auth2.SessionManager;
import app.db.message.MessageTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import api.request.ApiRequest2;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts one cached message, then with sync fetches it with its body in the given filter form
 * ("HTML", or a Priority name for plain text), stores it and posts the stored message again.
 */
public class LoadMessageTask implements Callable<Void> {

  public final WeakReference<MessageCacheManager> hostRef;
  public final String messageId;
  public final String filter;
  public final boolean sync;

  public LoadMessageTask(MessageCacheManager host, String messageId, String filter, boolean sync) {
    this.hostRef = new WeakReference<>(host);
    this.messageId = messageId;
    this.filter = filter;
    this.sync = sync;
  }

  @Override
  public Void call() {
    MessageCacheManager host = hostRef.get();
    XwUser user = SessionManager.getCurrentUser();
    if (host == null || host.getContext() == null || user == null || messageId == null) return null;

    Context context = host.getContext();
    MessageTable table = new MessageTable();
    XwMessage cached = table.findByUuid(SessionManager.getReadableDatabase(), user.getId(), messageId);
    // With nothing cached there is no first post, but with sync the later post still comes.
    if (cached != null) {
      // The requested id is passed next to the message, since the message itself may be null in
      // the second post.
      host.getMainHandler().post(() -> host.notifySingleMessageUpdated(cached, false, messageId));
    }

    if (!sync) return null;

    try {
      Object response = ApiRequest2.newBuilder(context)
        .getMessage(messageId, filter)
        .withDefaultToken().build()
        .executeSync();

      if (response instanceof JSONObject && !((JSONObject) response).isNull("messageInfo")) {
        JSONObject json = (JSONObject) response;
        JSONObject info = json.getJSONObject("messageInfo");
        // The body arrives beside messageInfo, not inside it; copying it in lets saveFromJson
        // store row and body from one object.
        if (!json.isNull("body")) {
          info.put("body", json.getString("body"));
        }
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        db.beginTransaction();
        try {
          table.saveFromJson(context, db, new JSONArray().put(info), user.getId(), MessageTable.SaveMode.DETAIL);
          db.setTransactionSuccessful();
        } finally {
          // If saveFromJson throws, the transaction ends without being marked successful, so
          // nothing of it is written.
          db.endTransaction();
        }
      }
    } catch (Exception e) {
      // Failures are only logged; the flow goes on to re-read and post.
      e.printStackTrace();
    }

    // Read back after the save so the post shows the stored row; after a failed fetch this is the
    // cached row, or null.
    XwMessage stored = table.findByUuid(SessionManager.getReadableDatabase(), user.getId(), messageId);
    host.getMainHandler().post(() -> host.notifySingleMessageUpdated(stored, true, messageId));
    return null;
  }
}
