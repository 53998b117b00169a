/*
 * Shows one mailbox message at a time in a swipeable ViewPager2, with a toolbar whose actions
 * apply to the page currently showing. Creation arguments give the folder or search list, the
 * starting uuid, position and an optional message. onViewCreated builds the pager adapter, then
 * starts two background loads on the cache manager's executor: the message metadata list, which
 * fills the adapter and moves the pager, and the special folder ids, which decide which toolbar
 * actions appear. Page changes and content fragments report back through setContentFragment, which
 * sets contentFragment; every toolbar, key and menu-visibility decision reads it.
 */
package mailbox.detail

import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.attachment.MessageListLoader
import app.attachment.StatsFetchTask
import app.auth2.SessionManager
import app.mailbox.list.MessageListFragment
import app.messages.sync.CacheListenerAdapter
import app.messages.sync.MessageCacheManager
import app.messages.sync.MessageListener
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import app.auth2.MainActivityBase
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.detail.model.XwMessageMetadata
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.view.XwWebView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import mail.print.MessagePrinter

class MessageDetailFragment : BaseDialogFragment() {

    // region > STATE
    private lateinit var messageUuid: String
    /**
     * Folder whose messages are paged; stays 0L when the arguments carry no folder id, as
     * createForResults never writes one.
     */
    private var folderId: Long = 0L
    /**
     * Index the pager should open on; it is passed to the adapter and to the first list load.
     */
    private var position: Int = 0
    /**
     * Optional message from the arguments; when present with a positive id its metadata preloads
     * the adapter before the list arrives.
     */
    private var message: XwMessage? = null
    /**
     * Created lazily by getMailboxApi; read it only through that method.
     */
    private lateinit var mailboxApi: MessageCacheManager
    /**
     * Non-null switches loading to the given uuid list instead of folderId (see hasSearchResults).
     */
    private var searchResults: Array<String>? = null
    // endregion

    // region > VIEW ELEMENTS
    private var contentFragment: MessageContentFragment? = null
    /**
     * List fragment kept in step with the pager: scrolled to the shown message and asked for
     * settings or further pages.
     */
    private var masterFragment: MessageListFragment? = null
    private var toolbar: Toolbar? = null
    private var viewPager: ViewPager2? = null
    private var pagerAdapter: MessagePagerAdapter? = null
    // endregion

    // region > PARAMETERS & INIT
    private val mailboxListener: MessageListener = MailboxListenerAdapter()
    /**
     * Special folder ids filled in by the stats load; until a value above 0L arrives,
     * onPrepareOptionsMenu hides the archive, unarchive and spam items.
     */
    private var spamFolderId: Long = 0L
    private var archiveFolderId: Long = 0L
    private var unarchiveFolderId: Long = 0L
    private var trashFolderId: Long = 0L

    /**
     * Builds the cache manager on first use and registers the listener once; both background loads
     * take their executor from here.
     */
    private fun getMailboxApi(): MessageCacheManager {
        if (::mailboxApi.isInitialized) {
            return mailboxApi
        }

        mailboxApi = MessageCacheManager(context)
        mailboxApi.setListener(mailboxListener)
        return mailboxApi
    }

    /**
     * Sets the folder for later loads such as loadMessagesAt; it does not reload by itself.
     */
    fun setFolderId(folderId: Long) {
        this.folderId = folderId
    }

    fun setMasterFragment(masterFragment: MessageListFragment) {
        this.masterFragment = masterFragment
    }

    override fun getDefaultUserId(): Long {
        return 1L
    }

