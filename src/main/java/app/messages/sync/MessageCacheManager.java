/*
 * Starts message work in the background and hands the results to one listener on the main thread.
 * Most operations submit a task to the inherited executor. A separate thread then blocks on that
 * task's future, and the outcome is posted through mainHandler. Tasks hold a weak reference back
 * to this manager and read its context, handler and listener. Searches are tracked in searchTask
 * and searchFuture so that a newer search can cancel the older one. Flag updates go out as an
 * asynchronous request whose answers come back through onResult and onResponse.
 */
package app.messages.sync;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;

import app.core.Paginator;
import app.db.message.ContentFlag;
import app.db.message.MessageFlag;
import app.db.message.Priority;
import app.db.message.MessageType;
import app.loaders.GetIDataCallback;
import app.ui.messages.MessageFilter;
import app.util2.FileSizeFormatter;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates the background tasks for loading, searching and changing messages
 * and reports their results to the listener.
 */
public class MessageCacheManager extends ApiOperation {

  /**
   * Bound to the main looper. Tasks fetch it through getMainHandler and post their listener calls
   * here, so listener callbacks run on the main thread and not on executor threads.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Future of the most recent search. startSearch cancels it with interruption if it has not
   * finished yet.
   */
  public Future searchFuture;
  public Paginator paging;
  /**
   * Last search task started. Its cancel method aborts that task's pending server request.
   */
  public SearchMessagesTask searchTask;
  /**
   * May be null. The notify methods here check for null and skip the call.
   */
  public MessageListener listener;
  /**
   * query is set by search, targetId by loadMessages, and lastQuery is reset to null by
   * loadFolder.
   */
  public String query, targetId, lastQuery = null;
  public long folderId;

  public static class StorageStats {

    public static StorageStats empty() {
      StorageStats stats = new StorageStats();
      stats.usedDiskSpace = 0;
      stats.diskSpace = 0;
      stats.unreadMessageCount = 0;
      stats.messageCount = 0;
      return stats;
    }

    /**
     * optLong and optInt with a default of 0 mean that a missing or non-numeric key yields 0
     * instead of throwing.
     */
    public static StorageStats fromJson(Context context, JSONObject json) {

      StorageStats stats = new StorageStats();
      stats.diskSpace = json.optLong("diskSpace", 0);
      stats.usedDiskSpace = json.optLong("usedDisKSpace", 0);
      stats.unreadMessageCount = json.optInt("unreadMessageCount", 0);
      stats.messageCount = json.optInt("messageCount", 0);
      return stats;
    }

    /**
     * Adds delta to the stored unread count and clamps the result at 0. For example, a count of 2
     * with a delta of -5 becomes 0. Null or empty input returns null. Unparsable JSON leaves obj
     * null, which also returns null.
     */
    public static String withUnreadDelta(String statsJson, int delta) {

      if (statsJson == null || statsJson.isEmpty()) return null;
      JSONObject obj = null;

      try {
        obj = new JSONObject(statsJson);
        int current = obj.optInt("unreadMessageCount", 0);
        obj.put("unreadMessageCount", Math.max(0, current + delta));
      } catch (Exception e) {
        e.printStackTrace();
      }

      return obj != null ? obj.toString() : null;
    }

    public long diskSpace, usedDiskSpace;
    public int unreadMessageCount, messageCount;

    public int getMessageCount() {
      return messageCount;
    }

    public int getUnreadMessageCount() {
      return unreadMessageCount;
    }

    /**
     * Returns a fraction, not a percentage. With 300 used of 1000 it returns 0.3. A total of 0
     * gives 0, and usage above the total is capped at 1.
     */
    public float getUsedPercent() {
      return Math.min(1, (diskSpace != 0 ? ((float)usedDiskSpace/diskSpace) : 0));
    }

    public String formatDiskSpace(Resources res) {
      return FileSizeFormatter.formatFileSize(diskSpace, true);
    }

    /**
     * Clamps at 0, so usage above the total never formats as a negative size.
     */
    public String formatFreeSpace(Resources res) {
      return FileSizeFormatter.formatFileSize(Math.max(0, diskSpace-usedDiskSpace), true);
    }

