/*
 * Sends a quick reply to a message and reports the outcome as the Boolean result. call() reads the
 * user row for the token used on both requests, and converts a numeric message id with the server
 * first. It then posts originalId and replyMessage and stores the returned id back in messageId.
 * It returns false when inputs are missing, no token is found or a response is not a JSONObject,
 * and true once the reply response arrives.
 */
package app.messages.sync;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import api.request.ApiRequest2;
import app.auth2.SessionManager;
import app.cache.UserTable;

public class ReplyMessageTask implements Callable<Boolean> {
        public final WeakReference<MessageCacheManager> hostRef;
        public final long accountId;
        public final long userId;
        /**
         * Not final: call() overwrites it first with the converted id and then with the id
         * returned for the reply.
         */
        public String messageId;
        public String replyText;

        public ReplyMessageTask(MessageCacheManager host,
                         long accountId,
                         long userId,
                         String messageId,
                         String replyText) {
            hostRef = new WeakReference<>(host);
            this.accountId = accountId;
            this.userId = userId;
            this.messageId = messageId;
            this.replyText = replyText;
        }

        @Override
        public Boolean call() {
            MessageCacheManager host = hostRef.get();
            if (userId <= 0 || accountId <= 0 || messageId == null || host == null) {
                return false;
            }

            XwUser currentUser = new UserTable().getUserById(SessionManager.getReadableDatabase(), userId);
            // The value read from the user record is passed to withToken for both requests, and
            // its absence aborts the task with false.
            String token = currentUser == null ? null : currentUser.getPhone();
            if (token == null) {
                return false;
            }

            try {
                // A non-numeric id throws here, is logged, and the id is sent unchanged: "12345"
                // goes through conversion, while "abc" goes straight to the reply.
                long legacyId = Long.parseLong(messageId);
                Object resolved = ApiRequest2.newBuilder(host.getContext())
                    .convertMessageId(legacyId)
                    .withToken(token)
                    .build()
                    .executeSync();

                if (!(resolved instanceof JSONObject)) {
                    return false;
                }

                messageId = ((JSONObject) resolved).optString("result");
            } catch (NumberFormatException cause) {
                cause.printStackTrace();
            }

            try {
                JSONObject payload = new JSONObject();
                payload.put("originalId", messageId);
                payload.put("replyMessage", replyText);

                Object response = ApiRequest2.newBuilder(host.getContext())
                    .createQuickReply(payload)
                    .withToken(token)
                    .build()
                    .executeSync();

                if (!(response instanceof JSONObject)) {
                    return false;
                }

                // The field now holds the id from the reply response, and true is returned even if
                // that key is absent.
                messageId = ((JSONObject) response).optString("messageId");
                return true;
            } catch (Exception cause) {
                cause.printStackTrace();
                return false;
            }
        }
    }
