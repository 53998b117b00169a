/*
 * Shows a bottom sheet listing the actions that apply to one cloud file or folder, or to a
 * selection of several items, and hands the chosen action to the parent fragment. newInstance
 * packs the file, the selection count and the permissions into the fragment arguments, onCreate
 * reads them back, and onContentReady builds the list once the content view exists. Each row is a
 * FileAction carrying a numeric code, the file, a label and an icon. Rows are added only when the
 * permissions allow them, and locked folders also lose most rows. Tapping a row forwards it
 * through tagMatcher and closes the sheet; the cancel button only closes it.
 */
package app.adapter

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.actions.FileAction
import app.ui2.AccountListener
import app.ui2.BaseBottomSheetFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.recycler.XwRecyclerView

class FileActionsSheet : BaseBottomSheetFragment() {
    private var recyclerView: XwRecyclerView? = null
    /**
     * Built when the sheet is constructed and captures this instance, so the adapter created in
     * onContentReady routes taps back to onActionSelected.
     */
    private val listener: ItemAdapter.OnItemClickListener = ItemAdapter.OnItemClickListener { data, _ ->
        onActionSelected(this, data)
    }
    private var file: XwCloudFile? = null
    /**
     * Null when no permissions argument was read; effectivePermissions then grants everything.
     */
    private var permissions: XwModule.Permissions? = null
    /**
     * Number of selected items, 0 when the argument is missing; any value of 1 or less gets the
     * single-item title and the single-item rows.
     */
    private var itemCount: Int = 0
    companion object {
        private val TAG = FileActionsSheet::class.java.simpleName
        /**
         * Keys are the class's simple name plus a suffix, and onCreate must read with exactly
         * these keys.
         */
        val ARG_ITEM = "$TAG.item"
        val ARG_ITEM_COUNT = "$TAG.item_count"
        val ARG_PERMISSIONS = "$TAG.permissions"
        @JvmStatic
        fun newInstance(
            file: XwCloudFile?,
            itemCount: Int,
            permissions: XwModule.Permissions
        ): FileActionsSheet {
            val fragment = FileActionsSheet()
            val arguments = Bundle()
            // The file may be null here. onContentReady then builds the action list without
            // reading it.
            arguments.putParcelable(ARG_ITEM, file)
            arguments.putInt(ARG_ITEM_COUNT, itemCount)
            arguments.putParcelable(ARG_PERMISSIONS, permissions)
            fragment.arguments = arguments
            return fragment
        }
        private fun onDismissClick(p: FileActionsSheet, view: View) {
            p.dismiss()
        }
        /**
         * A null row is ignored and leaves the sheet open. If there is no listener, the sheet
         * still closes and the action goes nowhere.
         */
        private fun onActionSelected(p: FileActionsSheet, data: FileAction?) {
            if (data != null) {
                p.tagMatcher?.onDataLoaded(data)
                p.dismiss()
            }
        }
    }
    /**
     * Falls back to allow-all when no permissions were read, so every permission check in
     * onContentReady then passes.
     */
    val effectivePermissions: XwModule.Permissions
        get() {
            return permissions ?: XwModule.Permissions.allowAll()
        }
    override fun bindContentView(inflater: LayoutInflater, container: FrameLayout): View? {
        // With attachToRoot set, inflate returns container itself rather than the layout's root,
        // so the lookup below searches the container's newly added children.
        val v = inflater.inflate(R.layout.fragment_bottom_sheet_list, container, true)
        return v?.also {
            recyclerView = v.findViewById(R.id.recycler_view)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // From TIRAMISU on, the type-checked getParcelable is used; older API levels only have
            // the untyped form.
            file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(ARG_ITEM, XwCloudFile::class.java)
            } else {
                getParcelable<XwCloudFile>(ARG_ITEM)
            }
            itemCount = getInt(ARG_ITEM_COUNT, 0)
            // read back under the key newInstance stored them with
            permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(ARG_PERMISSIONS, XwModule.Permissions::class.java)
            } else {
                getParcelable(ARG_PERMISSIONS)
            }
        }
    }
    override fun onContentReady(contentView: View) {
        // Null when the parent fragment is missing or does not implement AccountListener, in which
        // case selections are dropped.
        tagMatcher = parentFragment as? AccountListener
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.layoutManager = createLayoutManager()
        // The adapter is attached empty; rows are added further down and appear in the order they
        // are added.
        val adapter = ActionAdapter(context, listener)
        recyclerView?.adapter = adapter
        removeDescriptionFromParent()
        contentView.findViewById<Button>(R.id.btn_dismiss)?.apply {
            setOnClickListener {
                onDismissClick(this@FileActionsSheet, it)
            }
            setText(R.string.actionCancel)
        }
        // Every label needs resources, so without a context the title and all rows are skipped.
        context?.resources?.apply {
            // Example: itemCount 1 shows the file name, or the literal {item} when there is no
            // file; itemCount 4 formats STR_Selected with 4.
            toolbar?.setTitle(
                if (itemCount <= 1) file?.name ?: "{item}" else String.format(getString(R.string.STR_Selected), itemCount)
            )
            // This comparison is only true for a non-null file, which is what lets the file!!
            // reads in this branch hold.
            if ("directory" == file?.mainType) {
                // Share is the only folder row that stays for locked folders. Favorite, offline,
                // move, rename, details and delete use different codes here than in the file
                // branch, while share uses the same code in both.
                val fileShare = FileAction(3, file)
                fileShare.label = getString(R.string.actionShareLinkFolder)
                fileShare.imageId = R.drawable.va_ic_share_black_32dp
                if (effectivePermissions.canShare) {
                    adapter.addItem(fileShare)
                }
                val fileFavorite = FileAction(7, file)
                // The label switches on isOffline: an offline item offers unmarking, any other
                // item offers marking.
                fileFavorite.label = if (file!!.isOffline) {
                    getString(R.string.actionMailboxMarkNotFavorite)
                } else {
                    getString(R.string.actionMailboxMarkFavorite)
                }
                fileFavorite.imageId = R.drawable.va_ic_star_black_32dp
                if (!file!!.isLocked && effectivePermissions.canUpdate) {
                    adapter.addItem(fileFavorite)
                }
                val fileOffline = FileAction(17, file)
                // The label switches on isPinned: a pinned item offers disabling offline access,
                // otherwise enabling it.
                fileOffline.label = if (file!!.isPinned) {
                    getString(R.string.actionDisableOffline)
                } else {
                    getString(R.string.actionEnableOffline)
                }
                fileOffline.imageId = R.drawable.va_ic_offline_pin_black_32dp
                if (!file!!.isLocked && effectivePermissions.canRead) {
                    adapter.addItem(fileOffline)
                }
                val fileMove = FileAction(8, file)
                fileMove.label = getString(R.string.actionMove)
                fileMove.imageId = R.drawable.va_ic_folder_list_item
                if (!file!!.isLocked && effectivePermissions.canMove) {
                    adapter.addItem(fileMove)
                }
                // Rename and details are added only when at most one item is selected.
                if (itemCount <= 1) {
                    val fileRename = FileAction(6, file)
                    fileRename.label = getString(R.string.actionRename)
                    fileRename.imageId = R.drawable.va_ic_edit_black_32dp
                    if (!file!!.isLocked && effectivePermissions.canUpdate) {
                        adapter.addItem(fileRename)
                    }
                    val fileDetails = FileAction(15, file)
                    fileDetails.label = getString(R.string.actionActivitiesAndDetails)
                    fileDetails.imageId = R.drawable.va_ic_info_black_32dp
                    if (!file!!.isLocked && effectivePermissions.canRead) {
                        adapter.addItem(fileDetails)
                    }
                }
                val fileDelete = FileAction(10, file)
                fileDelete.label = getString(R.string.actionDelete)
                fileDelete.imageId = R.drawable.va_ic_delete_black_32dp
                if (!file!!.isLocked && effectivePermissions.canDelete) {
                    adapter.addItem(fileDelete)
                }
            } else {
                // Open, download, send, share and print are offered only for a single selection;
                // the rows after this block also appear for several items.
                if (itemCount <= 1) {
                    val fileOpen = FileAction(4, file)
                    fileOpen.label = getString(R.string.actionOpenFile)
                    fileOpen.imageId = R.drawable.va_ic_launch_black_32dp
                    if (effectivePermissions.canRead) {
                        adapter.addItem(fileOpen)
                    }
                    val fileDownload = FileAction(5, file)
                    fileDownload.label = getString(R.string.actionDownload)
                    fileDownload.imageId = R.drawable.va_ic_download_black_32dp
                    if (effectivePermissions.canRead) {
                        adapter.addItem(fileDownload)
                    }
                    val fileSend = FileAction(2, file)
                    fileSend.label = getString(R.string.actionSendFile)
                    fileSend.imageId = R.drawable.va_ic_send_black_32dp
                    if (effectivePermissions.canShare) {
                        adapter.addItem(fileSend)
                    }
                    val fileShare = FileAction(3, file)
                    fileShare.label = getString(R.string.actionShareLinkFile)
                    fileShare.imageId = R.drawable.va_ic_share_black_32dp
                    if (effectivePermissions.canShare) {
                        adapter.addItem(fileShare)
                    }
                    // Print needs an image main type or exactly application/pdf. For example,
                    // image with subtype png qualifies and application with subtype zip does not.
                    if (file!!.mainType == "image" ||
                        (file!!.mainType == "application" &&
                                file!!.subType == "pdf")
                    ) {
                        val filePrint = FileAction(18, file)
                        filePrint.label = getString(R.string.actionMailboxPrint)
                        filePrint.imageId = R.drawable.va_ic_print_black_32dp
                        if (effectivePermissions.canRead) {
                            adapter.addItem(filePrint)
                        }
                    }
                }
                // In this branch the file may be null, so safe calls are used; a null file counts
                // as not offline, not pinned and not locked.
                val fileFavorite = FileAction(39, file)
                fileFavorite.label = if (file?.isOffline == true) {
                    getString(R.string.actionMailboxMarkNotFavorite)
                } else {
                    getString(R.string.actionMailboxMarkFavorite)
                }
                fileFavorite.imageId = R.drawable.va_ic_star_black_32dp
                // Only the favorite row checks the lock for files; tags, offline, move, rename,
                // details and delete ignore isLocked here.
                if (file?.isLocked != true && effectivePermissions.canUpdate) {
                    adapter.addItem(fileFavorite)
                }
                val fileTags = FileAction(40, file)
                fileTags.label = getString(R.string.actionAssignTags)
                fileTags.imageId = R.drawable.va_ic_label_add_black_32dp
                if (effectivePermissions.canUpdate) {
                    adapter.addItem(fileTags)
                }
                val fileOffline = FileAction(16, file)
                fileOffline.label = if (file?.isPinned == true) {
                    getString(R.string.actionDisableOffline)
                } else {
                    getString(R.string.actionEnableOffline)
                }
                fileOffline.imageId = R.drawable.va_ic_offline_pin_black_32dp
                if (effectivePermissions.canRead) {
                    adapter.addItem(fileOffline)
                }
                val fileMove = FileAction(9, file)
                fileMove.label = getString(R.string.actionMove)
                fileMove.imageId = R.drawable.va_ic_folder_list_item
                if (effectivePermissions.canMove) {
                    adapter.addItem(fileMove)
                }
                if (itemCount <= 1) {
                    val fileRename = FileAction(12, file)
                    fileRename.label = getString(R.string.actionRename)
                    fileRename.imageId = R.drawable.va_ic_edit_black_32dp
                    if (effectivePermissions.canUpdate) {
                        adapter.addItem(fileRename)
                    }
                    val fileDetails = FileAction(14, file)
                    fileDetails.label = getString(R.string.actionActivitiesAndDetails)
                    fileDetails.imageId = R.drawable.va_ic_info_black_32dp
                    if (effectivePermissions.canRead) {
                        adapter.addItem(fileDetails)
                    }
                }
                val fileDelete = FileAction(11, file)
                fileDelete.label = getString(R.string.actionDelete)
                fileDelete.imageId = R.drawable.va_ic_delete_black_32dp
                if (effectivePermissions.canDelete) {
                    adapter.addItem(fileDelete)
                }
            }
        }
    }
    /**
     * LinearLayoutManager's default orientation lays the rows out vertically.
     */
    private fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }
}
