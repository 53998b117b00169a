/*
 * Shows one account in a list row and reports taps on it. bindState receives the row's Parcelable
 * state, casts it to XwUser and hands it to bind. bind gives the user to the base bindState first,
 * then fills the name, the email and an avatar loaded on a thread pool. onClick later casts the
 * base class's savedState back to the user and passes it, with the row position, to the delegate.
 */
package app.accountchooser

import android.content.res.Resources
import android.os.AsyncTask
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.avatar.AvatarLoadTask
import app.recycler.StatefulViewHolder
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser

class AccountViewHolder(
    itemView: View,
    private val delegate: AccountListAdapter.AccountClickListener
): StatefulViewHolder(itemView), View.OnClickListener {

    val avatarView: ImageView = itemView.findViewById(R.id.avatar_view)
    val checkView: ImageView = itemView.findViewById(R.id.check_view)
    val titleView: TextView = itemView.findViewById(R.id.lbl_title)
    val subtitleView: TextView = itemView.findViewById(R.id.lbl_subtitle)

    init {
        itemView.setOnClickListener(this)
    }

    override fun bindState(
        state: Parcelable?,
        position: Int,
        count: Int,
        resources: Resources
    ) {
        // The cast throws ClassCastException if the row state is any Parcelable other than XwUser,
        // but a null state passes through.
        bind(
            state as XwUser?,
            position,
            count,
            resources,
        )
    }

    fun bind(
        user: XwUser?,
        position: Int,
        count: Int,
        resources: Resources
    ) {
        // The base call comes before the null check, so the base class receives the state even
        // when the user is null.
        super.bindState(
            user,
            position,
            count,
            resources,
        )

        if (user == null) {
            return
        }

        // Holders are reused across rows, so the check mark is reset to hidden on every bind.
        checkView.visibility = View.INVISIBLE
        titleView.text = user.displayName

        // The avatar is fetched by user id off the main thread, with img_avatar passed as the
        // drawable for the image view.
        AvatarLoadTask(
            itemView.context,
            avatarView,
            R.drawable.img_avatar,
            false,
        ).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            user.id,
        )

        subtitleView.text = user.email
    }

    override fun onClick(view: View) {
        // This cast is non-null, so a click on a row whose stored state is null throws instead of
        // reporting.
        delegate.onAccountClick(
            savedState as XwUser,
            absoluteAdapterPosition,
        )
    }
}
