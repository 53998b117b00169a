/*
 * Drives a two-step password reset screen: the user first enters an email address on one card,
 * then answers a security question on a second card. The confirm buttons and the keyboard Done
 * action all lead to onConfirmClick, which picks the step by which card is visible, hides that
 * card, shows the progress bar and calls the authentication API. Replies come back through
 * onPairResult after requestStatus and through onTokenReceived after verifyAnswer. Each reply
 * hides the progress bar and then shows the next card, returns to the email card or shows a toast.
 * Views are looked up in onCreateView, before onViewCreated uses them, and email is seeded from
 * the arguments in onCreate.
 */
package app.passwordreset

import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputLayout
import com.melrolix.directbox.R

class PasswordResetFragment : BaseAuthFragment() {
    // Received together with the security question and sent back with the answer.
    private var pendingPair: Pair<*, *>? = null
    private var answerCard: ViewGroup? = null
    private var answerLayout: TextInputLayout? = null
    private var emailCard: ViewGroup? = null
    /**
     * Starts as the username argument, or "" if there is none, and is replaced by each address
     * sent in submitSecurityAnswer's sibling submitEmailAddress; it is later passed as userName to
     * verifyAnswer.
     */
    private var email: String? = null
    private var emailLayout: TextInputLayout? = null

    override fun getToolbarView(): View? {
        return toolbar
    }

    /**
     * A non-null result shows the answer card again with the question text already in its label,
     * so the user can answer again. A null result counts as success: a toast is shown and back
     * navigation closes the screen.
     */
    override fun onTokenReceived(result: String?) {
        hideProgress()
        if (result != null) {
            answerCard?.let { card ->
                showSecurityQuestion(card, true, card.findViewById<TextView>(R.id.lbl_question)?.text?.toString())
            }
            hideKeyboard()
            return
        }
        Toast.makeText(
            this@PasswordResetFragment.context,
            this@PasswordResetFragment.context.resources.getString(R.string.STR_ResetPasswordSucceeded),
            Toast.LENGTH_LONG
        ).show()
        requireActivity().onBackPressed()
    }

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean
    {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        return true
    }

