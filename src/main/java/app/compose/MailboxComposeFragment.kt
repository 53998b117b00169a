/*
 * Runs a mail compose screen as a dialog fragment. The screen is a RecyclerView of rows for
 * recipients, subject and body, with one extra row per attachment, and all of it is driven by a
 * MessageComposer model. onCreate builds the model from the fragment arguments. onViewCreated
 * builds the ComposeAdapter, starts a folder refresh and reloads any referenced message;
 * mailboxListener then copies that message into the model and patches the rows. The
 * ComposeCallbacks overrides write edits back into the model. Send and save requests return
 * through onSendResult. The saving flag blocks overlapping actions, and skipDraftSave decides
 * whether leaving asks to save first.
 */
package app.compose

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import app.compose2.MessageComposer
import app.compose2.RecipientResolver
import app.contacts4.ContactRecipientLoader
import app.core.DateFormatter
import app.core.Paginator
import app.core.RatingHelper
import app.dialog.ConfirmDialog
import app.dialog.FileSourceDialog
import app.cache3.CacheStorage
import app.folders3.FolderSync
import app.folders3.SyncResultListener
import app.mail.types.MessageFolderTable
import mail.compose.ComposeItem
import app.picker.CameraResult
import app.picker.DocumentResult
import app.picker.FileChooserResult
import app.picker.LauncherBase
import app.picker.ActivityResultCallback
import app.picker.LauncherResult
import app.messages.sync.CacheListenerAdapter
import app.messages.sync.MessageCacheManager
import app.messages.sync.MessageListener
import app.auth2.SessionManager
import app.auth2.MainActivityBase
import app.db.message.MessageAttachmentTable
import app.db.message.Priority
import app.db.message.MessageType
import app.util2.FileSizeFormatter
import app.widget.TagAwareEditText
import app.settings.SettingsFragment
import app.helper.FileSelectCallback
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable
import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient
import de.almelor.project.android.xworks.components.message.cache.XwRecipient
import de.almelor.project.android.xworks.components.message.compose.view.XwComposeRecipientEditText
import de.almelor.project.android.xworks.components.message.compose.view.XwMailboxComposeLayoutManager
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView
import de.almelor.project.android.xworks.view.richtext.MkRichEditTextToolbar
import java.io.File
import java.util.Locale

/**
 * Implements SendCallback, whose onSendResult receives the outcome of each send or save request,
 * and ComposeCallbacks, whose methods receive events from the compose rows such as typing, focus,
 * clicks, recipient search and attachment removal.
 */
