/*
 * Collects a one-time password for a second-factor login and sends it through the authentication
 * API, together with the username and MFA token. newInstance stores the username, token and MFA
 * type in the fragment arguments, and onCreate reads them back; the host context becomes the
 * AuthDelegate if it implements that interface. A login can start from the confirm button, the
 * keyboard Done action, or automatically once the field holds six characters, and all three paths
 * pass validateOtpInput before submitLogin. The outcome returns through onUsernameSubmitted, which
 * either passes the tokens to the delegate or turns the error code into a message, a field shake
 * or a dialog.
 */
package app.passwordreset

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.auth.XwMfaCredentials
import app.auth.MfaType
import app.auth2.AuthActivity
import app.auth2.SessionManager
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.view.XwOtpEditText
import java.util.Locale

/**
 * A [Fragment] subclass that captures a one-time password (OTP) and
 * attempts to complete an authenticated session on your behalf.
 */
class MultiFactorFragment : BaseAuthFragment() {

    /**
     * Set in onCreate from the arguments. A missing value becomes an empty string, and a missing
     * or unreadable type becomes MfaType.UNKNOWN.
     */
    lateinit var username: String
    lateinit var mfaToken: String
    lateinit var mfaType: MfaType

    private var otpField: XwOtpEditText? = null
    private var confirmButton: Button? = null
    private var resetButton: Button? = null

    /**
     * Stays null when the host context does not implement AuthDelegate.
     */
    private var delegate: AuthDelegate? = null

