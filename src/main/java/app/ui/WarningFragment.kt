/*
 * Shows a full-screen hint for one of three cases, chosen by the string stored under the details
 * argument: a password reset, an MFA reset or an obsolete app version, matched in any letter case.
 * newInstance fills the argument bundle, onCreate reads it into details, onCreateView caches the
 * views, and onViewCreated sets the title, text and button listeners for the matching case.
 * onClick checks details again to pick the button's action, which is going back, opening the web
 * login page or installing an update. Leaving through the fragment's own onBackPressed also clears
 * the error code on a BaseActivity host.
 */
package app.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth2.BaseActivity
import app.auth2.SessionManager
import app.core.AppUpdateInstaller
import app.core.BaseIntentAction
import app.core.RatingStore
import app.core.UrlIntentAction
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import java.util.Locale

class WarningFragment : BaseDialogFragment(), View.OnClickListener
{
    companion object
    {
        @JvmStatic
        val TAG: String = WarningFragment::class.java.simpleName

        @JvmStatic
        val ARG_REASON = "$TAG.reason"

        @JvmStatic
        val ARG_DETAILS = "$TAG.details"

        fun getReasonKey(): String {
            return ARG_REASON
        }
        fun getDetailsKey(): String {
            return ARG_DETAILS
        }

        // Values go into the arguments bundle rather than fields because arguments survive
        // re-creation of the fragment, and onCreate reads them back under the same keys.
        @JvmStatic
        fun newInstance(reason: String, details: String?): WarningFragment {
            val fragment = WarningFragment()

            val args = Bundle()
            args.putString(getReasonKey(), reason)
            args.putString(getDetailsKey(), reason)

            fragment.arguments = args

            return fragment
        }
    }

    var toolbar: Toolbar? = null
    var imageView: ImageView? = null
    var titleView: TextView? = null
    var actionButton1: Button? = null
    var actionButton2: Button? = null
    // Holds the case key read in onCreate; a null or unmatched value leaves only the generic hint
    // title and sets no button listeners.
    var details: String? = null

    // ##################
    // APPLICATION FLOWS
    // ##################

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean
    {
        // Called from onViewCreated on the cached toolbar; the arrow hands navigation back to the
        // hosting activity.
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        return true
    }

    // #################
    // PERMISSION FLOW
    // #################

    override fun isPermissionFlowActive(): Boolean {
        return true
    }


    // #######################
    // SYSTEM BAR PADDING FLOW
    // #######################

    override fun getToolbarView(): View? {
        // Stays null until onCreateView has found the toolbar.
        return toolbar
    }

    override fun onPaddingChanged(padding: Int)
    {
        // Padding can change before the view exists or after it is gone, so the change is skipped
        // when there is no view.
        val layoutView = this.view ?: return
        val contentLayout = layoutView.findViewById<ConstraintLayout>(R.id.content_layout)

        // The cast requires content_layout to sit directly in a FrameLayout, and any other parent
        // type throws ClassCastException. Reassigning layoutParams makes the view lay out again,
        // so a padding of 48 gives 48 px margins at start and end.
        val params = contentLayout.layoutParams as FrameLayout.LayoutParams
        params.setMarginStart(padding)
        params.setMarginEnd(padding)
        contentLayout.layoutParams = params
    }


    // #### CUSTOM FLOW ##########

    fun openWebLogin(args: String? = null)
    {
        // The login address is looked up by resource name in the package given by SessionManager.
        // getIdentifier returns 0 when no such string exists, which leads to the error toast
        // below.
        val urlLogin = resources.getIdentifier("urlLogin", "string", SessionManager.getAppPackageName())

        if (urlLogin > 0)
        {
            var link = resources.getString(urlLogin)

            // Arguments become a query string, so showforgotpassword=true is appended as
            // ?showforgotpassword=true.
            if (args != null) {
                link += "?$args"
            }

            val action: BaseIntentAction = UrlIntentAction(link)

            // Any failure while building or starting the intent, such as no app able to handle it,
            // shows the same error toast instead of crashing.
            try {
                val intent = action.createIntent(context)

                context.startActivity(intent)
            }
            catch (e: Exception) {
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show()
            }
        }
        else {
            Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show()
        }
    }

    fun leaveAfterAction()
    {
        // Starts the update install, then closes this screen through onBackPressed so the error
        // code is cleared as well.
        val appUpdateInstaller = AppUpdateInstaller(context)
        appUpdateInstaller.install(context)
        onBackPressed()
    }

    override fun onBackPressed(): Boolean
    {
        // The error code is reset only when the context is a BaseActivity; other hosts get just
        // the base back handling.
        val activity = context
        if (activity is BaseActivity) {
            activity.setErrorCode(null)
        }

        return super.onBackPressed()
    }



