/*
 * Shows a bottom sheet for choosing a destination folder for messages, rendered with Compose
 * inside the sheet's content container. newInstance packs the source folder id, the message UUIDs
 * and the permissions into the arguments, and onCreate unpacks them. onContentReady wires up the
 * toolbar, gets a MessageMoveViewModel scoped to this fragment and sets the Compose content. The
 * user's choices go back to the parent fragment through FolderListener: closing reports the folder
 * as removed, and picking a folder reports it as changed.
 */
package components.message.move

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.auth2.SessionManager
import app.theme.XworksTheme
import app.ui2.BaseBottomSheetFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.message.dialog.MessageMoveView
import de.almelor.project.android.xworks.components.modules.cache.XwModule.Permissions

class MessageMoveBottomSheet : BaseBottomSheetFragment() {

    private var composeView: ComposeView? = null
    private var folderId: Long = 0L
    /**
     * Assigned only when arguments exist, so the sheet must be built with newInstance, or reading
     * this throws.
     */
    private lateinit var itemUuidList: Array<String>
    private var permissions: Permissions? = null

    companion object {
        private val TAG = MessageMoveBottomSheet::class.java.simpleName
        /**
         * Each argument key is prefixed with the class's simple name.
         */
        val FOLDER_ID_KEY = "$TAG.folder_id"
        val ITEM_UUID_LIST_KEY = "$TAG.item_uuid_list"
        val PERMISSIONS_KEY = "$TAG.permissions"

        @JvmStatic
        fun newInstance(folderId: Long, itemUuidList: Array<String>, permissions: Permissions) =
            MessageMoveBottomSheet().also { fragment ->
                fragment.arguments = Bundle().also { bundle ->
                    bundle.putLong(FOLDER_ID_KEY, folderId)
                    bundle.putStringArray(ITEM_UUID_LIST_KEY, itemUuidList)
                    bundle.putParcelable(PERMISSIONS_KEY, permissions)
                }
            }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        arguments?.run {
            // Missing values fall back to folder id 0 and an empty UUID array.
            folderId = getLong(FOLDER_ID_KEY, 0L)
            itemUuidList = getStringArray(ITEM_UUID_LIST_KEY) ?: arrayOf()
            // API 33 added the typed getParcelable overload, and older levels use the deprecated
            // untyped one.
            permissions = if (Build.VERSION.SDK_INT >= 33)
                getParcelable(PERMISSIONS_KEY, Permissions::class.java)
            else
                @Suppress("DEPRECATION")
                getParcelable(PERMISSIONS_KEY)
        }
    }

    override fun bindContentView(
      inflater: LayoutInflater,
      container: FrameLayout): View? {

        // With attachToRoot set to true, inflate returns the container itself, and the ComposeView
        // is looked up inside it.
        val view =
            inflater.inflate(R.layout.fragment_bottom_sheet_compose, container, true)
        if (view != null) {
            composeView = view.findViewById(R.id.compose_view)
        }
        return view
    }

    override fun onContentReady(contentView: View) {
        // Stays null when the parent fragment is not a FolderListener.
        tagMatcher = parentFragment as? FolderListener

        toolbar?.setTitle(R.string.actionMove)
        toolbar?.inflateMenu(R.menu.options_menu_bottom_sheet_move)
        toolbar?.setOnMenuItemClickListener(::onMenuItemClick)

        removeDescriptionFromParent()

        // The extras carry the application under APPLICATION_KEY because the factory reads it from
        // there and casts it to SessionManager.
        val messageMoveViewModel = ViewModelProvider.create(
            this,
            MessageMoveViewModel.FACTORY,
            MutableCreationExtras().apply {
                set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY,
                    requireActivity().application as SessionManager)
            })[MessageMoveViewModel::class]

        expandSheet()

        composeView?.setContent {
            XworksTheme {
                Surface(
                    modifier =
                        Modifier.fillMaxHeight()) {
                    MessageMoveView(
                        folderId,
                        itemUuidList,
                        messageMoveViewModel,
                        { folder -> onFolderSelected(folder) })
                    }
                }
            }
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Closing reports the original folder id as removed and consumes the click.
            R.id.menu_close -> {
                (tagMatcher as FolderListener).onFolderRemoved(this@MessageMoveBottomSheet, folderId)
                true
            }
            else -> false
        }
    }

    private fun onFolderSelected(folder: IXwFolder) {
        (tagMatcher as FolderListener).onFolderChanged(this@MessageMoveBottomSheet, folderId, folder)
    }
}
