/*
 * Splits an existing message's HTML into three parts: the text before the body content, the body
 * content, and the text after it. It also builds a blue reference block from the message's date,
 * sender, recipients and subject. Construction runs parseMessage once and swallows any exception,
 * so fields assigned before the failure keep their values and the rest stay null. parseMessage
 * sets header first. It then runs one regex find, and extractPrefix, extractBody and extractSuffix
 * all read that same matcher. Without a match, prefix and suffix fall back to a bare html/body
 * shell and the body is empty.
 */
package app.compose2

import android.content.Context
import android.text.TextUtils
import app.util2.DateUtils
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.cache.XwRecipient
import java.util.regex.Matcher
import java.util.regex.Pattern

class MessageBodyBuilder(val context: Context, composeMode: Int, message: XwMessage?) {

    /**
     * Reference block from buildHeader; null when no message was given or parsing failed before it
     * was built.
     */
    var header: ComposeWarning? = null
    var prefix: ComposeInfo? = null
    var body: ComposeError? = null
    var suffix: ComposeNote? = null

    init {
        try {
            parseMessage(message)
        } catch (e: Exception) {
            // TODO: Error Log
        }
    }

    /**
     * Matcher offsets are read only when hasMatches is true, because start and end throw unless a
     * find has succeeded.
     */
    fun extractBody(originalBody: String, matcher: Matcher, hasMatches: Boolean) : ComposeError {
        return if (hasMatches) {
            ComposeError(originalBody.substring(matcher.start(1), matcher.end(1)))
        } else ComposeError("")
    }

    fun parseMessage(message: XwMessage?) {
        header = buildHeader(message)
        // The lazy group captures everything between the first body opening tag and the first
        // closing tag, and [\s\S] lets it span newlines. For example, "<html><body
        // class=x>Hi</body></html>" captures "Hi".
        val r = Pattern.compile(".*?<body.*?>([\\s\\S]*?)</body>.*?")
        // A null message gives empty text, which cannot match, so the fallback shell is used.
        val body = message?.text ?: ""
        val m = r.matcher(body)

        // The pattern fixes groupCount at one, so a successful find decides the result on its own.
        val hasMatches = m.find() && m.groupCount() > 0

        // Continuing the example, prefix is "<html><body class=x>", body is "Hi" and suffix is
        // "</body></html>", so joining the three rebuilds the original text.
        prefix = extractPrefix(body, m, hasMatches)
        this.body = extractBody(body, m, hasMatches)
        suffix = extractSuffix(body, m, hasMatches)
    }

    /**
     * Returns null for a null message. Each address list is joined with "; ".
     */
    fun buildHeader(message: XwMessage?) : ComposeWarning? {
        if (message != null) {
            val date = DateUtils.formatDisplayDate(message.date, false, true)
            val subject = message.subject
            val resolver = RecipientResolver()

            val source = resolver.composeSourceList(message)
            val targets = resolver.composeTargetList(message);

            val srcBuffer = StringBuilder()
            val ccBuffer = StringBuilder()
            val toBuffer = StringBuilder()

            for (sender: XwRecipient in source) {

                var s = sender.getHtmlFormattedAddress()
                if (srcBuffer.length != 0) {
                    s = "; $s"
                }
                srcBuffer.append(s)
            }

            for (recipient: XwRecipient in targets) {
                // A recipient flagged Bcc but not Cc is left out of the header. Cc recipients fill
                // the Cc line, and all others fill the To line.
                if (recipient.isBcc() || recipient.isCc()) {
                    if (recipient.isCc()) {
                        var s = recipient.getHtmlFormattedAddress()
                        if (ccBuffer.length != 0) {
                            s = "; $s"
                        }
                        ccBuffer.append(s)
                    }
                } else {
                    var s = recipient.getHtmlFormattedAddress()
                    if (toBuffer.length != 0) {
                        s = "; $s"
                    }
                    toBuffer.append(s)
                }
            }

            // REF_MESSAGE_FORMAT
            var refInfoText = context.getResources().getString(R.string.lblRefMessageF)
            // The div opened here stays open until the subject line below closes it, so the pieces
            // must be appended in this order.
            refInfoText = String.format(refInfoText, date)
            refInfoText = String.format("<div style=\"color:#0000FF\">%s", refInfoText)
            // The joined address text is HTML-escaped as a whole before it is inserted.
            var fromToText = String.format("<br /><b>%s</b> %s", context.getResources().getString(R.string.lblFrom), TextUtils.htmlEncode(srcBuffer.toString()))
            refInfoText += fromToText

            fromToText = String.format("<br /><b>%s</b> %s", context.getResources().getString(R.string.lblTo), TextUtils.htmlEncode(toBuffer.toString()))
            refInfoText += fromToText

            // The From and To lines are always written, even when empty; the Cc line appears only
            // when at least one Cc recipient exists.
            if (ccBuffer.isNotEmpty()) {
                fromToText = String.format("<br /><b>%s</b> %s", context.getResources().getString(R.string.lblCc), TextUtils.htmlEncode(ccBuffer.toString()))

                refInfoText += fromToText
            }

            fromToText = String.format("<br /><b>%s</b> %s<br /><br /></div>", context.getResources().getString(R.string.lblSubject), TextUtils.htmlEncode(subject.toString()))

            refInfoText += fromToText

            return ComposeWarning(refInfoText)
        }
        return null
    }

    /**
     * The prefix keeps everything up to the captured content, including the body opening tag
     * itself.
     */
    fun extractPrefix(originalBody: String, matcher: Matcher, hasMatches: Boolean) : ComposeInfo {
        return if (hasMatches) {
            ComposeInfo(originalBody.substring(0, matcher.start(1)))
        } else {
            ComposeInfo("<html><head></head><body>")
        }
    }

    /**
     * The suffix starts right after the captured content, so it begins with the closing body tag.
     */
    fun extractSuffix(originalBody: String, matcher: Matcher, hasMatches: Boolean) : ComposeNote {
        return if (hasMatches) {
            ComposeNote(originalBody.substring(matcher.end(1)))
        } else {
            ComposeNote("</body></html>")
        }
    }

}
