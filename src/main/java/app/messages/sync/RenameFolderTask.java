/*
 * Sends the folder id and new name in one request and posts exactly one result to the listener on
 * the main handler. Success means the error code stayed null.
 */
package app.messages.sync;

import app.auth2.SessionManager;

import api.request.ApiCallback;
import api.request.ApiRequest2;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Renames a mail folder on the server and reports the folder id to onFolderUpdated, with the
 * server's error code when it refused.
 */
public class RenameFolderTask implements Callable<Void> {

  public final WeakReference<MessageCacheManager> hostRef;
  public final String folderId;
  public final String name;

  public RenameFolderTask(MessageCacheManager host, String folderId, String name) {
    this.hostRef = new WeakReference<>(host);
    this.folderId = folderId;
    this.name = name;
  }

  @Override
  public Void call() {
    MessageCacheManager host = hostRef.get();
    // Returns without sending and without any callback.
    if (host == null || host.getContext() == null || SessionManager.getCurrentUser() == null) return null;

    String errorCode = null;
    try {
      JSONObject params = new JSONObject();
      params.put("folderId", folderId);
      params.put("folderName", name);
      Object response = ApiRequest2.newBuilder(host.getContext())
        .renameMessageFolder(params)
        .withDefaultToken().build()
        .executeSync();
      // An ApiCallback carries the server's refusal; any other non-JSON answer counts as no
      // response, while any JSONObject counts as success without its content being read.
      if (response instanceof ApiCallback) {
        errorCode = ((ApiCallback) response).getErrorCode();
      } else if (!(response instanceof JSONObject)) {
        errorCode = "E_NO_RESPONSE";
      }
    } catch (Exception e) {
      e.printStackTrace();
      errorCode = "E_EXCEPTION";
    }

    final String error = errorCode;
    host.getMainHandler().post(() -> {
      // The listener is read when the post runs, so one removed in the meantime is not called.
      if (host.getListener() != null) {
        host.getListener().onFolderUpdated(folderId, error == null, error);
      }
    });
    return null;
  }
}
