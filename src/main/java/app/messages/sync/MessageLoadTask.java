/*
 * Loads one cached message by folder and id, notifies the listener, and fetches a body preview
 * from the server when the message has no body. call() returns with no notice on a folder id of 0
 * or less, a null id, a collected host or a cache miss. A preview that arrives is set on the
 * message, written back to the table and announced. Every path that gets past the cache lookup,
 * and past the request when one is made, ends with a completion notice.
 */
package app.messages.sync;

import app.db.message.MessageTable;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;

public class MessageLoadTask implements Callable<Void> {
        public final WeakReference<MessageCacheManager> hostRef;
        public final long folderId;
        public final String messageId;

        public MessageLoadTask(MessageCacheManager host, long folderId, String messageId) {
            hostRef = new WeakReference<>(host);
            this.folderId = folderId;
            this.messageId = messageId;
        }

        @Override
        public Void call() {
            MessageCacheManager host = hostRef.get();
            if (folderId <= 0 || messageId == null || host == null) {
                return null;
            }

            MessageTable messageTable = new MessageTable();
            XwMessage message = messageTable.findByUuid(SessionManager.getReadableDatabase(), folderId, messageId);
            if (message == null) {
                return null;
            }

            host.getMainHandler().post(() -> notifyMessageLoaded(host, message));

            // A message that already has a body makes no request and goes straight to the
            // completion notice.
            if (!message.hasBody()) {
                // No exception from this request is caught here, so it leaves call() and no
                // completion notice is posted.
                Object previewResponse = ApiRequest2.newBuilder(host.getContext())
                    .getMessagePreview(messageId)
                    .withDefaultToken()
                    .build()
                    .executeSync();

                if (previewResponse instanceof JSONObject && !((JSONObject) previewResponse).isNull("preview")) {
                    // The isNull check above already rules out a missing or null preview, so the
                    // "" default of optString applies only to a value that is not a string.
                    message.setBody(((JSONObject) previewResponse).optString("preview", ""));
                    // Stores the body preview and metadata read back from the message after
                    // setBody.
                    messageTable.updatePreviewAndHeaders(messageId, folderId, message.getBodyPreview(), message.getMetadata());
                    host.getMainHandler().post(() -> notifyPreviewLoaded(host, message));
                }
            }

            host.getMainHandler().post(() -> notifyLoadComplete(host, message));
            return null;
        }

        public static void notifyMessageLoaded(MessageCacheManager host, XwMessage message) {
            // The flag is false for the cached state here and true in notifyPreviewLoaded, both
            // with a null message.
            host.getListener().onMessageUpdated(message.getBodyPreview(), false, null);
        }

        public static void notifyPreviewLoaded(MessageCacheManager host, XwMessage message) {
            host.getListener().onMessageUpdated(message.getBodyPreview(), true, null);
        }

        public static void notifyLoadComplete(MessageCacheManager host, XwMessage message) {
            host.getListener().onFolderUpdated(message.getMetadata(), false, null);
        }
    }
