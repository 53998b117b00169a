/*
 * Builds the rows of an account list: each row is inflated from one layout and wrapped in an
 * AccountViewHolder that passes taps to the delegate given by the owner.
 */
package app.accountchooser

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.recycler.SelectableListAdapter
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser

class AccountListAdapter(
    context: Context,
    private val delegate: AccountClickListener
) : SelectableListAdapter(context) {

    companion object

    interface AccountClickListener {

        fun onAccountClick(
            user: XwUser,
            position: Int
        )
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AccountViewHolder {
        val view = LayoutInflater
            .from(context)
            .inflate(
                R.layout.account_fragment_list_item,
                parent,
                false
            )
        return AccountViewHolder(
            view,
            delegate,
        )
    }

    /**
     * Every position reports view type 1, so all rows come from the same layout and holder in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = 1

}
