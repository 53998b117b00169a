package app.account;

import app.auth2.KeyChain;
import app.auth2.SessionManager;
import app.cache.TeamRoomTable;
import app.cache.UserTable;
import app.core.AppLog;
import app.preferences.UserPreferenceTable;
import app.push.PushTokenHelper;

import api.request.ApiRequest2;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Clear relevant database tables and rebuild UI cache to show new user contents.
 */
public class ClearCacheTask implements Callable {

    /**
     * The (required) weak account manager reference.
     */
    private final WeakReference manager;

    /**
     * The current email address.
     */
    private final String label;

    /**
     * Ctor.
     *
     * @param accountManager The weak account manager.
     * @param currentEmail The current mail.
     */
    public ClearCacheTask(AccountManager accountManager, String currentEmail) {
        this.manager = new WeakReference<>(accountManager);
        this.label = currentEmail;
    }

    /**
     * Unsubscribe everything from the push service and delete token from server.
     *
     * @param topLevelUsers List of users to unregister.
     * @param curUser The current user.
     * @param accountMgr The (weak) manager.
     * @param linkedUsers Receives the other users that are kept.
     * @param tokenHelper The helper to delete and manage tokens.
     * @param token The active session token.
     * @param signal Latch released when done.
     * @param uniqueId The unique id of the push notification.
     * @param pushToken The actual push token.
     */
    private static void clearSessions(List<XwUser> topLevelUsers, XwUser curUser, AccountManager
            accountMgr, List<XwUser> linkedUsers, PushTokenHelper tokenHelper, String token,
                                      CountDownLatch signal, String uniqueId, String pushToken) {

        // build hash set of tokens
        Set<String> tokens = new HashSet<>();
        for (XwUser user : topLevelUsers) {
            // Other users are kept as linked only when the manager has a positive user id. The
            // current user, and everyone when no id is set, have their tokens collected for
            // removal.
            if (user.getId() != curUser.getId() && accountMgr.getUserId() > 0) {
                linkedUsers.add(user);
            } else {
                // A user's phone and description fields are treated as tokens here. Empty or null
                // values are skipped, and the set removes duplicates.
                if (user.getPhone() != null && !user.getPhone().isEmpty()) {
                    tokens.add(user.getPhone());
                }

                if (user.getDescription() != null && !user.getDescription().isEmpty()) {
                    tokens.add(user.getDescription());
                }
            }
        }

        // Push unsubscription happens only when the push service returned a unique id. Token
        // deletion below runs either way.
        if (uniqueId != null && !uniqueId.isEmpty()) {
            // unregister this device for all tokens
            String deviceName = tokenHelper.getDeviceName(accountMgr.getContext());

            JSONObject jRoot = new JSONObject();
            JSONObject jHost = new JSONObject();

            try {
                jHost.put("hostId", "YOUR_NOTIFICATION_HOST_ID");

                jRoot.put("host", jHost);
                jRoot.put("uniqueId", uniqueId);
                jRoot.put("friendlyName", deviceName);

                ApiRequest2.RequestBuilder requestBuilder = ApiRequest2.newBuilder(accountMgr.getContext());
                // One unregister request is sent per collected token, each authorised by that
                // token. Any failure stops the remaining unregisters but is caught, so deletion
                // still follows.
                for (String tk : tokens) {
                    AppLog.logDebug(ClearCacheTask.class, "Unsubscribe from notification service");
                    requestBuilder.unregisterNotify(jRoot)
                            .withToken(tk)
                            .enableLogging()
                            .build()
                            .executeSync();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // then do the internal token deletion logic(s).
        ApiRequest2.RequestBuilder requestBuilder = ApiRequest2.newBuilder(accountMgr.getContext());
        // Every collected token is deleted, including the active session token. A match is only
        // logged.
        for (String tk : tokens) {
            if (token.equals(tk)) {
                AppLog.logDebug(ClearCacheTask.class, "Delete active session token");
            }
            requestBuilder.deleteToken()
                    .withToken(tk)
                    .enableLogging()
                    .build()
                    .executeSync();
        }

        // call waits on this latch. This point must be reached, or the clearing thread blocks
        // forever.
        signal.countDown();
    }

    @Override
    public List call() {
        AccountManager accountMgr = (AccountManager) manager.get();
        if (accountMgr == null) return null;

        CountDownLatch signal = new CountDownLatch(1);

        try {
            // The token is read before the key chain is cleared, because after clear it can no
            // longer be read.
            String token = KeyChain.getInstance(accountMgr.getContext()).getToken();

            // also delete session values from key chain.
            KeyChain.getInstance(accountMgr.getContext()).clear();

            SQLiteDatabase readableDatabase = SessionManager.getReadableDatabase();
            UserTable usersDao = new UserTable();
            XwUser curUser = usersDao.getUserById(readableDatabase, accountMgr.getUserId());

            // When no stored user exists, nothing is cleared on the server or in the tables, and
            // postUsers receives null.
            if (curUser == null) return null; // no stored user, nothing to clear

            List<XwUser> topLevelUsers = usersDao.getTopLevelUsers(readableDatabase);
            List<XwUser> linkedUsers = new ArrayList<>();

            PushTokenHelper tokenHelper = new PushTokenHelper();
            // clearSessions runs from the push-token callback, possibly on another thread. That is
            // why a latch is used instead of a plain return.
            tokenHelper.requestToken((uniqueId, pushToken) -> clearSessions(topLevelUsers, curUser,
                    accountMgr, linkedUsers, tokenHelper, token, signal, uniqueId,
                    pushToken));

            // wait for the token cleanup to complete before clearing the caches
            signal.await();

            AppLog.logDebug(ClearCacheTask.class, "Clear caches");

            SQLiteDatabase writableDatabase = SessionManager.getWritableDatabase();
            // The preference, user and team-room resets commit together or not at all.
            writableDatabase.beginTransaction();
            try {
                UserPreferenceTable preferencesDao = new UserPreferenceTable();
                preferencesDao.deleteForUser(accountMgr.getContext(), writableDatabase, accountMgr.getUserId());

                usersDao = new UserTable();
                usersDao.resetUsers(accountMgr.getContext(), writableDatabase, accountMgr.getUserId());

                TeamRoomTable roomDao = new TeamRoomTable();
                roomDao.resetTeamRooms(accountMgr.getContext(), writableDatabase, accountMgr.getUserId());

                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }

            // The session is reactivated for the same user id. Once that completes, postNotify
            // delivers the linked users on the main thread.
            SessionManager.clearCache(accountMgr.getContext(), accountMgr.getUserId(),
                    true,
                    accountMgr.getMainHandler(), () -> postNotify(accountMgr, linkedUsers));
            return linkedUsers;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Convenience method to forward user aliases as UI elements.
     *
     * @param accountMgr A weak reference of the manager.
     * @param linkedUsers List of linked users.
     */
    private void notifyUsers(AccountManager accountMgr, List<XwUser> linkedUsers) {
        // The email given at construction is reported as the main mailbox alongside the kept
        // users.
        accountMgr.onUsersLoaded(linkedUsers, label);
    }

    /**
     * Post the entries to the caller in main thread for UI refresh.
     *
     * @param accountMgr A weak reference of the manager.
     * @param linkedUsers List of linked users.
     */
    private void postNotify(AccountManager accountMgr, List<XwUser> linkedUsers) {
        accountMgr.getMainHandler().post(() -> notifyUsers(accountMgr, linkedUsers));
    }
}
