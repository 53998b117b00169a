/*
 * Binds one row of a compose-message list to its views, choosing the setup by the item's type
 * code: a sender spinner, recipient chip fields, a suggestion list, subject and body editors, an
 * HTML preview or an attachment row. bind fills the views from the item's user and contact. It
 * then registers the holder itself as the listener for text, focus, drag, spinner, click and
 * recipient-field delegate events. Those handlers send edits, chosen recipients and focus changes
 * back out through ComposeCallbacks, together with the holder's absoluteAdapterPosition. Handlers
 * that read composeItem with !! rely on bind having run first, and many handlers do nothing when
 * the listener is null.
 */
package app.compose

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.ContentInfo
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrolix.directbox.R

import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient
import de.almelor.project.android.xworks.components.message.cache.XwRecipient
import de.almelor.project.android.xworks.components.message.compose.view.XwComposeMessageEditText
import de.almelor.project.android.xworks.components.message.compose.view.XwComposeRecipientEditText
import de.almelor.project.android.xworks.components.message.compose.view.XwComposeSubjectEditText
import de.almelor.project.android.xworks.components.message.model.XwConversationList
import de.almelor.project.android.xworks.components.xmodular.search.XwSearchExpression
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView
import de.almelor.project.android.xworks.view.XwWebView

import app.core.FileIconHelper
import app.widget.TagAwareEditText
import app.auth2.SessionManager
import app.cache.UserAliasTable
import mailbox.detail.CustomWebViewClient
import mailbox.detail.ProgressWebChromeClient

import app.validation.AddressValidator
import mail.compose.ComposeItem
import app.util2.FileSizeFormatter

import java.util.Locale

/**
 * One holder class serves every row type. Each view lookup may be null when the inflated layout
 * lacks that id, so bind checks the concrete class of composeField before it uses any
 * type-specific API.
 */
