package app.messages.sync;

import app.db.message.ContentFlag;
import app.db.message.MessageTable;
import app.mail.types.MessageFolderTable;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;

/**
 * Moves messages into a folder in chunks of batchSize, updating server features and unread badges
 * per chunk.
 */
public class MessageBatchTask implements Callable<Void> {
        public final WeakReference<MessageCacheManager> hostRef;
        public final List<XwMessage> messages;
        public final long sourceFolderId;
        public final long folderId;
        /**
         * Must be positive; 0 would keep the loop index from advancing.
         */
        public final int batchSize;

        public MessageBatchTask(MessageCacheManager host,
                         List<XwMessage> messages,
                         long sourceFolderId,
                         long folderId,
                         int batchSize) {
            hostRef = new WeakReference<>(host);
            this.messages = messages;
            this.sourceFolderId = sourceFolderId;
            this.folderId = folderId;
            this.batchSize = batchSize;
        }

        @Override
        public Void call() {
            long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
            MessageCacheManager host = hostRef.get();
            if (host != null && host.getContext() != null && userId > 0) {
                MessageTable messageTable = new MessageTable();
                MessageFolderTable folderTable = new MessageFolderTable();

                try {
                    // One list is reused for every chunk to avoid reallocating it.
                    List<XwMessage> batch = new ArrayList<>(batchSize);

                    for (int index = 0; index < messages.size(); index += batchSize) {
                        batch.clear();
                        // The last chunk may be shorter, e.g. 25 messages in chunks of 10 give
                        // sizes 10, 10, 5.
                        batch.addAll(messages.subList(index, Math.min(index + batchSize, messages.size())));

                        JSONObject features = new JSONObject();
                        JSONArray entries = new JSONArray();

                        for (int i = 0; i < batch.size(); i++) {
                            JSONObject entry = new JSONObject();
                            XwMessage record = batch.get(i);
                            entry.put("messageId", record.getUuid());
                            // An inline-attachment flag is sent as the default value instead;
                            // every other flag is sent as is.
                            entry.put("feature", ContentFlag.ATTACHMENT_INLINE.getValue().equals(record.getFeatures())
                                ? ContentFlag.DEFAULT.getValue() : record.getFeatures());
                            entries.put(entry);

                            if (!record.isRead()) {
                                // Badges are adjusted per unread message before the request, so a
                                // failed chunk leaves the counts already shifted.
                                folderTable.adjustBadgeValue(sourceFolderId, 1L, userId, -1);
                                folderTable.adjustBadgeValue(folderId, 1L, userId, 1);
                            }
                        }

                        features.put("messageIdList", entries);
                        features.put("folderId", folderId);

                        Object response = ApiRequest2.newBuilder(host.getContext())
                            .moveMessages(features)
                            .withDefaultToken()
                            .build()
                            .executeSync();

                        // Only an "OK" status (any case) moves the chunk locally; other responses
                        // skip that chunk silently.
                        if (response instanceof JSONObject && "OK".equalsIgnoreCase(((JSONObject) response).optString("status"))) {
                            messageTable.moveToFolder(batch, folderId);
                            // True only for the last chunk. With 25 messages and size 10, index 20
                            // gives 31 > 25; index 10 gives 21, not over 25. At an exact fit of
                            // 20, index 10 gives 21 > 20.
                            boolean deletable = index + batchSize + 1 > messages.size();
                            // the batch list is reused by the next iteration, so hand over a copy
                            List<XwMessage> movedBatch = new ArrayList<>(batch);
                            host.getMainHandler().post(() -> notifyBatchUpdated(host, movedBatch, deletable));
                        }
                    }
                } catch (Exception cause) {
                    cause.printStackTrace();
                    // Any exception stops the remaining chunks and reports the full message list
                    // as failed.
                    host.getMainHandler().post(() -> notifyBatchFailed(host, cause));
                }
            }
            return null;
        }

        public static void notifyBatchUpdated(MessageCacheManager host, List<XwMessage> batch, boolean deletable) {
            host.getListener().onMessagesMarked(batch, deletable, null);
        }

        public final void notifyBatchFailed(MessageCacheManager host, Exception cause) {
            host.getListener().onMessagesMarked(messages, true, cause.getMessage());
        }
    }
