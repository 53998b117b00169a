/*
 * Shows users and team rooms in a dialog list and lets the user open the active account, add an
 * account, or swipe one away for removal. onCreateView caches the list and progress views, and
 * onViewCreated wires the adapter and swipe helper before calling refreshActiveAccount, which asks
 * the lazily built AccountManager to update the current account. Its listener rebuilds the rows,
 * and updateAccountList looks up the active account on a background thread before handing both to
 * the adapter. A swipe reaches onAccountMoved, which opens a confirmation dialog whose answer
 * either goes to the AvatarLoader or reloads the list.
 */
package app.accounts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import app.account.AuthCallback
import app.account.SyncListenerAdapter
import app.auth2.MainActivityBase
import app.auth2.SessionManager
import app.avatar.AvatarCallback
import app.avatar.AvatarCallbackAdapter
import app.avatar.AvatarLoader
import app.cache.TeamRoomTable
import app.dialog.ConfirmDialog
import app.recycler.SwipeDeleteCallback
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.IXwAccount
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.recycler.XwRecyclerView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountListFragment : BaseDialogFragment(), AccountAdapter.AccountActionListener {
    /**
     * Filled in onCreateView and stays null if inflation yields no view, so each use is
     * null-checked.
     */
    private var recyclerView: XwRecyclerView? = null
    private var progressBar: ProgressBar? = null
    private lateinit var recyclerAdapter: AccountAdapter
    private var itemTouchHelper: ItemTouchHelper? = null
    private var authenticationApi: AccountManager? = null
    private var accountApi: AvatarLoader? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.addItemDecoration(ListDividerDecoration(context))
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerAdapter = AccountAdapter(context, this)
        recyclerView?.adapter = recyclerAdapter
        if (recyclerView != null) {
            itemTouchHelper = ItemTouchHelper(object : SwipeDeleteCallback(context, recyclerView!!) {
                // The adapter reports a swipe as a move of the row (onAccountMoved), which asks before removing.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    recyclerAdapter.moveItem(viewHolder.absoluteAdapterPosition, viewHolder.absoluteAdapterPosition)
                }
            }).apply {
                attachToRecyclerView(recyclerView)
            }
        }
        // Runs after the adapter exists, because the list update that follows writes into
        // recyclerAdapter, which is lateinit.
        refreshActiveAccount()
    }

    override fun onPaddingChanged(actualPaddingSize: Int) {
        if (recyclerView == null) return
        // Apply horizontal padding to the RecyclerView.
        recyclerView!!.setPadding(actualPaddingSize, 0, actualPaddingSize, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.generic_fragment_list, container, false)
        if (view != null) {
            recyclerView = view.findViewById(R.id.recycler_view)
            progressBar = view.findViewById(R.id.progress_indicator)
        }
        return view
    }

    private val authenticationListener: AuthCallback = object : SyncListenerAdapter() {
        override fun onUserLoaded(user: XwUser, users: List<XwUser>, teamRooms: List<XwTeamRoom>, reLogin: Boolean) {
            if (!isAdded) return // Do not change UI_State of hidden fragments
            if (progressBar != null) progressBar!!.visibility = View.INVISIBLE
            // Regroup
            val allAccounts: MutableList<XwUser> = ArrayList(users)

            // Add delimiter UI_State teamRooms
            if (teamRooms.isNotEmpty()) {
                // The header is skipped when there are no team rooms; its id -2 makes the adapter
                // draw it as a section row.
                val header: XwUser = XwUser().apply {
                    setId(-2)
                    lastName = context.resources.getString(R.string.lblTeamRooms)
                }
                allAccounts.add(header)
            }
            allAccounts.addAll(teamRooms)

            // Add the entry for adding another account
            val lastItem: XwUser = XwUser().apply {
                // Id -4 makes the adapter draw this as a menu row, and onAccountSelected matches
                // the same id to start adding an account.
                setId(-4)
                lastName = context.resources.getString(R.string.actionAddAccount)
            }
            allAccounts.add(lastItem)
            // Order is users, then the optional header, then team rooms, then the add entry; two
            // users and one room give user, user, header (-2), room, add entry (-4), five rows.
            this@AccountListFragment.updateAccountList(allAccounts)
        }
    }

    private fun updateAccountList(accounts: List<XwUser>) {
        // Each call starts a new scope on the main thread; the team room lookup runs on the IO
        // dispatcher and its result is applied back on the main thread.
        CoroutineScope(Job() + Dispatchers.Main).launch {
            // Stops if no user is active; refreshActiveAccount returns early in that case, and a
            // callback arriving after logout can reach this line with no user.
            val currentUser: XwUser = SessionManager.getCurrentUser() ?: return@launch
            // Use the team room's user if the active account belongs to one
            val room: XwUser = withContext(Dispatchers.IO) {
                val database = SessionManager.getReadableDatabase()
                val roomTable: TeamRoomTable = TeamRoomTable()
                val account: XwTeamRoom? = roomTable.loadRoom(database, currentUser.id)
                account?.toUser() ?: currentUser
            }
            // This must come before updateItems, since binding and selection read the active
            // account from the adapter.
            recyclerAdapter.setActiveAccounts(currentUser, room)

            if (recyclerView != null) {
                recyclerAdapter.updateItems(accounts, recyclerView!!)
            }
        }
    }

    private val accountListener: AvatarCallback = object : AvatarCallbackAdapter() {
        override fun onAccountUpdated(account: IXwAccount?, jsonString: String?) {
            if (!isAdded) return // Do not change UI_State of hidden fragments
            // Update account list
            refreshActiveAccount()
        }
    }

    private fun obtainAccountApi(): AvatarLoader {
        // Built once per fragment; later calls reuse this instance, with the callback and the
        // timestamp from the first call.
        if (accountApi != null) return accountApi!!
        accountApi = AvatarLoader(context)
        accountApi!!.setCallback(accountListener)
        accountApi!!.setTimestamp(System.currentTimeMillis())
        return accountApi!!
    }

    private fun obtainAuthenticationApi(): AccountManager {
        // Same lazy pattern, with authenticationListener receiving the results.
        if (authenticationApi != null) return authenticationApi!!
        authenticationApi = AccountManager(context)
        authenticationApi!!.setListener(authenticationListener)
        authenticationApi!!.setTimestamp(System.currentTimeMillis())
        return authenticationApi!!
    }

    fun confirmRemoveAccount(account: IXwAccount) {
        val title: String = context.resources.getString(R.string.actionDelete)
        // The prompt puts the account's email into the localized format string using the default
        // locale.
        val message: String = String.format(
            Locale.getDefault(), context.resources.getString(R.string.msgRemoveAccountF),
            account.getEmail()
        )
        val ok: String = context.resources.getString(R.string.actionDelete)
        val no: String = context.resources.getString(R.string.actionCancel)
        val dialog: ConfirmDialog = ConfirmDialog(context, title, message, ok, no)
        // A yes hands the account to the AvatarLoader, whose callback later refreshes the list; a
        // no reloads the list at once through refreshActiveAccount.
        dialog.setListener { answer: Boolean ->
            if (answer) obtainAccountApi().loadAccountAvatar(account)
            else refreshActiveAccount()
        }
        dialog.attachTo(dialog, this)
        dialog.setOwnerActivity(requireActivity())
        dialog.show()
    }

    override fun onAccountSelected(account: IXwAccount?, position: Int, active: Boolean) {
        // Last item?
        if (null != account && account.getId().toInt() == -4) {
            val activity: FragmentActivity? = getActivity()
            if (activity is MainActivityBase)
                activity.onAccountListReceived(
                    null, "ADD_ACCOUNT"
                )
            return
        }
        val activity: FragmentActivity = requireActivity()
        // Without a current user the id falls back to 0; only a selected account whose id equals
        // the active user's opens search, and other accounts do nothing here.
        val accountId: Long = SessionManager.getCurrentUser()?.id ?: 0
        if (activity is MainActivityBase && null != account && account.getId() == accountId)
            activity.openSearchFragment(null)
    }

    fun refreshActiveAccount() {
        val activeAccount:XwUser? = SessionManager.getCurrentUser()
        // With no signed-in user nothing is requested and only the progress bar is hidden, so the
        // list stays as it was.
        if(null==activeAccount) {
            if(null!=progressBar)progressBar?.visibility = View.INVISIBLE
            return
        }
        val authenticationApi: AccountManager = this.obtainAuthenticationApi()
        // The current user's fields are passed as they stand, and results come back through
        // authenticationListener, registered in obtainAuthenticationApi.
        authenticationApi.updateAccount(
            false, activeAccount.id, activeAccount.lastSeen, activeAccount.phone, activeAccount.description
        )
    }

    override fun onAccountMoved(account: IXwAccount, fromPosition: Int, moveDir: Int) {
        // Both position arguments are ignored, so any reported move, including a swipe, just opens
        // the removal prompt.
        if (null != account) confirmRemoveAccount(account)
    }

    companion object {
        val TAG: String = AccountListFragment::class.java.getSimpleName()

        fun newInstance(isTablet: Boolean): AccountListFragment {
            val fragment: AccountListFragment = AccountListFragment()
            val arguments: Bundle = Bundle()
            // Stored in the arguments bundle so the flag survives fragment recreation, which a
            // constructor argument would not.
            arguments.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet)
            fragment.setArguments(arguments)
            return fragment
        }
    }
}
