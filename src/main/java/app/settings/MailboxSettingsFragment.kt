/*
 * Mailbox settings screen. bindItems builds an ordered list of rows from the user's preferences
 * and passes it to the adapter. Rows 1031 to 1033 are switches that onItemToggle stores as "1" or
 * "0". Rows 1027, 1028 and 1030 open a context menu that onItemContextMenu fills, using the
 * preference id as the group id. onContextItemSelected then saves the choice and calls
 * reloadPreferences. Row 1029 opens a signature editor.
 */
package app.settings

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import app.auth2.SessionManager
import app.cache.UserAliasTable
import app.dialog.EditTextDialog
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem
import java.util.Locale

class MailboxSettingsFragment : BaseSettingsFragment() {

    /**
     * Rows are added in display order. Rows with a negative id and a null preference carry only a
     * title and start the display, privacy and send groups.
     */
    override fun bindItems(user: XwUser) {
        val resources = context.resources
        val preferenceSet = user.preferences
        var item: XwPreferenceItem

        val items = arrayListOf<XwPreferenceItem>()
        item = XwPreferenceItem(-1, user.id, null)
        item.position = 1
        item.title = resources.getString(R.string.lblMailboxSettingsDisplay)
        items.add(item)

        // Rows 1032, 1031 and 1033 share position 4 and are the same ids that onItemToggle writes.
        item = XwPreferenceItem(1032, user.id, preferenceSet.getPreference(1032))
        item.position = 4
        item.title = resources.getString(R.string.lblMailboxSettingsRelativeDate)
        item.subtitle = resources.getString(R.string.lblMailboxSettingsRelativeDateDescription)
        items.add(item)

        item = XwPreferenceItem(1031, user.id, preferenceSet.getPreference(1031))
        item.position = 4
        item.title = resources.getString(R.string.lblMailboxSettingsGroupMessages)
        item.subtitle = resources.getString(R.string.lblMailboxSettingsGroupMessagesDescription)
        items.add(item)

        item = XwPreferenceItem(1033, user.id, preferenceSet.getPreference(1033))
        item.position = 4
        item.title = resources.getString(R.string.lblMailboxSettingsBackAfterAction)
        item.subtitle = resources.getString(R.string.lblMailboxSettingsBackAfterActionDescription)
        items.add(item)

        item = XwPreferenceItem(-2, user.id, null)
        item.position = 1
        item.title = resources.getString(R.string.lblMailboxSettingsPrivacy)
        items.add(item)

        item = XwPreferenceItem(1027, user.id, preferenceSet.getPreference(1027))
        item.position = 2
        item.title = resources.getString(R.string.lblMailboxSettingsLoadImages)
        // Shows the high-filter label when 1027 is missing or 0 and the low-filter label for any
        // other value. For example, a stored "1" shows the low label.
        item.subtitle = resources.getString(when (preferenceSet.getOrDefault(1027, 0) == 0) {
            true -> R.string.lblMailboxSettingsLoadImagesFilterHigh
            else -> R.string.lblMailboxSettingsLoadImagesFilterLow
        })
        items.add(item)

        item = XwPreferenceItem(-3, user.id, null)
        item.position = 1
        item.title = resources.getString(R.string.lblMailboxSettingsSend)
        items.add(item)

        item = XwPreferenceItem(1028, user.id, preferenceSet.getPreference(1028))
        item.position = 2
        item.title = resources.getString(R.string.lblMailboxSettingsDefaultSender)
        // Shows the saved sender address, or the description text when 1028 has no value.
        item.subtitle = preferenceSet.getOrDefault(1028, resources.getString(R.string.lblMailboxSettingsDefaultSenderDescription))
        items.add(item)

        item = XwPreferenceItem(1029, user.id, preferenceSet.getPreference(1029))
        item.position = 2
        item.title = resources.getString(R.string.lblMailboxSettingsSignature)
        val signature = preferenceSet.getSignatureOrDefault(context)
        // Caps the subtitle at 64 characters and adds "..." only when the signature is longer. A
        // 70-character signature shows its first 64 characters plus "...", and a 10-character one
        // is shown whole. coerceAtMost keeps the substring end inside short signatures.
        item.subtitle = signature.substring(0, 64.coerceAtMost(signature.length)) + (when (signature.length > 64) {
            true -> "..."
            else -> ""
        })
        items.add(item)

        // this item is built but not added to the list
        item = XwPreferenceItem(1030, user.id, preferenceSet.getPreference(1030))
        item.position = 2
        item.title = resources.getString(R.string.lblMailboxSettingsDraftAutoSave)
        val autoSaveInterval = resources.getStringArray(R.array.mailboxDraftAutoSaveInterval)
        // The stored value is an index into the interval labels and defaults to 4. An index at or
        // beyond the array size shows "-", so with 3 labels the default gives "-".
        item.subtitle = when (autoSaveInterval.size > preferenceSet.getOrDefault(1030, 4)) {
            true -> autoSaveInterval[preferenceSet.getOrDefault(1030, 4)]
            else -> "-"
        }

        super.adapter.updateItemsWithScroll(items, recyclerView, false)
    }

    /**
     * On API 24 and above the menu is anchored at x = left + 10% of the width and y = pivotY. For
     * example, a row at left 0 and width 1000 anchors at x 100.
     */
    override fun onItemAction(itemView: View, item: XwPreferenceItem, position: Int) {
        when (item.id.toInt()) {
            1027, 1028, 1030 -> {
                when (Build.VERSION.SDK_INT >= 24) {
                    true -> itemView.showContextMenu(itemView.left + itemView.width * 0.1f, itemView.pivotY)
                    else -> itemView.showContextMenu()
                }
            }
            // The signature row uses a text editor instead of a context menu.
            1029 -> showSignatureDialog()
            else -> {
                // nothing
            }
        }
    }