class MailboxComposeFragment : BaseDialogFragment(), MessageComposer.SendCallback,
    ComposeRecipientViewHolder.ComposeCallbacks {

    /**
     * Holds the compose rows. Each place that scrolls or looks up a row view first checks that its
     * layout manager is an XwMailboxComposeLayoutManager.
     */
    private var recyclerView: XwPageRecyclerView? = null
    /**
     * Formatting toolbar; onFocusCleared clears it and hides it.
     */
    private var richTextToolbar: MkRichEditTextToolbar? = null
    /**
     * Made visible only by saveDraft(true). onSendResult checks whether it is visible to choose
     * between hiding it and dismissing the progress message.
     */
    private var progressBar: ProgressBar? = null
    private var composeAdapter: ComposeAdapter? = null
    /**
     * When true, onBackPressed skips the save-or-discard prompt. It is set by the discard menu
     * item, by choosing discard in the prompt and by a successful request that closes the screen.
     * onViewCreated resets it to false.
     */
    private var skipDraftSave: Boolean = false
    /**
     * Set while a send or save request is running; the menu actions, saveDraft, sendMessage,
     * confirmDiscardDraft and showConfirmDialog all return early while it is set. onSendResult
     * clears it, at once on error or keepOpen and only after the 500 ms close delay otherwise.
     */
    private var saving: Boolean = false
    /**
     * Both APIs are lateinit and created on first use by getFolderApi and getMailboxApi, so each
     * registers its listener once.
     */
    private lateinit var folderApi: FolderSync
    private lateinit var mailboxApi: MessageCacheManager
    /**
     * Built in onCreate from the arguments and stays null when there are none. Many methods
     * dereference it with !!, so they assume the fragment was created through newInstance.
     */
    private var model: MessageComposer? = null
    /**
     * The recipient field last reported by onTextEdited. Send and save call finishInput on it
     * first, so typed but uncommitted text reaches the model. onFieldFocused forgets it when it
     * loses focus.
     */
    private var focusedRecipientField: XwComposeRecipientEditText? = null
    /**
     * Only stores whatever field setActiveRecipientField receives; getRecipientField returns it
     * unchanged.
     */
    private var bccRecipientField: XwComposeRecipientEditText? = null
    /**
     * Cursor offset in the subject row, recorded by onQueryChanged and read back through
     * getSubjectCursor.
     */
    private var focusedPosition: Int = 0
    /**
     * Cursor offset in the body row, recorded by onQueryChanged and by mailboxListener before it
     * rebinds a reloaded draft body. It is read back through getBodyCursor.
     */
    private var focusedItemPosition: Int = 0
    private var toolbar: Toolbar? = null

    /**
     * Send, save draft, attachment and discard are swallowed while a request runs: they still
     * return true, so the click counts as handled but does nothing. Settings opens even during a
     * request. Unknown ids return false.
     */
    private val menuItemListener = Toolbar.OnMenuItemClickListener { item ->
        val itemId = item.itemId
        if (itemId == R.id.menu_send) {
            if (saving) {
                return@OnMenuItemClickListener true
            } else {
                sendMessage(false)
                return@OnMenuItemClickListener true
            }
        } else if (itemId == R.id.menu_save_draft) {
            if (saving) {
                return@OnMenuItemClickListener true
            } else {
                saveDraft(true)
                return@OnMenuItemClickListener true
            }
        } else if (itemId == R.id.menu_attachment) {
            if (saving) {
                return@OnMenuItemClickListener true
            } else {
                showAttachmentMenu()
                return@OnMenuItemClickListener true
            }
        } else if (itemId == R.id.menu_discard) {
            if (saving) {
                return@OnMenuItemClickListener true
            } else {
                // Setting skipDraftSave before going back makes onBackPressed skip the save prompt
                // and go straight to deleting the attachment files.
                skipDraftSave = true
                requireActivity().onBackPressed()
                return@OnMenuItemClickListener true
            }
        } else if (itemId == R.id.menu_settings) {
            openSettings()
            return@OnMenuItemClickListener true
        } else {
            return@OnMenuItemClickListener false
        }
    }

    /**
     * Receives the results of the refresh started in onViewCreated. For each folder whose type
     * equals 6, and only when the priority flag is true, it loads that folder's first page: offset
     * 0 with the default page size.
     */
    private val folderListener: SyncResultListener = object : SyncResultListener {
        override fun onResults(folders: List<*>, priority: Boolean) {
            // Results can arrive after the fragment is detached. Returning here keeps the loop
            // from reaching getMailboxApi, which needs the context.
            if (!isAdded) {
                return
            }
            for (folder in folders.filterIsInstance<IXwFolder>()) {
                if (folder.type == 6 && priority) {
                    getMailboxApi().loadFolder(true, folder.id, Paginator(0, Paginator.DEFAULT_PAGE_SIZE))
                }
            }
        }
    }

    /**
     * Called when loadMessages from onViewCreated, or from onSendResult after a draft save,
     * delivers the referenced message. It copies the message into the model and then inserts,
     * replaces or removes the affected rows.
     */
    private val mailboxListener: MessageListener = object : CacheListenerAdapter() {
        override fun onSingleMessageUpdated(message: XwMessage?, updated: Boolean, messageKey: String?) {
            // With no signed-in user the id is 0, so the whole update below is skipped.
            val currentAccountId =
                if (SessionManager.getCurrentUser() == null) 0L else SessionManager.getCurrentUser().id
            if (isAdded && currentAccountId > 0L) {
                if (message == null) {
                    return
                }
                val model = model
                if (model != null) {
                    // The changed flag is cleared before the loaded values go in; the edit
                    // callbacks set it to true again on user input.
                    model.changed = false
                    model.setReferencedMessage(message, updated)
                    // When a draft is reopened, its stored recipients, subject and body replace
                    // the model's values and the matching rows are refreshed.
                    if (model.draft) {
                        model.setRecipients(RecipientResolver().composeTargetList(message))
                        model.subject = message.getSubject()
                        // The subject row is at index 3, or at 4 when the model is quoted, because
                        // every later row shifts down by one in that case.
                        val itemPosition = if (model.quoted) 4 else 3
                        val bar = toolbar
                        if (bar != null) {
                            // The title is the trimmed subject, or the missing-subject label when
                            // the subject is empty.
                            bar.title = if (message.getSubject().length != 0) {
                                message.getSubject().trim()
                            } else {
                                resources.getString(R.string.lblSubjectMissing)
                            }
                        }
                        composeAdapter?.notifyItemChanged(itemPosition)
                        model.body = message.getText()
                        // The body row is at index 4, or at 5 when quoted.
                        val bodyPosition = if (model.quoted) 5 else 4
                        val layoutManager = recyclerView!!.layoutManager
                        if (layoutManager is XwMailboxComposeLayoutManager) {
                            // findViewByPosition returns null when the body row is not laid out.
                            // In that case the row is not replaced here, though
                            // notifyDataSetChanged below still rebinds everything.
                            val itemView = layoutManager.findViewByPosition(bodyPosition)
                            val bodyField = itemView?.findViewById<EditText>(R.id.tfd_compose)
                            if (bodyField != null) {
                                val text = bodyField.text.toString()
                                // The cursor is saved before the rebind, so getBodyCursor can
                                // report where the user was.
                                focusedItemPosition = bodyField.selectionStart
                                if (text != model.body) {
                                    // The row is swapped for a fresh type-48 item only when the
                                    // text on screen differs from the loaded body.
                                    composeAdapter?.replaceOrInsertItem(ComposeItem(48), bodyPosition)
                                    composeAdapter?.notifyItemChanged(bodyPosition)
                                }
                            }
                        }
                        // For drafts, a type-49 row sitting right after the body is removed if one
                        // is there: index 5, or 6 when quoted.
                        val followPosition = if (model.quoted) 6 else 5
                        if ((composeAdapter?.itemCount ?: 0) > followPosition) {
                            val adapter = composeAdapter
                            if (adapter != null) {
                                val item = adapter.getItem(followPosition)
                                if (item != null && item.getType() == 49) {
                                    composeAdapter?.removeItem(followPosition)
                                    composeAdapter?.notifyItemRemoved(followPosition)
                                }
                            }
                        }
                    } else if (model.mode > 1) {
                        val followPosition = if (model.quoted) 6 else 5
                        if ((composeAdapter?.itemCount ?: 0) > followPosition &&
                            composeAdapter?.getItem(followPosition)?.getType() == 49
                        ) {
                            composeAdapter?.replaceOrInsertItem(ComposeItem(49), followPosition)
                            composeAdapter?.notifyItemChanged(followPosition)
                        } else {
                            composeAdapter?.insertItem(ComposeItem(49), followPosition)
                            composeAdapter?.notifyItemInserted(followPosition)
                        }
                    }
                    // A full rebind follows the targeted notifications, so every row reflects the
                    // updated model.
                    composeAdapter?.notifyDataSetChanged()
                    model.refreshRecipients()
                    @Suppress("UNCHECKED_CAST")
                    val attachments: List<XwMessageAttachment> = if (message.getUuid() == null) {
                        ArrayList()
                    } else {
                        MessageAttachmentTable().getAttachments(SessionManager.getWritableDatabase(), message.getUuid(), currentAccountId) as List<XwMessageAttachment>
                    }
                    model.setRefAttachments(attachments)
                    // Only a forward (action 3) takes the base message's attachments into the
                    // outgoing message.
                    if (model.mode == 3) {
                        for (attachment in attachments) {
                            model.addAttachment(attachment)
                        }
                    }
                    // Only model attachments the adapter does not already hold get a row, so a
                    // repeated update adds no duplicates. Each one adds a type-50 row at the end.
                    val newAttachments = ArrayList<XwMessageAttachment>()
                    for (attachment in model.attachments) {
                        if (composeAdapter?.getAttachments()?.contains(attachment) != true) {
                            newAttachments.add(attachment)
                        }
                    }
                    for (attachment in newAttachments) {
                        composeAdapter?.addAttachment(attachment)
                        composeAdapter?.addItem(ComposeItem(50))
                    }
                    // The range covers the tail of the list. For example, with 7 items after
                    // adding 2 attachments, it starts at index 5 with count 2.
                    composeAdapter?.notifyItemRangeInserted(
                        (composeAdapter?.itemCount ?: 0) - newAttachments.size,
                        newAttachments.size
                    )
                    // Because && binds tighter than ||, this holds whenever type-2 recipients
                    // exist, or when the model is not quoted and type-3 recipients exist. The same
                    // test appears in onViewCreated.
                    if (!model.quoted && !model.getRecipientsByType(3).isEmpty() || !model.getRecipientsByType(2).isEmpty()) {
                        composeAdapter?.showLoadingMore(2)
                    }
                }
            }
        }
    }

    /**
     * Opens the activity's cloud file chooser. On success the chosen file ids go to
     * attachCloudFiles; otherwise an error toast is shown.
     */
    private fun openCloudPicker() {
        val launcher = (requireActivity() as MainActivityBase).getResultHandler()
        launcher.launch(requireActivity() as MainActivityBase, object : ActivityResultCallback() {
            override fun onResult(launcher: LauncherBase, activityResult: ActivityResult?, result: LauncherResult) {
                if (result.isSuccess) {
                    // requireNotNull throws if a successful result carries no data.
                    val fileIds = (requireNotNull(result.data) as FileChooserResult).files
                    attachCloudFiles(*fileIds.toTypedArray())
                } else {
                    Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * The file chooser opens only when the hook id matches and READ_EXTERNAL_STORAGE was granted.
     * A denial simply ends the flow.
     */
    private fun pickSystemFile() {
        requestPermissions(object : BaseDialogFragment.PermissionRequest("CHOOSE_SYSTEM_FILE") {
            override fun onResult(hookId: String, grantedPermissions: Array<String>?, deniedPermissions: Array<String>?) {
                if (hookId == "CHOOSE_SYSTEM_FILE" && grantedPermissions != null &&
                    listOf(*grantedPermissions).contains("android.permission.READ_EXTERNAL_STORAGE")
                ) {
                    val chooser = (requireActivity() as MainActivityBase).getFileResultLauncher()
                    chooser.launch(requireActivity() as MainActivityBase, object : ActivityResultCallback() {
                        override fun onResult(launcher: LauncherBase, activityResult: ActivityResult?, result: LauncherResult) {
                            if (result.isSuccess) {
                                val files = (requireNotNull(result.data) as DocumentResult).files
                                val label = (requireNotNull(result.data) as DocumentResult).extension
                                // Dismisses the message that onResultFailed may have shown before
                                // the files are handed on.
                                dismissMessage()
                                attachFiles(false, label, *files.toTypedArray())
                            } else {
                                dismissMessage()
                                Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show()
                            }
                        }

                        override fun onResultFailed(launcher: LauncherBase, activityResult: ActivityResult) {
                            // Shows the upload-prepare message; the next onResult dismisses it on
                            // either branch.
                            showMessage(context.resources.getString(R.string.lblUploadPrepare))
                        }
                    })
                }
            }
        }, R.string.disclosurePickFileUpload, "android.permission.READ_EXTERNAL_STORAGE")
    }

    /**
     * Needs both CAMERA and READ_EXTERNAL_STORAGE; if either is missing, nothing is launched.
     */
    private fun takePhoto() {
        requestPermissions(object : BaseDialogFragment.PermissionRequest("TAKE_PHOTO") {
            override fun onResult(hookId: String, grantedPermissions: Array<String>?, deniedPermissions: Array<String>?) {
                if (hookId == "TAKE_PHOTO" && grantedPermissions != null &&
                    listOf(*grantedPermissions).contains("android.permission.CAMERA") &&
                    listOf(*grantedPermissions).contains("android.permission.READ_EXTERNAL_STORAGE")
                ) {
                    val camera = (requireActivity() as MainActivityBase).getSessionListener()
                    camera.launch(requireActivity() as MainActivityBase, object : ActivityResultCallback() {
                        override fun onResult(launcher: LauncherBase, activityResult: ActivityResult?, result: LauncherResult) {
                            if (result.isSuccess) {
                                val file = (requireNotNull(result.data) as CameraResult).file
                                val label = (requireNotNull(result.data) as CameraResult).extension
                                // A successful result can still point to a file that does not
                                // exist; that case shows the same error toast as a failure.
                                if (!file.exists()) {
                                    Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show()
                                } else {
                                    attachFiles(false, label, file)
                                }
                            } else {
                                Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
            }
        }, R.string.disclosureCaptureFileUpload, "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE")
    }

    /**
     * The camera source is offered only when the device reports the camera hardware feature.
     * Choices 1, 4 and 5 start the matching flow; other sources and cancellation do nothing.
     */
    private fun showAttachmentMenu() {
        val dialog = FileSourceDialog(
            context,
            context.packageManager.hasSystemFeature("android.hardware.camera"),
            false,
            false,
            true,
            true
        )
        dialog.setListener { source, cancelled ->
            if (!cancelled) {
                when (source) {
                    1 -> takePhoto()
                    4 -> openCloudPicker()
                    5 -> pickSystemFile()
                }
            }
        }
        // Every dialog in this class is shown with the same three calls: attachTo with this
        // fragment, setOwnerActivity, then show.
        dialog.attachTo(dialog, this)
        dialog.setOwnerActivity(requireActivity())
        dialog.show()
    }

    /**
     * Hides the keyboard first, then adds the settings fragment on top of this one in the master
     * container. Because it is added rather than replaced and put on the back stack, going back
     * returns to the compose screen.
     */
    private fun openSettings() {
        hideKeyboard()
        val fragment = SettingsFragment.newInstance(
            isTablet,
            XwModuleArgs.fromUri(Uri.parse("xworks://app/settings/0/0/1"))
        )
        val tag = fragment.javaClass.simpleName
        val transaction = parentFragmentManager.beginTransaction()
        transaction.setTransition(4099)
        // The fragment tag is the full class name, while the back stack entry uses the simple
        // class name.
        transaction.add(R.id.view_container_master, fragment, SettingsFragment::class.java.name)
        transaction.addToBackStack(tag)
        transaction.setReorderingAllowed(true)
        transaction.commit()
    }

    /**
     * Creates FolderSync on first use and registers folderListener exactly once; later calls
     * return the same instance.
     */
    private fun getFolderApi(): FolderSync {
        if (::folderApi.isInitialized) {
            return folderApi
        }
        folderApi = FolderSync(context)
        folderApi.setResultListener(folderListener)
        return folderApi
    }

    /**
     * Creates MessageCacheManager on first use with mailboxListener. Message loads and recipient
     * searches both go through this single instance and its executor.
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
     * The progress value is ignored. While resumed, a visible bar is only switched to
     * indeterminate.
     */
    override fun setProgress(progress: Int) {
        if (!isResumed) {
            return
        }
        val bar = progressBar
        if (bar != null && bar.visibility == View.VISIBLE) {
            progressBar?.isIndeterminate = true
        }
    }

    override fun onFocusCleared() {
        richTextToolbar?.clear()
        richTextToolbar?.visibility = View.GONE
    }

    /**
     * Returns true only when a request was started; it returns false while saving or when the
     * model is null or has no content. isDraft true shows the progress bar, while false, as used
     * by the discard prompt's save, shows a progress message instead.
     */
    fun saveDraft(isDraft: Boolean): Boolean {
        if (saving) {
            return false
        }
        // Commits any recipient text still being typed, so it is part of what gets saved.
        focusedRecipientField?.finishInput()
        val model = model
        if (model != null && model.hasContent()) {
            saving = true
            if (isDraft) {
                progressBar?.visibility = View.VISIBLE
            } else {
                showMessage(context.resources.getString(R.string.actionMessageSaveProgress))
            }
            // The outcome arrives later in onSendResult, which clears saving.
            model.sendMessage(this, isDraft)
            return true
        }
        return false
    }

    /**
     * Clears the item's stored text, remembers the field if it is a recipient field, drops any
     * selected recipient and turns scrolling back on.
     */
    override fun onTextEdited(item: ComposeItem, text: String?, itemView: View, position: Int) {
        item.setText(null)
        val field = itemView.findViewById<EditText>(R.id.tfd_compose)
        if (field is XwComposeRecipientEditText) {
            focusedRecipientField = field
        }
        val adapter = composeAdapter
        if (adapter != null) {
            adapter.clearSelectedRecipient()
            val view = recyclerView
            if (view != null) {
                val layoutManager = view.layoutManager
                if (layoutManager is XwMailboxComposeLayoutManager) {
                    layoutManager.setScrollEnabled(true)
                }
            }
        }
    }

    /**
     * The value returned by clearSelectedRecipient picks the branch: false calls showLoadingMore
     * for the clicked position, and true resets the focused field's dropdown.
     */
    override fun onItemClicked(item: ComposeItem, itemView: View, position: Int) {
        val adapter = composeAdapter
        if (adapter != null) {
            val suggestionsHidden = adapter.clearSelectedRecipient()
            val view = recyclerView
            if (view != null) {
                val layoutManager = view.layoutManager
                if (layoutManager is XwMailboxComposeLayoutManager) {
                    layoutManager.setScrollEnabled(true)
                }
                if (!suggestionsHidden) {
                    composeAdapter?.showLoadingMore(position)
                } else {
                    focusedRecipientField?.resetDropDown()
                }
            }
        }
    }

    /**
     * force skips only the subject warning; send errors always stop the request. An error opens
     * showSendError. A warning opens a confirm dialog whose confirm calls this method again with
     * force true. Returns true only when a request was started.
     */
    fun sendMessage(force: Boolean): Boolean {
        if (saving) {
            return false
        }
        focusedRecipientField?.finishInput()
        val model = model
        if (model != null) {
            val error = model.getSendErrorMessage(context)
            val warning = model.validateSubject(context)
            if (error == null && (warning == null || force)) {
                saving = true
                showMessage(context.resources.getString(R.string.actionMessageSendProgress))
                // Passes the model's mode to the request; the outcome comes back through
                // onSendResult.
                model.startRequest(this, model.mode)
                return true
            }
            if (error != null) {
                showSendError(error, false)
            } else if (warning != null) {
                // The warning is a pair whose first value is the dialog title and whose second is
                // the message.
                val title = warning.first
                val message = warning.second
                val sendAnyway = context.resources.getString(R.string.actionSendAnyway)
                showConfirmDialog(title, message, sendAnyway, context.resources.getString(R.string.actionCancel)) { confirmed ->
                    if (confirmed) {
                        sendMessage(true)
                    }
                }
            }
        }
        return false
    }

    /**
     * Handles only rows tagged with an attachment. The model and the row change only when the
     * adapter actually held that attachment.
     */
    override fun onRemoveClicked(item: ComposeItem, position: Int, count: Int) {
        val data = item.getTag()
        if (data is XwMessageAttachment) {
            val adapter = composeAdapter
            if (adapter != null && adapter.removeAttachment(data)) {
                model?.deleteAttachment(data)
                model?.changed = true
                composeAdapter?.removeItem(position)
                composeAdapter?.notifyItemRemoved(position)
            }
        }
    }

    /**
     * With results, the list scrolls so the row before the search field sits at the top, at
     * position minus one with offset 0. With zero results, the selection is cleared and scrolling
     * is turned back on. A negative count does neither.
     */
    override fun onSearchResults(position: Int, type: Int, text: String?, count: Int) {
        val view = recyclerView
        if (view != null && count > 0) {
            val layoutManager = view.layoutManager
            if (layoutManager is XwMailboxComposeLayoutManager) {
                layoutManager.scrollToPositionWithOffset(position - 1, 0)
            }
        } else if (count == 0) {
            composeAdapter?.clearSelectedRecipient()
            val list = recyclerView
            if (list != null) {
                val layoutManager = list.layoutManager
                if (layoutManager is XwMailboxComposeLayoutManager) {
                    layoutManager.setScrollEnabled(true)
                }
            }
        }
    }

    /**
     * The back arrow goes through the activity's back handling, which reaches onBackPressed here.
     */
    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        return true
    }

    /**
     * The wording depends on whether an existing draft is being edited. Save calls
     * saveDraft(false), which shows a progress message. Discard sets skipDraftSave and goes back
     * again, so onBackPressed lets the screen close this time.
     */
    fun confirmDiscardDraft(isDraft: Boolean) {
        if (saving) {
            return
        }
        val title = context.resources.getString(if (isDraft) R.string.actionUpdateDraft else R.string.actionSaveAsDraft)
        val message = if (isDraft) {
            context.resources.getString(R.string.lblActionUpdateDraft)
        } else {
            context.resources.getString(R.string.lblActionSaveAsDraft)
        }
        val saveButton = context.resources.getString(R.string.actionSave)
        val discardButton = context.resources.getString(R.string.actionDiscard)
        val dialog = ConfirmDialog(context, title, message, saveButton, discardButton)
        dialog.setListener { confirmed ->
            if (confirmed) {
                saveDraft(false)
            } else {
                skipDraftSave = true
                // The dialog can answer after the fragment is detached; requireActivity would
                // throw then.
                if (isAdded) {
                    requireActivity().onBackPressed()
                }
            }
        }
        dialog.attachTo(dialog, this)
        dialog.setOwnerActivity(requireActivity())
        dialog.show()
    }

    override fun onRecipientSelected(recipient: XwMessageRecipient, type: Int, position: Int) {
        composeAdapter?.clearSelectedRecipient()
        val view = recyclerView
        if (view != null) {
            val layoutManager = view.layoutManager
            if (layoutManager is XwMailboxComposeLayoutManager) {
                layoutManager.setScrollEnabled(true)
            }
            focusedRecipientField?.commitRecipient(recipient, false)
        }
    }

    /**
     * Maps known error codes to hints. The network code picks the draft or the send offline hint
     * from isLoading, both size codes give the size-exceeded hint and the format code gives the
     * corrupt-format hint. Any other text is put into the draft or send error template. For
     * example, "e_dispatch_lock" matches regardless of case and gives the dispatch-lock hint.
     */
    private fun showSendError(message: String?, isLoading: Boolean) {
        val errorTitle = context.resources.getString(R.string.lblActionError)
        val errorMessage: String
        if ("E_MESSAGE_NETWORK_ERROR".equals(message, ignoreCase = true)) {
            errorMessage = context.resources.getString(
                if (isLoading) R.string.lblActionSaveAsDraftOfflineHint else R.string.lblActionSendMessageOfflineHint
            )
        } else if ("E_DISPATCH_LOCK".equals(message, ignoreCase = true)) {
            errorMessage = context.resources.getString(R.string.lblHintDispatchLock)
        } else if ("E_INSUFFICIENT_PERMISSIONS".equals(message, ignoreCase = true)) {
            errorMessage = context.resources.getString(R.string.lblHintMissingPermission)
        } else if (!"E_MESSAGE_PAYLOAD_SIZE".equals(message, ignoreCase = true) &&
            !"E_MAX_MESSAGESIZE".equals(message, ignoreCase = true)
        ) {
            if ("E_MESSAGE_PAYLOAD_FORMAT".equals(message, ignoreCase = true)) {
                errorMessage = context.resources.getString(R.string.lblHintSendMessageCorruptFormat)
            } else if (isLoading) {
                val format = context.resources.getString(R.string.lblActionSaveAsDraftErrorF)
                errorMessage = String.format(Locale.getDefault(), format, message)
            } else {
                val format = context.resources.getString(R.string.lblActionSendMessageErrorF)
                errorMessage = String.format(Locale.getDefault(), format, message)
            }
        } else {
            errorMessage = context.resources.getString(R.string.lblHintSendMessageSizeExceeded)
        }
        val confirmButton = context.resources.getString(R.string.actionTryAgain)
        val closeButton = context.resources.getString(R.string.actionCancel)
        val dialog = ConfirmDialog(context, errorTitle, errorMessage, confirmButton, closeButton)
        // Cancel runs this fragment's onBackPressed, which may open the save prompt or delete
        // attachment files and leave; its return value is ignored. Try again only closes the
        // dialog.
        dialog.setListener { result ->
            if (!result) {
                onBackPressed()
            }
        }
        dialog.attachTo(dialog, this)
        dialog.setOwnerActivity(requireActivity())
        dialog.show()
    }

    /**
     * While a request runs, no dialog is shown and the callback never runs.
     */
    private fun showConfirmDialog(
        title: String?,
        message: String?,
        confirmButton: String?,
        closeButton: String?,
        callback: (Boolean) -> Unit
    ) {
        if (saving) {
            return
        }
        val dialog = ConfirmDialog(context, title, message, confirmButton, closeButton)
        dialog.setListener { result -> callback(result) }
        dialog.attachTo(dialog, this)
        dialog.setOwnerActivity(requireActivity())
        dialog.show()
    }

    /**
     * Merges the picked contacts into the model under the given type and marks it changed; the
     * model must exist.
     */
    override fun onContactsPicked(recipients: List<XwRecipient>, type: Int, count: Int) {
        model!!.mergeRecipients(recipients, type)
        model!!.changed = true
    }

    override fun getToolbarView(): View? {
        return toolbar
    }

    /**
     * Both overrides return false.
     */
    override fun allowsSwipeDismiss(): Boolean {
        return false
    }

    override fun allowsBackNavigation(): Boolean {
        return false
    }

    /**
     * Turns scrolling back on whenever the search text changes.
     */
    override fun onSearchUpdated(position: Int, type: Int, text: String?) {
        val view = recyclerView
        if (view != null) {
            val layoutManager = view.layoutManager
            if (layoutManager is XwMailboxComposeLayoutManager) {
                layoutManager.setScrollEnabled(true)
            }
        }
    }

    // 16, 18 and 20 are recipient rows, 32 the subject row and 48 the body row
    override fun onQueryChanged(item: ComposeItem, text: String?, cursor: Int, itemView: View, position: Int) {
        val type = item.getType()
        // Only recipient, subject and body rows are handled; any other type is ignored.
        if (type != 16 && type != 18 && type != 20) {
            if (type != 32) {
                if (type == 48) {
                    model!!.body = text
                    model!!.changed = true
                    focusedItemPosition = cursor
                }
            } else {
                // The subject is stored trimmed, and the toolbar title falls back to the write
                // label when the text is empty.
                model!!.subject = text?.trim()
                model!!.changed = true
                toolbar!!.title = if (text != null && text.length != 0) {
                    text.trim()
                } else {
                    resources.getString(R.string.lblModuleMailboxWrite)
                }
                focusedPosition = cursor
            }
        } else {
            // For recipient rows, the text is stored on the item and an email search runs on the
            // mailbox executor. Results go to the adapter for that row's view and position. No
            // search runs unless the context is a MainActivityBase.
            item.setText(text)
            val loader = item.getContact().cache
            if (context is MainActivityBase) {
                loader.searchRecipients(this, getMailboxApi().getExecutor(), item.getText(), object : FileSelectCallback<XwMessageRecipient>() {
                    override fun onLoaded(itemList: List<XwMessageRecipient>) {
                        if (composeAdapter != null) {
                            // A new list is built from the loaded results before it is handed to
                            // the adapter.
                            composeAdapter!!.updateRecipients(itemView, position, item.getType(), text, ArrayList(itemList))
                        }
                    }
                }, ContactRecipientLoader.RecipientType.EMAIL)
            }
        }
    }

    override fun getSelectedSender(): String? {
        return model?.fromAddress
    }

    override fun getRecipientField(): XwComposeRecipientEditText? {
        return bccRecipientField
    }

    override fun setActiveRecipientField(field: XwComposeRecipientEditText?) {
        bccRecipientField = field
    }

    override fun getSubjectCursor(): Int {
        return focusedPosition
    }

    override fun getBodyCursor(): Int {
        return focusedItemPosition
    }

    /**
     * Returns the adapter's selected recipient and clears the selection, so it is handed out only
     * once. Returns null without an adapter.
     */
    override fun takePendingRecipient(): XwMessageRecipient? {
        val adapter = composeAdapter
        if (adapter != null) {
            val recipient = adapter.getSelectedRecipient()
            composeAdapter!!.clearSelectedRecipient()
            return recipient
        }
        return null
    }

    /**
     * Typing in a recipient field turns scrolling off. Selection, focus, click and search
     * callbacks turn it back on.
     */
    override fun onRecipientTextChanged(position: Int, type: Int, text: String?) {
        val view = recyclerView
        if (view != null) {
            val layoutManager = view.layoutManager
            if (layoutManager is XwMailboxComposeLayoutManager) {
                layoutManager.setScrollEnabled(false)
            }
        }
    }

    override fun onSenderSelected(sender: String?) {
        model?.fromAddress = sender
    }

    /**
     * Works on a background thread: for each cloud file id it loads the file's name, size and MIME
     * type into an attachment carrying the cloud id. The model accepts or rejects the attachment
     * off the main thread, while row changes are posted to the main looper. The first rejection
     * shows the size-exceeded hint and stops the remaining files. Other failures are logged and
     * that file is skipped.
     */
    private fun attachCloudFiles(vararg fileIds: String) {
        if (fileIds.isEmpty()) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val fileTable = CloudFileTable()
            for (fileId in fileIds) {
                try {
                    val file = fileTable.loadFileWithContents(SessionManager.getWritableDatabase(), fileId)
                    val attachment = XwMessageAttachment()
                    attachment.setName(file.getName())
                    attachment.setSize(file.getSize())
                    attachment.setMimeType(file.getMimeType())
                    attachment.setCloudId(fileId)
                    val composer = model
                    if (composer == null || !composer.addAttachment(attachment)) {
                        handler.post {
                            val title = resources.getString(R.string.lblHint)
                            val message = resources.getString(R.string.lblHintSendMessageSizeExceeded)
                            val cancelButton = context.resources.getString(R.string.actionCancel)
                            showConfirmDialog(title, message, cancelButton, null) { }
                        }
                        return@Thread
                    }
                    handler.post {
                        composeAdapter?.addAttachment(attachment)
                        model?.changed = true
                        composeAdapter?.addItem(ComposeItem(50))
                        val adapter = composeAdapter
                        // addItem appends, so the new row is the last one, at itemCount minus one.
                        adapter?.notifyItemInserted(adapter.itemCount - 1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Treats a non-null key with a null isLoading as success and a non-null isLoading as an error
     * code. When the fragment is not resumed, it only resets saving and hides both progress
     * indicators.
     */
    override fun onSendResult(key: String?, isLoading: String?, keepOpen: Boolean) {
        if (!isResumed) {
            saving = false
            progressBar?.visibility = View.GONE
            dismissMessage()
            return
        }
        val bar = progressBar
        // Hides whichever indicator was shown: the bar from saveDraft(true), or the message from
        // sendMessage and saveDraft(false).
        if (bar != null && bar.visibility == View.VISIBLE) {
            progressBar?.visibility = View.GONE
        } else {
            dismissMessage()
        }
        if (key != null && isLoading == null && view != null) {
            val composer = model
            // After a draft save the mode becomes 1 and the saved message is reloaded by its key,
            // so mailboxListener refreshes the rows. Any other success shows a toast and
            // increments the email count.
            if (composer != null && composer.draft) {
                model?.mode = 1
                val api = getMailboxApi()
                api.loadMessages(true, key, model!!.type, true, Priority.HIGH)
            } else {
                Toast.makeText(
                    context,
                    if (model!!.draft) R.string.lblMessageSaveDraftSuccess else R.string.lblMessageSendSuccess,
                    Toast.LENGTH_SHORT
                ).show()
                RatingHelper.incrementEmailCount(context)
            }
            // When closing, skipDraftSave keeps onBackPressed from prompting. saving stays true
            // until the delayed close, so no action can start during those 500 ms.
            if (!keepOpen) {
                skipDraftSave = true
            }
            val hostActivity = activity
            if (hostActivity != null && !keepOpen) {
                hideKeyboard()
                view?.postDelayed({
                    saving = false
                    hostActivity.onBackPressed()
                }, 500L)
            } else if (keepOpen) {
                // With keepOpen the screen stays and the subtitle shows the formatted time of the
                // save.
                saving = false
                val formatter = DateFormatter()
                val format = context.resources.getString(R.string.actionUpdateDraftStatusF)
                val subtitle = String.format(
                    Locale.getDefault(),
                    format,
                    formatter.formatTime(context.resources, System.currentTimeMillis())
                )
                toolbar!!.subtitle = subtitle
            }
        } else if (isLoading != null) {
            saving = false
            if (isResumed) {
                // Three codes are turned into localized texts. showSendError has no branch for
                // those texts, so they go into its generic error template; any other code is
                // passed on unchanged.
                if ("E_INVALID_SENDERADDRESS".equals(isLoading, ignoreCase = true)) {
                    val message = context.resources.getString(R.string.lblErrorSendMessageInvalidSender)
                    val composer = model
                    showSendError(message, composer != null && composer.draft)
                } else if ("E_MISSING_RECIPIENTS".equals(isLoading, ignoreCase = true)) {
                    val message = context.resources.getString(R.string.lblErrorSendMessageMissingRecipients)
                    val composer = model
                    showSendError(message, composer != null && composer.draft)
                } else if ("E_UNKNOWN_ERROR".equals(isLoading, ignoreCase = true)) {
                    val message = context.resources.getString(R.string.lblErrorSendMessageUnknown)
                    val composer = model
                    showSendError(message, composer != null && composer.draft)
                } else {
                    val composer = model
                    showSendError(isLoading, composer != null && composer.draft)
                }
            }
        }
    }

    /**
     * A field losing focus: when it is the focused recipient field, its typed text is committed
     * and it is forgotten as the focused field.
     */
    override fun onFieldFocused(item: ComposeItem, text: String?, itemView: View, position: Int) {
        item.setText(null)
        val field = itemView.findViewById<EditText>(R.id.tfd_compose)
        // Only the remembered recipient field is committed and forgotten; focus leaving other
        // fields just clears the selection and turns scrolling back on.
        val focused = focusedRecipientField
        if (field === focused) {
            focused!!.onEditorAction(6)
            focusedRecipientField = null
        }
        val adapter = composeAdapter
        if (adapter != null) {
            adapter.clearSelectedRecipient()
            val view = recyclerView
            if (view != null) {
                val layoutManager = view.layoutManager
                if (layoutManager is XwMailboxComposeLayoutManager) {
                    layoutManager.setScrollEnabled(true)
                }
            }
        }
    }

    /**
     * Returns whether a selected recipient was cleared, and false when there is no adapter.
     */
    override fun onBackspaceOnEmpty(): Boolean {
        return composeAdapter?.clearSelectedRecipient() ?: false
    }

    /**
     * Prompts only when the model has content, is changed, skipDraftSave is false and the tracker
     * reports a connection; it then returns false to keep the screen. For example, with the
     * tracker offline there is no prompt and the screen closes. Returns true otherwise.
     */
    override fun onBackPressed(): Boolean {
        val composer = model
        if (composer != null && composer.hasContent()) {
            if (composer.isChanged() && !skipDraftSave && getTracker().isConnected()) {
                confirmDiscardDraft(composer.draft)
                return false
            }
        }
        // Leaving deletes the files the composer holds for its attachments.
        model?.deleteAttachmentFiles()
        hideKeyboard()
        return true
    }

    /**
     * Without arguments the model stays null. With arguments, every value read here goes into one
     * MessageComposer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            val action = args.getInt(ARG_MESSAGE_ACTION)
            val type = args.getSerializable(ARG_MESSAGE_TYPE) as MessageType
            val message = args.getParcelable<XwMessage>(ARG_BASE_MESSAGE)
            val recipients = args.getParcelableArrayList<XwRecipient>(ARG_RECIPIENTS)
            val attachments = args.getParcelableArrayList<XwMessageAttachment>(ARG_ATTACHMENTS)
            val isDraft = args.getBoolean(ARG_IS_DRAFT, false)
            model = MessageComposer(context, action, type, message, recipients, attachments, isDraft)
        }
    }

    /**
     * Only inflates the layout and binds the views; all wiring happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mailbox_compose, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        progressBar = view.findViewById(R.id.progress_bar)
        recyclerView = view.findViewById(R.id.recycler_view)
        richTextToolbar = view.findViewById(R.id.text_options)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Makes the settings item visible whenever it exists in the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.menu_settings)
        if (item != null) {
            item.isVisible = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Index of the row to focus: 4 is the body row in the initial list, and new messages
        // switch to 1, the first recipient row.
        var focusItem = 4
        super.onViewCreated(view, savedInstanceState)
        // The results arrive in folderListener.
        getFolderApi().refresh(true, 1L)
        toolbar?.inflateMenu(R.menu.options_menu_mailbox_compose)
        toolbar?.setOnMenuItemClickListener(menuItemListener)
        val navigationBar = toolbar
        if (navigationBar != null) {
            onCreateToolbarMenu(navigationBar)
        }
        toolbar?.setTitle(R.string.lblModuleMailboxWrite)
        if (shouldTintToolbar()) {
            toolbar?.setBackgroundColor(context.resources.getColor(R.color.colorMailbox, context.theme))
        }
        val menuBar = toolbar
        if (menuBar != null) {
            onPrepareOptionsMenu(menuBar.menu)
        }
        // Reset in case a recreated view inherits a true value from the last close.
        skipDraftSave = false
        progressBar?.visibility = View.GONE
        progressBar?.progress = 0
        val composer = model
        if (composer != null) {
            // Initial rows: index 0, recipient rows of type 16 and 18 at 1 and 2, subject at 3 and
            // body at 4.
            val itemList = ArrayList(
                listOf(ComposeItem(0), ComposeItem(16), ComposeItem(18), ComposeItem(32), ComposeItem(48))
            )
            val adapter = ComposeAdapter(context, this, composer, itemList)
            composeAdapter = adapter
            adapter.setAttachments(composer.attachments)
            // One type-50 row is appended per attachment the model starts with, matching the list
            // handed to setAttachments.
            for (attachment in composer.attachments) {
                composeAdapter?.addItem(ComposeItem(50))
            }
        }
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.addItemDecoration(DividerItemDecoration(context, 1))
        recyclerView?.layoutManager = createLayoutManager()
        recyclerView?.adapter = composeAdapter
        val draftComposer = model
        if (draftComposer != null) {
            // A referenced message is reloaded at high priority; mailboxListener applies the
            // result.
            val base = draftComposer.referencedMessage
            if (base != null) {
                // The flag passed to loadMessages is true only when a draft is reopened.
                if (draftComposer.draft) {
                    getMailboxApi().loadMessages(true, base.getUuid(), base.getType(), true, Priority.HIGH)
                } else {
                    getMailboxApi().loadMessages(true, base.getUuid(), base.getType(), false, Priority.HIGH)
                }
            }
        }
        // Modes 2, 3 and 4, and drafts, show the model's subject as the title. Other new messages
        // show the write label and focus the first recipient row.
        val action = model!!.mode
        if (action != 2 && action != 3 && action != 4) {
            if (model!!.draft) {
                toolbar!!.title = model!!.subject
            } else {
                toolbar!!.setTitle(R.string.lblModuleMailboxWrite)
                focusItem = 1
            }
        } else {
            toolbar!!.title = model!!.subject
        }
        val focusPosition = focusItem
        // Runs after 500 ms. If the target row has no view holder yet, or it is not a
        // ComposeRecipientViewHolder, nothing gets focus.
        recyclerView?.postDelayed({
            var position = focusPosition
            // Same test as in mailboxListener. When it holds, the focus index moves down by one
            // alongside the showLoadingMore call.
            if (!model!!.quoted && !model!!.getRecipientsByType(3).isEmpty() || !model!!.getRecipientsByType(2).isEmpty()) {
                composeAdapter?.showLoadingMore(2)
                position++
            }
            val holder = recyclerView!!.findViewHolderForAdapterPosition(position)
            if (holder is ComposeRecipientViewHolder) {
                val field = holder.getComposeField()
                if (field != null) {
                    field.requestFocus()
                    showKeyboard(field)
                }
            }
        }, 500L)
        // Once the hook id matches, recipients are loaded whether or not contacts access was
        // granted, using the sent folder id of the current user. The selected row is refreshed
        // only when READ_CONTACTS was granted.
        requestPermissions(object : BaseDialogFragment.PermissionRequest("IMPORT_CONTACTS") {
            override fun onResult(hookId: String, grantedPermissions: Array<String>?, deniedPermissions: Array<String>?) {
                if (hookId != "IMPORT_CONTACTS") {
                    return
                }
                val loader = model!!.cache
                loader.loadRecipients(
                    this@MailboxComposeFragment,
                    getMailboxApi().getExecutor(),
                    object : FileSelectCallback<Any?>() {
                        override fun onLoaded(itemList: List<Any?>) {
                        }
                    },
                    getMailboxApi(),
                    MessageFolderTable().findSentId(SessionManager.getWritableDatabase(), SessionManager.getCurrentUser().id, 1L),
                    ContactRecipientLoader.RecipientType.EMAIL
                )
                if (grantedPermissions != null && listOf(*grantedPermissions).contains("android.permission.READ_CONTACTS")) {
                    composeAdapter?.refreshSelected()
                }
            }
        }, R.string.disclosureAccessContacts, "android.permission.READ_CONTACTS")
    }

    /**
     * Always returns true.
     */
    override fun isPermissionFlowActive(): Boolean {
        return true
    }

    override fun onChipFocused(editor: TagAwareEditText) {
    }

    /**
     * Brings the keyboard back for the remembered recipient field after the toolbar refresh.
     */
    override fun refreshToolbar() {
        super.refreshToolbar()
        val field = focusedRecipientField
        if (field != null) {
            showKeyboard(field)
        }
    }

    /**
     * Delegates to removeChipsFor on the focused field; returns false when no field is focused.
     */
    override fun canAddRecipient(recipient: XwMessageRecipient, type: Int, position: Int): Boolean {
        return focusedRecipientField?.removeChipsFor(recipient) ?: false
    }

    /**
     * On a background thread, each file is copied into the cache under the current user id. The
     * attachment takes its path, size, name and MIME type from the copy. It follows the same rules
     * as attachCloudFiles: the first rejection shows the size-exceeded hint and stops the rest,
     * and failures are logged per file.
     */
    fun attachFiles(isTemporary: Boolean, label: String?, vararg files: File) {
        if (files.isEmpty()) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        Thread {
            for (file in files) {
                try {
                    val copy = CacheStorage.copyToCacheWithPrefix(context, file, SessionManager.getCurrentUser().id, "", file.name)
                    val attachment = XwMessageAttachment()
                    attachment.setLocalPath(copy.absolutePath)
                    attachment.setSize(copy.length())
                    attachment.setName(copy.name)
                    attachment.setMimeType(FileSizeFormatter.getMimeType(copy.absolutePath))
                    val composer = model
                    if (composer == null || !composer.addAttachment(attachment)) {
                        handler.post {
                            val title = resources.getString(R.string.lblHint)
                            val message = resources.getString(R.string.lblHintSendMessageSizeExceeded)
                            val cancelButton = context.resources.getString(R.string.actionCancel)
                            showConfirmDialog(title, message, cancelButton, null) { }
                        }
                        return@Thread
                    }
                    handler.post {
                        composeAdapter?.addAttachment(attachment)
                        model?.changed = true
                        composeAdapter?.addItem(ComposeItem(50))
                        val adapter = composeAdapter
                        adapter?.notifyItemInserted(adapter.itemCount - 1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    override fun handleKeyUnsupported(keyCode: Int, event: KeyEvent): Boolean {
        // Ctrl+S saves the draft, Ctrl+Enter sends
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_S) {
            // Both shortcuts go through the saving guard in saveDraft and sendMessage, so they do
            // nothing while a request runs.
            saveDraft(true)
            return true
        }
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_ENTER) {
            sendMessage(false)
            return true
        }
        // Other keys go to the base class.
        return super.handleKeyUnsupported(keyCode, event)
    }

    override fun onPaddingChanged(padding: Int) {
        // Only horizontal padding is applied; top and bottom are set to 0.
        recyclerView?.setPadding(padding, 0, padding, 0)
    }

    /**
     * onViewCreated installs the manager created here on the list.
     */
    fun createLayoutManager(): XwMailboxComposeLayoutManager {
        return XwMailboxComposeLayoutManager(context)
    }

    companion object {
        /**
         * Every argument key is prefixed with the class's simple name.
         */
        private val TAG: String = MailboxComposeFragment::class.java.simpleName
        val ARG_MESSAGE_ACTION = "$TAG.message_action"
        val ARG_MESSAGE_TYPE = "$TAG.message_type"
        val ARG_IS_DRAFT = "$TAG.is_draft"
        val ARG_BASE_MESSAGE = "$TAG.base_message"
        val ARG_RECIPIENTS = "$TAG.recipients"
        val ARG_ATTACHMENTS = "$TAG.attachments"

        /**
         * Packs the arguments into a Bundle that onCreate reads back under the same keys. A null
         * type, base message or list is stored as null.
         */
        @JvmStatic
        fun newInstance(
            action: Int,
            type: MessageType?,
            baseMessage: XwMessage?,
            recipients: List<XwRecipient>?,
            attachments: List<XwMessageAttachment>?,
            isDraft: Boolean
        ): MailboxComposeFragment {
            val fragment = MailboxComposeFragment()
            val args = Bundle()
            args.putInt(ARG_MESSAGE_ACTION, action)
            args.putSerializable(ARG_MESSAGE_TYPE, type)
            args.putParcelable(ARG_BASE_MESSAGE, baseMessage)
            args.putParcelableArrayList(ARG_RECIPIENTS, recipients as ArrayList<XwRecipient>?)
            args.putParcelableArrayList(ARG_ATTACHMENTS, attachments as ArrayList<XwMessageAttachment>?)
            args.putBoolean(ARG_IS_DRAFT, isDraft)
            fragment.arguments = args
            return fragment
        }
    }
}
