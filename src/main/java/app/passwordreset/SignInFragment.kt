/*
 * Drives the email-and-password sign-in screen of the authentication flow. newInstance stores an
 * account list and a reason string as arguments, and onCreate reads them back along with the host
 * activity as an AuthDelegate. onViewCreated uses the reason to set titles and to decide whether
 * to open an account picker or, if no picker is shown and AppFeatures.f is set, to ask the
 * Credential Manager for a saved password. Typed, keyboard-sent and saved passwords all pass
 * through login to signIn, which starts a token refresh. onMfaRequired and onUsernameSubmitted
 * take an email and an error code and either hand off to the delegate or next screen, or map the
 * code to a dialog.
 */
package app.passwordreset

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ActionMode
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.textfield.TextInputLayout
import com.melrolix.directbox.R
import app.accountchooser.ChooseAccountFragment
import app.auth.XwCredentials
import app.auth.MfaType
import app.auth2.AppFeatures
import app.auth2.AuthActivity
import app.auth2.FragmentNavigator
import app.auth2.SessionManager
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SignInFragment : BaseAuthFragment() {

    /**
     * Returning false from onCreateActionMode makes Android cancel the action mode, so
     * long-pressing the password field opens no copy, cut or paste toolbar. The other callbacks
     * are never reached once creation has been refused.
     */
    class NoOpActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    /**
     * Set in onCreate only when the host activity implements AuthDelegate; stays null otherwise,
     * which makes both result callbacks return early without showing anything.
     */
    private var delegate: AuthDelegate? = null
    private var passwordLayout: TextInputLayout? = null
    private var usernameLayout: TextInputLayout? = null
    private var loginHintView: TextView? = null
    private var signInButton: Button? = null
    private var resetPasswordButton: Button? = null
    /**
     * Stored accounts passed in through ACCOUNT_LIST_KEY; null when none were passed, because
     * newInstance stores an empty list as null.
     */
    private var accounts: List<XwUser>? = null
    /**
     * Reason string from REASON_KEY; "ADD_ACCOUNT" changes the titles, and the error and logout
     * codes checked in shouldShowCredentialDialog can open the account picker.
     */
    private var loginReason: String? = null

    private fun onNavigateBack(v: View?) {
        requireActivity().onBackPressed()
    }

    private fun setupCreateAccountButton(root: View) {
        val container = root.findViewById<ViewGroup>(R.id.layout_create_account) ?: return
        val button = container.findViewById<Button>(R.id.btn_create_account)
        // getIdentifier returns 0 when the host app package defines no string named
        // urlCreateAccount, so the create-account row is hidden instead of opening an empty link.
        val resId = resources.getIdentifier("urlCreateAccount", "string", SessionManager.getAppPackageName())
        if (resId <= 0) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        button.setOnClickListener {
            // The URL is resolved on each click, not captured when the screen is built, and is
            // handed to any activity that handles ACTION_VIEW.
            val url = resources.getString(resId)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        // The back arrow is only installed when onViewCreated calls this in the ADD_ACCOUNT case.
        toolbar.setNavigationOnClickListener(this::onNavigateBack)
        return true
    }

    override fun getToolbarView(): View? = toolbar

    override fun onProcessStarted(process: String) {
        val progressDialog = messageDialog
        // Progress text is only changed while the message dialog is open; calls that arrive after
        // it was dismissed are ignored.
        if (progressDialog != null && progressDialog.isShowing) {
            progressDialog.setMessage(progressDialog, process)
        }
    }

    fun onStateChanged(isLoggedIn: Boolean, uuid: String?) {
        dismissMessage()
    }

    override fun onMfaRequired(email: String, password: String?, mfaType: MfaType, errorCode: String?) {
        if (!isAdded) {
            return
        }

        // Success here means no error code and a non-empty password, and it opens the MFA screen.
        // Example: errorCode null with password "" does not count as success and falls through to
        // the generic lblActionError dialog. When delegate is null the let block is skipped, so
        // the method returns with no UI change.
        if ((errorCode == null && !password.isNullOrEmpty()) || delegate == null) {
            delegate?.let {
                dismissMessage()
                showAccountSetup(email, password ?: "", mfaType)

            }
            return
        }

        var message = context.resources.getString(R.string.lblActionError)
        var title = context.resources.getString(R.string.lblHint)
        // Codes are compared ignoring case, so "e_login_denied" matches the first branch. An
        // unlisted code keeps the default lblHint title and lblActionError message.
        when {
            errorCode != null && errorCode.equals("E_LOGIN_DENIED", true) -> {
                title = context.resources.getString(R.string.lblLoginFailed)
                message = context.resources.getString(R.string.lblLoginFailedHint)
            }

            errorCode != null && errorCode.equals("E_ACCOUNT_IN_QUARANTINE", true) -> {
                title = context.resources.getString(R.string.lblLoginFailed)
                message = context.resources.getString(R.string.lblLoginFailedHintQuarantine)
            }

            errorCode != null && errorCode.equals("E_USER_DETAILS", true) -> {
                message = context.resources.getString(R.string.lblLoginFailedUserData)
            }

            errorCode != null && errorCode.equals("E_TEAM_LIST", true) -> {
                message = context.resources.getString(R.string.lblLoginFailedTeams)
            }

            errorCode != null && errorCode.equals("E_NETWORK_ERROR", true) -> {
                // The network hint is a format string that gets the raw error code inserted.
                message = String.format(
                    Locale.getDefault(),
                    context.resources.getString(R.string.lblNetworkHintF),
                    errorCode
                )
            }
        }
        // The locked and limit codes skip the message dialog. The progress message is dismissed
        // and the activity shows its own error dialog for the code, so the title and message built
        // above go unused for them.
        if ((errorCode != null && errorCode.equals("E_ACCESS_LOCKED", true)) ||
            (errorCode != null && errorCode.equals("E_ACCESS_LIMIT", true))
        ) {
            dismissMessage()
            val activity = context as? AuthActivity
            activity?.showErrorDialog(errorCode)
        } else {
            messageDialog?.showResult(messageDialog, title, null, message, errorCode)
        }
        // The reset-password button is revealed after any failure, and the delegate is told the
        // email and code whichever dialog was shown.
        resetPasswordButton?.visibility = View.VISIBLE
        delegate?.onAuthActionReceived(email, errorCode)
    }

    override fun onUsernameSubmitted(email: String, password: String?, phone: String?, errorCode: String?) {
        if (!isAdded) {
            return
        }

        // Unlike onMfaRequired, success here needs a null error code plus a non-empty phone and
        // password. Example: a stored account with an empty phone falls through to the generic
        // error dialog. Success finishes the flow through the delegate with the email, password
        // and phone.
        if ((errorCode == null && !phone.isNullOrEmpty() && !password.isNullOrEmpty()) || delegate == null) {
            delegate?.let {
                dismissMessage()
                delegate?.finishWithAccount(email, password ?: "", phone ?: "")
            }
            return
        }

        var message = context.resources.getString(R.string.lblActionError)
        var title = context.resources.getString(R.string.lblHint)
        when {
            errorCode != null && errorCode.equals("E_LOGIN_DENIED", true) -> {
                title = context.resources.getString(R.string.lblLoginFailed)
                message = context.resources.getString(R.string.lblLoginFailedHint)
            }
            errorCode != null && errorCode.equals("E_ACCOUNT_IN_QUARANTINE", true) -> {
                title = context.resources.getString(R.string.lblLoginFailed)
                message = context.resources.getString(R.string.lblLoginFailedHintQuarantine)
            }
            errorCode != null && errorCode.equals("E_USER_DETAILS", true) -> {
                message = context.resources.getString(R.string.lblLoginFailedUserData)
            }
            errorCode != null && errorCode.equals("E_TEAM_LIST", true) -> {
                message = context.resources.getString(R.string.lblLoginFailedTeams)
            }
            errorCode != null && errorCode.equals("E_NETWORK_ERROR", true) -> {
                message = String.format(
                    Locale.getDefault(),
                    context.resources.getString(R.string.lblNetworkHintF),
                    errorCode
                )
            }
        }
        // Same mapping as in onMfaRequired: locked or limited access goes to the activity's error
        // dialog, and every other code to messageDialog.
        if ((errorCode != null && errorCode.equals("E_ACCESS_LOCKED", true)) ||
            (errorCode != null && errorCode.equals("E_ACCESS_LIMIT", true))) {
            dismissMessage()

            (context as AuthActivity).showErrorDialog(errorCode)
        } else {
            messageDialog?.showResult(messageDialog, title, null, message, errorCode)
        }
        resetPasswordButton?.visibility = View.VISIBLE
        delegate?.onAuthActionReceived(email, errorCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // On API 33 and above the typed getParcelableArrayList is used; older versions need
            // the deprecated untyped call.
            accounts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelableArrayList(ACCOUNT_LIST_KEY, XwUser::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelableArrayList(ACCOUNT_LIST_KEY)
            }
            loginReason = args.getString(REASON_KEY)
        }
        val ctx = context
        // The delegate is only picked up here, so every hand-off in this fragment depends on the
        // host activity implementing AuthDelegate.
        if (ctx is AuthDelegate) {
            delegate = ctx
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.auth_fragment_sign_in, container, false) ?: return null
        // toolbar and subtitleView are inherited fields; the rest are this fragment's nullable
        // views, and later code reaches them only through safe calls.
        toolbar = view.findViewById(R.id.toolbar)
        subtitleView = view.findViewById(R.id.lbl_title)
        usernameLayout = view.findViewById(R.id.tfd_username)
        passwordLayout = view.findViewById(R.id.tfd_password)
        signInButton = view.findViewById(R.id.btn_sign_in)
        resetPasswordButton = view.findViewById(R.id.btn_reset_password)
        loginHintView = view.findViewById(R.id.lbl_login_hint)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In ADD_ACCOUNT mode the toolbar gets a back arrow and an additional-account welcome.
        // Otherwise the title is the login label and the subtitle is lblAppWelcomeF with the app
        // name inserted.
        if (loginReason == "ADD_ACCOUNT") {
            title = context.resources.getString(R.string.actionAddAccount)
            toolbar?.let { onCreateToolbarMenu(it) }

            subtitleView?.text = context.resources.getString(R.string.lblAppWelcomeAdditional)
            loginHintView?.text = context.resources.getString(R.string.hintPasswordLogin)
        } else {
            val xworksNameLogin = context.resources.getString(R.string.actionLogin)
            val xworksNameWelcome = String.format(
                Locale.getDefault(),
                context.resources.getString(R.string.lblAppWelcomeF),
                context.resources.getString(R.string.appName)
            )
            title = xworksNameLogin
            subtitleView?.let {
                it.text = xworksNameWelcome
            }
            loginHintView?.text = context.resources.getString(R.string.hintPasswordLogin)
        }

        // The comparison is true when the text is empty or when the view or its text is null, so
        // the hint is hidden whenever there is nothing to show.
        if (loginHintView?.text?.isEmpty() != false) {
            loginHintView?.visibility = View.GONE
        }

        val focusListener = View.OnFocusChangeListener { v, hasFocus -> onFocusChanged(v, hasFocus) }

        val username = usernameLayout?.editText
        username?.let {
            configureEmailField(it)
        }
        username?.onFocusChangeListener = focusListener

        val password = passwordLayout?.editText
        password?.let {
            configurePasswordField(it)
        }

        // The EditText references are captured once here; the click handlers read their current
        // text at click time.
        signInButton?.setOnClickListener { onSignInClicked(username, password, it) }
        resetPasswordButton?.setOnClickListener { onResetPasswordClicked(username, this, it) }

        setupCreateAccountButton(view)


        // A shown account picker takes priority; the saved-password prompt only runs when no
        // picker opened and AppFeatures.f is true.
        if (!shouldShowCredentialDialog(loginReason)) {

            if (AppFeatures.f) {
                requestCredentials()
            }
        }
    }

    private fun configureEmailField(field: EditText) {
        // Autofill hints exist only from API 26, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        }
    }

    private fun configurePasswordField(field: EditText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        }
        // IME_ACTION_SEND makes the keyboard's action key fire onEditorAction, which signs in
        // straight from the password field.
        field.imeOptions = EditorInfo.IME_ACTION_SEND
        field.setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
        field.customSelectionActionModeCallback = NoOpActionModeCallback()
    }

    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        return
    }

    private fun onCredentialReceived(result: GetCredentialResponse) {
        val credential = result.credential
        // Only password credentials are acted on; any other credential type in the response is
        // dropped without a message.
        if (credential is PasswordCredential) {
            login(credential.id, credential.password)
        }
    }

    private fun shouldShowCredentialDialog(reason: String?): Boolean {
        var displayMessage: String? = null
        var dialogTitle: String? = null
        var buttonLabel: String? = null

        // Only four reasons can open the picker: insufficient tariff, empty or invalid token, and
        // user logout. Any other reason, including null and "ADD_ACCOUNT", returns false.
        val isInsufficientTariff = "E_INSUFFICIENT_TARIFF" == reason
        if (isInsufficientTariff || ("E_EMPTY_TOKEN" == reason) || ("E_INVALID_TOKEN" == reason) || "A_USER_LOGOUT" == reason) {
            // The two branches differ only for logout. With stored accounts, logout shows the
            // session-destroyed message. Without accounts it leaves the message null, so no picker
            // is shown and the method returns false.
            if (!accounts.isNullOrEmpty()) {
                buttonLabel = context.resources.getString(R.string.actionLogin)
                when {
                    "E_EMPTY_TOKEN" == reason || "E_INVALID_TOKEN" == reason -> {
                        dialogTitle = context.resources.getString(R.string.msgInvalidTokenTitle)
                        displayMessage = String.format(Locale.getDefault(), context.resources.getString(R.string.msgInvalidToken), context.resources.getString(R.string.appName))
                    }

                    isInsufficientTariff -> {
                        dialogTitle = context.resources.getString(R.string.msgInvalidTokenTitle)
                        displayMessage = context.resources.getString(R.string.msgInsufficientTariff)
                    }

                    else -> {
                        dialogTitle = context.resources.getString(R.string.msgSessionDestroyedTitle)
                        displayMessage = context.resources.getString(R.string.msgSessionDestroyedChangeAccount)
                    }
                }
            } else {
                buttonLabel = context.resources.getString(R.string.actionLogin)
                when {
                    "E_EMPTY_TOKEN" == reason || "E_INVALID_TOKEN" == reason -> {
                        dialogTitle = context.resources.getString(R.string.msgInvalidTokenTitle)
                        displayMessage = String.format(Locale.getDefault(), context.resources.getString(R.string.msgInvalidToken), context.resources.getString(R.string.appName))
                    }

                    isInsufficientTariff -> {
                        dialogTitle = context.resources.getString(R.string.msgInvalidTokenTitle)
                        displayMessage = context.resources.getString(R.string.msgInsufficientTariff)
                    }

                    else -> {
                        dialogTitle = null
                        displayMessage = null
                    }
                }
            }
        }
        // The message is the only signal used. Example: "A_USER_LOGOUT" with no stored accounts
        // gives null here, so the caller may go on to request saved credentials.
        if (displayMessage != null) {
            showAccountPicker(displayMessage, dialogTitle, buttonLabel)
            return true
        }
        return false
    }
    private fun requestCredentials() {
        val ctx = context
        val credentialManager = CredentialManager.create(ctx)
        val passwordRequest = GetPasswordOption()

        val credentialRequest = GetCredentialRequest(listOf(passwordRequest))
        // A new main-thread scope is made for each request and cancelled in finally, so it ends
        // after this single getCredential call.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            try {
                // getCredential suspends while the system credential UI is open, and success
                // continues into login on the main thread.
                val response = credentialManager.getCredential(context, credentialRequest)
                onCredentialReceived(response)
            } catch (e: GetCredentialException) {
                e.printStackTrace()
            } finally {
                scope.cancel()
            }
        }
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The send action is consumed only when both fields pass validation; returning false
        // otherwise lets the system handle the key.
        if (actionId == EditorInfo.IME_ACTION_SEND && validateInput()) {
            val username = usernameLayout?.editText?.text?.toString()
            val password = passwordLayout?.editText?.text?.toString()
            login(username.toString(), password.toString())
            return true
        }
        return false
    }

    private fun onSignInClicked(username: EditText?, password: EditText?, view: View?) {
        if (validateInput()) {
            val user = username?.text?.toString()
            val pass = password?.text?.toString()
            login(user.toString(), pass.toString())
        }
    }

    private fun onResetPasswordClicked(email: EditText?, fragment: SignInFragment, view: View?) {
        val inputEmail = email?.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
        // For the brand named in this check, the keyboard is hidden and the reset is reported as
        // an auth action with the code "ACTION_RESET_PASSWORD". Every other brand uses
        // onResetPasswordRequested.
        if (SessionManager.isBrand("vodafone")) {
            hideKeyboard()
            delegate?.onAuthActionReceived(inputEmail, "ACTION_RESET_PASSWORD")
        } else {
            delegate?.onResetPasswordRequested(inputEmail)
        }
    }

    private fun showPrivacyDialog(email: String, password: String) {
        val dialog = AgreementBottomSheet.newInstance(
            requireContext().resources.getString(R.string.lblSettingsPrivacy),
            null
        )
        // Accepting navigates back. Sign-in only starts from onDismissed, and only when agreed is
        // true; a plain dismissal does nothing.
        dialog.listener = object : AgreementBottomSheet.AgreementListener {
            override fun onAccept() {
                onNavigateBack(null)
            }

            override fun onDismissed(agreed: Boolean) {
                if (!agreed) return
                signIn(email, password)
            }
        }
        dialog.show(parentFragmentManager, AgreementBottomSheet::class.java.name)
    }

    private fun signIn(email: String, password: String) {
        try {
            // Empty input is thrown into the catch block so it gets the same login-failed toast as
            // any failure from the refresh call.
            if (email.isEmpty() || password.isEmpty()) {
                throw Exception()
            }
            // The current user is cleared before the refresh so the new credentials are not tied
            // to a previously active account.
            SessionManager.setCurrentUser(null)
            // The email is trimmed and lowercased, while the password is only trimmed of
            // characters at or below space, keeping its case.
            val credentials = XwCredentials(email.trim { it <= ' ' }.lowercase(Locale.getDefault()), password.trim { it <= ' ' })
            getAuthenticationApi().refreshToken(credentials)
            showMessage(context.resources.getString(R.string.actionLogin))
        } catch (ex: Exception) {
            Toast.makeText(context, R.string.lblLoginFailed, Toast.LENGTH_SHORT).show()
            ex.printStackTrace()
        }
    }

    private fun login(email: String, password: String) {
        // When AppFeatures.g is true, every sign-in waits for the privacy sheet first. This covers
        // typed input and credentials returned by the Credential Manager.
        if (AppFeatures.g) {
            showPrivacyDialog(email, password)
        } else {
            signIn(email, password)
        }
    }

    private fun validateInput(): Boolean {
        val username = usernameLayout?.editText
        val password = passwordLayout?.editText
        if (username != null && password != null) {
            // Values are checked after trimming, so a field holding only spaces counts as empty.
            val inputEmail = username.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
            val inputPassword = password.text.toString().trim { it <= ' ' }

            // The toast names what is missing. Example: both fields empty gives
            // STR_MissingUNandPW, and only the username empty gives STR_MissingUsername.
            if (inputEmail.isEmpty()) {
                if (inputPassword.isEmpty()) {
                    Toast.makeText(activity, R.string.STR_MissingUNandPW, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.STR_MissingUsername, Toast.LENGTH_SHORT).show()
                }
                return false
            }
            if (inputPassword.isEmpty()) {
                Toast.makeText(activity, R.string.STR_MissingPassword, Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }
        // If either text field is missing from the layout, validation fails without any toast.
        return false
    }

    private fun showAccountPicker(message: String, title: String?, action: String?) {
        // The stored account list goes to the picker unchanged, so it may be null when the picker
        // was opened for a token or tariff reason with no accounts.
        val picker = ChooseAccountFragment.newInstance(title, message, action, accounts)
        picker.setListener(object : ChooseAccountFragment.ChooseAccountListener {
            override fun onAccountSelected(account: XwUser) {
                // Picking a stored account goes through onUsernameSubmitted with a null error code,
                // so an account with both tokens (master token and token) is forwarded to the
                // delegate rather than reported as an error. Any other account falls through to the
                // generic action error dialog.
                onUsernameSubmitted(account.email, account.getDescription(), account.getPhone(), null)
            }
        })
        // FRAGMENT_ADD places the picker above this fragment in view_container_master, so this
        // fragment stays underneath it.
        requireNavigator().navigate(picker, parentFragmentManager, R.id.view_container_master, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FragmentNavigator.FragmentTransactionType.FRAGMENT_ADD)
    }

    private fun showAccountSetup(email: String, password: String, mfaType: MfaType) {
        // The MFA screen gets the email, the password and the MFA type from onMfaRequired, and is
        // added on top in the same container as the picker.
        val fragment = MultiFactorFragment.newInstance(email, password, mfaType)
        requireNavigator().navigate(fragment, parentFragmentManager, R.id.view_container_master, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FragmentNavigator.FragmentTransactionType.FRAGMENT_ADD)
    }

    companion object {
        @kotlin.jvm.JvmField
        val TAG: String = SignInFragment::class.java.simpleName

        val REASON_KEY = "$TAG.login_reason"

        val ACCOUNT_LIST_KEY = "$TAG.account_list"

        @kotlin.jvm.JvmStatic
        fun newInstance(accounts: List<XwUser>?, reason: String?): SignInFragment {
            val fragment = SignInFragment()
            val args = Bundle()
            // An empty or null list is stored as null, so onCreate sees no accounts in both cases.
            args.putParcelableArrayList(ACCOUNT_LIST_KEY, if (!accounts.isNullOrEmpty()) accounts as ArrayList<XwUser> else null)
            args.putString(REASON_KEY, reason)
            fragment.arguments = args
            return fragment
        }
    }
}
