/*
 * Hosts the account list as a child screen under its own toolbar, in a dialog-style fragment with
 * back and swipe dismissal turned off. onCreateView inflates the frame and keeps the toolbar;
 * onViewCreated then sets up its back arrow and title and places the list fragment into the child
 * container, so the toolbar must be found before that step.
 */
package accounts

import app.accounts.ui.AccountListFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.melrolix.directbox.R
import app.ui2.BaseDialogFragment

class AccountsFragment : BaseDialogFragment() {

    /**
     * Null until onCreateView finds a toolbar in the inflated frame; every later use goes through
     * a null check.
     */
    private var toolbar: Toolbar? = null

    override fun getToolbarView(): View? = toolbar

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        return true
    }

    override fun allowsBackNavigation(): Boolean = false

    override fun allowsSwipeDismiss(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_frame, container, false)
        if (view != null) {
            toolbar = view.findViewById(R.id.toolbar)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because the toolbar is only assigned once the view
        // is inflated.
        toolbar?.let { onCreateToolbarMenu(it) }
        toolbar?.setTitle(R.string.lblAccounts)
        val fragment = AccountListFragment.newInstance(isTablet)
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_child_container, fragment, fragment.javaClass.name)
            .commit()
    }

    override fun isPermissionFlowActive(): Boolean = true

    companion object {
        @JvmStatic
        fun newInstance(isTablet: Boolean): AccountsFragment {
            val args: Bundle = Bundle().apply {
                putBoolean(ARG_IS_TABLET, isTablet)
            }
            val fragment: AccountsFragment = AccountsFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