    /**
     * Each value falls back to a default when its key is absent: 0L folder, empty uuid, position
     * 0, and null for the list and message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            folderId = bundle.getLong(ARG_FOLDER_ID, 0L)
            searchResults = bundle.getStringArray(ARG_MESSAGES)
            messageUuid = bundle.getString(ARG_UID) ?: ""
            // From API 33 the typed getParcelable overload is used; older releases use the untyped
            // call.
            message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(ARG_MESSAGE, XwMessage::class.java)
            } else {
                bundle.getParcelable(ARG_MESSAGE)
            }
            position = bundle.getInt(ARG_POSITION, 0)

        }
    }

    /**
     * Keeps references to the toolbar and pager; onViewCreated and the menu code need both.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_message_detail, container, false)

        view?.apply {
            toolbar = findViewById(R.id.toolbar)
            viewPager = findViewById(R.id.view_pager)

        }

        return view
    }

    /**
     * Order here matters: the menu and adapter exist before loads start, so load callbacks always
     * find a toolbar and adapter to update.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up the toolbar menu:
        toolbar?.inflateMenu(R.menu.options_menu_mailbox)
        toolbar?.setOnMenuItemClickListener(menuItemListener)

        if (shouldTintToolbar()) {
            toolbar?.setBackgroundColor(context.resources.getColor(R.color.colorMailbox, context.theme))
        }

        // Picks the adapter form: a null message or one with id 0 or less gets none; e.g. id 42
        // preloads that message's metadata so its page can show before the list load ends.
        pagerAdapter = if (null == message || (message?.id ?: 0L) <= 0L) {
            MessagePagerAdapter(context, childFragmentManager, lifecycle, isTablet, position)
        } else {
            MessagePagerAdapter(context, childFragmentManager, lifecycle, isTablet, position, message!!.toMetadata())
        }

        // Keeps one neighbouring page on each side alive, so a swipe can show an already built
        // content fragment.
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = pagerAdapter

        // ViewPager2's first child is its internal RecyclerView; removing its item animator stops
        // change animations when notifyDataSetChanged rebuilds pages. A failed cast or lookup is
        // only printed.
        try {
            val recyclerView = viewPager?.get(0) as RecyclerView
            recyclerView.itemAnimator = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        viewPager?.registerOnPageChangeCallback(pageChangeCallback)

        // Read the list of messages:
        val userId = SessionManager.getCurrentUser()?.getId() ?: 0L

        // Starts both loads. Each stats callback stores one folder id and re-prepares the menu, so
        // each dependent item can appear as soon as its id arrives, in any order.
        loadMessagesForFolder(userId, folderId, messageUuid, position)
        loadMessageState(userId, object: StatsFetchTask.StatsCallback {
            override fun onInboxLoaded(value: Long) {
                unarchiveFolderId = value
                toolbar?.let { onPrepareOptionsMenu(it.menu) }
            }

            override fun onTrashLoaded(value: Long) {
                trashFolderId = value
                toolbar?.let { onPrepareOptionsMenu(it.menu) }
            }

            override fun onSpamLoaded(value: Long) {
                spamFolderId = value
                toolbar?.let { onPrepareOptionsMenu(it.menu) }
            }

            override fun onArchiveLoaded(value: Long) {
                archiveFolderId = value
                toolbar?.let { onPrepareOptionsMenu(it.menu) }
            }
        })
    }
    // endregion

    // region > FACTORY METHODS
    companion object {
        // region > CONSTANTS
        @JvmField
        val TAG: String = MessageDetailFragment::class.java.simpleName

        /**
         * Bundle keys for this fragment's arguments; the base class defines the tablet and
         * permission keys.
         */
        private const val ARG_FOLDER_ID = ".folder_id"
        private const val ARG_MESSAGES = ".search_results"
        private const val ARG_UID = ".message_id"
        private const val ARG_MESSAGE = ".message_object"
        private const val ARG_POSITION = ".position"
        // endregion

        // region > CREATOR
        @JvmStatic
        fun createForSearch(isTablet: Boolean, permissions: XwModule.Permissions?): MessageDetailFragment {
            // Delegates with folder 0L, an empty uuid, no message and position 0; no list is
            // stored, so hasSearchResults is false for the result.
            return createInstance(isTablet, 0L, "", null, 0, permissions)
        }

