/*
 * Turns a mailbox push into an XwMessage for a notification by calling the server twice on behalf
 * of the push's user. resolveUser first picks that user and makes it current. A numeric message id
 * is then converted to the server's string id, and that id is used to fetch sender, subject and
 * preview. The returned message carries messageId 1 when the info call succeeded and 0 when it
 * failed with a logged exception. Error replies or unexpected shapes throw
 * UnsupportedOperationException to the caller.
 */
package app.notification.task

import android.content.Context
import api.request.ApiRequest2
import app.core.AppLog
import app.module.tasks.MailboxPush
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import org.json.JSONObject

internal class MessageTask(context: Context, notification: MailboxPush, index: Int) : NotificationTask(context, notification, index) {

    override fun call(): XwMessage {
        val push = this.notification as MailboxPush
        val user = resolveUser(push.args)
        val args = push.args

        // resolveUser already throws when args is null; this line makes args non-null for the
        // compiler.
        requireNotNull(args)

        val ownerId = user.id
        val phone = user.phone

        // A numeric id such as 12345 is converted below; a non-numeric one fails parseLong and is
        // used unchanged as msgId.
        val uuid = args.messageId
        var msgId = uuid

        try {
            val mid = java.lang.Long.parseLong(uuid)

            val request = ApiRequest2.newBuilder(context).convertMessageId(mid).withToken(phone).build()
            val any = request.executeSync()

            // Only a JSONObject reply with a non-null result is accepted. The
            // UnsupportedOperationException thrown otherwise is not caught by the
            // NumberFormatException handler and leaves call.
            if (any is JSONObject) {
                if (!any.isNull("result")) {
                    msgId = any.optString("result")
                } else if (!any.isNull("status") && "ERROR" == any.optString("status")) {
                    val message = any.optString("message")
                    throw UnsupportedOperationException("convert message id result returned an error: $message")
                } else {
                    throw UnsupportedOperationException("convert message id result provides not expected structure")
                }
            } else {
                throw UnsupportedOperationException("convert message id result is not a JSON object")
            }
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
        }

        val message = XwMessage()

        // 0 marks a message whose info has not been loaded; it becomes 1 only after messageInfo is
        // parsed.
        message.setMessageId(0)
        message.setAccountId(ownerId)
        message.setUuid(msgId)

        try {
            val request = ApiRequest2.newBuilder(context).getMessageInfo(msgId).withToken(phone).build()
            val any = request.executeSync()

            if (any is JSONObject) {
                if (!any.isNull("messageInfo")) {
                    val messageInfo = any.getJSONObject("messageInfo")
                    // Trimming with it <= ' ' strips spaces and control characters at both ends.
                    val from = messageInfo.optString("from").trim { it <= ' ' }

                    if (from.isNotEmpty()) {
                        message.setTo(from)
                    }

                    // The isNull check matters because optString turns a JSON null into the text
                    // null. Absent or null values become empty and leave the field unset.
                    val subj = if (!messageInfo.isNull("subject")) messageInfo.optString("subject").trim { it <= ' ' } else ""

                    if (subj.isNotEmpty()) {
                        message.setSubject(subj)
                    }

                    val body = if (!messageInfo.isNull("preview")) messageInfo.optString("preview").trim { it <= ' ' } else ""

                    if (body.isNotEmpty()) {
                        message.setBody(body)
                    }

                    message.setMessageId(1)
                } else if (!any.isNull("status") && "ERROR" == any.optString("status")) {
                    val errorDescription = any.optString("message")
                    throw UnsupportedOperationException("message info result returned an error: $errorDescription")
                } else {
                    throw UnsupportedOperationException("message info result provides not expected structure")
                }
            } else {
                throw UnsupportedOperationException("message info result is not a JSON object")
            }
        } catch (ex: Exception) {
            // Errors reported by the server propagate. Other failures, such as network or JSON
            // errors, are logged, and the partly filled message is still returned.
            if (ex is UnsupportedOperationException) {
                throw ex //rethrow
            }

            AppLog.logWarningWithThrowable(MessageTask::class.java, ex.message, ex)
        }

        return message
    }

}
