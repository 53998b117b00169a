/*
 * Shows a bottom sheet that cannot be cancelled, with a title, a description and a privacy label
 * whose whole text is one link, and reports how it closed to a listener. newInstance stores the
 * title and description in the arguments under keys built from the class name, and onContentReady
 * reads them back. Tapping btn_dismiss sets accepted and dismisses the sheet. Tapping the privacy
 * link calls onAccept and dismisses without setting the flag. Either way onDismiss passes the flag
 * to onDismissed. The listener is not kept in the arguments, so the caller must assign it on every
 * instance.
 */
package app.passwordreset

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.ui2.BaseBottomSheetFragment
import com.melrolix.directbox.R

/**
 * A bottom sheet for agreement.
 */
class AgreementBottomSheet : BaseBottomSheetFragment() {

    /**
     * Assigned by the caller after newInstance; when it is null every callback is silently
     * skipped.
     */
    var listener: AgreementListener? = null

    /**
     * Stays false unless btn_dismiss is tapped, so the privacy-link path reports onAccept followed
     * by onDismissed(false).
     */
    private var accepted: Boolean = false

    override fun bindContentView(inflater: LayoutInflater, container: FrameLayout): View {
        val rootView = inflater.inflate(
            R.layout.auth_bottom_sheet_agreement, container
        )
        // The flag is set before dismiss() because dismissing leads to onDismiss, which reads it.
        rootView.findViewById<View>(R.id.btn_dismiss).setOnClickListener { view ->
            accepted = true
            dismiss()
        }
        return rootView
    }

    override fun onContentReady(contentView: View) {
        val args = arguments
        // If the arguments or the key are missing, the title falls back to an empty string; a null
        // title passed to newInstance ends up the same way.
        toolbar?.title = args?.getString(getTitleKey()) ?: ""
        descriptionLabel?.text = args?.getString(getDescriptionKey()) ?: ""

        val lblPrivacy = contentView.findViewById<TextView>(R.id.lbl_privacy)
        lblPrivacy?.let {
            it.visibility = View.VISIBLE
            // The label's existing text is turned into a span over its full length, so a
            // 20-character label gets a span from 0 to 20 and any tap on it counts.
            val text = it.text.toString()
            val spannableString = SpannableString(text)
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    listener?.onAccept()
                    dismiss()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    // The link is drawn underlined in the primary text colour, resolved against
                    // the label's current theme.
                    ds.color = ResourcesCompat.getColor(it.context.resources, R.color.colorTextPrimary, it.context.theme)
                }
            }
            spannableString.setSpan(clickableSpan, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.text = spannableString
            // The ClickableSpan only receives taps with LinkMovementMethod set, and the
            // transparent highlight hides the pressed-state background.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.highlightColor = Color.TRANSPARENT
        }
    }

    /**
     * Reports the outcome before the base dismissal handling runs.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.onDismissed(accepted)
        super.onDismiss(dialog)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // Both the fragment and the dialog are made non-cancelable, so back presses and outside
        // taps do not close the sheet; only the button or the link can.
        isCancelable = false
        dialog.setCancelable(false)

        super.setupDialog(dialog, style)
    }

    interface AgreementListener {
        fun onAccept()

        fun onDismissed(accepted: Boolean)
    }

    companion object {
        private val TAG = AgreementBottomSheet::class.java.simpleName
        /**
         * The argument keys are prefixed with the class simple name.
         */
        private val TITLE_KEY = "${TAG}.title"
        private val DESCRIPTION_KEY = "${TAG}.description"

        fun newInstance(title: String?, description: String?): AgreementBottomSheet {
            val sheet = AgreementBottomSheet()
            val args = Bundle()
            args.putString(getTitleKey(), title)
            args.putString(getDescriptionKey(), description)
            sheet.arguments = args
            return sheet
        }

        fun getDescriptionKey(): String {
            return DESCRIPTION_KEY
        }

        fun getTitleKey(): String {
            return TITLE_KEY
        }
    }
}
