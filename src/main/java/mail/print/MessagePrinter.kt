/*
 * Builds a printable HTML page from an XwMessage: a header table with sender, recipients, cc, date
 * and subject, followed by the message body. printMessage loads the page into the given web view,
 * submits a print job through PrintManager and passes the PrintJob to the delegate. Sender and
 * recipient strings are parsed by XwConversationList and each entry is rendered by formatItem with
 * HTML escaping.
 */
package mail.print

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.text.TextUtils
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.model.XwConversationList
import de.almelor.project.android.xworks.view.XwWebView
import java.util.Date
import java.util.regex.Pattern

class MessagePrinter(
    @JvmField val context: Context,
    @JvmField val delegate: MessagePrinter.PrintJobListener,
    @JvmField val webView: XwWebView
) {

    interface PrintJobListener {
        fun onPrinted(printJob: PrintJob)
    }

    fun printMessage(printManager: PrintManager, message: XwMessage) {
        val body = message.text

        // Injected into the page head together with the viewport meta tag.
        val styles =
                "<style>" +
                ".app{font-size:15px;color:#000000;font-family:Arial;background-color:#ffffff}" +
                "h3.app{border-bottom:1px solid #000000;margin:0 0 4px 0;width:100%}" +
                "table.app{width:100%;margin-bottom:32px}" +
                "table.app tr td{vertical-align:top}" +
                "table.app tr td:first-child,table.app span{color:#999999}" +
                "table.app tr td:first-child{font-weight:bold}" +
                "html .*,body,body .*{font-size:0.67em;color:#ff0000}" +
                "</style>"

        val meta = "<meta name=\"viewport\" content=\"initial-scale=0.67,user-scalable=yes\" />"

        // header
        var header = String.format("<h3 class=\"app\">%s</h3><table class=\"app\">", escapeHtml(message.subject))

        // from
        header += String.format("<tr><td>Von:</td><td>%s</td></tr>", formatSender(message.to))

        // recipients
        if (!message.participants.isNullOrEmpty() && !"[]".equals(message.participants, ignoreCase = true)) {
            // The To and Cc rows are added only when the field is non-empty and not the literal
            // "[]".
            header += String.format("<tr><td>An:</td><td>%s</td></tr>", formatRecipients(message.participants))
        }

        // carbon copy
        if (!message.cc.isNullOrEmpty() && !"[]".equals(message.cc, ignoreCase = true)) {
            header += String.format("<tr><td>Cc:</td><td>%s</td></tr>", formatRecipients(message.cc))
        }

        // date
        header += String.format("<tr><td>Datum:</td><td>%s</td></tr>", Date(message.date))

        // subject
        header += String.format("<tr><td>Betreff:</td><td>%s</td></tr>", escapeHtml(message.subject))

        header += "</table>"

        // create whole body
        val fullBody: String
        // A null body yields only the header with an empty div.
        if (body == null) {
            fullBody = String.format("<html><head>%s</head><body>%s<div>%s</div></body></html>", meta + styles, header, "")
        } else {
            // Group 1 captures everything between the first <body...> tag and the next </body>.
            // Without DOTALL, "." does not cross line breaks, so a body tag whose attributes span
            // lines does not match.
            val x = Pattern.compile(".*?<body.*?>([\\s\\S]*?)<\\/body>.*?")
            val matcher = x.matcher(body)
            // With no match, the whole body is wrapped in a new document after the header.
            if (!matcher.find() || matcher.groupCount() <= 0) {
                fullBody = String.format("<html><head>%s</head><body>%s<div>%s</div></body></html>", meta + styles, header, body)
            } else {
                val start = matcher.start(1)
                val end = matcher.end(1)

                // head is everything before the body content, including the <body> tag itself.
                var head = body.substring(0, start)
                // Splits at </head> so the meta tag and styles can go in just before it. For
                // "<html><head><title>t</title></head><body>", the head is rebuilt with them
                // before </head>; with no </head>, head is left unchanged and no styles are added.
                val stylesPos = Regex("</head>").split(head, 0).dropLastWhile { it.isEmpty() }
                val splits = stylesPos.toTypedArray()
                if (splits.size > 1) {
                    head = String.format("%s%s</head>%s", splits[0], meta + styles, splits[1])
                }

                // The header goes right after the <body> tag, and body.substring(end) keeps
                // </body> and everything after it.
                fullBody =
                        head +
                        header +
                        body.substring(start, end) +
                        body.substring(end)
            }
        }

        webView.loadDataWithBaseURL(null, fullBody, "text/html", "UTF-8", null)

        // Job name is the appName string resource followed by " Document".
        val jobName = "${context.resources.getString(R.string.appName)} Document"

        val printAdapter = webView.createPrintDocumentAdapter(jobName)

        val printJob = printManager.print(jobName, printAdapter,
            PrintAttributes.Builder().build())

        // The delegate gets the job right after print() returns, not when printing finishes.
        delegate.onPrinted(printJob)
    }

    fun formatItem(item: XwConversationList.Item?): String? {
        // A null item throws here. Without a display name, the result is the escaped lower-case
        // address alone; otherwise it is the escaped name followed by the escaped address in angle
        // brackets inside a span.
        if (!item!!.hasDisplayName()) {
            return escapeHtml(item.lowerCaseAddress)
        }

        return String.format(
                "%s <span>&lt;%s&gt;</span>",
                escapeHtml(item.getDisplayName()),
                escapeHtml(item.lowerCaseAddress)
        )
    }

    private fun escapeHtml(text: String?): String? {
        // TextUtils.htmlEncode escapes characters such as <, >, & and quotes.
        return if (text == null) null else TextUtils.htmlEncode(text)
    }

    /**
     * printMessage passes message.to here for the "Von:" row. Only the first parsed item is used;
     * with none, the result is an empty string.
     */
    fun formatSender(address: String): String {
        val conversationList = XwConversationList(address)
        conversationList.parseItems()

        val item = conversationList.getItem(0)

        if (item != null) {
            val addr = formatItem(item)

            if (addr != null) {
                return addr
            }
        }

        return ""
    }

    /**
     * Entries are joined with ", ", with no separator before the first; an empty list gives an
     * empty string.
     */
    fun formatRecipients(recipients: String): String {
        val conversationList = XwConversationList(recipients)
        conversationList.parseItems()

        val all = StringBuilder()

        var separator = ""
        for (i in 0 until conversationList.size()) {
            val item = conversationList.getItem(i)

            all.append(separator)
            all.append(formatItem(item))
            separator = ", "
        }

        return all.toString()
    }
}