        /**
         * Stores the uuid list under ARG_MESSAGES and never writes a folder id, so the fragment
         * loads from that list with folderId 0L.
         */
        @JvmStatic
        fun createForResults(
            isTablet: Boolean, messages: Array<String>?, messageUuid: String,
            message: XwMessage?, position: Int, permissions: XwModule.Permissions?
        ): MessageDetailFragment {
            // Create a new message detail fragment:
            val fragment = MessageDetailFragment()

            // Attach parameters to the fragment:
            val arguments = Bundle()
            arguments.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet)
            arguments.putParcelable(BaseDialogFragment.ARG_PERMISSIONS, permissions)
            arguments.putStringArray(ARG_MESSAGES, messages)
            arguments.putString(ARG_UID, messageUuid)
            arguments.putParcelable(ARG_MESSAGE, message)
            arguments.putInt(ARG_POSITION, position)
            fragment.arguments = arguments

            return fragment
        }

        /**
         * Stores a folder id and no list, so the fragment loads that folder.
         */
        @JvmStatic
        fun createInstance(isTablet: Boolean, folderId: Long, messageUuid: String,
                           message: XwMessage?, position: Int, permissions: XwModule.Permissions?): MessageDetailFragment {
            //Create a new message detail fragment:
            val fragment = MessageDetailFragment()

            // Attach parameters to the fragment:
            val arguments = Bundle()
            arguments.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet)
            arguments.putParcelable(BaseDialogFragment.ARG_PERMISSIONS, permissions)
            arguments.putLong(ARG_FOLDER_ID, folderId)
            arguments.putString(ARG_UID, messageUuid)
            arguments.putParcelable(ARG_MESSAGE, message)
            arguments.putInt(ARG_POSITION, position)
            fragment.arguments = arguments

            return fragment
        }
        // endregion
    }
    // endregion

    // region > CALLBACKS & LISTENERS
    private val pageChangeCallback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // FragmentStateAdapter tags its fragments "f" plus the item id, so this finds the content
        // fragment shown at the new position. Only a fragment with a loaded message updates the
        // master list and becomes current.
        override fun onPageSelected(position: Int) {
            val fragment = childFragmentManager.findFragmentByTag("f" + pagerAdapter?.getItemId(position))
            if (fragment is MessageContentFragment) {
                fragment.getMessage()?.let {
                    masterFragment?.scrollToMessage(it.getUuid(), position)
                    setContentFragment(fragment, position, it, enableZoom = false, isLoaded = true)
                }
            }
        }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Runs when the metadata list is ready; the isAdded check drops results that arrive after the
     * fragment is detached.
     */
    private val metadataLoadCallback: MessageListLoader.LoadCallback = object : MessageListLoader.LoadCallback {
        override fun onLoaded(metadataList: List<XwMessageMetadata>, position: Int, filter: String?) {
            if (isAdded) {
                // Update position and adapter:
                val newSelectedPosition = position.coerceAtLeast(0)
                pagerAdapter?.updateMessages(metadataList, newSelectedPosition)
                updateEmptyState(metadataList.isEmpty())
                showNavigationIcon(!isTablet)
                // Rebuilds all pages after updateMessages swapped the data.
                pagerAdapter?.notifyDataSetChanged()

                // Keep the master list in sync on tablets:
                if (isTablet && isCurrentPosition(newSelectedPosition) && metadataList.size > newSelectedPosition) {
                    masterFragment?.scrollToMessage(metadataList[newSelectedPosition].getUuid(), newSelectedPosition)
                }

                val currentItem = viewPager?.currentItem
                // Moves the pager without animation only when messages exist and it is elsewhere
                // (or its current item is unknown); failures are printed, not thrown.
                if (metadataList.isNotEmpty() && (null == currentItem || currentItem != newSelectedPosition)) {
                    try {
                        viewPager?.setCurrentItem(newSelectedPosition, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Each message action is passed to the current content fragment only while that fragment is
     * attached; the click is reported as handled either way. Unknown ids return false.
     */
    private val menuItemListener: Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { item: MenuItem ->
        when (item.itemId) {
            R.id.menu_mailbox_detail_forward -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.forwardMessage(null)
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_reply -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.replyMessage(null, false)
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_reply_all -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.replyMessage(null, true)
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_print -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.printMessage()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_flag -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.toggleFlag()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_unseen -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.toggleRead()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_move -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.showMoveDialog()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_spam -> {
                if (contentFragment?.isAdded == true) {
                    // Passes spamFolderId as loaded so far; onPrepareOptionsMenu keeps this item
                    // hidden while that id is 0L or equal to the current folder.
                    contentFragment?.moveToFolder(spamFolderId)
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_export -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.setLowPriority()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_archive -> {
                if (contentFragment?.isAdded == true) {
                    // archiveFolderId and unarchiveFolderId come from the stats load; the menu
                    // only shows these items once archiveFolderId is above 0L.
                    contentFragment?.moveToFolder(archiveFolderId)
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_unarchive -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.moveToFolder(unarchiveFolderId)
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_delete -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.deleteMessage()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_unsubscribe -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.openLink()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_ui_mode -> {
                if (contentFragment?.isAdded == true) {
                    contentFragment?.toggleHighlight()
                }
                // Re-prepares the menu so the mode item's title follows the new state; this runs
                // even without an attached content fragment.
                onPrepareOptionsMenu(toolbar!!.menu)
                return@OnMenuItemClickListener true
            }

            R.id.menu_mailbox_detail_settings -> {
                if (masterFragment?.isAdded == true) {
                    masterFragment?.openSettings()
                }
                return@OnMenuItemClickListener true
            }

            R.id.menu_modules_detail -> {

                // The drawer toggle needs the hosting activity to be a MainActivityBase; any other
                // host makes this a handled no-op.
                if (context is MainActivityBase) {
                    (context as MainActivityBase).toggleRightDrawer(false)
                }
                return@OnMenuItemClickListener true
            }

            else -> return@OnMenuItemClickListener false
        }
    }
    // endregion

    // region > METHODS & PROCEDURES
    fun refreshMenu() {
        // Asks the master list for another page, then recomputes item visibility against the
        // current message.
        masterFragment?.loadNextPage()
        toolbar?.let { onPrepareOptionsMenu(it.menu) }
    }

    override fun refreshToolbar() {
        super.refreshToolbar()
        // Rebuilds the pages after the base class refreshes the toolbar.
        pagerAdapter?.notifyDataSetChanged()
    }
    // endregion

    // region > MESSAGE LOADING
    private fun loadMessageState(userId: Long, statsCallback: StatsFetchTask.StatsCallback) {
        val statsExecutor: ExecutorService = getMailboxApi().getExecutor()
        val statsFuture: Future<*> = statsExecutor.submit(StatsFetchTask(userId, statsCallback))
        val statusThread = Thread(Runnable {
            try {
                statsFuture.get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        statusThread.start()
    }

    /**
     * Search results, when present, take precedence over folderId. messageUuid and
     * newSelectedPosition pass through to the loader and come back as the position in
     * metadataLoadCallback.
     */
    fun loadMessagesForFolder(userId: Long, folderId: Long, messageUuid: String, newSelectedPosition: Int) {
        // Hide the empty state while messages are loaded
        updateEmptyState(false)

        // Actual load
        val loadExecutor: ExecutorService = getMailboxApi().getExecutor()
        val loadTask: MessageListLoader = if (hasSearchResults()) {
            MessageListLoader(context, userId, searchResults, messageUuid, newSelectedPosition, metadataLoadCallback)
        } else {
            MessageListLoader(context, userId, folderId, messageUuid, newSelectedPosition, metadataLoadCallback)
        }
        // As with the stats load, the thread waits on the future only to print a failure.
        val loadFuture = loadExecutor.submit(loadTask)
        val loadThread = Thread(Runnable {
            try {
                loadFuture.get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        loadThread.start()
    }

    /**
     * Reloads around the page now showing, with an empty uuid; needs onViewCreated to have run,
     * and does nothing while the adapter is empty.
     */
    fun loadMessagesAt(userId: Long) {
        if (pagerAdapter!!.itemCount > 0) {
            loadMessagesForFolder(userId, folderId, "", viewPager!!.currentItem)
        }
    }
    // endregion

    // region > MESSAGE HANDLING
    fun hasSearchResults(): Boolean {
        return searchResults != null
    }

    /**
     * Returns early before the view exists; afterwards it needs the toolbar, and it swaps the
     * placeholder and pager so only one is visible.
     */
    fun updateEmptyState(isEmpty: Boolean) {
        val view = view ?: return

        onPrepareOptionsMenu(toolbar!!.menu)
        view.findViewById<View>(R.id.view_placeholder)?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        viewPager?.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Showing goes through onCreateToolbarMenu, which sets no icon on tablets; hiding clears it on
     * any layout.
     */
    fun showNavigationIcon(visible: Boolean) {
        if (visible) {
            toolbar?.let { onCreateToolbarMenu(it) }
        } else {
            toolbar?.navigationIcon = null
        }
    }

    /**
     * False while there is no pager, so content fragments can't register before the view exists.
     */
    fun isCurrentPosition(position: Int): Boolean {
        return viewPager != null && viewPager?.currentItem == position
    }

    fun goToNextMessage(next: Boolean): Boolean {
        contentFragment?.replyMessage(null, next)
        return contentFragment != null
    }

    /**
     * Asks the adapter for the message next to the given position and uuid; null when there is no
     * adapter or no neighbour.
     */
    fun getMessageUuidAt(adapterPosition: Int, uuid: String): String? {
        pagerAdapter?.let {
            val adjacentMessage: XwMessageMetadata? = (pagerAdapter as MessagePagerAdapter).getAdjacentMessage(adapterPosition, uuid)

            uuid.let {
                if (null != adjacentMessage) {
                    return adjacentMessage.getUuid()
                }
            }
        }

        return null
    }

    /**
     * 0 while the adapter does not exist yet.
     */
    fun getPagerItemCount(): Int {
        return pagerAdapter?.getMessageCount() ?: 0
    }

    fun replyToMessage(message: XwMessage, dateReceived: Long) {
        // Posted to the view's handler so the back navigation and master list call run after the
        // current call stack; nothing happens once the view is gone.
        view?.handler?.post {
            requireActivity().onBackPressed()

            masterFragment?.deleteMessageList(listOf(message), true, message.dateReceived == dateReceived)
        }
    }

    fun forwardMessage(message: XwMessage, dateReceived: Long) {
        view?.handler?.post {
            requireActivity().onBackPressed()

            masterFragment?.moveMessagesToFolder(listOf(message), dateReceived)
        }
    }
    // endregion

    // region > UI OPERATIONS
    fun getMessage(): XwMessage? {
        return message
    }

    override fun getToolbarView(): View? {
        return toolbar
    }

    override fun onPermissionsChanged(permissions: XwModule.Permissions) {
        onPrepareOptionsMenu(toolbar!!.menu)
    }

    /**
     * A content fragment becomes current only when its position is the pager's current item and it
     * is attached; stale pages are ignored. Returns true only when it asked for delayed read
     * marking: e.g. an unread message with text, loaded, at the current page gives true, while a
     * read one gives false.
     */
    fun setContentFragment(fragment: MessageContentFragment, adapterPosition: Int, message: XwMessage, enableZoom: Boolean, isLoaded: Boolean): Boolean {
        var markedRead = false
        if (isCurrentPosition(adapterPosition) && fragment.isAdded) {
            this.contentFragment = fragment

            if (message.hasText() && isLoaded) {
                if (!message.isRead) {
                    markedRead = true
                    this.contentFragment?.setReadDelayed(true)
                }
            }

            // Visibility depends on contentFragment, so the menu is recomputed once a new fragment
            // is accepted.
            toolbar?.let { onPrepareOptionsMenu(it.menu) }
        }

        return markedRead
    }

    /**
     * Registers the fragment under the same current-position rule but leaves the menu as it is.
     */
    fun setContentErrorFragment(fragment: MessageContentFragment, adapterPosition: Int, error: String) {
        if (isCurrentPosition(adapterPosition) && fragment.isAdded) {
            this.contentFragment = fragment
        }
    }

    fun setContentFragment(fragment: MessageContentFragment, adapterPosition: Int, contentType: String?) {
        if (isCurrentPosition(adapterPosition) && fragment.isAdded) {
            this.contentFragment = fragment
        }
    }

    /**
     * Tablets get no back arrow and return false; on phones the arrow triggers the activity's back
     * handling.
     */
    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        if (isTablet) {
            return false
        }

        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        return true
    }

    /**
     * The group is made visible first; with no session user the method stops there and the
     * individual items keep their last visibility.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.setGroupVisible(R.id.menu_mailbox_detail, true)

        // Retrieve essential data:
        val currentUser = SessionManager.getCurrentUser() ?: return
        // Every message action below is hidden while no content fragment has a message.
        val xwMessage = contentFragment?.getMessage()

        menu.findItem(R.id.menu_modules_detail)?.setVisible(isTablet)
        menu.findItem(R.id.menu_mailbox_detail_unseen)?.let {
            it.isVisible = null != xwMessage && getPermissions().canUpdate()
            if (null != xwMessage) {
                it.title = context.resources.getString(if (!xwMessage.isRead) R.string.actionMailboxMarkRead else R.string.actionMailboxMarkUnread)
                it.setIcon(if (!xwMessage.isRead) R.drawable.va_ic_email_read_black_32dp else R.drawable.va_ic_email_unread_black_32dp)
            }
        }

        menu.findItem(R.id.menu_mailbox_detail_flag)?.let {
            it.isVisible = null != xwMessage && getPermissions().canUpdate()
            if (null != xwMessage) {
                it.title = context.resources.getString(if (!xwMessage.isFlagged) R.string.actionMailboxMarkFavorite else R.string.actionMailboxMarkNotFavorite)
            }
        }

        menu.findItem(R.id.menu_mailbox_detail_move)?.isVisible = null != xwMessage && getPermissions().canMove()
        // Archive and unarchive are mutually exclusive: with archiveFolderId 12, folder 12 shows
        // unarchive and any other folder shows archive; an id of 0L hides both.
        menu.findItem(R.id.menu_mailbox_detail_archive)?.isVisible = null != xwMessage && getPermissions().canMove() && archiveFolderId > 0L && archiveFolderId != folderId
        menu.findItem(R.id.menu_mailbox_detail_unarchive)?.isVisible = null != xwMessage && getPermissions().canMove() && archiveFolderId > 0L && archiveFolderId == folderId
        // Spam is hidden in the spam folder itself and until the spam id is known.
        menu.findItem(R.id.menu_mailbox_detail_spam)?.isVisible = null != xwMessage && getPermissions().canMove() && spamFolderId > 0L && spamFolderId != folderId
        menu.findItem(R.id.menu_mailbox_detail_delete)?.isVisible = null != xwMessage && getPermissions().canDelete()

        menu.findItem(R.id.menu_mailbox_detail_unsubscribe)?.let {
            it.isVisible = null != xwMessage && xwMessage.canUnsubscribe() && getPermissions().canUpdate()
        }

        menu.findItem(R.id.menu_mailbox_detail_print)?.isVisible = null != xwMessage
        menu.findItem(R.id.menu_mailbox_detail_reply)?.isVisible = null != xwMessage && getPermissions().canCreate()
        menu.findItem(R.id.menu_mailbox_detail_reply_all)?.isVisible = null != xwMessage && getPermissions().canCreate()
        menu.findItem(R.id.menu_mailbox_detail_forward)?.isVisible = null != xwMessage && getPermissions().canCreate()

        menu.findItem(R.id.menu_mailbox_detail_ui_mode)?.let {
            // The mode item needs dark-mode support from the content fragment and a tablet layout;
            // its title offers light mode in that case unless the message is a draft.
            it.isVisible = contentFragment?.isDarkModeSupported() == true && null != xwMessage && isTabletLayout()
            it.setTitle(if (null != xwMessage && isTabletLayout() && !xwMessage.isDraft) R.string.actionApplyLightMode else R.string.actionApplyDarkMode)
        }

        // Also gated by the current user's isMatch check on the given value.
        menu.findItem(R.id.menu_mailbox_detail_export)?.isVisible = null != contentFragment && null != xwMessage && currentUser.isMatch("6")
        menu.findItem(R.id.menu_mailbox_detail_settings)?.isVisible = true
    }

    fun getTrashFolderId(): Long {
        return trashFolderId
    }

    /**
     * Uses a fresh XwWebView for each print job; progress and results go to the given delegate.
     */
    fun printMessage(message: XwMessage, printManager: PrintManager, delegate: MessagePrinter.PrintJobListener) {
        // Initialize the print set-up:
        val webView = XwWebView(context, null)
        val messagePrinter = MessagePrinter(context, delegate, webView)
        messagePrinter.printMessage(printManager, message)
    }

    fun deleteCurrentMessage(): Boolean {
        contentFragment?.deleteMessage()
        return contentFragment != null
    }

    /**
     * Shortcuts with Ctrl and Shift are tested before the Ctrl-only variant of the same key, since
     * the Ctrl-only test also matches with Shift held; moving them would change which action runs.
     * Each handled shortcut returns whether a content fragment existed; unmatched keys go to the
     * base class.
     */
    override fun handleKeyUnsupported(keyCode: Int, event: KeyEvent): Boolean {
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_P) {
            return showPrintPreview()
        }
        if (event.isCtrlPressed && event.isShiftPressed && keyCode == KeyEvent.KEYCODE_R) {
            return goToNextMessage(true)
        }
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_R) {
            return goToNextMessage(false)
        }
        if (event.isCtrlPressed && event.isShiftPressed && keyCode == KeyEvent.KEYCODE_F) {
            return forwardCurrentMessage()
        }
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_U) {
            return zoomContent(true)
        }
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_Q) {
            return zoomContent(false)
        }
        // The delete key acts without any modifier.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            return deleteCurrentMessage()
        }

        return super.handleKeyUnsupported(keyCode, event)
    }

    fun forwardCurrentMessage(): Boolean {
        contentFragment?.forwardMessage(null)
        return contentFragment != null
    }

    override fun allowsSwipeDismiss(): Boolean {
        return false
    }

    override fun allowsBackNavigation(): Boolean {
        return false
    }

    fun showPrintPreview(): Boolean {
        contentFragment?.printMessage()
        return contentFragment != null
    }

    /**
     * Reloading follows the base class's tablet mode flag.
     */
    override fun isReloadAllowed(): Boolean {
        return isTabletMode
    }

    /**
     * Horizontal padding is applied to the pager only for search results shown on a tablet.
     */
    override fun onPaddingChanged(padding: Int) {
        if (hasSearchResults() && isTablet) {
            if (null != viewPager) {
                viewPager?.setPadding(padding, 0, padding, 0)
            }
        }
    }

    fun zoomContent(enableZoom: Boolean): Boolean {
        contentFragment?.setReadDelayed(enableZoom)
        return contentFragment != null
    }
    // endregion

    // region > BROADCAST LISTENER
    internal class MailboxListenerAdapter : CacheListenerAdapter() {
    } //end class
    // endregion
}
