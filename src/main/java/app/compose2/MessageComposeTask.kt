/*
 * Turns a MessageComposer's state into the JSON body of a compose request, sends it and reports
 * the outcome as a JSONObject. call builds the payload, looks up the stored user entry to get the
 * token, then executes the subclass's request builder synchronously. Each failure is returned as a
 * JSONObject with a "status" code instead of being thrown, so callers only inspect the result.
 * Attachments missing on disk are downloaded first, then read fully into memory and Base64-encoded
 * before the size limit is checked.
 */
package app.compose2

import android.content.Context
import android.util.Base64
import app.auth2.SessionManager
import app.cache.UserTable
import app.db.message.ContentFlag
import app.db.message.Priority
import app.headers.HttpHeader
import http.HttpRequest
import api.request.ApiRequest2
import api.request.RequestHeaders
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.components.message.cache.XwRecipient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.Callable

/**
 * Builds the JSON payload for one compose action and posts it; subclasses pick only the endpoint
 * through createMessage.
 */
abstract class MessageComposeTask(val context: Context, val composeHandler: MessageComposer) : Callable<JSONObject> {

    /**
     * Modes below 1 are raised to 1. Modes above 1 send originalId; mode 1 sends formerId only for
     * a SaveDraftTask. Every exception inside is rethrown as a ComposeException with a status
     * code.
     */
    @Throws(JSONException::class)
    fun buildPayload(composeHandler: MessageComposer, context: Context): JSONObject {
        val user = composeHandler.user
        val recipients = composeHandler.recipients
        composeHandler.type
        val composeMode = composeHandler.mode.coerceAtLeast(1)

        val payload = JSONObject()
        try {
            // BASIC INFORMATION //
            payload.put("priority", Priority.NORMAL.value)
            // The feature flag looks only at composeHandler.attachments, not at the wider list
            // getAllAttachments may return below.
            payload.put("messageFeature", if(composeHandler.attachments.isEmpty()) ContentFlag.DEFAULT.value else ContentFlag.ATTACHMENT.value)
            payload.put("subject", composeHandler.subject)
            payload.put("body", composeHandler.getMessageHtml())
            payload.put("isHtmlMessage", true) //TODO: Get if body is html from html editor

            if (composeMode > 1) {
                payload.put("originalId", composeHandler.getReferencedMessageKey())
            } else if (composeMode == 1 && this is SaveDraftTask) {
                payload.put("formerId", composeHandler.getReferencedMessageKey())
            }

            // add From, ReplyTo, To, Cc, Bcc
            run {
                // From and replyTo both carry fromAddress and the user's display name. With a null
                // user, put with a null value leaves displayName out of the object.
                val obj = JSONObject()
                obj.put("email", composeHandler.fromAddress)
                obj.put("displayName", user?.displayName)

                payload.put("from", obj)
            }

            run {
                val obj = JSONObject()
                obj.put("email", composeHandler.fromAddress)
                obj.put("displayName", user?.displayName)
                payload.put("replyTo", obj)
            }

            run {
                val array = JSONArray()

                // Recipients that are neither Cc nor Bcc go to toList. One flagged both Cc and Bcc
                // lands in both ccList and bccList.
                for (recipient: XwRecipient in recipients) {
                    if (!recipient.isCc() && !recipient.isBcc()) {
                        val obj = JSONObject()
                        obj.put("email", recipient.getAddress())
                        obj.put("displayName", recipient.getName())
                        array.put(obj)
                    }
                }

                payload.put("toList", array)
            }

            run {
                val array = JSONArray()

                for (recipient: XwRecipient in recipients) {
                    if (recipient.isCc()) {
                        val obj = JSONObject()
                        obj.put("email", recipient.getAddress())
                        obj.put("displayName", recipient.getName())
                        array.put(obj)
                    }
                }

                payload.put("ccList", array)
            }

            run {
                val array = JSONArray()

                for (recipient: XwRecipient in recipients) {
                    if (recipient.isBcc()) {
                        val obj = JSONObject()
                        obj.put("email", recipient.getAddress())
                        obj.put("displayName", recipient.getName())
                        array.put(obj)
                    }
                }

                payload.put("bccList", array)
            }

            // add Attachments
            val localAttachments = if (composeMode > 1 && this is SaveDraftTask) {
                composeHandler.getAllAttachments()
            } else {
                // save the existing files
                if (composeMode == 1 && composeHandler.draft) {
                    composeHandler.getAllAttachments()
                } else {
                    composeHandler.attachments
                }
            }
            // gather all attachments that are marked for deletion
            val removedAttachments = if (composeMode > 1 && this is SaveDraftTask) ArrayList<XwMessageAttachment>() else composeHandler.pendingDeletes
            var totalSize: Long = 0
            if (!localAttachments.isEmpty()) {
                val array = JSONArray()
                for (attachment: XwMessageAttachment in localAttachments) {
                    // Cloud files are sent by id further below, and pending deletions are never
                    // uploaded.
                    if (attachment.isCloudFile() || removedAttachments.contains(attachment)) continue
                    val obj = JSONObject()
                    val file = File(attachment.getLocalPath())
                    // A missing file is fetched to its local path; the path is then checked again,
                    // because the download's return value is not used here.
                    if (!file.exists()) {
                        downloadAttachment(context, attachment)
                    }
                    val attachmentFile = File(attachment.getLocalPath())
                    val body = getFileData(attachmentFile)

                    // An attachment that still cannot be read is left out without an error.
                    if (attachmentFile.exists() && body != null) {
                        // The total counts raw file bytes, while the Base64 text sent is about a
                        // third larger. Flag 0 is Base64.DEFAULT.
                        totalSize += attachmentFile.length()
                        obj.put("filename", attachment.getFileName())
                        obj.put("contentType", attachment.getMimeType())
                        obj.put("body", Base64.encodeToString(body, 0))
                        array.put(obj)
                    }
                }

                // attachmentList is omitted when no local file could be read.
                if (array.length() > 0) {
                    payload.put("attachmentList", array)
                }
            }
            // add cloud attachments (already uploaded to the server)
            if (!localAttachments.isEmpty()) {
                val array = JSONArray();
                for (attachment in localAttachments) {
                    val cloudFileId = attachment.getCloudId()
                    // Only cloud attachments with a non-empty id are listed.
                    if (attachment.isCloudFile() && cloudFileId != null && cloudFileId.length > 0) {
                        array.put(cloudFileId)
                    }
                }
                if (array.length() > 0) {
                    payload.put("cloudFileIdAttachmentList", array)
                }
            }

            // Summarize all file size to make sure the data package size never is possible larger than the given max size
            // If this method is checked return the user a warning now and stop the process now
            // 32MiB is 33554432 byte
            if (totalSize >= 33554432) {
                throw ComposeException("E_MESSAGE_PAYLOAD_SIZE")
            }

            // add removeAttachmentIndexList
            if (!removedAttachments.isEmpty()) {
                val array = JSONArray()
                for (attachment in removedAttachments) {
                    array.put(attachment.getAttachmentId())
                }
                payload.put("removeAttachmentIndexList", array)
            }

            return payload
        } catch (e: Exception) {
            // JSON errors map to E_MESSAGE_PAYLOAD_FORMAT, and size errors pass through unchanged.
            // Anything else becomes E_MESSAGE_UNKNOWN_ERROR.
            if (e is JSONException) {
                throw ComposeException("E_MESSAGE_PAYLOAD_FORMAT")
            } else if (e is ComposeException) {
                throw e
            } else {
                throw ComposeException("E_MESSAGE_UNKNOWN_ERROR")
            }
        }
    }