    /**
     * Caps used space at the total, matching the cap in getUsedPercent.
     */
    public String formatUsedSpace(Resources res) {
      return FileSizeFormatter.formatFileSize(Math.min(usedDiskSpace, diskSpace), true);
    }
  }

  public long getFolderId() {
    return folderId;
  }

  /**
   * query is stored before the task is submitted. The waiting thread only logs a failure, so no
   * listener call reports it.
   */
  public void search(boolean useServer, String query) {

    this.query = query;
    try {
      Future future = getExecutor().submit(new GetIDataCallback(this, useServer));
      (new Thread(() -> awaitFuture(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Paginator getPaging() {
    return paging;
  }

  /**
   * A watcher thread blocks until the task ends. Completion is then posted through awaitDelete.
   */
  public void moveMessages(int size, long accountId, long fromFolder, long toFolder, String remoteType) {
    try {
      Future future = getExecutor().submit(new MoveMessagesTask(this, accountId, fromFolder, toFolder, remoteType));
      (new Thread(() -> awaitDelete(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void onFileReady(File file) {
    notifyFileReady(file, null);
  }

  /**
   * Runs on the watcher thread, and get blocks until the task finishes. A null result from the
   * task is still delivered. An exception is only logged, and the listener receives nothing.
   */
  public final void awaitFile(Future future) {

    try {
      File file = (File)future.get();
      mainHandler.post(() -> onFileReady(file));
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public final void awaitDelete(Future future) {

    try {
      future.get();
      mainHandler.post(() -> notifyDeleteComplete());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public final void awaitMove(Future future) {

    try {
      future.get();
      mainHandler.post(() -> notifyMoveComplete());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void notifyMoveComplete() {

  }

  public static void notifyDeleteComplete() {

  }

  public void purgeFolder(long folderId, String remoteType) {
    submitTask(new MessageLoadTask(this, folderId, remoteType));
  }

  /**
   * The whole list size is passed as the task's last argument, so messages must not be null.
   */
  public void updateMessageFolders(List messages, long iterations, long fromFolder) {
    submitTask(new MessageBatchTask(this, messages, iterations, fromFolder, messages.size()));
  }

  /**
   * Storage figures are delivered to the listener through onSelectionChanged.
   */
  public void notifyStorageStats(StorageStats stats, boolean silentMode) {

    if (listener != null) {
      listener.onSelectionChanged(stats, silentMode);
    }
  }

  public void notifySingleMessageUpdated(XwMessage message, boolean sync, String targetId) {
    if (listener != null) {
      listener.onSingleMessageUpdated(message, sync, targetId);
    }
  }

  /**
   * Delivers folder lists through onMessagesLoaded with a null folder and a null error.
   */
  public void notifyFolderMessages(List messageFolders, boolean sync) {
    if (listener != null) {
      listener.onMessagesLoaded(null, messageFolders, sync, null);
    }
  }

  public void notifyFileReady(File file, String targetId) {
    if (listener != null) {
      listener.onAttachmentSaved(file, targetId);
    }
  }

  public void copyMessages(int size, long accountId, long batchSize, String remoteType, String messageId) {

    try {
      Future future = getExecutor().submit(new ReplyMessageTask(this, accountId, batchSize, remoteType, messageId));
      (new Thread(() -> awaitMove(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Before the new task is submitted, the previous task's pending server request is cancelled. Its
   * future is also interrupted if still running. After this, searchTask and searchFuture refer to
   * the new search.
   */
  public void startSearch(long folderId, boolean searchAll, Paginator paging, String query, MessageFilter[] flags, ContentFlag[] features) {

    if (searchTask != null) {
      searchTask.cancel();
    }

    if (searchFuture != null && !searchFuture.isDone()) {
      searchFuture.cancel(true);
    }

    searchFuture = submitTask(searchTask = new SearchMessagesTask(this, folderId, searchAll, query, paging, flags, features));
  }

  public void setListener(MessageListener listener) {
    this.listener = listener;
  }

  public MessageListener getListener() {
    return listener;
  }

  public void renameFolder(String currentRemoteType, String remoteType) {
    submitTask(new RenameFolderTask(this, currentRemoteType, remoteType));
  }

  /**
   * Each message is sent by uuid and feature. The ATTACHMENT_INLINE feature value is replaced by
   * the DEFAULT value. Replies come back to this object through onResult and onResponse. A
   * JSONException is only logged, and no request is sent.
   */
  public void updateMessageStatus(List messages, MessageFlag status, boolean bulk) {

    JSONObject params = new JSONObject();

    try {

      JSONArray jsonList = new JSONArray();

      for (int i = 0; i < messages.size(); ++i) {

        XwMessage message = (XwMessage)messages.get(i);
        JSONObject json = new JSONObject();

        json.put("messageId", message.getUuid());
        json.put("feature", ContentFlag.ATTACHMENT_INLINE.getValue().equals(message.getFeatures()) ? ContentFlag.DEFAULT.getValue() : message.getFeatures());
        jsonList.put(json);
      }

      params.put("status", status.getValue());
      params.put("messageIdList", jsonList);

      ApiRequest2.newBuilder(this.context)
        .setMessageFlag(params, bulk)
        .withResultListener(this)
        .withJsonListener(this)
        .withDefaultToken().build().executeAsync();

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Failure path: for the request with id 92, the callback's error code goes to onFolderRemoved.
   * Other ids are ignored.
   */
  @Override
  public void onResult(int apiId, String requestId, ApiCallback callback) {

    switch (apiId) {
      case 92: {
        if (listener != null) {
          listener.onFolderRemoved(callback.getErrorCode());
        }
      }
      break;
    }
  }

  /**
   * Success path for the same id 92: onFolderRemoved receives null as its argument.
   */
  @Override
  public void onResponse(int apiId, String requestId, JSONObject json) {

    switch (apiId) {

      case 92: {
        if (listener != null) {
          listener.onFolderRemoved(null);
        }
      } break;
    }
  }

  /**
   * The batch size equals the list size, so DeleteMessagesTask sends the whole list in a single
   * request. For an empty list its loop never runs, so no request is sent and no listener call is
   * made.
   */
  public void deleteMessages(List messages, long fromFolder, long toFolder) {
    submitTask(new DeleteMessagesTask(this, messages, fromFolder, toFolder, messages.size()));
  }

  /**
   * The task's File, or null, reaches the listener through awaitFile and then onAttachmentSaved,
   * with a null targetId.
   */
  public void exportEmailHtml(String messageId, String folderId) {
    try {
      Future future = getExecutor().submit(new SaveEmailHtmlTask(this, messageId, folderId));
      (new Thread(() -> awaitFile(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public MessageCacheManager(Context context) {
    super(context);
  }

  @Override
  public Handler getMainHandler() {
    return mainHandler;
  }

  /**
   * Reloads with sync false and leaves folderId and paging unchanged.
   */
  public void refresh() {
    try {
      Future future = getExecutor().submit(new LoadFolderTask(this, false));
      (new Thread(() -> awaitFirstSync(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The type defaults to the name of Priority.HIGH. For EMAIL without an attachment it becomes
   * text.name(). For EMAIL with an attachment it becomes "HTML". Any other MessageType keeps the
   * default. For example, EMAIL, no attachment and Priority.LOW give "LOW".
   */
  public void loadMessages(boolean sync, String remoteType, MessageType priority, boolean hasAttachment, Priority text) {

    this.targetId = remoteType;
    String type = Priority.HIGH.name();
    if (!hasAttachment && priority == MessageType.EMAIL) {
      type = text.name();
    } else if (hasAttachment && priority == MessageType.EMAIL) {
      type = "HTML";
    }

    try {
      Future future = getExecutor().submit(new LoadMessageTask(this, remoteType, type, sync));
      (new Thread(() -> awaitFetch(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The folder and paging are stored before the task is submitted, so getFolderId and getPaging
   * already report the new values.
   */
  public void loadFolder(boolean sync, long folderId, Paginator paging) {

    lastQuery = null;
    this.folderId = folderId;
    this.paging = paging;

    try {
      Future future = getExecutor().submit(new LoadFolderTask(this, sync));
      (new Thread(() -> awaitSync(future))).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * These await helpers only keep a watcher thread blocked until the task ends and log any
   * failure. They post nothing to the listener.
   */
  private static void awaitFuture(Future future) {
    try {
      future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void awaitSync(Future future) {
    try {
      future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void awaitFetch(Future future) {
    try {
      future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void awaitFirstSync(Future future) {
    try {
      future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