    /**
     * A single watcher instance lets refreshListeners remove it before adding it again, so
     * repeated refreshes never stack up duplicate watchers.
     */
    private val otpWatcher = OtpTextWatcher()
    private val editorActionListener = android.widget.TextView.OnEditorActionListener { v, a, e ->
        onEditorAction(v, a, e)
    }

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener { goBack(it) }
        return true
    }

    override fun getToolbarView(): View? {
        return toolbar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        username = arguments?.getString(KEY_USERNAME) ?: ""
        mfaToken = arguments?.getString(KEY_MFA_TOKEN) ?: ""
        // From Android 13 (API 33) the typed getSerializable overload is used. Older versions use
        // the untyped call with a safe cast, so a wrong type also falls back to UNKNOWN.
        mfaType = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable(KEY_MFA_TYPE, MfaType::class.java) ?: MfaType.UNKNOWN
        } else {
            @Suppress("DEPRECATION")
            (arguments?.getSerializable(KEY_MFA_TYPE) as? MfaType) ?: MfaType.UNKNOWN
        }
        (context as? AuthDelegate)?.also { delegate = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.auth_fragment_multi_factor, container, false)?.also {
            toolbar = it.findViewById(R.id.toolbar)
            subtitleView = it.findViewById(R.id.lbl_title)
            otpField = it.findViewById(R.id.tfd_otp)
            confirmButton = it.findViewById(R.id.btn_confirm_otp)
            resetButton = it.findViewById(R.id.btn_reset_mfa)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = context.resources.getString(R.string.actionMfa)
        subtitleView?.also { it.text = title }
        toolbar?.also(::onCreateToolbarMenu)
        confirmButton?.setOnClickListener { onConfirmClick(it) }
        resetButton?.setOnClickListener { onResetClick(it) }
        refreshListeners()
    }

    override fun refreshToolbar() {
        super.refreshToolbar()
        // Listeners are attached again each time the fragment is back on top after a screen above
        // it was closed (the activity refreshes the new top fragment).
        refreshListeners()
    }

    fun onTokenError(unsynced: Boolean, errorCode: String?) {
        dismissMessage()
        // Error codes are compared case-insensitively. Only E_INVALID_TOKEN and E_UNKNOWN_ERROR
        // send the user back to the delegate's auth prompt.
        if ((errorCode != null && errorCode.equals("E_INVALID_TOKEN", true))
            || (errorCode != null && errorCode.equals("E_UNKNOWN_ERROR", true))) {
            delegate?.onAuthPrompt(username, errorCode)
        }
    }

    override fun onUsernameSubmitted(username: String, authToken: String?, refreshToken: String?, errorCode: String?) {
        if (!isAdded) return
        // Success requires no error code and non-empty auth and refresh tokens. When the delegate
        // is null, this first branch is taken whatever the error code is, so nothing is shown.
        if ((errorCode == null && !refreshToken.isNullOrEmpty() && !authToken.isNullOrEmpty()) || delegate == null) {
            if (delegate != null) {
                dismissMessage()
                delegate?.finishWithAccount(username, authToken ?: "", refreshToken ?: "")
            }
        } else {
            // These generic labels stay in place for any code that no branch below matches,
            // including a null code that arrives with missing tokens.
            var lblHint = context.resources.getString(com.melrolix.directbox.R.string.lblActionError)
            var lblTitle = context.resources.getString(com.melrolix.directbox.R.string.lblHint)
            // The code-rejected and token-rejected branches both clear and shake the field, but
            // they use different hints. For example, "e_invalid_code" gets the MFA hint, while
            // "E_UNKNOWN_ERROR" gets the over-quota hint.
            when {
                ((errorCode != null && errorCode.equals("E_LOGIN_DENIED", true))
                        || (errorCode != null && errorCode.equals("E_EMPTY_CODE", true))
                        || (errorCode != null && errorCode.equals("E_INVALID_CODE", true))) -> {
                    otpField?.also { view ->
                        view.setText(null)
                        shake(view, context.resources.getDimension(R.dimen.largerElementSpacing))
                    }
                    lblTitle = context.resources.getString(R.string.lblLoginFailed)
                    lblHint = context.resources.getString(R.string.lblLoginFailedHintMfa)
                }
                ((errorCode != null && errorCode.equals("E_INVALID_TOKEN", true))
                        || (errorCode != null && errorCode.equals("E_UNKNOWN_ERROR", true))) -> {
                    otpField?.also { view ->
                        view.setText(null)
                        shake(view, context.resources.getDimension(R.dimen.largerElementSpacing))
                    }
                    lblTitle = context.resources.getString(R.string.lblLoginFailed)
                    lblHint = context.resources.getString(R.string.lblLoginFailedHintMfaOverquota)
                }
                (errorCode != null && errorCode.equals("E_ACCOUNT_IN_QUARANTINE", true)) -> {
                    lblTitle = context.resources.getString(R.string.lblLoginFailed)
                    lblHint = context.resources.getString(R.string.lblLoginFailedHintQuarantine)
                }
                (errorCode != null && errorCode.equals("E_USER_DETAILS", true)) -> {
                    lblHint = context.resources.getString(R.string.lblLoginFailedUserData)
                }
                (errorCode != null && errorCode.equals("E_TEAM_LIST", true)) -> {
                    lblHint = context.resources.getString(R.string.lblLoginFailedTeams)
                }
                (errorCode != null && errorCode.equals("E_NETWORK_ERROR", true)) -> {
                    // The error code itself is formatted into the localized network hint.
                    lblHint = String.format(
                        Locale.getDefault(), context.resources.getString(com.melrolix.directbox.R.string.lblNetworkHintF), errorCode)
                }
            }
            // Locked and limit codes skip the message dialog and go to the activity's error
            // dialog. No branch above matches them, so the labels prepared for them are not used.
            if ((errorCode != null && errorCode.equals("E_ACCESS_LOCKED", true)
                        || (errorCode != null && errorCode.equals("E_ACCESS_LIMIT", true)))) {
                dismissMessage()
                (context as? AuthActivity)?.showErrorDialog(errorCode)
            } else {
                messageDialog?.let { it.showResult(it, lblTitle, null, lblHint, errorCode) }

            }
            // Every failure, null code included, is reported to the delegate after the user-facing
            // message.
            delegate?.onAuthActionReceived(username, errorCode)
        }
    }

    private fun goBack(view: View) = requireActivity().onBackPressed()

    private fun onConfirmClick(view: View) {
        if (validateOtpInput()) {
            submitLogin(mfaToken, otpField?.text.toString())
        }
    }

    /**
     * The reset request travels through the same delegate callback as errors, as the pseudo-code
     * "ACTION_RESET_MFA".
     */
    private fun onResetClick(view: View) {
        hideKeyboard()
        delegate?.onAuthActionReceived(username, "ACTION_RESET_MFA")
    }

    private fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // The method returns true only for Done, so the event is consumed. Other IME actions
        // return false and keep their default handling.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (validateOtpInput()) {
                submitLogin(mfaToken, otpField?.text.toString())
            }
            true
        } else {
            false
        }
    }

    private fun submitLogin(mfaToken: String?, otp: String?) {
        try {
            // An empty token or OTP jumps straight to the catch block, which shows the
            // login-failed toast.
            if (mfaToken.isNullOrEmpty() || otp.isNullOrEmpty()) throw Exception()
            // The current user is cleared before the new login is sent.
            SessionManager.setCurrentUser(null)
            // The trim removes spaces and all control characters (everything at or below U+0020)
            // from both ends.
            val token = otp.trim { it <= ' ' }
            getAuthenticationApi().loginWithToken(XwMfaCredentials(username = username, mfaToken = mfaToken, otp = token, type = mfaType))
            showMessage(context.resources.getString(com.melrolix.directbox.R.string.actionLogin))
        } catch (e : Exception) {
            Toast.makeText(context, R.string.lblLoginFailed, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    private fun refreshListeners() {
        otpField?.also {
            it.setOnEditorActionListener(editorActionListener)
            it.removeTextChangedListener(otpWatcher)
            it.addTextChangedListener(otpWatcher)
            // Focus and the soft keyboard wait 300 ms, which gives the view time to be attached
            // and laid out.
            it.postDelayed(
                {
                    it.requestFocus()
                    showKeyboard(it)
                },
                300
            )
        }
    }

    private inner class OtpTextWatcher : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The length test uses the untrimmed text, but validateOtpInput trims it. For example,
            // "12345 " passes the first check, then fails validation with a shake and a toast.
            // Because this runs on every change, a seventh character submits the login again.
            val otp = otpField?.text.toString()
            if (otp.length >= 6 && validateOtpInput()) {
                submitLogin(mfaToken, otp)
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    private fun shake(
        view: View,
        shakeDistance: Float,
        cycles: Int = 3,
        shakeFraction: Float? = null,
        durationMs: Long = 1000,
        interpolator: Interpolator = AccelerateDecelerateInterpolator()
    ) {
        // With the default three cycles the fraction is 1/4. The amplitudes are then 1, 0.75 and
        // 0.5 times the distance, giving 13 keyframes (0, -d, 0, d, 0, -0.75d, …, 0.5d, 0) spread
        // over 1000 ms.
        val fraction = shakeFraction ?: (1f / (cycles + 1))
        val values = ArrayList<Float>()
        for (index in 0 until cycles) {
            values.add(0f)
            val remainingFactor = 1 - index * fraction
            values.add(-shakeDistance * remainingFactor)
            values.add(0f)
            values.add(remainingFactor * shakeDistance)
        }
        // The final zero brings the view back to its resting translation once the animation ends.
        values.add(0f)
        val floatValues = values.toFloatArray()
        val animator = ValueAnimator.ofFloat(*floatValues)
        animator.addUpdateListener {
            view.translationX = it.animatedValue as Float
        }
        animator.interpolator = interpolator
        animator.duration = durationMs
        animator.start()
    }

    /**
     * @return true when an MFA token is present and the OTP has at least 6 characters
     */
    private fun validateOtpInput(): Boolean {
        // The token is checked first, and a missing token produces only a toast. A code shorter
        // than six characters after trimming gets both a shake and a toast.
        val otp = otpField?.text.toString().trim { it <= ' ' }
        if (mfaToken.isEmpty()) {
            Toast.makeText(activity, R.string.lblInvalidOtpToken, Toast.LENGTH_SHORT).show()
            return false
        } else if (otp.length < 6) {
            otpField?.also { shake(it, context.resources.getDimension(R.dimen.largerElementSpacing)) }
            Toast.makeText(activity, R.string.lblInvalidOtp, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    companion object {
        private val TAG = MultiFactorFragment::class.java.simpleName
        /**
         * The keys are prefixed with the class's simple name, which keeps them distinct from keys
         * other components put in the same bundle.
         */
        private val KEY_USERNAME = "$TAG.username"
        private val KEY_MFA_TOKEN = "$TAG.mfa_token"
        private val KEY_MFA_TYPE = "$TAG.mfa_type"

        /**
         * Returns a new instance of this [Fragment] with the username,
         * MFA token and MFA type stored in its arguments.
         *
         * @param username The username to log in with
         * @param otpToken The MFA token the OTP is submitted with
         * @param type The kind of second factor
         *
         * @return A new instance of fragment [MultiFactorFragment].
         */
        fun newInstance(username: String, otpToken: String, type: MfaType) =
            MultiFactorFragment().apply {
                // Keeping the values in the arguments bundle means onCreate can read them again
                // when the system recreates the fragment.
                arguments = Bundle().apply {
                    putString(KEY_USERNAME, username)
                    putString(KEY_MFA_TOKEN, otpToken)
                    putSerializable(KEY_MFA_TYPE, type)
                }
            }
    }
}