    // Reads the whole file; returns null if reading fails
    private fun getFileData(file: File): ByteArray? {
        var data: ByteArray? = null
        try {
            val streamIn = BufferedInputStream(FileInputStream(file))
            // The file is copied in 2048-byte chunks until read returns -1.
            val buffer = ByteArray(2048)
            val streamOut = ByteArrayOutputStream()
            var read = streamIn.read(buffer)
            while (read != -1) {
                streamOut.write(buffer, 0, read)
                read = streamIn.read(buffer)
            }
            streamOut.flush()
            data = streamOut.toByteArray()
            streamOut.close()
            streamIn.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return data
    }

    /**
     * OutOfMemoryError is not an Exception, so it escapes buildPayload's own catch and is reported
     * here as E_MESSAGE_PAYLOAD_SIZE.
     */
    override fun call(): JSONObject {
        try {
            // Body
            val payload = buildPayload(composeHandler, context)

            // send the message
            val userTable = UserTable()
            // With no user, the lookup uses id 0. The entry's phone field serves as the request
            // token.
            val userEntry = userTable.getUserById(SessionManager.getWritableDatabase(), composeHandler.user?.getId() ?: 0)

            // A missing entry or a null phone stops the send with E_MESSAGE_UNAUTHORIZED before
            // any request is made.
            val cookie = userEntry?.phone ?: throw ComposeException("E_MESSAGE_UNAUTHORIZED")
            val result = createMessage(context, payload)
                .withToken(cookie)
                .enableLogging()
                .build()
                .executeSync()

            // Any response that is not a JSONObject is reported as E_MESSAGE_SERVER_ERROR.
            if (result is JSONObject) {
                return result
            }

            throw ComposeException("E_MESSAGE_SERVER_ERROR")
        } catch (e: ComposeException) {
            return e.toJson()
        } catch (e: OutOfMemoryError) {
            val result = JSONObject()
            result.put("status", "E_MESSAGE_PAYLOAD_SIZE")
            return result
        } catch (e: IOException) {
            val result = JSONObject()
            result.put("status", "E_MESSAGE_NETWORK_ERROR")
            return result
        } catch (e: Exception) {
            val result = JSONObject()
            result.put("status", "E_MESSAGE_UNKNOWN_ERROR")
            return result
        }
    }

    /**
     * Subclasses return an unbuilt request for their endpoint; call adds the token and logging,
     * then executes it.
     */
    abstract fun createMessage(context: Context, payload: JSONObject): ApiRequest2.RequestBuilder

    /**
     * Issues a GET to the base URL's Message/GetAttachment with the message and attachment ids,
     * using the standard request headers. The response is streamed over the attachment's local
     * path, and on an exception any partly written file there is deleted.
     */
    fun downloadAttachment(context: Context, attachment: XwMessageAttachment): XwMessageAttachment? {
        val url = SessionManager.getBaseUrl() + "Message/GetAttachment?messageId=" + attachment.getMessageId() + "&attachmentId=" + attachment.getAttachmentId()
        var conn: HttpURLConnection? = null
        try {
            conn = HttpRequest(URL(url)).openConnection("GET")

            // Add headers
            val httpHeaders = java.util.ArrayList<HttpHeader>()
            val requestHeaders = RequestHeaders()
            requestHeaders.appendHeaders(context, httpHeaders)
            for (header: HttpHeader in httpHeaders) {
                conn.setRequestProperty(header.getName(), header.getValue())
            }

            val fileOut: FileOutputStream

            // Start connection
            conn.connect()

            val file = File(attachment.getLocalPath())
            fileOut = FileOutputStream(file)

            val streamIn: InputStream = conn.getInputStream()
            conn.getContentLength()

            // Read
            var bufferSize: Int
            val buffer = ByteArray(2048)
            bufferSize = streamIn.read(buffer)
            // The loop stops when read returns -1 at end of stream, and also on a zero-length
            // read.
            while (bufferSize > 0) {
                fileOut.write(buffer, 0, bufferSize)
                bufferSize = streamIn.read(buffer)
            }

            // Close
            fileOut.flush()
            fileOut.close()


            return if (file.exists()) {
                attachment
            } else {
                null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()

            // Remove a partially written file
            val file = File(attachment.getLocalPath())
            if (file.exists()) {
                file.delete()
            }
        } finally {
            // The connection is released whether the download succeeded or not.
            conn?.disconnect()
        }
        return attachment
    }

}