    // ##################
    // LIFECYCLE METHODS
    // ##################

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        details = arguments?.getString(ARG_REASON)
        details = arguments?.getString(ARG_DETAILS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Views are cached in fields for onViewCreated and getToolbarView; a field stays null if
        // its id is missing from fragment_warning.
        val view = inflater.inflate(R.layout.fragment_warning, container, false)
        if (view != null) {
            toolbar = view.findViewById(R.id.toolbar)
            imageView = view.findViewById(R.id.image_view)
            titleView = view.findViewById(R.id.lbl_title)
            actionButton1 = view.findViewById(R.id.btn_action_1)
            actionButton2 = view.findViewById(R.id.btn_action_2)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The generic hint title is set first. Both reset branches below replace it, while the
        // obsolete-client branch keeps it.
        toolbar?.run(this::onCreateToolbarMenu)
        toolbar?.setTitle(R.string.lblHint)

        // equals with ignoreCase true matches the key in any letter case. A null details gives
        // null, which is not true, so the branch is skipped.
        if (details?.let { it.equals("ACTION_RESET_PASSWORD", true) } == true)
        {
            // Show hints for resetting the password, when required
            toolbar?.setTitle(R.string.hintPasswordResetTitle)

            val text = context.resources.getString(R.string.hintPasswordReset)
            val index = text.indexOf("\n")

            // Bolds the first line as a heading. For Title, a line break, then Body, index is 5,
            // so the span covers 0 to 5, and the rest, line break included, is appended unbolded.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended at the span's edge from extending the
            // bold range.
            if (index >= 0) {
                titleView?.let { textView ->
                    val sb = SpannableStringBuilder()

                    val style = StyleSpan(Typeface.BOLD)
                    val next = sb.length
                    sb.append(text.substring(0, index))
                    sb.setSpan(style, next, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.append(text.substring(index))

                    textView.setText(sb)
                }
            }
            else {
                // Without a line break the whole text is shown plain.
                titleView?.setText(text)
            }

            // Button 1 keeps its layout text and goes back. Button 2 is relabelled to continue on
            // the web, where it opens the login page with the forgot-password flag.
            actionButton1?.setOnClickListener(this)

            actionButton2?.setText(R.string.actionContinueWeb)
            actionButton2?.setOnClickListener(this)
        }
        else if (details?.let { it.equals("ACTION_RESET_MFA", true) } == true)
        {
            // Show hints for resetting the mfa settings, when required
            toolbar?.setTitle(R.string.hintMfaResetTitle)

            val text = context.resources.getString(R.string.hintMfaReset)
            val index = text.indexOf("\n")

            if (index >= 0) {
                titleView?.let { textView ->
                    val sb = SpannableStringBuilder()

                    val style = StyleSpan(Typeface.BOLD)
                    val next = sb.length
                    sb.append(text.substring(0, index))
                    sb.setSpan(style, next, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.append(text.substring(index))

                    textView.setText(sb)
                }
            }
            else {
                titleView?.setText(text)
            }

            // Same layout as the password case, but button 2 opens the login page without query
            // arguments.
            actionButton1?.setOnClickListener(this)

            actionButton2?.setText(R.string.actionContinueWeb)
            actionButton2?.setOnClickListener(this)
        }
        else if (details?.let { it.equals("E_OBSOLETE_CLIENT", true) } == true)
        {
            // Marks the installed version as obsolete with state 1 as soon as the hint is shown,
            // and either button later raises it to 2. The message is built by inserting the app
            // name into appUpdateAvailableImportantF.
            val ratingStore = RatingStore(context)
            ratingStore.setInstallVersionObsolete(1)

            // Show the update hint for an obsolete app version
            titleView?.let {
                text -> text.setText(String.format(Locale.getDefault(), context.resources.getString(R.string.appUpdateAvailableImportantF), context.resources.getString(R.string.appName)))
            }

            actionButton1?.setOnClickListener(this)
            actionButton2?.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {
        // Listeners are attached only in the three matched cases in onViewCreated; each branch
        // here still re-checks details to choose the action.
        if (view.id == R.id.btn_action_1)
        {
            // First button is the back button
            if (details?.let { it.equals("E_OBSOLETE_CLIENT", true) } == true)
            {
                val ratingStore = RatingStore(context)
                ratingStore.setInstallVersionObsolete(2)

                requireActivity().onBackPressed()
            }
            else {
                requireActivity().onBackPressed()
            }
        }
        else if (view.id == R.id.btn_action_2)
        {
            if (details?.let { it.equals("ACTION_RESET_PASSWORD", true) } == true)
            {
                openWebLogin("showforgotpassword=true")
            }
            else if (details?.let { it.equals("ACTION_RESET_MFA", true) } == true)
            {
                openWebLogin()
            }
            else if (details?.let { it.equals("E_OBSOLETE_CLIENT", true) } == true)
            {
                // State 2 is recorded before leaveAfterAction starts the install and leaves the
                // screen.
                val ratingStore = RatingStore(context)
                ratingStore.setInstallVersionObsolete(2)

                leaveAfterAction()
            }
        }
    }
}
