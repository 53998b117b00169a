/*
 * Binds one account row of the accounts list and reports taps on it. bind stores the account as
 * the holder's saved state, works out whether the row matches the active account, and sets the
 * check mark, title, subtitle and an avatar load on the thread pool executor. onClick reads that
 * saved state and the selected flag set by bind.
 */
package app.accounts.ui

import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.avatar.AvatarLoadTask
import app.recycler.StatefulViewHolder
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.IXwAccount
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom
import de.almelor.project.android.xworks.components.authentication.cache.XwUser

class AccountViewHolder(itemView: View, listener: AccountAdapter.AccountActionListener?) : StatefulViewHolder(
    itemView
), View.OnClickListener {
    private val listener: AccountAdapter.AccountActionListener?
    private val avatarView: ImageView?
    private val checkView: ImageView?
    private val titleView: TextView?
    private val subtitleView: TextView?
    var selected: Boolean

    init {
        avatarView = itemView.findViewById(R.id.avatar_view)
        checkView = itemView.findViewById(R.id.check_view)
        titleView = itemView.findViewById(R.id.lbl_title)
        subtitleView = itemView.findViewById(R.id.lbl_subtitle)
        this.listener = listener
        itemView.setOnClickListener(this)
        selected = false
    }

    fun bind(account: IXwAccount?, activeAccount: XwUser, context: Context) {
        if (null == account) return
        // Save account
        this.savedState = account
        // Query account
        val isTeamRoom: Boolean = account is XwTeamRoom
        val isActiveAccount: Boolean
        // Team rooms and top-level users match by equality; when the active user has a parent, the
        // row whose id equals that parentId is checked instead, so parentId 7 marks the account
        // with id 7.
        if (isTeamRoom) isActiveAccount = account == activeAccount
        else if (activeAccount.parentId == 0L) isActiveAccount = account == activeAccount
        else isActiveAccount = (account.id == activeAccount.parentId)
        selected = isActiveAccount
        checkView?.visibility = if (isActiveAccount) View.VISIBLE else View.INVISIBLE
        if (titleView != null) {
            titleView.text = account.displayName
            // Holders are reused, so the title is reset to normal weight; otherwise a row once
            // made bold for id -4 or -3 would stay bold.
            titleView.setTypeface(titleView.typeface, Typeface.NORMAL)
        }
        // Only positive ids load an avatar: team rooms are keyed by room id and show email, users
        // by user id and show nickname.
        if (account.id > 0 && isTeamRoom) {
            val roomId: Long = (account as XwTeamRoom).id
            AvatarLoadTask(context, avatarView, R.drawable.img_avatar, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, roomId)
            subtitleView?.text = account.email
        } else if (account.id > 0 && account is XwUser) {
            val uid: Long = account.id
            AvatarLoadTask(context, avatarView, R.drawable.img_avatar, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid)
            subtitleView?.text = account.nickname
        } else if (account.id.toInt() == -4 || account.id.toInt() == -3) {
            if (titleView != null) titleView.setTypeface(titleView.typeface, Typeface.BOLD)
            avatarView?.setImageBitmap(null)
        }
    }

    override fun onClick(view: View?) {
        val position: Int = absoluteAdapterPosition
        if (null != this.listener) this.listener.onAccountSelected(
            this.savedState as IXwAccount?, position, selected
        )
    }
}
