/*
 * Shows a dialog that lists accounts to pick from, with a title, an HTML message and one dismiss
 * button. newInstance packs the title, message, button label and accounts into the arguments
 * Bundle. onCreate reads them back into fields, onCreateView inflates the layout and keeps the
 * recycler, and onViewCreated fills the views and binds the list. A row tap reaches onAccountClick
 * through AccountListAdapter, which tells the optional listener and then presses back. The message
 * HTML is rendered asynchronously and loaded into the web view through a posted call.
 */
package app.accountchooser

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.HtmlWebViewClient
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.recycler.XwRecyclerView
import de.almelor.project.android.xworks.view.XwWebView

class ChooseAccountFragment: BaseDialogFragment(),
    AccountListAdapter.AccountClickListener {

    companion object {

        private val TAG = ChooseAccountFragment::class.java.simpleName

        /**
         * The keys are prefixed with the class's simple name, giving names like
         * "ChooseAccountFragment.account_list", so they stay apart from other entries in the
         * Bundle.
         */
        private val ACCOUNTS_ARG_KEY = "$TAG.account_list"

        private val TITLE_ARG_KEY = "$TAG.title"

        private val MESSAGE_ARG_KEY = "$TAG.message"

        private val ACTION_ARG_KEY = "$TAG.action"

        fun newInstance(
            title: String?,
            message: String,
            action: String?,
            accounts: List<XwUser?>?
        ): ChooseAccountFragment {
            val fragment = ChooseAccountFragment()
            val args = Bundle()
            args.putString(getTitleKey(), title)
            args.putString(getMessageKey(), message)
            args.putString(getActionKey(), action)
            // The cast needs the list to be an ArrayList at runtime, and any other List type
            // throws here. A null list is stored as null.
            args.putParcelableArrayList(getAccountsKey(), accounts as ArrayList<out Parcelable>?)
            fragment.arguments = args
            return fragment
        }

        fun getAccountsKey(): String {
            return ACCOUNTS_ARG_KEY
        }

        fun getTitleKey(): String {
            return TITLE_ARG_KEY
        }

        fun getActionKey(): String {
            return ACTION_ARG_KEY
        }

        fun getMessageKey(): String {
            return MESSAGE_ARG_KEY
        }

        /**
         * The button simply triggers the activity's back handling, just as a completed selection
         * does.
         */
        private fun onNegativeClicked(
            fragment: ChooseAccountFragment,
            v: View
        ) {
            fragment.requireActivity().onBackPressed()
        }

    }

    /**
     * The field is nullable because it is only set once onCreateView has inflated the layout.
     */
    private var recyclerView: XwRecyclerView? = null

    private lateinit var recyclerAdapter: AccountListAdapter

    private var listener: ChooseAccountListener? = null

    /**
     * Entries may be null, matching the List<XwUser?> that newInstance accepts.
     */
    private var accounts: List<XwUser?>? = null

    private var title: String? = null

    private var message: String? = null

    private var actionText: String? = null

    interface ChooseAccountListener {

        fun onAccountSelected(
            user: XwUser
        )

    }

    override fun onAccountClick(
        user: XwUser,
        position: Int
    ) {
        // The listener hears first, while the fragment is still attached. With no listener set,
        // the choice is dropped and the dialog still closes.
        listener?.onAccountSelected(user)
        requireActivity().onBackPressed()
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    fun setListener(
        v: ChooseAccountListener?
    ) {
        listener = v
    }

    override fun isPermissionFlowActive(): Boolean {
        return true
    }

    override fun onPaddingChanged(padding: Int) {
        // The method may run before the view exists. In that case there is nothing to pad, and it
        // returns.
        val view = view ?: return

        view.findViewById<LinearLayout>(R.id.content_layout).apply {
            // The padding is applied as start and end margins, which needs content_layout's parent
            // to use FrameLayout params; any other type makes the cast throw.
            val params = (layoutParams as FrameLayout.LayoutParams).apply {
                setMarginStart(padding)
                setMarginEnd(padding)
            }
            // Assigning layoutParams back, rather than only editing them in place, makes the view
            // request a new layout so the margins take effect.
            layoutParams = params
        }
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            title = getString(getTitleKey())
            message = getString(getMessageKey())
            actionText = getString(getActionKey())
            // From API 33 the typed overload is used, and older versions fall back to the untyped
            // one. A missing key leaves accounts null.
            accounts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelableArrayList(getAccountsKey(), XwUser::class.java)
            } else {
                getParcelableArrayList(getAccountsKey())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(
                R.layout.auth_fragment_choose_account,
                container,
                false
            )?.let { view ->
                recyclerView = view.findViewById(R.id.recycler_view)
                view
            }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.lbl_title)?.setText(title)
        view.findViewById<XwWebView>(R.id.lbl_message)?.apply {
            val htmlLoaderCallback = HtmlLoaderCallback()
            val webViewClient = HtmlWebViewClient(context, htmlLoaderCallback)
            setWebViewClient(webViewClient)
            settings.setSupportZoom(false)
            // A null message renders as an empty string, not an error.
            webViewClient.renderHtmlAsync(this, message ?: "")
        }
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.HORIZONTAL
            )
        )
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The fragment itself is the click delegate, so row taps arrive at onAccountClick.
        recyclerAdapter = AccountListAdapter(context, this)

        recyclerView?.let {
            it.adapter = recyclerAdapter
            // A null account list becomes an empty one, so the adapter still gets bound.
            recyclerAdapter.updateItems(accounts ?: arrayListOf(), it)
        }
        view.findViewById<Button>(R.id.btn_negative)?.let { button ->
            button.text = actionText
            button.setOnClickListener { v -> onNegativeClicked(this, v) }
        }
    }

    class HtmlLoaderCallback : HtmlWebViewClient.HtmlLoadListener {

        companion object {

            private fun loadHtml(
                view: WebView,
                html: String
            ) {
                // The HTML goes in as raw data with the text/html MIME type and a UTF-8 encoding
                // label.
                view.loadData(html, "text/html", "UTF-8")
            }
        }

        override fun onPageLoaded(
            view: WebView,
            loading: Boolean
        ) {
            // NOOP
        }

        override fun onHtmlReady(
            view: WebView,
            html: String
        ) {
            // Posting to the view runs loadData on the view's UI thread, whichever thread delivers
            // the rendered HTML.
            view.post {
                loadHtml(view, html)
            }
        }
    }
}
