/*
 * Looks up four folder values (inbox, archive, spam, trash) for a timestamp off the main thread
 * and delivers them to a StatsCallback on the main thread. call() queries MessageFolderTable
 * against SessionManager's readable database, then posts one lambda that fires all four callbacks.
 * The callback is held weakly; if it has been collected, nothing is delivered.
 */
package app.attachment

import android.os.Handler
import android.os.Looper
import app.auth2.SessionManager
import app.mail.types.MessageFolderTable
import java.lang.ref.WeakReference
import java.util.concurrent.Callable

class StatsFetchTask(
    @JvmField val timestamp: Long,
    completionBlock: StatsCallback) : Callable<Void?> {

    interface StatsCallback {
        fun onInboxLoaded(inbox: Long)
        fun onTrashLoaded(trash: Long)
        fun onSpamLoaded(spam: Long)
        fun onArchiveLoaded(archive: Long)
    }

    @JvmField val completionRef: WeakReference<StatsCallback>
    @JvmField val handler: Handler

    init {
        this. completionRef = WeakReference(completionBlock)
        this.handler = Handler(Looper.getMainLooper())
    }

    override fun call(): Void? {
        // Every value defaults to 0. The queries run in the order inbox, archive, spam, trash, so
        // if findSpamId throws, inbox and archive keep their results and spam and trash stay 0.
        var inbox = 0L
        var trash = 0L
        var spam = 0L
        var archive = 0L

        try {
            val messageFolderTable = MessageFolderTable()
            inbox = messageFolderTable.findInboxId(SessionManager.getReadableDatabase(), timestamp, 1)
            archive = messageFolderTable.findArchiveId(SessionManager.getReadableDatabase(), timestamp, 1)
            spam = messageFolderTable.findSpamId(SessionManager.getReadableDatabase(), timestamp, 1)
            trash = messageFolderTable.findTrashId(SessionManager.getReadableDatabase(), timestamp, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Copies into vals so the posted lambda captures fixed values.
        val inboxValue = inbox
        val archiveValue = archive
        val spamValue = spam
        val trashValue = trash

        val completion = completionRef.get()

        if (completion != null) {
            try {
                handler.post { notifyResults(completion, inboxValue, archiveValue, spamValue, trashValue) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return null
    }

    companion object {
        /**
         * Callbacks fire in this order, which differs from the order the interface declares them.
         */
        private fun notifyResults(completion: StatsCallback, inbox: Long, archive: Long, spam: Long, trash: Long) {
            completion.onInboxLoaded(inbox)
            completion.onArchiveLoaded(archive)
            completion.onSpamLoaded(spam)
            completion.onTrashLoaded(trash)
        }
    }
}
