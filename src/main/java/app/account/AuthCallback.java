/*
 * Callbacks through which the account flow reports each stage: host and security-question lookup,
 * received tokens, loaded user, accounts and aliases, login or MFA results, and password recovery,
 * plus free status and error text.
 */
package app.account;

import android.util.Pair;

import app.auth.MfaType;

import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.util.List;

public interface AuthCallback {

    /**
     * migration has the same shape LookupTask builds: an integer migration status paired with a
     * host name.
     */
    void onHostResolved(Pair<Integer, String> migration, String securityQuestion, String accountsHost);
    void onTokenReceived(String newToken, String accountsHost, String userIdentifier, String accessToken);
    void onUserLoaded(XwUser user, List<XwUser> children, List<XwTeamRoom> aliases, boolean isFirstLogin);
    void onAccountsLoaded(List<XwUser> accounts, boolean errorOccurred);
    void onAliasesLoaded(List<XwUser> aliases, String loginIdentifier);

    void onLoginResult(String loginUserId, String username, MfaType mfaType, String mfaToken);
    void onRecoveryStarted(String oldPassword, String newPassword, String accountsHost, String userIdentifier);

    void onMessage(String statusMessage);
    void onError(String errorMessage);
}
