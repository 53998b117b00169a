/*
 * Holds the state of one message being composed and turns it into HTML and a background request.
 * That state is the mode, recipients, attachments, subject, body and an optional referenced
 * message. Construction runs setReferencedMessage, which derives subject, body and folder from the
 * mode, and then picks the sender address. getSendErrorMessage and validateSubject return a hint
 * or null without changing state. startRequest and sendMessage submit a MessageComposeTask to
 * TaskExecutor, and a separate thread waits on its future and posts the parsed outcome to a
 * SendCallback on the main looper.
 */
package app.compose2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.auth2.SessionManager
import app.cache.UserAliasTable
import app.contacts4.ContactRecipientLoader
import app.db.message.MessageType
import app.mail.types.MessageFolderTable
import app.util2.DateUtils
import app.util2.ImageUtils
import app.validation.AddressValidator
import api.request.TaskExecutor
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.components.message.cache.XwRecipient
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder
import java.io.File
import java.util.concurrent.Future
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * mode picks the handling: 3 forwards, 2 and 4 reply, and any other value takes subject and body
 * straight from message. The list given for recipients becomes the live recipient list and is not
 * copied, while the attachments in list1 are copied in.
 */
class MessageComposer(
    private val context: Context,
    mode: Int,
    type: MessageType,
    message: XwMessage?,
    list: MutableList<XwRecipient>?,
    list1: MutableList<XwMessageAttachment>?,
    draft: Boolean
) {

    companion object {
        /**
         * Runs on a worker thread and blocks on future.get(); the delegate is only ever called on
         * the main looper. Any exception, including a non-JSONObject result, is printed and the
         * delegate is notified with "E_UNKNOWN_ERROR".
         */
        fun postSendResult(future: Future<*>, task: MessageComposeTask, delegate: SendCallback) {
            var json: JSONObject
            var messageId: String? = null
            var errorCode: String? = null
            try {
                json = future.get() as JSONObject
                // Success needs a non-null status equal to OK in any letter case; messageId is
                // then read if present, so an OK without messageId reports both values as null.
                // Otherwise the status string becomes the error code, e.g. {"status":"FAILED"}
                // gives errorCode FAILED, and a missing or null status gives E_UNKNOWN_ERROR.
                if (!json.isNull("status") && json.optString("status", "ERROR").equals("OK", ignoreCase = true)) {
                    if (!json.isNull("messageId")) {
                        messageId = json.optString("messageId")
                    }
                } else {
                    errorCode = if (!json.isNull("status")) json.getString("status") else "E_UNKNOWN_ERROR"
                }
                // Becomes the third callback argument; it is true only for a SaveDraftTask whose
                // own draft flag is set, and never for send, reply or forward tasks.
                val draftOnly = task is SaveDraftTask && task.draft
                Handler(Looper.getMainLooper()).post {
                    notifyDelegate(delegate, messageId, errorCode, draftOnly)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    notifyDelegate(delegate, null, "E_UNKNOWN_ERROR", false)
                }
            }
        }

        private fun notifyDelegate(delegate: SendCallback, messageId: String?, errorCode: String?, success: Boolean) {
            delegate.onSendResult(messageId, errorCode, success)
        }
    }

    /**
     * Rebuilt by every setReferencedMessage call, including the one in init, so it is set once
     * construction finishes.
     */
    private lateinit var headerBuilder: MessageBodyBuilder
    var quoted: Boolean = false
    val cache: app.contacts4.ContactRecipientLoader
    /**
     * Guards the attachment list inside addAttachment and deleteAttachment.
     */
    private val lock = Any()
    /**
     * Chosen once at construction. It is null when a reply finds no alias among the referenced
     * message's recipients, or when no user is signed in.
     */
    var fromAddress: String?
    val type: MessageType
    val user: XwUser?
    var mode: Int
    val attachments: MutableList<XwMessageAttachment>
    /**
     * Referenced attachments the user removed, collected by deleteAttachment; markForDeletion does
     * not check for duplicates.
     */
    val pendingDeletes: MutableList<XwMessageAttachment>
    val recipients: MutableList<XwRecipient>
    var referencedMessage: XwMessage? = null
        private set
    /**
     * Null until setRefAttachments runs, and getRefAttachments throws while it is null, so callers
     * test the field first.
     */
    private var refAttachments: List<XwMessageAttachment>? = null
    private var folder: XwMessageFolder? = null
    /**
     * Set when the user edits the message, so leaving asks whether to keep it as a draft.
     */
    var changed: Boolean
    var subject: String? = null
    var lastResult: String? = null
    var body: String? = null
    /**
     * After construction it is only ever set to true, either by a referenced message with id -888
     * or by sendMessage.
     */
    var draft: Boolean
        private set

    init {
        this.mode = mode
        this.type = type
        this.changed = false
        this.draft = draft
        this.recipients = list ?: ArrayList()
        // May be null. setReferencedMessage dereferences it with !! in modes 2, 3 and 4, so
        // building a reply or forward with a non-null message and no current user throws.
        this.user = SessionManager.getCurrentUser()
        this.cache = app.contacts4.ContactRecipientLoader(context)
        this.attachments = ArrayList()
        this.pendingDeletes = ArrayList()
        this.quoted = false

        // Must run after mode is assigned, since it branches on this.mode, and after draft, which
        // it may override for id -888. It also sets referencedMessage, which chooseFromAddress
        // reads next.
        setReferencedMessage(message, false)
        
        // Choose from address
        this.fromAddress = chooseFromAddress(referencedMessage, this.mode)
        
        this.attachments.addAll(list1 ?: ArrayList())
    }

    /**
     * Builds the blue quoted header: the date, a From list, a To list, an optional Cc line and the
     * subject, with names HTML-escaped and joined with "; ". It returns an empty string without a
     * referenced message, and buildHtml uses that to skip the header.
     */
    fun buildHeaderHtml(): String {
        val msg = referencedMessage ?: return ""
        
        val dateStr = DateUtils.formatDisplayDate(msg.date, false, true)
        val topic = msg.subject
        
        val recipientResolver = RecipientResolver()
        val sourceList = recipientResolver.composeSourceList(msg)
        val targetList = recipientResolver.composeTargetList(msg)

        val sourceStr = StringBuilder()
        for (s in sourceList) {
            if (sourceStr.isNotEmpty()) {
                sourceStr.append("; ")
            }
            sourceStr.append(escapeHtml(s.name))
        }

        val visibleRecipients = StringBuilder()
        val ccRecipients = StringBuilder()
        
        for (t in targetList) {
            // Recipients with neither flag go to To, those with isCc go to Cc even when also Bcc,
            // and Bcc-only ones are left out. Example: A plain, B cc and C bcc give To: A and Cc:
            // B.
            if (t.isBcc || t.isCc) {
                if (t.isCc) {
                    if (ccRecipients.isNotEmpty()) {
                        ccRecipients.append("; ")
                    }
                    ccRecipients.append(escapeHtml(t.name))
                }
            } else {
                if (visibleRecipients.isNotEmpty()) {
                    visibleRecipients.append("; ")
                }
                visibleRecipients.append(escapeHtml(t.name))
            }
        }

        val hdr = context.resources.getString(R.string.lblRefMessageF)
        val hdrStr = String.format(hdr, dateStr)
        
        val format = String.format("<div style=\"color:#0000FF\">%s", hdrStr)
        val format2 = String.format("<br /><b>%s</b> %s", context.resources.getString(R.string.lblFrom), sourceStr)
        val format3 = String.format("<br /><b>%s</b> %s", context.resources.getString(R.string.lblTo), visibleRecipients)
        
        var sb = StringBuilder()
        sb.append(format)
        sb.append(format2)
        sb.append(format3)
        
        if (ccRecipients.isNotEmpty()) {
            val format4 = String.format("<br /><b>%s</b> %s", context.resources.getString(R.string.lblCc), ccRecipients)
            sb.append(format4)
        }
        
        val format5 = String.format("<br /><b>%s</b> %s<br /><br /></div>", context.resources.getString(R.string.lblSubject), escapeHtml(topic))
        sb.append(format5)
        
        return sb.toString()
    }

    /**
     * Kotlin's toString on null yields the text null, so a missing name or subject shows as that
     * word.
     */
    private fun escapeHtml(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    fun isChanged(): Boolean {
        return this.changed
    }

    /**
     * Deletes the local file under the lock, and the finally block removes the attachment even if
     * file access throws. If the attachment is one of the referenced attachments, it is also
     * queued in pendingDeletes.
     */
    fun deleteAttachment(attachment: XwMessageAttachment) {
        synchronized(lock) {
            try {
                val file = File(attachment.localPath)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                this.attachments.remove(attachment)
                if (this.refAttachments != null && getRefAttachments().contains(attachment)) {
                    markForDeletion(attachment)
                }
            }
        }
    }

    fun setRecipients(list: List<XwRecipient>) {
        this.recipients.clear()
        this.recipients.addAll(list)
    }

    /**
     * Replaces one recipient kind with list and keeps the other existing recipients after it: 16
     * drops To recipients, 18 drops Cc-only ones and 20 drops Bcc-only ones. Any other i keeps
     * none of the existing recipients. Example: existing [A To, B Cc] with i 18 and list [C] gives
     * [C, A]. Recipients flagged both Cc and Bcc survive every i from 16, 18 and 20.
     */
    fun mergeRecipients(list: List<XwRecipient>, i: Int) {
        val arrayList = ArrayList(list)
        for (r in this.recipients) {
            if (i != 16) {
                if (i == 18) {
                    if (r.isCc && !r.isBcc) {
                        // skip
                    } else {
                        arrayList.add(r)
                    }
                } else if (i == 20) {
                    if (!r.isCc && r.isBcc) {
                        // skip
                    } else {
                        arrayList.add(r)
                    }
                }
            } else {
                if (!r.isCc && !r.isBcc) {
                    // skip
                } else {
                    arrayList.add(r)
                }
            }
        }
        this.recipients.clear()
        this.recipients.addAll(arrayList)
    }

    fun clearAttachments() {
        this.attachments.clear()
    }

    fun clearPendingDeletes() {
        this.pendingDeletes.clear()
    }

    /**
     * Always marks the composer as a draft and submits a SaveDraftTask whatever asDraft is.
     * asDraft is handed to the task, and the task's draft flag later decides the callback's third
     * argument.
     */
    fun sendMessage(delegate: SendCallback, asDraft: Boolean) {
        this.draft = true
        executeRequest(SaveDraftTask(context, this, asDraft), delegate)
    }

    /**
     * requestType 3 selects a forward task, 2 or 4 a reply task, and any other value a plain send.
     * Unlike sendMessage, this leaves draft unchanged.
     */
    fun startRequest(delegate: SendCallback, requestType: Int) {
        val task: MessageComposeTask
        if (requestType == 3) {
            task = ForwardMessageTask(context, this)
        } else if (requestType == 2 || requestType == 4) {
            task = ReplyMessageTask(context, this)
        } else {
            task = SendMessageTask(context, this)
        }
        executeRequest(task, delegate)
    }

    /**
     * A reply that has no recipients yet goes to the sender of the referenced message, or to its
     * reply-to address; mode 4 answers everyone the message went to.
     */
    fun refreshRecipients() {
        val message = referencedMessage ?: return
        if ((mode == 2 || mode == 4) && recipients.isEmpty()) {
            setRecipients(RecipientResolver().answerAll(message, mode == 4, false))
        }
    }

    fun setRefAttachments(list: List<XwMessageAttachment>) {
        this.refAttachments = list
    }

    /**
     * setProgress(-1) is called on the caller's thread before submission. The blocking future.get
     * in postSendResult runs on a new thread for each request, so the caller is not held until the
     * task ends.
     */
    private fun executeRequest(task: MessageComposeTask, delegate: SendCallback) {
        delegate.setProgress(-1)
        val submit = TaskExecutor.getInstance().submit(task)
        Thread {
            postSendResult(submit, task, delegate)
        }.start()
    }

    /**
     * setProgress receives -1 on the requesting thread. onSendResult always arrives on the main
     * looper with a messageId, an errorCode or both null.
     */
    interface SendCallback {
        fun setProgress(i: Int)
        fun onSendResult(messageId: String?, errorCode: String?, success: Boolean)
    }

    /**
     * A null message leaves subject, body, folder and draft untouched, but still clears
     * referencedMessage and rebuilds headerBuilder.
     */
    fun setReferencedMessage(message: XwMessage?, force: Boolean) {
        if (message != null) {
            if (message.getId() == -888L) {
                this.draft = true
            }
            if (this.mode == 3) {
                folder = MessageFolderTable().getFolder(context, SessionManager.getWritableDatabase(), user!!.getId(), 1L, message.dateReceived)
                // Forward and reply get a prefixed subject and an empty body, so buildHtml quotes
                // the referenced text instead of letting it be edited. Because the body is empty
                // rather than null, getBodyOrSignature adds no signature. A null subject becomes
                // the text null after the prefix.
                subject = "WG: " + message.subject
                body = ""
            } else if (this.mode == 2 || this.mode == 4) {
                folder = MessageFolderTable().getFolder(context, SessionManager.getWritableDatabase(), user!!.getId(), 1L, message.dateReceived)
                subject = "AW: " + message.subject
                body = ""
            } else {
                folder = null
                // Other modes edit the message itself: its subject and text become the editable
                // fields, with null mapped to empty.
                subject = message.subject ?: ""
                body = message.text ?: ""
            }
        }
        referencedMessage = message
        headerBuilder = MessageBodyBuilder(context, mode, message)
    }

    /**
     * Returns the first hint that applies, or null when sending may go ahead. The checks run in
     * this order: no recipients, an unchanged -888 body, no valid To address, no network. It reads
     * the passed context, not the field.
     */
    fun getSendErrorMessage(context: Context): String? {
        val resources = context.resources
        var hint: String? = null
        
        if (recipients.isEmpty()) {
            hint = resources.getString(R.string.lblHintSendMessageMissingRecipient)
        } else {
            val message = referencedMessage
            if (message != null) {
                if (message.getId() == -888L) {
                    val bodyText = body
                    val messageText = message.text
                    // String?.equals with ignoreCase treats two nulls as equal, so a null body
                    // with null message text also triggers this hint.
                    if (bodyText.equals(messageText, ignoreCase = true)) {
                        hint = resources.getString(R.string.lblHintSendMessageInvalidFeedback)
                    }
                }
            }
            
            if (hint == null) {
                var validRecipient = false
                for (recipient in recipients) {
                    // Only To recipients with an address are validated, so a message with only Cc
                    // or Bcc recipients gets the invalid-recipient hint. One valid address is
                    // enough.
                    if (!recipient.isBcc && !recipient.isCc && recipient.address != null) {
                        val validator = AddressValidator(recipient.address!!)
                        if (!validRecipient && validator.isValid()) {
                            validRecipient = true
                        }
                    }
                }
                if (!validRecipient) {
                    hint = resources.getString(R.string.lblHintSendMessageInvalidRecipient)
                }
            }
        }
        
        if (hint == null && !ImageUtils.isNetworkAvailable(context)) {
            hint = resources.getString(R.string.lblHintSendMessageOffline)
        }
        
        return hint
    }

    /**
     * Returns null when subject has at least one character, whitespace included. Otherwise it
     * returns the title and description strings for a prompt.
     */
    fun validateSubject(context: Context): Pair<String, String>? {
        val subjectEmpty = subject.isNullOrEmpty()
        if (!subjectEmpty) return null
        
        val resources = context.resources
        val title = resources.getString(R.string.lblHintSendMessageMissingSubject)
        val msg = resources.getString(R.string.lblHintSendMessageMissingSubjectDescription)
        return Pair(title, msg)
    }

    /**
     * The size sum covers only attachments, not referenced ones, and is taken outside the lock.
     */
    fun addAttachment(attachment: XwMessageAttachment): Boolean {
        var totalSize: Long = 0
        for (a in attachments) {
            totalSize += a.size
        }
        
        val limitBytes: Long = 32000000 // 32 MB
        // The limit is 32,000,000 bytes, and reaching it exactly is allowed. Example: 30,000,000
        // already attached plus 2,500,000 gives 32,500,000, so the attachment is rejected.
        // Over-limit and duplicate attachments both return false, so a caller cannot tell them
        // apart.
        if ((totalSize + attachment.size) > limitBytes) {
            return false
        }
        
        var added = false
        synchronized(lock) {
            if (!attachments.contains(attachment)) {
                added = attachments.add(attachment)
            }
        }
        return added
    }

    fun markForDeletion(attachment: XwMessageAttachment): Boolean {
        return pendingDeletes.add(attachment)
    }

    /**
     * Deletes files for both own and referenced attachments; a failure on one is printed and the
     * loop continues. Both lists are left as they are.
     */
    fun deleteAttachmentFiles() {
        for (attachment in getAllAttachments()) {
            try {
                val file = File(attachment.localPath)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun chooseFromAddress(msg: XwMessage?, mode: Int): String? {
        val user = SessionManager.getCurrentUser()
        val id = if (user != null) user!!.getId() else 0L
        val aliases = UserAliasTable().listAddresses(SessionManager.getWritableDatabase(), id)
        
        // For replies, returns the first alias matching any recipient address of msg, ignoring
        // case and in recipient order. With no match it returns null, with no fallback to the
        // user's default. Aliases are looked up under id 0 when nobody is signed in.
        if (msg != null && (mode == 4 || mode == 2)) {
            val recipients = RecipientResolver().composeTargetList(msg)
            for (r in recipients) {
                for (alias in aliases) {
                    if (alias.equals(r.address, ignoreCase = true)) {
                        return alias
                    }
                }
            }
            return null
        }
        
        // Otherwise returns the display name when preferences exist, or else the account email.
        return if (user != null) {
            val prefs = user!!.preferences
            if (prefs != null) prefs.displayName else user!!.getEmail()
        } else {
            null
        }
    }

    /**
     * Returns a fresh list with own attachments first and then referenced ones once set; changing
     * it leaves both fields untouched.
     */
    fun getAllAttachments(): List<XwMessageAttachment> {
        val all = ArrayList<XwMessageAttachment>()
        all.addAll(attachments)
        if (refAttachments != null) {
            all.addAll(getRefAttachments())
        }
        return all
    }

    /**
     * A non-null body is returned as is, so a prefilled or cached body wins over the signature.
     * The result is stored in body, so later calls and hasContent see it.
     */
    fun getBodyOrSignature(): String {
        if (body != null) {
            return body!!
        }
        
        val sb = StringBuilder()
        val prefs = if (user != null) user!!.preferences else null
        if (prefs != null) {
            val sig = prefs.getSignatureOrDefault(context)
            
            // Trim sig
            var start = 0
            var end = sig.length - 1
            var trimming = false
            while (start <= end) {
                val c = if (!trimming) sig[start] else sig[end]
                val isSpace = c <= ' '
                if (!trimming) {
                    if (!isSpace) {
                        trimming = true
                    } else {
                        start++
                    }
                } else {
                    if (!isSpace) {
                        break
                    }
                    end--
                }
            }
            val trimmed = sig.subSequence(start, end + 1).toString()
            
            // The trimmed copy only decides emptiness; the untrimmed signature is appended after
            // three newlines. Without preferences the body becomes empty.
            if (trimmed.isEmpty()) {
                body = ""
                return ""
            } else {
                sb.append("\n\n\n")
                sb.append(sig)
            }
        }
        val result = sb.toString()
        body = result
        return result
    }

    /**
     * Becomes true once getBodyOrSignature has stored a non-empty signature, even if the user
     * typed nothing.
     */
    fun hasContent(): Boolean {
        return recipients.isNotEmpty() || 
               (subject != null && (subject?.length ?: 0) > 0) || 
               (body != null && (body?.length ?: 0) > 0) || 
               attachments.isNotEmpty()
    }

    fun getMessageHtml(): String {
        return buildHtml(false)
    }

    /**
     * Produces one of three layouts. A preview never includes the typed text, while sending turns
     * each newline in it into <br />.
     */
    private fun buildHtml(preview: Boolean): String {
        val sb = StringBuilder()
        
        val textToWrap = getBodyOrSignature()
        val refText = getReferencedBody()
        
        // Uses the plain layout when there is nothing to quote or mode is 1 or less, and any
        // referenced text is then ignored. In a preview this layout shows only the header, which
        // is empty without a referenced message.
        if (refText == null || mode <= 1) {
            sb.append("<html><head></head><body>")
            sb.append("<div style=\"margin:2px;padding:0;font-family:Arial,Helvetica,sans-serif;font-size:15px;\">")
            if (!preview) {
                sb.append(Regex("\n").replace(textToWrap, "<br />"))
            } else {
                val header = buildHeaderHtml()
                if (header.isNotEmpty()) {
                    sb.append(header)
                }
            }
            sb.append("</div>")
            sb.append("</body></html>")
        } else {
            // Check body tags
            val bodyMatcher = Pattern.compile(".*?<body.*?>([\\s\\S]*?)<\\/body>.*?").matcher(refText)
            if (bodyMatcher.find() && bodyMatcher.groupCount() > 0) {
                val start = bodyMatcher.start(1)
                val end = bodyMatcher.end(1)
                
                val before = refText.substring(0, start)
                val inner = refText.substring(start, end)
                val after = refText.substring(end)
                
                // Puts the typed text and the header inside the referenced body, ahead of its
                // original content, so the referenced head and outer markup are kept.
                sb.append(before)
                sb.append("<div style=\"margin:2px;padding:0;font-family:Arial,Helvetica,sans-serif;font-size:15px;\">")
                if (!preview) {
                    sb.append(Regex("\n").replace(textToWrap, "<br />"))
                }
                sb.append("<br />") 
                
                sb.append("<div style=\"margin:2px;padding:0;font-family:Arial,Helvetica,sans-serif;font-size:15px;\">")
                val header = buildHeaderHtml()
                if (header.isNotEmpty()) {
                    sb.append("<br /><br />")
                    sb.append(header)
                }
                sb.append(inner)
                sb.append("</div>")
                
                sb.append("</div>")
                sb.append(after)
            } else {
                sb.append("<html><head></head><body>")
                sb.append("<div style=\"margin:2px;padding:0;font-family:Arial,Helvetica,sans-serif;font-size:15px;\">")
                if (!preview) {
                    sb.append(Regex("\n").replace(textToWrap, "<br />"))
                }
                sb.append("<br />")
                
                sb.append("<div style=\"margin:2px;padding:0;font-family:Arial,Helvetica,sans-serif;font-size:13px;\">") 
                val header = buildHeaderHtml()
                if (header.isNotEmpty()) {
                    sb.append("<br /><br />")
                    sb.append(header)
                }
                sb.append("</div>")
                
                sb.append("<br />")
                sb.append("<div style=\"margin:5px;padding:0;\">")
                sb.append("<blockquote>")
                sb.append(refText)
                sb.append("</blockquote>")
                sb.append("</div>")
                sb.append("</div>")
                sb.append("</body></html>")
            }
        }
        
        return sb.toString()
    }

    fun getPreviewHtml(): String {
        return buildHtml(true)
    }

    fun getReferencedMessageKey(): String? {
        return referencedMessage?.uuid
    }

    fun getReferencedBody(): String? {
        return referencedMessage?.text
    }

    /**
     * type 2 returns recipients with isBcc, 3 those with isCc, and any other value To recipients;
     * one flagged both Cc and Bcc appears in both lists. Within one call only the first recipient
     * per address is kept.
     */
    fun getRecipientsByType(type: Int): List<XwRecipient> {
        val list = ArrayList<XwRecipient>()
        val addedEmails = HashSet<String>()
        
        when (type) {
            2 -> {
                for (r in recipients) {
                    if (r.isBcc && !addedEmails.contains(r.address)) {
                        list.add(r)
                        addedEmails.add(r.address)
                    }
                }
            }
            3 -> {
                for (r in recipients) {
                    if (r.isCc && !addedEmails.contains(r.address)) {
                        list.add(r)
                        addedEmails.add(r.address)
                    }
                }
            }
            else -> {
                for (r in recipients) {
                    if (!r.isCc && !r.isBcc && !addedEmails.contains(r.address)) {
                        list.add(r)
                        addedEmails.add(r.address)
                    }
                }
            }
        }
        return list
    }

    /**
     * Throws until setRefAttachments has been called.
     */
    fun getRefAttachments(): List<XwMessageAttachment> {
        return refAttachments ?: throw UninitializedPropertyAccessException("lateinit property refAttachmentList has not been initialized")
    }
}
