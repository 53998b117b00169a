package app.ui2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.auth2.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melrolix.directbox.R

/**
 * Base for bottom sheet dialogs that share one layout with a toolbar, a description label and a
 * content frame. It attaches only to a BaseActivity and keeps it as the context. setupDialog
 * inflates the shared layout with that context, calls bindContentView to fill the content frame,
 * and sets the root as the dialog's content. It then hooks sheetCallback into the sheet's
 * BottomSheetBehavior and calls onContentReady last. Hiding the sheet dismisses the fragment.
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set in onAttach and read by setupDialog to get a LayoutInflater; it stays null until the
     * fragment is attached.
     */
    @JvmField
    var context: Context? = null
    /**
     * Assigned in setupDialog and null before it runs, as descriptionLabel is.
     */
    @JvmField
    var toolbar: Toolbar? = null
    @JvmField
    var descriptionLabel: TextView? = null
    /**
     * Receives the whole inflated root, after the sheet callback has been registered.
     */
    abstract fun onContentReady(contentView: View)
    /**
     * Called from setupDialog before the root view is set on the dialog; container is the
     * content_view frame of the shared layout.
     */
    abstract fun bindContentView(inflater: LayoutInflater, container: FrameLayout): View?
    val sheetCallback: BottomSheetCallback = object : BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            onSheetStateChanged(bottomSheet, newState)
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            onSheetSlide(bottomSheet, slideOffset)
        }
    }

    fun onSheetSlide(bottomSheet: View, slideOffset: Float) {
    }

    /**
     * A sheet dragged fully down closes the fragment rather than leaving an empty dialog open.
     */
    fun onSheetStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dismiss()
        }
    }

    /**
     * Does nothing when the label is null or has no ViewGroup parent, so it can be called more
     * than once.
     */
    fun removeDescriptionFromParent() {
        val parent = descriptionLabel?.parent
        if (parent is ViewGroup) {
            parent.removeView(descriptionLabel)
        }
    }

    @JvmField
    var tagMatcher: AccountListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Both onAttach overloads apply the same check and throw IllegalStateException that names
        // BaseActivity.
        if (activity !is BaseActivity) {
            throw IllegalStateException(
                String.format(
                    "Fragment needs to be attached to an activity implementing %s",
                    BaseActivity::class.java.name
                )
            )
        }
        this.context = activity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is BaseActivity) {
            throw IllegalStateException(
                String.format(
                    "Fragment needs to be attached to an activity implementing %s",
                    BaseActivity::class.java.name
                )
            )
        }
        this.context = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Does nothing before the dialog exists or when it is not a BottomSheetDialog.
     */
    fun expandSheet() {
        val dialog = dialog as? BottomSheetDialog
        if (dialog != null) {
            val bottomSheet = dialog.behavior
            if (bottomSheet != null) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // When context is null or the service is not a LayoutInflater, the whole setup is skipped
        // and the dialog keeps only what super set.
        val contentService = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        if (contentService is LayoutInflater) {
            val inflater = contentService
            // With a null parent, the root's XML layout params are dropped at inflation.
            @SuppressLint("InflateParams") val rootView =
                inflater.inflate(R.layout.fragment_bottom_sheet, null)
            toolbar = rootView.findViewById(R.id.bottom_sheet_toolbar)
            descriptionLabel = rootView.findViewById(R.id.lbl_description)
            val contentView = rootView.findViewById<FrameLayout>(R.id.content_view)
            // The returned View is ignored, so implementations must add their views to the
            // container themselves.
            bindContentView(inflater, contentView)
            // The root only gets a parent after this call, so the behavior lookup below must
            // follow it.
            dialog.setContentView(rootView)
            // register the state callback on the sheet's behavior, if there is one
            val parent = rootView.parent as? View
            val params = parent?.layoutParams as? CoordinatorLayout.LayoutParams
            val behavior = params?.behavior
            // Without a BottomSheetBehavior, no callback is registered and hiding the sheet never
            // reaches onSheetStateChanged.
            if (behavior is BottomSheetBehavior<*>) {
                behavior.addBottomSheetCallback(sheetCallback)
            }
            onContentReady(rootView)
        }
    }
}
