/*
 * Implements every AuthCallback method with an empty body, so a subclass overrides only the events
 * it handles and all others are ignored.
 */
package app.account

import android.util.Pair
import app.auth.MfaType
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom
import de.almelor.project.android.xworks.components.authentication.cache.XwUser

/**
 * Abstract although it declares no abstract members, so it can only be used through a subclass or
 * an anonymous object.
 */
abstract class SyncListenerAdapter : AuthCallback {
    override fun onMessage(message: String?) {}

    override fun onUserLoaded(
        user: XwUser,
        users: List<XwUser>,
        teamRooms: List<XwTeamRoom>,
        forceRefresh: Boolean,
    ) {}

    override fun onHostResolved(
        hostPair: Pair<Int, String>?,
        customerInfo: String?,
        op: String?,
    ) {}

    override fun onError(process: String) {}

    override fun onTokenReceived(
        username: String,
        refreshToken: String?,
        op: String?,
        tokenType: String?,
    ) {}

    override fun onAccountsLoaded(
        users: List<@JvmSuppressWildcards XwUser>,
        forceRefresh: Boolean,
    ) {}

    override fun onLoginResult(
        username: String,
        error: String?,
        mfaType: MfaType,
        isSuccess: String?,
    ) {}

    override fun onRecoveryStarted(
        username: String,
        customerInfo: String?,
        op: String?,
        tokenType: String?,
    ) {}

    override fun onAliasesLoaded(
        aliases: List<XwUser>?,
        bulkAction: String?,
    ) {}
}
