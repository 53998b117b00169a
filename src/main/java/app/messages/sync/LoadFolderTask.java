package app.messages.sync;

import android.content.Context;

import app.auth2.SessionManager;
import app.core.Paginator;
import app.db.message.MessageBase;
import app.db.message.MessageTable;
import app.mail.types.MessageFolderTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;

import api.request.ApiCallback;
import api.request.ApiRequest2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the host's current folder page (folderId, paging) from the cache and posts it at once;
 * with sync it then fetches the page from the server, stores it and posts the stored page again.
 * The first post reports resetPaging false, the one after the server true.
 */
public class LoadFolderTask implements Callable<Void> {

  public final WeakReference<MessageCacheManager> hostRef;
  public final boolean sync;

  public LoadFolderTask(MessageCacheManager host, boolean sync) {
    this.hostRef = new WeakReference<>(host);
    this.sync = sync;
  }

  @Override
  public Void call() {
    MessageCacheManager host = hostRef.get();
    XwUser user = SessionManager.getCurrentUser();
    // With no host, context or user, neither post is made.
    if (host == null || host.getContext() == null || user == null) return null;

    final long folderId = host.getFolderId();
    // Without paging from the host, a default Paginator sets the page end.
    final Paginator paging = host.getPaging() != null ? host.getPaging() : new Paginator();
    final Context context = host.getContext();
    // Read once, so both posts carry the folder as it was before the fetch.
    final XwMessageFolder folder = new MessageFolderTable().getFolder(context, SessionManager.getReadableDatabase(), user.getId(), MessageBase.MODULE_MAIL_ID, folderId);

    final List<XwMessage> cached = readPage(user.getId(), folderId, paging);
    // The cached page goes out first, so the list shows before the server answers.
    host.getMainHandler().post(() -> notifyLoaded(host, folder, cached, false, null));

    if (!sync) return null;

    String errorCode = null;
    try {
      JSONObject params = new JSONObject();
      params.put("folderId", folderId);
      JSONObject pageJson = new JSONObject();
      // One page from the top down to the end of the requested page, the same rows readPage
      // shows: offset 50 with a page size of 50 asks for page 1 of size 100.
      pageJson.put("page", 1);
      pageJson.put("size", paging.getEndIndex());
      params.put("page", pageJson);
      params.put("order", "DESC");

      Object response = ApiRequest2.newBuilder(context)
        .getMessageList(params)
        .withDefaultToken().build()
        .executeSync();

      if (response instanceof JSONObject && !((JSONObject) response).isNull("messageList")) {
        JSONArray list = ((JSONObject) response).getJSONArray("messageList");
        SQLiteDatabase db = SessionManager.getWritableDatabase();
        // The whole list is saved in one transaction; if saving throws, setTransactionSuccessful
        // is skipped and everything rolls back.
        db.beginTransaction();
        try {
          new MessageTable().saveFromJson(context, db, list, user.getId(), MessageTable.SaveMode.NEW);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      } else if (response instanceof ApiCallback) {
        // The server refused; its own error code is passed on.
        errorCode = ((ApiCallback) response).getErrorCode();
      } else {
        // Null, a value that is not JSON, or JSON without messageList all count as no response.
        errorCode = "E_NO_RESPONSE";
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The exception's message becomes the error code, so listeners may get free text rather than
      // an E_ code.
      errorCode = e.getMessage() != null ? e.getMessage() : "E_EXCEPTION";
    }

    final String error = errorCode;
    // Read again even after an error, so with sync the second post is always made with whatever
    // the store holds.
    final List<XwMessage> stored = readPage(user.getId(), folderId, paging);
    host.getMainHandler().post(() -> notifyLoaded(host, folder, stored, true, error));
    return null;
  }

  /**
   * The rows from the first one up to the end of the page, newest first, each labelled "today",
   * "week" or "older" by its date for the list's date format.
   */
  public static List<XwMessage> readPage(long userId, long folderId, Paginator paging) {
    MessageTable table = new MessageTable();
    // Keys are read from row 0 to the end index, then the full rows are fetched by uuid.
    List<XwMessage> keys = table.listChecksums(userId, folderId, 0, paging.getEndIndex());
    if (keys.isEmpty()) return new ArrayList<>();

    String[] uuids = new String[keys.size()];
    for (int i = 0; i < uuids.length; i++) {
      uuids[i] = keys.get(i).getUuid();
    }

    List<XwMessage> messages = table.findByUuids(SessionManager.getReadableDatabase(), uuids);
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    long startOfToday = today.getTimeInMillis();
    // Six whole days before today's midnight, so "week" covers today and the six days before it.
    long startOfWeek = startOfToday - 6L * 24 * 60 * 60 * 1000;
    for (XwMessage message : messages) {
      // A message dated in the future counts as "today".
      message.setLabel(message.getDate() >= startOfToday ? "today" : message.getDate() >= startOfWeek ? "week" : "older");
    }
    return messages;
  }

  public static void notifyLoaded(MessageCacheManager host, XwMessageFolder folder, List<XwMessage> messages, boolean synced, String errorCode) {
    // With no listener the loaded page is dropped.
    if (host.getListener() != null) {
      host.getListener().onMessagesLoaded(folder, messages, synced, errorCode);
    }
  }
}
