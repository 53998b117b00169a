/*
 * Runs one message search and posts the resulting list to the listener on the main thread. The
 * query is split on whitespace. When the device is connected and server search is requested,
 * fetchRemoteIds sends filter rules to the server, stores the returned messages locally and
 * collects their ids. queryLocal then runs the local SQL search limited to those ids. Otherwise
 * queryLocal searches local data alone. Read, flagged and attachment filters are applied to the
 * local rows in Java. searchFuture holds the in-flight server request so that cancel, called from
 * another thread, can abort it.
 */
package app.messages.sync;

import android.content.Context;

import api.request.ApiRequest2;

import app.auth2.SessionManager;
import app.core.NetworkChecker;
import app.core.Paginator;
import app.db.message.ContentFlag;
import app.db.message.MessageFlag;
import app.db.message.MessageTable;
import app.ui.messages.MessageFilter;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMessagesTask implements Callable {

  public final WeakReference ownerRef;
  public final MessageFilter[] flags;
  public final ContentFlag[] features;
  public final long folderId;
  public final String query;
  public final Paginator paging;
  public final boolean useServer;
  /**
   * Set only while fetchRemoteIds waits for the server and cleared once the response arrives.
   */
  public Future searchFuture;

  public SearchMessagesTask(MessageCacheManager owner, long folderId, boolean useServer, String query, Paginator paging, MessageFilter[] flags, ContentFlag[] features) {

    this.ownerRef = new WeakReference<>(owner);
    this.folderId = folderId;
    this.useServer = useServer;
    this.query = query;
    this.paging = paging;
    this.flags = flags;
    this.features = features;
  }

  public static void notifyEmpty(MessageCacheManager owner) {
    owner.getListener().onMessagesLoaded(null, new ArrayList<>(), false, null);
  }

  public static void notifyResults(MessageCacheManager owner, List messages) {
    owner.getListener().onMessagesLoaded(null, messages, false, null);
  }

  /**
   * The third argument is true here and false for local-only results, which tells the listener the
   * list came through the server path.
   */
  public static void notifyServerResults(MessageCacheManager owner, List messages) {
    owner.getListener().onMessagesLoaded(null, messages, true, null);
  }

  @Override
  public Void call() {

    XwUser user = SessionManager.getCurrentUser();
    MessageCacheManager owner = (MessageCacheManager) ownerRef.get();
    if (owner == null || user == null) return null;

    // A null query always yields an empty result. An empty query yields an empty result only when
    // both flags and features are null or empty. For example, "" together with UNREAD still runs a
    // search.
    if (query == null || (query.isEmpty() && ((flags == null || flags.length == 0) && (features == null || features.length ==0)))) {
      owner.getMainHandler().post(() -> notifyEmpty(owner));
      return null;
    }

    // Splitting "" gives a single empty string, which queryLocal counts as zero terms.
    String[] pattern = query.split("\\s+");
    NetworkChecker nc = new NetworkChecker(owner.getContext());

    if (nc.isConnected() && useServer) {
      // fetchRemoteIds returns an empty list, not null, when the request fails. In that case the
      // local query receives an empty id list.
      List list = queryLocal(fetchRemoteIds(owner.getContext(), user, folderId, paging, pattern), user, folderId, paging, pattern);
      owner.getMainHandler().post(() -> notifyServerResults(owner, list));
      return null;
    }

    List list = queryLocal(null, user, folderId, paging, pattern);
    owner.getMainHandler().post(() -> notifyResults(owner, list));
    return null;
  }

  /**
   * Interrupts a pending server request, if any, and clears the reference. It does not stop the
   * local query.
   */
  public void cancel() {

    if (searchFuture != null) {
      searchFuture.cancel(true);
    }

    searchFuture = null;
  }

  /**
   * With folderId of 0 or less the query spans all folders, and the parameters are userId, four
   * per term, then limit. Otherwise folderId follows userId. For example, two terms in folder 5
   * give 11 parameters: index 0 is the user, 1 is "5", 2 to 5 are "%a%", 6 to 9 are "%b%", and 10
   * is the limit.
   */
  public final List queryLocal(List messageIds, XwUser user, long folderId, Paginator paging, String[] pattern) {

    String query;
    String[] queryParams;

    final boolean foldersOnly = folderId <= 0;
    final int patternCount = pattern.length != 1 || !pattern[0].isEmpty() ? pattern.length : 0;
    // paging is read only when there are terms. Without terms the limit is fixed at 1024.
    final int limit = patternCount != 0 ? paging.getEndIndex() : 1024;

    if (foldersOnly) {
      query = MessageTable.buildSearchQuery(patternCount, true, messageIds);
      queryParams = new String[patternCount *4 +2];
      queryParams[0] = Long.toString(user.getId());
      queryParams[queryParams.length-1] = Integer.toString(limit);
      for (int i = 0; i < patternCount; ++i) {
        for (int j = 0; j < 4; ++j) {
          queryParams[j + i * 4 + 1] = '%' + pattern[i] + '%';
        }
      }
    } else {
      query = MessageTable.buildSearchQuery(patternCount, false, messageIds);
      queryParams = new String[patternCount*4+3];
      queryParams[0] = Long.toString(user.getId());
      queryParams[1] = Long.toString(folderId);
      queryParams[queryParams.length-1] = Integer.toString(limit);
      for (int i = 0; i < patternCount; ++i) {
        for (int j = 0; j < 4; ++j) {
          queryParams[j + i * 4 + 2] = '%' + pattern[i] + '%';
        }
      }
    }

    final boolean flagsEnabled = flags != null && flags.length > 0;
    final boolean unreadEnabled = flagsEnabled && Arrays.asList(flags).contains(MessageFilter.UNREAD);
    final boolean flaggedEnabled = flagsEnabled && Arrays.asList(flags).contains(MessageFilter.FLAGGED);
    final boolean attachmentsEnabled = features != null && features.length > 0 && Arrays.asList(features).contains(ContentFlag.ATTACHMENT);
    final List<XwMessage> messages = new ArrayList<>();

    // The number of parameters must match the placeholders that buildSearchQuery generated for
    // this term count and mode.
    Cursor cursor = SessionManager.getReadableDatabase().rawQuery(query, queryParams);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        try {

          XwMessage message = (new XwMessage());
          message.readFromCursor(cursor, 0);
          // The message reads its fields from column 0 onward, and the label comes from column 23
          // of the same row.
          message.setLabel(cursor.getString(23));

          // Exclude messages without attachments.
          if (attachmentsEnabled && message.hasAttachment()) {

            // With the attachment filter on, only rows with an attachment reach this point. If
            // both UNREAD and FLAGGED are requested, a row must be both unread and flagged. If
            // only one is requested, that one must hold. If neither is requested, the row is kept.
            if (unreadEnabled && flaggedEnabled) {
              if (!message.isRead() && message.isFlagged()) {
                messages.add(message);
              }
            } else if (unreadEnabled) {
              if (!message.isRead()) {
                messages.add(message);
              }
            } else if (flaggedEnabled) {
              if (message.isFlagged()) {
                messages.add(message);
              }
            } else {
              messages.add(message);
            }
          } else if (!attachmentsEnabled) {

            // The same unread and flagged rules apply when no attachment filter is requested.
            if (unreadEnabled && flaggedEnabled) {
              if (!message.isRead() && message.isFlagged()) {
                messages.add(message);
              }
            } else if (unreadEnabled) {
              if (!message.isRead()) {
                messages.add(message);
              }
            } else if (flaggedEnabled) {
              if (message.isFlagged()) {
                messages.add(message);
              }
            } else {
              messages.add(message);
            }
          }
        } catch (Exception e) {
          // A row that fails to parse is logged and skipped, and the loop continues with the next
          // row.
          e.printStackTrace();
        }
      } while (cursor.moveToNext());
    }

    if (cursor != null) {
      cursor.close();
    }

    return messages;
  }

  /**
   * Builds one server rule for UNREAD and one for FLAGGED when requested. Each non-empty term adds
   * a subject rule, and also to and from rules when neither flag is requested. For example, "foo
   * bar" with no flags gives six rules.
   */
  public final List fetchRemoteIds(Context context, XwUser user, long folderId, Paginator paging, String[] pattern) {

    JSONObject params = new JSONObject();
    List<String> messageIds = new ArrayList<>();

    try {
      JSONArray rulesJson = new JSONArray();
      boolean flagsEnabled = flags != null && flags.length > 0, unreadEnabled = false;

      if (flagsEnabled) {
        if (Arrays.asList(flags).contains(MessageFilter.UNREAD)) {
          unreadEnabled = true;
        }
      }

      if (unreadEnabled) {
        JSONObject unreadJson = new JSONObject();
        unreadJson.put("field", "status");
        unreadJson.put("data", MessageFlag.READ.getIntValue());
        unreadJson.put("comparator", 9);
        rulesJson.put(unreadJson);
      }

      boolean flaggedEnabled = flagsEnabled && Arrays.asList(flags).contains(MessageFilter.FLAGGED);

      if (flaggedEnabled) {
        JSONObject flaggedJson = new JSONObject();
        flaggedJson.put("field", "status");
        flaggedJson.put("data", MessageFlag.FLAGGED.getIntValue());
        flaggedJson.put("comparator", 8);
        rulesJson.put(flaggedJson);
      }

      for (String item : pattern) {

        if (!item.isEmpty()) {

          JSONObject subjectJson = new JSONObject();
          subjectJson.put("field", "subject");
          subjectJson.put("data", item);
          subjectJson.put("comparator", 0);
          rulesJson.put(subjectJson);

          if (!unreadEnabled && !flaggedEnabled) {
            JSONObject toJson = new JSONObject();
            toJson.put("field", "to");
            toJson.put("data", item);
            toJson.put("comparator", 0);
            rulesJson.put(toJson);

            JSONObject fromJson = new JSONObject();
            fromJson.put("field", "from");
            fromJson.put("data", item);
            fromJson.put("comparator", 0);
            rulesJson.put(fromJson);
          }
        }
      }

      JSONObject searchJson = new JSONObject();
      searchJson.put("searchFilterRules", rulesJson);
      // 1 is sent whenever any flag is given, even one that added no rule, and 0 otherwise.
      searchJson.put("logicalOperator", flagsEnabled ? 1 : 0);

      params.put("searchFilter", searchJson);
      params.put("folderId", folderId);

      JSONObject pageJson = new JSONObject();
      pageJson.put("page", paging.getPageCount());
      pageJson.put("size", paging.getPageSize());

      params.put("page", pageJson);
      params.put("order", "DESC");
      params.put("dayLimit", 9999);

      Future future = ApiRequest2.newBuilder(context)
        .searchMessages(params, 5000)
        .withDefaultToken().build()
        .submit();
      // Stored before the blocking get so that cancel can interrupt the wait. A null future leads
      // to a null response and an empty id list.
      searchFuture = future;

      Object response = future != null ? future.get() : null;
      searchFuture = null;

      if (response instanceof JSONObject) {

        JSONObject json = (JSONObject) response;
        MessageTable messageTable = new MessageTable();

        if (!json.isNull("messageList")) {

          SQLiteDatabase db = SessionManager.getWritableDatabase();

          // The saved rows commit in finally. Because success is marked before ids are collected,
          // a failure while reading ids keeps the stored rows but returns only the ids gathered so
          // far.
          db.beginTransaction();
          try {

            JSONArray jsonList = json.getJSONArray("messageList");

            // Store the results so that the local query can find them.
            messageTable.saveFromJson(context, db, jsonList, user.getId(), MessageTable.SaveMode.SEARCH);

            db.setTransactionSuccessful();

            for (int i = 0; i < jsonList.length(); ++i) {
              String id = jsonList.getJSONObject(i).optString("id", "");
              if (!id.isEmpty()) {
                messageIds.add(id);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            db.endTransaction();
          }
        }

      }

    } catch (Exception e) {
      // Any failure, including a cancelled or interrupted wait, is logged, and the ids collected
      // so far are returned.
      e.printStackTrace();
    }

    return messageIds;
  }
}
