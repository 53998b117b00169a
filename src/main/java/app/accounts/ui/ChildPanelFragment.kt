/*
 * Shows the signed-in user's accounts and team rooms as one list and passes on the one the user
 * picks. onViewCreated sets up the list and its adapter, then loadAccounts asks a lazily created
 * AccountManager to refresh the account. Its callback builds the rows, and updateAccounts hands
 * them to the adapter along with the main and active accounts. Picking a row toggles the indicator
 * and the right drawer before the listener hears of the account.
 */
package app.accounts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.AccountManager
import app.account.AuthCallback
import app.account.SyncListenerAdapter
import app.auth2.MainActivityBase
import app.auth2.SessionManager
import app.cache.TeamRoomTable
import app.modules.MainNavigationHost
import app.ui2.AccountListener
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.IXwAccount
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.recycler.XwRecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The account panel of the right drawer (MainNavigationHost): the user's accounts and team rooms;
 * picking one closes the panel and the drawer and hands the account to the host.
 */
class ChildPanelFragment : BaseDialogFragment(), AccountAdapter.AccountActionListener {

	var recyclerView: XwRecyclerView? = null
	var progressBar: ProgressBar? = null
	lateinit var adapter: AccountAdapter

	private var authenticationApi: AccountManager? = null

	/**
	 * Row order: the accounts, then a header row with id -2 only when team rooms exist, then the
	 * team rooms, and always a last menu row with id -3; for example, 2 accounts and 1 room give 5
	 * rows.
	 */
	val accountsCallback: AuthCallback = object : SyncListenerAdapter() {
		override fun onUserLoaded(user: XwUser, accounts: List<XwUser>, teamRooms: List<XwTeamRoom>, isComplete: Boolean) {
			// A result can arrive after the fragment was removed, when its resources can no longer
			// be read.
			if (!isAdded) return
			// Progress stays visible for partial results and is hidden only on the complete one.
			if (isComplete) {
				progressBar?.visibility = View.INVISIBLE
			}
			val items = ArrayList(accounts)
			if (teamRooms.isNotEmpty()) {
				val rscValue = context.resources.getString(R.string.lblTeamRooms)
				items.add(XwUser().apply {
					id = -2L // id=-2=section header
					lastName = rscValue
				})
			}
			items.addAll(teamRooms)
			items.add(XwUser().apply {
				id = -3L//id=-3=menu
				lastName = resources.getString(R.string.actionAdminAccounts)
			})
			updateAccounts(items)
		}
	}

	override fun isEmbedded(): Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (context is AccountListener) {
			listener = context as AccountListener
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.generic_fragment_list, container, false)?.also { view ->
			recyclerView = view.findViewById(R.id.recycler_view)
			progressBar = view.findViewById(R.id.progress_indicator)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		recyclerView?.itemAnimator = DefaultItemAnimator()
		recyclerView?.addItemDecoration(ListDividerDecoration(context))
		recyclerView?.layoutManager = LinearLayoutManager(context)

		adapter = AccountAdapter(context, this)
		recyclerView?.adapter = adapter

		// Runs only after the adapter is assigned, since the callback's updateAccounts uses the
		// lateinit adapter.
		loadAccounts()
	}

	override fun onAccountMoved(account: IXwAccount, toPosition: Int, fromPosition: Int) {
	}

	/**
	 * The indicator and drawer are toggled on every selection; the listener is told only for a
	 * non-null account.
	 */
	override fun onAccountSelected(account: IXwAccount?, position: Int, animate: Boolean) {
		(parentFragment as? MainNavigationHost)?.toggleIndicator()
		(context as MainActivityBase).toggleRightDrawer(true)
		if (account != null) {
			listener?.onAccountChanged(account, animate)
		}
	}

	fun updateAccounts(accounts: List<IXwAccount>) {
		CoroutineScope(SupervisorJob().plus(Dispatchers.Main)).launch {
			// Stops if no user is signed in: a load started before a logout can still deliver
			// its result afterwards.
			val mainAccount = SessionManager.getCurrentUser() ?: return@launch
			// The active account is the team room stored under the main user's id, turned into a
			// user, or the main user itself when no room is stored; the database read runs on the
			// IO dispatcher.
			val activeAccount = fetchTeamRoomUser(mainAccount)
			adapter.setActiveAccounts(mainAccount, activeAccount)
			recyclerView?.also {
				adapter.updateItems(accounts, it)
			}
		}
	}

	suspend fun fetchTeamRoomUser(account: XwUser): XwUser {
		return withContext(Dispatchers.IO) {
			TeamRoomTable()
				.loadRoom(SessionManager.getWritableDatabase(), account.id)?.toUser() ?: account
		}
	}

	/**
	 * Created on first use and reused afterwards, so the listener and timestamp are set only once.
	 */
	private fun getAuthenticationApi(): AccountManager {
		return authenticationApi ?: AccountManager(context).also { api ->
			authenticationApi = api
			api.setListener(accountsCallback)
			api.timestamp = System.currentTimeMillis()
		}
	}

	private fun loadAccounts() {
		val user = SessionManager.getCurrentUser()
		if (user == null) {
			progressBar?.visibility = View.INVISIBLE
		} else {
			// phone and description carry the session token and master token, as
			// NotificationSettingsFragment.switchAccount stores them.
			getAuthenticationApi().updateAccount(true, user.id, user.lastSeen, user.phone, user.description)
		}
	}

	companion object {
		val TAG: String = ChildPanelFragment::class.java.simpleName

		@JvmStatic
		fun newInstance() = ChildPanelFragment()
	}
}
