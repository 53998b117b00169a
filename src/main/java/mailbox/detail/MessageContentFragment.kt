/*
 * Shows one message as a single page: a scroll view holding header text views, a horizontal
 * attachment list and a web view for the body. The message is requested by the uuid in its
 * arguments, and every result that comes back through the cache listener redraws the page through
 * showMessage and is reported to the parent MessageDetailFragment. The host's toolbar actions call
 * the public methods, which act on the last message shown and do nothing before one has arrived.
 * The read and flag changes all go through updateStatus, which writes to the local table, sends
 * the change to the server and refreshes the host's menu.
 */
package mailbox.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebViewFeature
import app.actions.FileAction
import app.auth2.BaseActivity
import app.auth2.SessionManager
import app.db.message.MessageAttachmentTable
import app.db.message.MessageFlag
import app.db.message.MessageTable
import app.db.message.MessageType
import app.db.message.Priority
import app.mail.MailComposer
import app.messages.sync.CacheListenerAdapter
import app.messages.sync.MessageCacheManager
import app.util2.DateUtils
import com.melrolix.directbox.R
import components.message.move.FolderListener
import components.message.move.MessageMoveBottomSheet
import de.almelor.project.android.xworks.components.authentication.IXwAccount
import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.components.message.detail.model.XwMessageMetadata
import de.almelor.project.android.xworks.view.XwWebView
import java.io.File

/**
 * One page of the message pager: the header (subject, sender, recipients, date), the body in a
 * web view and the attachments of one message. The page loads its message by uuid, first from the
 * cache and then from the server, and reports it to the MessageDetailFragment that hosts the
 * pager, whose toolbar actions call back into this page.
 */
class MessageContentFragment : Fragment(), FolderListener, CustomWebViewClient.WebViewCallback {

    /**
     * The root view returned by onCreateView; it is null until the view is first created.
     */
    var scrollView: ScrollView? = null
    private var subjectView: TextView? = null
    private var senderView: TextView? = null
    private var recipientView: TextView? = null
    private var dateView: TextView? = null
    /**
     * Web view for the body; its height wraps its content, so the outer scroll view scrolls the
     * whole page.
     */
    private var webView: XwWebView? = null
    private var attachmentList: RecyclerView? = null
    /**
     * Created on the first message that has attachments and reused for later updates of this page.
     */
    private var attachmentAdapter: AttachmentAdapter? = null

    private var metadata: XwMessageMetadata? = null
    private var showDetails = false
    /**
     * Index of this page in the pager, passed back to the host with each shown message.
     */
    private var position = 0
    private var message: XwMessage? = null
    /**
     * True once the body text is present or the listener flagged the result; handed to the host
     * with every update.
     */
    private var loaded = false

    /**
     * The mark-read runnable is posted on the main looper, so markRead runs on the UI thread and
     * can touch views and the host.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val markReadRunnable = Runnable { markRead() }
    /**
     * Created lazily by getMailboxApi; use that method rather than this field.
     */
    private var mailboxApi: MessageCacheManager? = null

