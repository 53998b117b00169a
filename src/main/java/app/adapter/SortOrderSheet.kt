/*
 * Shows a bottom sheet offering six fixed sort choices and passes the chosen one to the parent
 * fragment. The list view is bound during inflation, and onContentReady attaches an adapter and
 * fills it. Each choice is a FileAction with its own numeric code and no file, so a receiver can
 * only tell the choices apart by code. Tapping a choice forwards it and closes the sheet; cancel
 * only closes it.
 */
package app.adapter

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
import de.almelor.project.android.xworks.recycler.XwRecyclerView

class SortOrderSheet : BaseBottomSheetFragment() {
    private var recyclerView: XwRecyclerView? = null
    /**
     * Captures this sheet so that taps from the adapter reach onActionSelected.
     */
    private val listener: ItemAdapter.OnItemClickListener = ItemAdapter.OnItemClickListener { data, _ ->
        onActionSelected(this, data)
    }
    companion object {
        private val TAG = SortOrderSheet::class.java.simpleName
        @JvmStatic
        fun newInstance(): SortOrderSheet {
            // The sheet needs no arguments, but an empty bundle is still set.
            val fragment = SortOrderSheet()
            val arguments = Bundle()
            fragment.arguments = arguments
            return fragment
        }
        private fun onDismissClick(k: SortOrderSheet, view: View) {
            k.dismiss()
        }
        /**
         * A null item leaves the sheet open. Without a listener the sheet still closes and the
         * choice is lost.
         */
        private fun onActionSelected(k: SortOrderSheet, data: FileAction?) {
            if (data != null) {
                k.tagMatcher?.onDataLoaded(data)
                k.dismiss()
            }
        }
    }
    override fun bindContentView(inflater: LayoutInflater, container: FrameLayout): View? {
        // With attachToRoot set, inflate returns container, and the lookup searches its newly
        // added children.
        val v = inflater.inflate(R.layout.fragment_bottom_sheet_list, container, true)
        return v?.also {
            recyclerView = v.findViewById(R.id.recycler_view)
        }
    }
    override fun onContentReady(contentView: View) {
        // Null unless the parent fragment implements AccountListener.
        tagMatcher = parentFragment as? AccountListener
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.layoutManager = createLayoutManager()
        val adapter = ActionAdapter(context, listener)
        recyclerView?.adapter = adapter
        removeDescriptionFromParent()
        contentView.findViewById<Button>(R.id.btn_dismiss)?.apply {
            setOnClickListener {
                onDismissClick(this@SortOrderSheet, it)
            }
            setText(R.string.actionCancel)
        }
        // Nothing is listed when context is null, since every item needs resources for its label.
        context?.resources?.apply {
            toolbar?.setTitle(R.string.lblCloudOrder)
            // Choices are listed as three consecutive pairs that share a label resource stem
            // (created, modified, name), with codes 33 to 38 in listed order. The second of each
            // pair uses the Asc label, and all six use the same icon.
            val fileCreatedFieldDesc = FileAction(33, null)
            fileCreatedFieldDesc.label = getString(R.string.lblCloudCreatedOrderField)
            fileCreatedFieldDesc.imageId = R.drawable.va_ic_sort_black_32dp
            adapter.addItem(fileCreatedFieldDesc)
            val fileCreatedFieldAsc = FileAction(34, null)
            fileCreatedFieldAsc.label = getString(R.string.lblCloudCreatedOrderFieldAsc)
            fileCreatedFieldAsc.imageId = R.drawable.va_ic_sort_black_32dp
            adapter.addItem(fileCreatedFieldAsc)
            val fileModifiedFieldDesc = FileAction(35, null)
            fileModifiedFieldDesc.label = getString(R.string.lblCloudModifiedOrderField)
            fileModifiedFieldDesc.imageId = R.drawable.va_ic_sort_black_32dp
            adapter.addItem(fileModifiedFieldDesc)
            val fileModifiedFieldAsc = FileAction(36, null)
            fileModifiedFieldAsc.label = getString(R.string.lblCloudModifiedOrderFieldAsc)
            fileModifiedFieldAsc.imageId = R.drawable.va_ic_sort_black_32dp
            adapter.addItem(fileModifiedFieldAsc)
            val fileNameFieldDesc = FileAction(37, null)
            fileNameFieldDesc.label = getString(R.string.lblCloudNameOrderField)
            fileNameFieldDesc.imageId = R.drawable.va_ic_sort_black_32dp
            adapter.addItem(fileNameFieldDesc)
            val fileNameFieldAsc = FileAction(38, null)
            fileNameFieldAsc.label = getString(R.string.lblCloudNameOrderFieldAsc)
            fileNameFieldAsc.imageId = R.drawable.va_ic_sort_black_32dp
            adapter.addItem(fileNameFieldAsc)
        }
    }
    private fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }
}
