/*
 * Print-job callback whose onPrinted does nothing when a print finishes.
 */
package mailbox.detail

import android.print.PrintJob
import mail.print.MessagePrinter

class PrintJobListener : MessagePrinter.PrintJobListener {
    override fun onPrinted(printJob: PrintJob) {

    }
}