    override fun onItemToggle(itemView: View, item: XwPreferenceItem, position: Int, checked: Boolean) {
        // Writes go to the current session user's preferences, not to the user passed to
        // bindItems.
        val preferenceSet = SessionManager.getCurrentUser().preferences
        when (item.id.toInt()) {
            1031 -> preferenceSet.setPreference(1031, if (checked) "1" else "0", 0)
            1032 -> preferenceSet.setPreference(1032, if (checked) "1" else "0", 0)
            1033 -> preferenceSet.setPreference(1033, if (checked) "1" else "0", 0)
        }
    }

    /**
     * Each menu entry's group id is the preference id and its item id is the option's index.
     * onContextItemSelected relies on both to tell which setting changed and what to store.
     */
    override fun onItemContextMenu(itemView: View, item: XwPreferenceItem, position: Int, menu: ContextMenu,
                                   menuInfo: ContextMenu.ContextMenuInfo?) {
        val preferenceSet = SessionManager.getCurrentUser().preferences
        when (item.id.toInt()) {
            1027 -> {
                val filteringOptions = context.resources.getStringArray(R.array.mailboxExternalContentFilter)
                for (i in filteringOptions.indices) {
                    menu.add(1027, i, 0, filteringOptions[i])
                }
            }
            1028 -> {
                // The sender choices are the alias addresses of the current account, read from the
                // database. Each entry's title is the address itself.
                val aliasAddresses = UserAliasTable().listAddresses(SessionManager.getWritableDatabase(), preferenceSet.accountId)
                for (i in aliasAddresses.indices) {
                    menu.add(1028, i, 0, aliasAddresses[i])
                }
            }
            1030 -> {
                val draftAutoSaveInterval = context.resources.getStringArray(R.array.mailboxDraftAutoSaveInterval)
                for (i in draftAutoSaveInterval.indices) {
                    menu.add(1030, i, 0, draftAutoSaveInterval[i])
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Opens an EditTextDialog prefilled with the current signature or its default. Confirming
     * saves preference 1029 and then calls reloadPreferences.
     */
    fun showSignatureDialog() {
        val preferenceSet = SessionManager.getCurrentUser().preferences
        val title = context.resources.getString(R.string.lblMailboxSettingsSignature)
        val content = preferenceSet.getSignatureOrDefault(context)
        // The default signature is formatted with the app name in the default locale. It is used
        // only to compare against the edited text.
        val defaultSignature = context.resources.getString(R.string.lblMailboxSettingsSignatureF).format(Locale.getDefault(),
                context.getString(R.string.appName))
        val dialog = EditTextDialog(context, title, content, title, true, true)
        dialog.setListener { newText, canceled ->
            if (canceled)
                // Canceling leaves the stored signature unchanged.
                return@setListener
            // a text equal to the default signature is stored as null
            preferenceSet.savePreference(1029, if (defaultSignature != newText) newText else null, 2, view?.handler,
                    Runnable { reloadPreferences() })
        }
        // The dialog is tied to this fragment and owned by the host activity before it is shown.
        // requireActivity throws if the fragment is not attached.
        dialog.attachTo(dialog, this)
        dialog.ownerActivity = requireActivity()
        dialog.show()
    }

    /**
     * Dispatches on the group id set in onItemContextMenu and returns true for the three handled
     * groups. Every save passes reloadPreferences as a Runnable on the view's handler. Other
     * groups go to the superclass.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val preferenceSet = SessionManager.getCurrentUser().preferences
        val handler = view?.handler
        val callback = Runnable { reloadPreferences() }
        return when (item.groupId) {
            1027 -> {
                // Stores the option index as text. For example, picking the second filter option
                // stores "1", which bindItems then shows with the low-filter label.
                preferenceSet.savePreference(1027, item.itemId.toString(), 0, handler, callback)
                true
            }
            1028 -> {
                // Stores the menu title, which onItemContextMenu set from the alias address, so
                // the address itself is saved rather than its index.
                preferenceSet.savePreference(1028, item.title!!.toString(), 2, handler, callback)
                true
            }
            1030 -> {
                // Stores the chosen index, which bindItems reads back into the interval label
                // array.
                preferenceSet.savePreference(1030, item.itemId.toString(), 0, handler, callback)
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    override fun getTitle(resources: Resources): String {
        return resources.getString(R.string.lblMailboxSettings)
    }

    companion object Factory {

        /**
         * Equals the simple class name, MailboxSettingsFragment.
         */
        @JvmField
        val TAG = MailboxSettingsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(useWideLayout: Boolean): MailboxSettingsFragment {
            // Same as newInstanceWithArgs with null module args.
            return newInstanceWithArgs(useWideLayout, null)
        }

        @JvmStatic
        fun newInstanceWithArgs(useWideLayout: Boolean, args: XwModuleArgs?): MailboxSettingsFragment {
            val fragment = MailboxSettingsFragment()
            val bundle = Bundle()
            // Puts the wide-layout flag under ARG_IS_TABLET and the possibly null module args
            // under ARGS_KEY.
            bundle.putBoolean(BaseDialogFragment.ARG_IS_TABLET, useWideLayout)
            bundle.putParcelable(ARGS_KEY, args)
            fragment.arguments = bundle
            return fragment
        }
    }
}