    companion object {
        private const val ARG_SHOW_DETAILS = ".show_details"
        private const val ARG_POSITION = ".position"
        private const val ARG_METADATA = ".metadata"
        /** A shown message is marked read after this many milliseconds on screen. */
        private const val READ_DELAY = 1000L

        @JvmStatic
        fun newInstance(showDetails: Boolean, position: Int, metadata: XwMessageMetadata): MessageContentFragment {
            // Settings travel in the arguments bundle, so they survive recreation of the fragment
            // and are read back in onCreate.
            return MessageContentFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SHOW_DETAILS, showDetails)
                    putInt(ARG_POSITION, position)
                    putParcelable(ARG_METADATA, metadata)
                }
            }
        }
    }

    private val mailboxListener = object : CacheListenerAdapter() {
        // Can fire more than once for one page, for the cached copy and for the server copy; a
        // result that arrives while the fragment is not added is dropped, since showMessage needs
        // its resources.
        override fun onSingleMessageUpdated(message: XwMessage?, deletable: Boolean, text: String?) {
            if (!isAdded || message == null) {
                return
            }
            showMessage(message, deletable)
        }

        // Shows where an exported or saved file was written, using the full path as the toast
        // text.
        override fun onAttachmentSaved(file: File?, text: String?) {
            if (isAdded && file != null) {
                Toast.makeText(requireContext(), file.absolutePath, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The first call creates the manager and registers mailboxListener on it, so all results of
     * this page arrive through that listener; it needs a context, so call it only while attached.
     */
    private fun getMailboxApi(): MessageCacheManager {
        return mailboxApi ?: MessageCacheManager(requireContext()).also {
            it.setListener(mailboxListener)
            mailboxApi = it
        }
    }

    /**
     * Null when this fragment is not hosted by a MessageDetailFragment; all host calls are then
     * skipped.
     */
    private fun hostFragment(): MessageDetailFragment? = parentFragment as? MessageDetailFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showDetails = it.getBoolean(ARG_SHOW_DETAILS, false)
            position = it.getInt(ARG_POSITION, 0)
            // From API 33 the typed getParcelable is used; older versions fall back to the untyped
            // call.
            metadata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(ARG_METADATA, XwMessageMetadata::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable(ARG_METADATA)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The same dimension pads all four sides of the content.
        val padding = context.resources.getDimension(R.dimen.largeElementSpacing).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        subjectView = TextView(context).apply { textSize = 20f }
        senderView = TextView(context)
        recipientView = TextView(context)
        dateView = TextView(context)
        attachmentList = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            visibility = View.GONE
        }
        // Scroll bars are off because the outer ScrollView does the scrolling, not the web view.
        webView = XwWebView(context, null).apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            webViewClient = CustomWebViewClient(context, this@MessageContentFragment)
        }
        content.addView(subjectView)
        content.addView(senderView)
        content.addView(recipientView)
        content.addView(dateView)
        content.addView(attachmentList)
        content.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        scrollView = ScrollView(context).apply { addView(content) }
        return scrollView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val uuid = metadata?.getUuid()
        // Without a uuid nothing is loaded and the page stays blank.
        if (uuid.isNullOrEmpty()) {
            return
        }
        // The cached message comes first, then the one with its body from the server.
        getMailboxApi().loadMessages(true, uuid, metadata?.type ?: MessageType.EMAIL, false, Priority.HIGH)
    }

    override fun onDestroyView() {
        // Drops a pending mark-read so it cannot fire after the view is gone.
        handler.removeCallbacks(markReadRunnable)
        super.onDestroyView()
    }

    private fun showMessage(message: XwMessage, synced: Boolean) {
        this.message = message
        // An empty or missing subject shows the placeholder text instead.
        subjectView?.text = if (message.subject.isNullOrEmpty()) getString(R.string.lblSubjectMissing) else message.subject
        senderView?.text = String.format("%s %s", getString(R.string.lblFrom), message.firstRecipient ?: "")
        recipientView?.text = String.format("%s %s", getString(R.string.lblTo), message.getParticipantsLabel(resources, true) ?: "")
        // The recipient line is hidden only when details are off and the message has no
        // participants.
        recipientView?.visibility = if (showDetails || !message.participants.isNullOrEmpty()) View.VISIBLE else View.GONE
        dateView?.text = DateUtils.formatDisplayDate(message.date, false, true)

        // Until the server has sent the body the preview stands in for it.
        val body = if (message.hasText()) message.text else TextUtils.htmlEncode(message.bodyPreview ?: "")
        // The preview is HTML-encoded first, so markup characters in it show as text; with a null
        // base URL no relative links resolve.
        webView?.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null)

        showAttachments(message)

        // For example, a cached message without text in a call whose flag is false gives false;
        // the later server copy with text gives true.
        loaded = synced || message.hasText()
        hostFragment()?.setContentFragment(this, position, message, false, loaded)
    }

    private fun showAttachments(message: XwMessage) {
        val user = SessionManager.getCurrentUser() ?: return
        val list = attachmentList ?: return
        // The table is read only when the message says it has attachments, otherwise an empty list
        // is used.
        val attachments = if (message.hasAttachment()) {
            MessageAttachmentTable().getAttachments(SessionManager.getReadableDatabase(), message.uuid, user.id) as List<XwMessageAttachment>
        } else {
            ArrayList<XwMessageAttachment>()
        }
        // The list is hidden but the adapter is kept for a later update.
        if (attachments.isEmpty()) {
            list.visibility = View.GONE
            return
        }
        val adapter = attachmentAdapter ?: AttachmentAdapter(requireContext(), object : AttachmentAdapter.OnItemClickListener {
            override fun onItemClick(view: View, item: XwMessageAttachment?, position: Int) {
                openAttachment(item)
            }
        }).also {
            attachmentAdapter = it
            list.adapter = it
        }
        // The whole list is replaced and redrawn on every update.
        adapter.setItems(attachments)
        adapter.notifyDataSetChanged()
        list.visibility = View.VISIBLE
    }

    private fun openAttachment(item: XwMessageAttachment?) {
        // Only attachments already saved on the device open; a missing path or file does nothing.
        val path = item?.localPath ?: return
        val file = File(path)
        if (!file.exists()) {
            return
        }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if the file
        // lies outside the provider's configured paths.
        val uri = androidx.core.content.FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)
        // The read grant lets the receiving app open the content URI without its own file access.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, item.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With no app able to show the type, the exception is logged and nothing else happens.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getMessage(): XwMessage? {
        return message
    }

    fun isDarkModeSupported(): Boolean {
        // Needs both a loaded body text and FORCE_DARK support in the installed WebView.
        return message?.hasText() == true && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
    }

    /**
     * Opens the composer with a reply to the sender, or to everyone with replyAll. text is a
     * quote to start the reply with; null quotes nothing.
     */
    fun replyMessage(text: String?, replyAll: Boolean) {
        val message = message ?: return
        val activity = activity as? BaseActivity ?: return
        MailComposer(requireContext()).compose(activity, if (replyAll) 4 else 2, message.type ?: MessageType.EMAIL, message, null)
    }

    fun forwardMessage(text: String?) {
        val message = message ?: return
        val activity = activity as? BaseActivity ?: return
        MailComposer(requireContext()).compose(activity, 3, message.type ?: MessageType.EMAIL, message, null)
    }

    fun printMessage() {
        val message = message ?: return
        // Without a print service nothing is printed; the host builds and sends the job.
        val printManager = requireContext().getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        hostFragment()?.printMessage(message, printManager, PrintJobListener())
    }

    fun toggleFlag() {
        val message = message ?: return
        // For example, an unflagged message becomes flagged, so unset is false and the flag is set
        // on the server.
        val flagged = !message.isFlagged
        message.setFlagged(flagged)
        updateStatus(message, MessageFlag.FLAGGED, !flagged)
    }

    fun toggleRead() {
        val message = message ?: return
        // A pending automatic mark is dropped first, so it cannot override the user's choice a
        // moment later.
        handler.removeCallbacks(markReadRunnable)
        val read = !message.isRead
        message.setRead(read)
        updateStatus(message, MessageFlag.READ, !read)
    }

    /**
     * The flag is stored at once and sent to the server; unset clears it there. The master list
     * and the toolbar menu are refreshed.
     */
    private fun updateStatus(message: XwMessage, flag: MessageFlag, unset: Boolean) {
        // The local table is updated before the server call, so the lists show the change at once.
        MessageTable().updateStatuses(listOf(message))
        getMailboxApi().updateMessageStatus(listOf(message), flag, unset)
        hostFragment()?.refreshMenu()
    }

    /**
     * With true an unread message is marked read once it has been shown for READ_DELAY; with false
     * a pending mark is dropped.
     */
    fun setReadDelayed(enable: Boolean) {
        // Removing first keeps at most one pending mark, however often this is called.
        handler.removeCallbacks(markReadRunnable)
        if (enable) {
            handler.postDelayed(markReadRunnable, READ_DELAY)
        }
    }

    private fun markRead() {
        val message = message ?: return
        // A message the user already marked read in the meantime is left alone.
        if (!isAdded || message.isRead) {
            return
        }
        message.setRead(true)
        updateStatus(message, MessageFlag.READ, false)
    }

    fun showMoveDialog() {
        val message = message ?: return
        val permissions = hostFragment()?.getPermissions() ?: return
        val sheet = MessageMoveBottomSheet.newInstance(message.dateReceived, arrayOf(message.uuid), permissions)
        sheet.show(childFragmentManager, sheet.javaClass.name)
    }

    fun moveToFolder(folderId: Long) {
        val message = message ?: return
        // Ids of zero or below are ignored.
        if (folderId <= 0L) {
            return
        }
        hostFragment()?.forwardMessage(message, folderId)
    }

    fun deleteMessage() {
        val message = message ?: return
        hostFragment()?.replyToMessage(message, message.dateReceived)
    }

    /**
     * The export item: writes the message as an HTML file to the account's cache and shows where.
     */
    fun setLowPriority() {
        val message = message ?: return
        getMailboxApi().exportEmailHtml(message.uuid, "HTML")
    }

    /**
     * Unsubscribes from a newsletter: a mailto address opens a prepared mail, an https link the
     * browser.
     */
    fun openLink() {
        val message = message ?: return
        if (!message.canUnsubscribe()) {
            return
        }
        // A mailto address goes to the composer with a prepared message; anything else opens
        // message.url.
        val address = message.address
        if (address != null && address.startsWith("mailto:")) {
            val activity = activity as? BaseActivity ?: return
            MailComposer(requireContext()).compose(activity, 1, MessageType.EMAIL, XwMessage.createUnsubscribeMessage(resources, address), null)
        } else {
            try {
                // When no app can open the URL the exception is only logged.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(message.url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Switches between the forced light view and the dark view of the body and keeps the choice
     * for this message.
     */
    fun toggleHighlight() {
        val message = message ?: return
        val user = SessionManager.getCurrentUser() ?: return
        // The message's draft flag holds the light-mode choice, inverted on each call and also
        // stored in the table.
        val forceLight = !message.isDraft
        message.setDraft(forceLight)
        MessageTable().setForceLightMode(message.uuid, user.id, forceLight)
        // A fresh client is set before reload, so the reloaded page goes through a new client with
        // the changed choice.
        webView?.let {
            it.webViewClient = CustomWebViewClient(requireContext(), this)
            it.reload()
        }
    }

    // region > CustomWebViewClient.WebViewCallback
    override fun handleIntent(view: WebView, intent: Intent): Boolean {
        // Returns true when an activity was started and false when starting it failed.
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun shouldForceDark(view: WebView): Boolean {
        // The answer is read as "dark mode disabled": a message kept in light mode is not darkened.
        return message?.isDraft ?: true
    }

    /**
     * Nothing happens here once a page has loaded.
     */
    override fun onPageLoaded(view: WebView, isDarkModeApplied: Boolean) {
    }
    // endregion

    // region > FolderListener (move sheet)
    override fun onFolderChanged(dialogFragment: MessageMoveBottomSheet, mailboxId: Long, folder: IXwFolder) {
        // The sheet is closed first; moveToFolder then ignores folder ids of zero or below.
        dialogFragment.dismiss()
        moveToFolder(folder.id)
    }

    override fun onFolderRemoved(dialogFragment: MessageMoveBottomSheet, mailboxId: Long) {
        dialogFragment.dismiss()
    }

    /**
     * Nothing happens here for a data load.
     */
    override fun onDataLoaded(op: FileAction?) {
    }

    /**
     * An account change makes no difference to this page.
     */
    override fun onAccountChanged(account: IXwAccount?, reload: Boolean) {
    }
    // endregion
}