    /**
     * Any non-null errorCode first brings back the email card, and the code then picks the toast,
     * matched ignoring case. For example, "e_invalid_provider" gives the email card plus the
     * ResetPW notification. Only when there is no error is the pair kept and the question shown,
     * with focus and the keyboard on the answer field.
     */
    override fun onPairResult(pair: Pair<Int, String>?, question: String?, errorCode: String?) {
        hideProgress()
        if (errorCode != null) {
            emailCard?.let { showEmailCard(it, true) }
            hideKeyboard()
        }
        if (errorCode != null && errorCode.equals("E_NO_SECURITYQUESTION", ignoreCase = true)) {
            Toast.makeText(
                this@PasswordResetFragment.context,
                this@PasswordResetFragment.context.resources.getString(R.string.STR_NoSecurityQuestion),
                Toast.LENGTH_LONG
            ).show()
        } else if (errorCode != null && errorCode.equals(
                "E_NO_ALTERNATIVE_EMAILADDRESS",
                ignoreCase = true
            )
        ) {
            Toast.makeText(
                this@PasswordResetFragment.context,
                this@PasswordResetFragment.context.resources.getString(R.string.STR_NoAlternativeEmailAddress),
                Toast.LENGTH_LONG
            ).show()
        } else if (errorCode != null && errorCode.equals("E_INVALID_PROVIDER", ignoreCase = true)) {
            Toast.makeText(
                this@PasswordResetFragment.context,
                this@PasswordResetFragment.context.resources.getString(R.string.STR_ResetPW_notification),
                Toast.LENGTH_LONG
            ).show()
        } else if (errorCode == null) {
            // Kept so that onConfirmClick can send it back to verifyAnswer with the answer.
            this.pendingPair = pair
            answerCard?.let { card ->
                showSecurityQuestion(card, true, question)
                answerLayout?.let { layout ->
                    layout.requestFocus()
                    showKeyboard(layout)
                }
            }
        } else {
            Toast.makeText(
                this@PasswordResetFragment.context,
                this@PasswordResetFragment.context.resources.getString(R.string.lblActionError),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun onNavigationClick(v: View)
    {
        requireActivity().onBackPressed()
    }

    /**
     * Hiding only changes visibility. The listeners and the question label are set only when the
     * card is shown, and the label is overwritten even when question is null.
     */
    fun showSecurityQuestion(card: ViewGroup, visible: Boolean, question: String? = null) {
        card.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            this.answerLayout?.editText?.setOnEditorActionListener(this.editorActionListener)
            card.findViewById<TextView>(R.id.lbl_question)?.text = question
            card.findViewById<Button>(R.id.btn_confirm_answer)?.setOnClickListener {onAnswerConfirmClick(it)}
        }
    }

    private fun onAnswerConfirmClick(v: View)
    {
        onConfirmClick()
    }

    /**
     * Showing the card fills the field from email, so after an error the last address sent appears
     * again. The autofill hint is set only on API 26 and up, where setAutofillHints exists.
     */
    fun showEmailCard(card: ViewGroup, visible: Boolean) {
        card.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            this.emailLayout?.editText?.setText(this.email)
            if (Build.VERSION.SDK_INT >= 26) {
                this.emailLayout?.editText?.setAutofillHints("emailAddress")
            }
            this.emailLayout?.editText?.setOnEditorActionListener(this.editorActionListener)
            card.findViewById<Button>(R.id.btn_confirm_email)?.setOnClickListener {onEmailConfirmClick(it)}
        }
    }

    private fun onEmailConfirmClick(v: View)
    {
        onConfirmClick()
    }

    fun submitSecurityAnswer(pair: Pair<*, *>?, userName: String) {
        var answer: CharSequence? = null
        hideKeyboard()
        // also stores the field text in answer while it is compared. Null or empty text gives a
        // toast and puts focus back on the field, and verifyAnswer is not called.
        if (answerLayout?.editText?.text.also { answer = it } == null || answer!!.length == 0) {
            Toast.makeText(
                this@PasswordResetFragment.context,
                R.string.STR_MissingResetAnswer,
                Toast.LENGTH_LONG
            ).show()
            this.answerLayout?.let {
                it.requestFocus()
                showKeyboard(it)
            }
            return
        }
        showProgress()
        getAuthenticationApi().verifyAnswer(pair, userName, answer.toString())
    }

    fun submitEmailAddress() {
        var address: CharSequence? = null
        hideKeyboard()
        if (emailLayout?.editText?.text.also { address = it } == null || address!!.length == 0) {
            Toast.makeText(
                this@PasswordResetFragment.context,
                R.string.STR_MissingResetAddress,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        showProgress()
        // email is updated after the request is made, so a later showEmailCard or verifyAnswer
        // uses the address just sent.
        val _address = address.toString()
        getAuthenticationApi().requestStatus(_address)
        this.email = _address
    }

    private fun showProgress() {
        // The bar is looked up on every call; nothing happens if the fragment has no view yet.
        val progressBar = view?.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        val progressBar = view?.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = context.resources.getString(R.string.actionResetPassword)
        val lbl = subtitleView
        lbl?.text = title
        toolbar?.let(::onCreateToolbarMenu)
        // Starting state: the email card is shown, the answer card is hidden and the progress bar
        // is hidden.
        emailCard?.let { showEmailCard(it, true) }
        answerCard?.let { showSecurityQuestion(it, false) }
        hideProgress()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.auth_fragment_password, container, false)
        if (view != null) {
            toolbar = view.findViewById(R.id.toolbar)
            subtitleView = view.findViewById(R.id.lbl_title)

            emailCard = view.findViewById(R.id.card_email)
            emailLayout = view.findViewById(R.id.tfd_username)

            answerCard = view.findViewById(R.id.card_answer)
            answerLayout = view.findViewById(R.id.tfd_answer)
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "" default means email is not null after onCreate, so the answer step in
        // onConfirmClick is not skipped.
        email = arguments?.getString(USERNAME_ARG_KEY) ?: ""
    }

    /**
     * The step is chosen by which card is visible, and the email card is checked first. An empty
     * email field gives a toast and nothing is sent. In the answer step the card is hidden only
     * for non-empty input, but submitSecurityAnswer is called either way and does its own empty
     * check.
     */
    fun onConfirmClick() {
        if (emailCard != null && emailCard!!.visibility == View.VISIBLE) {
            if (emailLayout?.editText?.text.isNullOrEmpty()) {
                Toast.makeText(
                    this@PasswordResetFragment.context,
                    this@PasswordResetFragment.context.resources.getString(R.string.STR_ResetPW_notification),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                showEmailCard(emailCard!!, false)
                showProgress()
                submitEmailAddress()
            }
        } else if (answerCard != null && answerCard!!.visibility == View.VISIBLE) {
            if (!answerLayout?.editText?.text.isNullOrEmpty()) {
                showSecurityQuestion(answerCard!!, false)
                showProgress()
            }
            email?.let { submitSecurityAnswer(this.pendingPair, it) }
        }
    }

    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action is handled. Other actions return false so the keyboard keeps its
        // default behaviour.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false
        }
        return onConfirmClick(v)
    }

    private fun onConfirmClick(v: TextView?): Boolean {
        onConfirmClick()
        return true
    }

    /**
     * One listener instance is shared by the email and answer fields.
     */
    private val editorActionListener =
        TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            onEditorAction(v, actionId, event)
        }

    companion object {
        private val CLASS_NAME: String = PasswordResetFragment::class.java.simpleName
        /**
         * The key is the class's simple name followed by ".username", for example
         * "PasswordResetFragment.username".
         */
        val USERNAME_ARG_KEY: String = CLASS_NAME.plus(".username")

        @JvmStatic
        fun newInstance(username: String): PasswordResetFragment {
            val bundle = Bundle()
            val fragment = PasswordResetFragment()
            bundle.putString(USERNAME_ARG_KEY, username)
            fragment.arguments = bundle
            return fragment
        }
    }
}