class ComposeRecipientViewHolder(
    @JvmField val context: Context,
    @JvmField val listener: ComposeCallbacks?,
    itemView: View
) : RecyclerView.ViewHolder(itemView),
    AdapterView.OnItemSelectedListener,
    TextWatcher,
    XwComposeRecipientEditText.RecipientEditTextDelegate,
    RecipientSuggestionAdapter.RecipientClickListener,
    View.OnFocusChangeListener,
    View.OnClickListener,
    View.OnDragListener,
    TagAwareEditText.SelectionListener {

    @JvmField var titleView: TextView? = itemView.findViewById(R.id.lbl_title)
    @JvmField var labelView: TextView? = itemView.findViewById(R.id.lbl_label)
    @JvmField var iconView: ImageView? = itemView.findViewById(R.id.icon_view)
    @JvmField var removeButton: ImageButton? = itemView.findViewById(R.id.btn_remove)
    @JvmField var senderSpinner: AppCompatSpinner? = itemView.findViewById(R.id.cbx_sender)
    @JvmField var composeField: EditText? = itemView.findViewById(R.id.tfd_compose)
    @JvmField var recipientList: XwPageRecyclerView? = itemView.findViewById(R.id.inline_recycler_view)
    @JvmField var bodyWebView: XwWebView? = itemView.findViewById(R.id.web_view)

    /**
     * Set by bind and read by every event handler. Handlers that use composeItem!! throw if an
     * event arrives before this holder was bound.
     */
    @JvmField var composeItem: ComposeItem? = null

    /**
     * Receives everything the holder reports. Positions passed are the holder's
     * absoluteAdapterPosition at event time, and type is the ComposeItem type code.
     */
    interface ComposeCallbacks {
        fun onTextEdited(item: ComposeItem, value: String?, view: View, position: Int)
        fun onQueryChanged(item: ComposeItem, query: String?, cursor: Int, view: View, position: Int)
        fun onChipFocused(view: TagAwareEditText)
        fun onSearchUpdated(type: Int, mode: Int, query: String?)
        fun canAddRecipient(recipient: XwMessageRecipient, type: Int, position: Int): Boolean
        fun takePendingRecipient(): XwMessageRecipient?
        fun onRecipientSelected(recipient: XwMessageRecipient, type: Int, position: Int)
        fun onSenderSelected(address: String?)
        fun getSelectedSender(): String?
        fun onSearchResults(position: Int, type: Int, query: String?, count: Int)
        fun onContactsPicked(recipients: List<XwRecipient>, type: Int, position: Int)
        fun getRecipientField(): XwComposeRecipientEditText?
        fun setActiveRecipientField(field: XwComposeRecipientEditText?)
        fun onRecipientTextChanged(type: Int, mode: Int, query: String?)
        fun onFieldFocused(item: ComposeItem, value: String?, view: View, position: Int)
        fun onFocusCleared()
        fun getSubjectCursor(): Int
        fun getBodyCursor(): Int
        fun onRemoveClicked(item: ComposeItem, position: Int, type: Int)
        fun onItemClicked(item: ComposeItem, view: View, position: Int)
        fun onBackspaceOnEmpty(): Boolean
    }

    /**
     * Always sets the label first. It returns early, leaving the rest of the row unbound, when the
     * item has no user or when composeField is not the editor class that the type expects.
     */
    fun bind(item: ComposeItem, resources: Resources, isMobile: Boolean) {
        itemView.isHapticFeedbackEnabled = false
        composeField?.let { field ->
            if (field is XwComposeRecipientEditText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                field.setOnDragListener(this)
            } else if (field is XwComposeMessageEditText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // setOnReceiveContentListener exists from API 31, and only text MIME types are
                // routed to consumeContent.
                field.setOnReceiveContentListener(arrayOf("text/*")) { view, info -> consumeContent(view, info) }
            }
        }

        composeItem = item
        labelView?.text = item.getTypeLabel(resources)
        // Without a session user there is no sender list or composer to read, so nothing beyond
        // the label is bound.
        val sessionUser = item.getUser() ?: return
        val composer = item.getContact()

        // Type codes not matched by any branch get only the label.
        when (item.getType()) {
            0 -> {
                val database = SessionManager.getWritableDatabase()
                // Sender choices are the alias addresses stored for the session user's id.
                val senders = UserAliasTable().listAddresses(database, sessionUser.getId())
                val adapter = ArrayAdapter(
                    context,
                    R.layout.list_item_mailbox_compose_sender_spinner_display,
                    senders
                )
                adapter.setDropDownViewResource(R.layout.list_item_mailbox_compose_sender_spinner_dropdown)
                senderSpinner?.adapter = adapter

                // Without callbacks the user's default sender is preselected
                val selectionIndex = senders.indexOf(
                    if (listener == null) {
                        sessionUser.getPreferences().getDisplayName()
                    } else {
                        listener.getSelectedSender()
                    }
                )
                // indexOf gives -1 when the wanted sender is absent, for example a null selected
                // sender. coerceAtLeast turns that into 0, so the first address is shown.
                senderSpinner?.setSelection(selectionIndex.coerceAtLeast(0))
                senderSpinner?.onItemSelectedListener = this
                // The tag marks the spinner as bound; onItemSelected ignores selections until it
                // is a ComposeItem.
                senderSpinner?.tag = item
            }

            16 -> {
                val recipientField = composeField
                if (recipientField !is XwComposeRecipientEditText) {
                    return
                }
                // Stores the recipient type number that this field loads with getRecipientsByType.
                recipientField.tag = 1
                // Prefilling happens only while the field is empty, so rebinding never replaces
                // chips already typed. The delegate is also set only on this path.
                if (composer != null && recipientField.text.toString().isEmpty()) {
                    val recipients = composer.getRecipientsByType(1)
                    recipientField.setDelegate(this)
                    if (recipients.isNotEmpty()) {
                        recipientField.setInitialText(recipients)
                    }
                }
                recipientField.onFocusChangeListener = this
            }

            17,
            19,
            21 -> {
                if (recipientList == null) {
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val recipients = item.getTag() as List<XwMessageRecipient>
                // The adapter and layout manager are created once per list view and reused on
                // later binds.
                var suggestionAdapter = recipientList?.adapter as? RecipientSuggestionAdapter
                if (suggestionAdapter == null) {
                    suggestionAdapter = RecipientSuggestionAdapter(context, this)
                    recipientList?.layoutManager = LinearLayoutManager(context)
                    recipientList?.setHasFixedSize(true)
                    recipientList?.adapter = suggestionAdapter
                }
                // The old query is read before setQuery so applyUpdates can compare the old and
                // new search expressions.
                val previousQuery = suggestionAdapter.getQuery()
                suggestionAdapter.setQuery(item.getText())
                val pageRecycler = recipientList
                if (pageRecycler != null) {
                    suggestionAdapter.applyUpdates(
                        recipients,
                        pageRecycler,
                        XwSearchExpression(previousQuery),
                        XwSearchExpression(suggestionAdapter.getQuery()),
                        true
                    )
                }
                // The first suggestion is preselected when any exist; -1 means nothing is
                // selected.
                suggestionAdapter.setSelectedPosition(if (recipients.isEmpty()) -1 else 0)
                if (listener != null) {
                    // Reports how many suggestions matched the item's text, for example 3 results
                    // for the query "an".
                    listener.onSearchResults(
                        absoluteAdapterPosition,
                        item.getType(),
                        item.getText(),
                        recipients.size
                    )
                }
            }

            18 -> {
                val recipientField = composeField
                if (recipientField !is XwComposeRecipientEditText) {
                    return
                }
                recipientField.tag = 3
                val recipients = composer?.getRecipientsByType(3)
                    ?: ArrayList()
                // On mobile the field is always enabled and visible. Elsewhere it is shown only
                // when the composer already has type-3 recipients. For example, a desktop draft
                // with none gets an invisible, disabled field.
                recipientField.isEnabled = isMobile || recipients.isNotEmpty()
                recipientField.visibility = if (isMobile || recipients.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                // Collapsed row: tapping it expands the Cc/Bcc fields
                if (!isMobile && recipients.isEmpty()) {
                    // A click on the whole row reaches onClick and is reported through
                    // onItemClicked.
                    itemView.setOnClickListener(this)
                    // Replaces the type label that was set at the top of bind.
                    labelView?.setText(R.string.lblCcBcc)
                    return
                }
                if (composer != null && recipientField.text.toString().isEmpty()) {
                    recipientField.setDelegate(this)
                    if (recipients.isNotEmpty()) {
                        recipientField.setInitialText(recipients)
                    }
                }
                recipientField.onFocusChangeListener = this
            }

            20 -> {
                val recipientField = composeField
                if (recipientField !is XwComposeRecipientEditText) {
                    return
                }
                recipientField.tag = 2
                val recipients = composer?.getRecipientsByType(2)
                    ?: ArrayList()
                recipientField.isEnabled = isMobile || recipients.isNotEmpty()
                recipientField.visibility = if (isMobile || recipients.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                // Off mobile an empty Bcc field is only shown or hidden here and gets no delegate
                // or focus listener.
                if (!isMobile && recipients.isEmpty()) {
                    return
                }
                if (composer != null && recipientField.text.toString().isEmpty()) {
                    recipientField.setDelegate(this)
                    if (recipients.isNotEmpty()) {
                        recipientField.setInitialText(recipients)
                    }
                }
                recipientField.onFocusChangeListener = this
            }

            32 -> {
                val subjectField = composeField
                if (subjectField !is XwComposeSubjectEditText) {
                    return
                }
                // The watcher is removed before setText, so filling the saved subject does not
                // fire onTextChanged and send a spurious onQueryChanged. It is re-added below.
                subjectField.removeTextChangedListener(this)
                if (composer != null) {
                    val subject = composer.subject
                    if (subject != null) {
                        subjectField.setText(subject)
                        val cursor = listener?.getSubjectCursor() ?: 0
                        // The saved cursor is restored only when it lies in 1..length. For
                        // example, a saved 12 with an 8-character subject is skipped and the
                        // default selection from setText stays.
                        if (cursor > 0 && cursor <= subjectField.length()) {
                            subjectField.setSelection(cursor)
                        }
                    }
                }
                subjectField.addTextChangedListener(this)
                subjectField.onFocusChangeListener = this
            }

            48 -> {
                val bodyField = composeField
                if (bodyField !is XwComposeMessageEditText) {
                    return
                }
                // The body hint reuses the row's type label.
                bodyField.hint = item.getTypeLabel(resources)
                // As with the subject, the body watcher is detached while the saved body or
                // signature is written into the field.
                bodyField.removeTextChangedListener(this)
                if (composer != null) {
                    val body = composer.getBodyOrSignature()
                    if (body != null) {
                        bodyField.setText(body)
                        var cursor = listener?.getBodyCursor() ?: 0
                        if (cursor > 0 && cursor <= bodyField.length()) {
                            bodyField.setSelection(cursor)
                        }
                    }
                }
                bodyField.addTextChangedListener(this)
                bodyField.onFocusChangeListener = this
                // Hands the holder to the body field as its listener object.
                bodyField.listener = this
            }

            49 -> {
                if (composer != null) {
                    val previewHtml = composer.getPreviewHtml()
                    val webViewClient = CustomWebViewClient(
                        context,
                        WebNavigationCallbacks()
                    )
                    // The background is set before loading, so the view shows the app background
                    // instead of a default white while the page loads.
                    bodyWebView?.setBackgroundColor(
                        context.resources.getColor(R.color.colorBackground, context.theme)
                    )
                    // Empties any document left from an earlier bind before the new HTML is
                    // loaded.
                    bodyWebView?.loadUrl("javascript:document.open();document.close();")
                    // The preview cannot take focus, so focus stays with the editable fields.
                    bodyWebView?.isFocusable = false
                    bodyWebView?.isHorizontalScrollBarEnabled = false
                    bodyWebView?.isVerticalScrollBarEnabled = false
                    bodyWebView?.webViewClient = webViewClient
                    bodyWebView?.webChromeClient = ProgressWebChromeClient(context)
                    // Loading is posted so it runs after the WebView setup above has been applied
                    // on the UI thread.
                    bodyWebView?.post {
                        loadHtmlBody(this, "file:///android_asset/html/", previewHtml)
                    }
                }
            }

            50 -> {
                // A tag that is not an XwMessageAttachment leaves the title, size and icon
                // untouched.
                val attachment = item.getTag()
                val iconHelper = FileIconHelper()
                if (attachment is XwMessageAttachment) {
                    titleView?.text = attachment.getFileName()
                    labelView?.text = FileSizeFormatter.formatFileSize(attachment.getSize(), true)
                    // The icon resource is chosen from the attachment's MIME type and file
                    // extension.
                    iconView?.setImageResource(
                        iconHelper.getFileIconRes(
                            context,
                            attachment.getMimeType(),
                            attachment.getExtension()
                        )
                    )
                    removeButton?.setOnClickListener(this)
                    // The remove button takes the title's text color. With no title view, the tint
                    // list is null.
                    removeButton?.imageTintList = titleView?.let { ColorStateList.valueOf(it.currentTextColor) }
                }
            }
        }
    }

    /**
     * Row clicks and remove-button clicks are told apart by view identity and by id. Both require
     * composeItem to be set.
     */
    override fun onClick(clickedView: View) {
        if (clickedView == itemView) {
            listener?.onItemClicked(composeItem!!, itemView, absoluteAdapterPosition)
        } else if (clickedView.id == R.id.btn_remove) {
            listener?.onRemoveClicked(composeItem!!, absoluteAdapterPosition, composeItem!!.getType())
        }
    }

    /**
     * Only recipient chip fields take part in a drag. Returning true from STARTED is what makes
     * the view receive the later events.
     */
    override fun onDrag(view: View, event: DragEvent): Boolean {
        return when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> view is XwComposeRecipientEditText

            DragEvent.ACTION_DRAG_ENTERED -> {
                if (view !is XwComposeRecipientEditText) {
                    return false
                }
                val parent = view.getParent() as View
                // The field's parent is highlighted while a drag hovers over it, and reset on exit
                // and on end.
                parent.setBackgroundColor(
                    view.getContext().resources.getColor(
                        R.color.colorBackgroundSelected,
                        view.getContext().theme
                    )
                )
                false
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                if (view !is XwComposeRecipientEditText) {
                    return false
                }
                val parent = view.getParent() as View
                parent.setBackgroundColor(
                    view.getContext().resources.getColor(
                        R.color.colorBackground,
                        view.getContext().theme
                    )
                )
                false
            }

            DragEvent.ACTION_DROP -> {
                if (view !is XwComposeRecipientEditText) {
                    return false
                }
                val clipData = event.clipData
                if (clipData != null &&
                    clipData.description != null &&
                    clipData.description.label != null
                ) {
                    clipData.description.label.toString()
                }
                // Only the first clip item is read, as text.
                val droppedText = if (clipData != null && clipData.itemCount > 0) {
                    clipData.getItemAt(0).text.toString()
                } else {
                    null
                }
                // A drop without clip data is reported as handled and changes nothing.
                if (droppedText == null) {
                    return true
                }
                val editList = XwConversationList(droppedText)
                // The dropped text is parsed into address items. Each one becomes a recipient with
                // a lowercase address and the item's display value as first name.
                val items = editList.parseItems()
                if (items.isNotEmpty()) {
                    val iterator = items.iterator()
                    while (iterator.hasNext()) {
                        val droppedItem = iterator.next()
                        val recipient = XwMessageRecipient()
                        recipient.setAddress(droppedItem?.lowerCaseAddress)
                        recipient.setFirstName(droppedItem?.displayValue)
                        // Only recipients the field reports as new are committed, so dropping an
                        // address that is already present adds nothing.
                        val isTo = (composeField as XwComposeRecipientEditText).isNewRecipient(recipient)
                        if (isTo) {
                            (composeField as XwComposeRecipientEditText).commitRecipient(recipient, false)
                            if (listener?.getRecipientField() != null) {
                                // The same recipient is removed from the field the listener
                                // reports, so a drop moves a chip rather than copying it.
                                listener.getRecipientField()?.removeChipsFor(recipient)
                            }
                        }
                    }
                    true
                } else {
                    true
                }
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                if (view !is XwComposeRecipientEditText) {
                    return false
                }
                val parent = view.getParent() as View
                parent.setBackgroundColor(
                    view.getContext().resources.getColor(
                        R.color.colorBackground,
                        view.getContext().theme
                    )
                )
                // Clears the active field registered in onRecipientEditorReady. The drag result is
                // then passed back as this event's return value.
                listener?.setActiveRecipientField(null)
                event.getResult()
            }

            else -> false
        }
    }

    override fun afterTextChanged(editable: Editable) {
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Forwards every edit of the subject or body as a query change along with a cursor value.
     */
    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        if (listener != null) {
            val selectionStart = composeField?.let { (it as? EditText)?.selectionStart }
            val selectionEnd = composeField?.let { (it as? EditText)?.selectionEnd }
            // A collapsed selection reports the caret position, a range reports -1
            val cursor = if (selectionStart == selectionEnd) {
                composeField?.let { (it as? EditText)?.selectionStart } ?: 0
            } else {
                -1
            }
            listener.onQueryChanged(
                composeItem!!,
                sequence.toString(),
                cursor,
                itemView,
                absoluteAdapterPosition
            )
        }
    }

    /**
     * Covers four cases. Focus gained on a chip field calls onChipFocused and then onTextEdited.
     * Focus gained on another EditText calls onFocusCleared and then onTextEdited. Focus lost on
     * an EditText calls onFocusCleared and then onFieldFocused. Any other view calls only
     * onFocusCleared.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (composeItem == null) {
            return
        }
        if (listener == null) {
            return
        }
        if (hasFocus && view is TagAwareEditText) {
            listener.onChipFocused(view)
            listener.onTextEdited(
                composeItem!!,
                view.text.toString(),
                itemView,
                absoluteAdapterPosition
            )
        } else if (hasFocus && view is EditText) {
            listener.onFocusCleared()
            listener.onTextEdited(
                composeItem!!,
                view.text.toString(),
                itemView,
                absoluteAdapterPosition
            )
        } else if (view is EditText) {
            listener.onFocusCleared()
            listener.onFieldFocused(
                composeItem!!,
                view.text.toString(),
                itemView,
                absoluteAdapterPosition
            )
        } else {
            listener.onFocusCleared()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (senderSpinner?.tag !is ComposeItem) {
            return
        }
        // Spinner items are the alias address strings, so the selected row's string is sent as the
        // sender.
        val selected = senderSpinner?.adapter?.getItem(position) as? String
        if (selected != null) {
            listener?.onSenderSelected(selected)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun shouldAcceptRecipient(recipient: XwMessageRecipient): Boolean {
        val acceptable = listener?.canAddRecipient(
            recipient,
            composeItem!!.getType(),
            absoluteAdapterPosition
        ) ?: false
        return !acceptable
    }

    /**
     * The address is validated before it is forwarded; an invalid address only shows a toast.
     */
    override fun onRecipientClick(
        recipient: XwMessageRecipient,
        view: View,
        position: Int,
    ) {
        if (listener == null) {
            return
        }
        val validator = AddressValidator(recipient.getAddress())
        if (validator.isValid()) {
            // A suggestion whose name equals the add-recipient action label has that name cleared,
            // so the label is not stored as the contact's first name.
            if (context.resources.getString(R.string.actionAddRecipient) == recipient.getName()) {
                recipient.setFirstName(null)
            }
            listener.onRecipientSelected(
                recipient,
                composeItem!!.getType(),
                absoluteAdapterPosition
            )
        } else {
            Toast.makeText(context, R.string.errorInvalidEmail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only when bound to a ComposeAdapter: the item at adapter position 2 is reported as clicked
     * at position 2, and this field becomes the active recipient field.
     */
    override fun onRecipientEditorReady(field: XwComposeRecipientEditText) {
        if (listener != null) {
            val adapter = bindingAdapter
            if (adapter is ComposeAdapter) {
                val headerItem = adapter.getItem(2)
                listener.onItemClicked(
                    headerItem,
                    itemView,
                    2
                )
                listener.setActiveRecipientField(field)
            }
        }
    }

    override fun onDeleteRequested() {
        // The Boolean returned by onBackspaceOnEmpty is discarded.
        listener?.onBackspaceOnEmpty()
    }

    override fun onSelectionChanged(view: TagAwareEditText, start: Int, end: Int) {
        // Any selection change in a chip field is reported as that field being focused.
        listener?.onChipFocused(view)
    }

    override fun onTrimmedQuery(query: String?) {
        // Leading and trailing characters up to the space character are trimmed. The cursor is -1,
        // the same value onTextChanged uses for a selection range.
        listener?.onQueryChanged(composeItem!!, query?.trim { it <= ' ' }, -1, itemView, absoluteAdapterPosition)
    }

    /**
     * Converts the added recipients to contacts with a fixed order of 700. The Cc flag is set only
     * for type-18 rows and the Bcc flag only for type-20 rows.
     */
    override fun onContactsAdded(recipients: List<XwMessageRecipient>, position: Int) {
        if (listener != null) {
            val contacts = ArrayList<XwRecipient>()
            for (recipient in recipients) {
                val contact = XwRecipient()
                contact.setDisplayName(recipient.getName())
                contact.setAddress(recipient.getAddress())
                contact.order = 700
                contact.setCc(composeItem!!.getType() == 18)
                contact.setBcc(composeItem!!.getType() == 20)
                contacts.add(contact)
            }
            listener.onContactsPicked(
                contacts,
                composeItem!!.getType(),
                absoluteAdapterPosition
            )
        }
    }

    override fun getItemContainer(): ViewGroup {
        // Assumes itemView is a ViewGroup; any other root view throws a ClassCastException.
        return itemView as ViewGroup
    }

    override fun createRecipientFromQuery(query: String): XwMessageRecipient? {
        val emailValidator = AddressValidator(query)
        if (emailValidator.isValid()) {
            val recipient = XwMessageRecipient()
            recipient.setAddress(query.trim { it <= ' ' }.lowercase(Locale.getDefault()))
            return recipient
        } else if (listener != null) {
            val pickedRecipient = listener.takePendingRecipient()
            if (pickedRecipient == null) {
                Toast.makeText(context, R.string.errorInvalidEmail, Toast.LENGTH_SHORT).show()
            } else {
                val pickedValidator = AddressValidator(pickedRecipient.getAddress())
                if (pickedValidator.isValid()) {
                    return pickedRecipient
                } else {
                    Toast.makeText(context, R.string.errorInvalidEmail, Toast.LENGTH_SHORT).show()
                }
            }
        }
        return null
    }

    fun getComposeField(): EditText? {
        return composeField
    }

    /**
     * Web callbacks for the preview: no intents are handled, dark mode is never forced, and
     * nothing happens when the page finishes loading.
     */
    class WebNavigationCallbacks : CustomWebViewClient.WebViewCallback {
        override fun handleIntent(view: WebView, intent: Intent): Boolean {
            return false
        }

        override fun shouldForceDark(view: WebView): Boolean {
            return false
        }

        override fun onPageLoaded(webView: WebView, forceDark: Boolean) {
        }
    }

    companion object {
        // Consumes text content offered to the body field without inserting it
        @JvmStatic
        fun consumeContent(view: View?, info: ContentInfo?): ContentInfo? {
            // Returning null tells the platform that no part of the payload remains for default
            // handling.
            return null
        }

        @JvmStatic
        fun loadHtmlBody(holder: ComposeRecipientViewHolder, baseUrl: String?, html: String?) {
            holder.bodyWebView?.loadDataWithBaseURL(baseUrl, html ?: "", "text/html", "UTF-8", baseUrl)
        }
    }
}
