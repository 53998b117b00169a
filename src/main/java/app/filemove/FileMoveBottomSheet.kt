/*
 * Bottom sheet in which the user picks a destination folder for a set of items. newInstance packs
 * the source folder UUID, the item UUIDs and the permissions into the arguments, and onCreate
 * reads them back. Once bindContentView has inflated the Compose host, onContentReady sets up the
 * toolbar, builds a FileMoveViewModel with the SessionManager application in its creation extras,
 * and shows FileMoveView. Results go to the parent fragment through FolderActionListener: the
 * close item calls onRenamed and a chosen folder calls onMoved.
 */
package app.filemove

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
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.auth2.SessionManager
import app.ui2.BaseBottomSheetFragment
import app.theme.XworksTheme
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.modules.cache.XwModule

class FileMoveBottomSheet : BaseBottomSheetFragment()
{

    /**
     * Set only in onCreate, and only when arguments exist; reading it before then throws
     * UninitializedPropertyAccessException, so instances should come from newInstance.
     */
    private lateinit var folderUuid: String
    private lateinit var itemUuidList: Array<String>
    private var permissions: XwModule.Permissions? = null
    /**
     * Stays null unless bindContentView finds R.id.compose_view; while it is null, onContentReady
     * shows no content.
     */
    private var composeView: ComposeView? = null


    companion object {

        private val TAG = FileMoveBottomSheet::class.java.simpleName
        /**
         * Keys are prefixed with the class simple name, for example
         * FileMoveBottomSheet.folder_uuid, so they stay distinct from other entries in the
         * arguments Bundle.
         */
        private val ARG_FOLDER_UUID = TAG + ".folder_uuid"
        private val ARG_ITEM_UUID_LIST = TAG + ".item_uuid_list"
        private val ARG_PERMISSIONS = TAG + ".permissions"

        fun getFolderUuidArgKey(): String {
            return ARG_FOLDER_UUID
        }

        fun getItemUuidArgKey(): String {
            return ARG_ITEM_UUID_LIST
        }

        fun getPermissionsArgKey(): String {
            return ARG_PERMISSIONS
        }

        /**
         * Values go into the arguments Bundle rather than fields, so onCreate can read them again
         * after the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(
            folderUuid: String,
            itemUuidList: Array<String>,
            permissions: XwModule.Permissions
        ): FileMoveBottomSheet {
            val frag = FileMoveBottomSheet()
            val args = Bundle()
            args.putString(getFolderUuidArgKey(), folderUuid)
            args.putStringArray(getItemUuidArgKey(), itemUuidList)
            args.putParcelable(getPermissionsArgKey(), permissions)
            frag.arguments = args
            return frag
        }
    }

    override fun bindContentView(
        inflater: LayoutInflater,
        container: FrameLayout
    ): View? {
        // With attachToRoot true, inflate returns the container itself, and compose_view is then
        // looked up inside it.
        val view = inflater.inflate(R.layout.fragment_bottom_sheet_compose, container, true)
        if (view != null) {
            this.composeView = view.findViewById(R.id.compose_view)
        }

        return view
    }

    override fun onContentReady(contentView: View) {
        // A parent that does not implement FolderActionListener leaves tagMatcher null, and the
        // casts in the menu and move handlers then throw.
        this.tagMatcher =
            this.getParentFragment() as? FolderActionListener

        // Apply toolbar menu

        this.toolbar?.setTitle(R.string.actionMove)
        this.toolbar?.inflateMenu(R.menu.options_menu_bottom_sheet_move)
        // The handler's Boolean is returned, so items other than close report that they were not
        // handled.
        this.toolbar?.setOnMenuItemClickListener { item ->
            this.handleMenuItemClick(
                item
            )
        }

        removeDescriptionFromParent()


        val viewModelFactory = FileMoveViewModel.factory
        val extras = MutableCreationExtras().apply {
            set(APPLICATION_KEY, requireActivity().application as SessionManager)
        }

        // Scoped to this fragment, so the same FileMoveViewModel comes back across configuration
        // changes; the activity's application must be a SessionManager or the cast above throws.
        val viewModel = ViewModelProvider.create(
            owner = this,
            factory = viewModelFactory,
            extras = extras
        )[FileMoveViewModel::class]


        this.expandSheet()

        composeView?.setContent {
            XworksTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxHeight()
                ) {
                    // Picking a folder in the view goes through moveToFolder to the parent
                    // listener.
                    FileMoveView(
                        folderUuid = folderUuid,
                        fileUuidList = itemUuidList,
                        fileMoveViewModel = viewModel,
                        onSelectFolder = { folder -> this.moveToFolder(folder) }
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            // A missing folder UUID becomes an empty string and a missing item list becomes an
            // empty array.
            this.folderUuid = arguments.getString(ARG_FOLDER_UUID, "")
            this.itemUuidList = arguments.getStringArray(ARG_ITEM_UUID_LIST)?:arrayOf()

            // The typed getParcelable overload exists from API 33; older versions fall back to the
            // deprecated untyped call.
            if(Build.VERSION.SDK_INT >= 33) {
                this.permissions = arguments.getParcelable<XwModule.Permissions>(ARG_PERMISSIONS, XwModule.Permissions::class.java)
            } else {
                @Suppress("DEPRECATION") this.permissions = arguments.getParcelable<XwModule.Permissions>(ARG_PERMISSIONS)
            }
        }
    }



    private fun handleMenuItemClick(item: MenuItem): Boolean {

        return when(item.itemId) {

            // Close is reported through onRenamed with the source folder UUID, and the click is
            // consumed by returning true.
            R.id.menu_close -> {
                (this.tagMatcher as FolderActionListener).onRenamed(this, folderUuid)
                true
            }
            else -> false
        }
    }

    /**
     * Only the source folder UUID and the target folder are passed; the item UUIDs are not.
     */
    private fun moveToFolder(folder: IXwFolder) {
        (this.tagMatcher as FolderActionListener).onMoved(this, folderUuid, folder)
    }
}
