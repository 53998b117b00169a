/*
 * Feeds a selectable RecyclerView list of accounts. Pseudo accounts with negative ids become
 * section headers or menu rows, and every other item is an account row. The owner must call
 * setActiveAccounts before rows are bound or checked for selection, because both read the active
 * account. Both bind callbacks go into bindItem, which hands the item to an AccountViewHolder
 * whose layout onCreateViewHolder picks by view type.
 */
package app.accounts.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.recycler.SelectableListAdapter
import app.recycler.StatefulViewHolder
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.IXwAccount
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom
import de.almelor.project.android.xworks.components.authentication.cache.XwUser

class AccountAdapter(context: Context, private val delegate: AccountActionListener) : SelectableListAdapter(context) {

	/**
	 * Set only through setActiveAccounts; reading it before that throws, since it is lateinit.
	 */
	private lateinit var activeAccount: XwUser
	private lateinit var mainAccount: XwUser

	private var selectedIndex = RecyclerView.NO_POSITION

	override fun isSelectable(position: Int): Boolean {
		val item = getItem(position) as IXwAccount
		return when (getItemViewType(position)) {
			// Only account rows can be selected, and never a team room or the account that is
			// currently active.
			VIEW_TYPE_DATA -> item !is XwTeamRoom && item.id != activeAccount.id
			else           -> false
		}
	}

	override fun onBindItem(holder: StatefulViewHolder, position: Int) {
		bindItem(holder as AccountViewHolder, position)
	}

	fun setActiveAccounts(activeAccount: XwUser, mainAccount: XwUser) {
		this.activeAccount = activeAccount
		this.mainAccount = mainAccount
	}

	/**
	 * All three view types bind the same way; they differ only in the layout inflated in
	 * onCreateViewHolder.
	 */
	open fun bindItem(holder: AccountViewHolder, position: Int) {
		val viewType = getItemViewType(position)
		when (viewType) {
			VIEW_TYPE_DATA -> {
				val account = getItem(position) as IXwAccount
				holder.bind(account, activeAccount, context)
			}
			VIEW_TYPE_SECTION -> {
				val account = getItem(position) as IXwAccount
				holder.bind(account, activeAccount, context)
			}
			VIEW_TYPE_MENU -> {
				val account = getItem(position) as IXwAccount
				holder.bind(account, activeAccount, context)
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
		val view = when (viewType) {
			VIEW_TYPE_SECTION -> LayoutInflater.from(context).inflate(R.layout.generic_list_item_section, parent, false)
			VIEW_TYPE_MENU -> LayoutInflater.from(context).inflate(R.layout.generic_list_item_simple, parent, false)
			else -> LayoutInflater.from(context).inflate(R.layout.account_fragment_list_item, parent, false)
		}
		return AccountViewHolder(view, delegate)
	}

	/**
	 * A null result from the base list skips the listener; otherwise the listener gets the moved
	 * item with the target position first, matching the order of its parameters.
	 */
	override fun moveItem(from: Int, to: Int): IXwAccount? {
		return (super.moveItem(from, to) as IXwAccount?)?.also {
			delegate.onAccountMoved(it, to, from)
		}
	}

	override fun getItemViewType(position: Int): Int {
		val account = getItem(position) as IXwAccount?
		// pseudo accounts: id -2 is the team room section header, lower ids are menu entries
		return when {
			// A null item falls through to 0 and is drawn as an account row; for example id -4
			// gives a menu row and id -1 an account row.
			account?.id == -2L  -> VIEW_TYPE_SECTION
			(account?.id?: 0L) < -2L -> VIEW_TYPE_MENU
			else -> VIEW_TYPE_DATA
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		bindItem(holder as AccountViewHolder, position)
	}

	interface AccountActionListener {

		fun onAccountMoved(account: IXwAccount, toPosition: Int, fromPosition: Int)

		fun onAccountSelected(account: IXwAccount?, position: Int, animate: Boolean)

	}

	companion object {
		private const val VIEW_TYPE_DATA = 1
		private const val VIEW_TYPE_SECTION = 2
		private const val VIEW_TYPE_MENU = 3
	}
}
