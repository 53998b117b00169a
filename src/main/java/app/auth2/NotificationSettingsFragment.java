package app.auth2;

import android.content.Context;

import app.account.AccountManager;
import app.account.SyncListenerAdapter;
import app.cache.UserTable;
import app.ui2.BaseDialogFragment;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The session of the main screen: starts it from the stored login, switches to another stored
 * account and ends it, handing the stored accounts to the sign-in screen.
 */
public class NotificationSettingsFragment extends SyncListenerAdapter {

    private MainActivityBase activity;
    private AccountManager accountManager;
    private boolean ready;

    public NotificationSettingsFragment(MainActivityBase activity) {
        this.activity = activity;
    }

    /** @return   whether a login is stored, so a session can start without signing in **/
    public static boolean hasStoredAccount(Context context) {
        return KeyChain.getInstance(context).isLoggedIn();
    }

    public void attach(MainActivityBase activity) {
        this.activity = activity;
        accountManager = new AccountManager(activity);
        accountManager.setListener(this);
    }

    /** @return   whether the user of the session has been loaded **/
    public boolean isReady() {
        return ready;
    }

    public boolean canSwitchAccount() {
        return ready;
    }

    /**
     * Loads the user of the stored login; the activity gets it in onAccountChanged. Without a
     * stored user the session ends and the sign-in screen opens.
     * @param online   also fetch the accounts from the server
     */
    public void start(boolean online) {
        ready = false;
        final KeyChain keyChain = KeyChain.getInstance(activity);
        final XwUser user = !keyChain.isLoggedIn() ? null
                : new UserTable().getUserByToken(SessionManager.getReadableDatabase(), keyChain.getToken());

        if (user == null) {
            logout(new WeakReference<>(null), null, null);
            return;
        }
        accountManager.updateAccount(online && accountManager.isOnline(), user.getId(), user.getLastSeen(),
                keyChain.getToken(), keyChain.getTokenMaster());
    }

    /** Makes the given stored account the one of the session and starts the session with it. **/
    public void switchAccount(IXwAccount account) {
        final XwUser user = new UserTable().getUserById(SessionManager.getReadableDatabase(), account.getId());
        if (user == null) {
            return;
        }
        // the stored user row holds its session token and master token (see UserTable)
        final long now = System.currentTimeMillis();
        KeyChain.getInstance(activity).saveSession(user.getEmail(), user.getPhone(), now, user.getDescription(), now);
        start(true);
    }

    /**
     * Ends the session of the user (null: none is loaded): its login and stored session data are
     * cleared, the message of the fragment is dismissed, and the accounts that are kept are offered
     * for a new sign-in with the reason (an error code, or null).
     */
    public void logout(WeakReference<BaseDialogFragment> fragment, XwUser user, String reason) {
        ready = false;
        SessionManager.setCurrentUser(null);
        accountManager.loadUserData(fragment, user, reason);
    }

    @Override
    public void onAliasesLoaded(List accounts, String reason) {
        activity.onAccountListReceived(accounts, reason);
    }

    @Override
    public void onUserLoaded(XwUser user, List children, List aliases, boolean isFirstLogin) {
        if (user == null) {
            logout(new WeakReference<>(null), null, null);
            return;
        }
        SessionManager.setCurrentUser(user);
        activity.onAccountChanged(user, true);
        ready = true;
    }
}
