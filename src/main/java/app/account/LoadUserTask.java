package app.account;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import app.cache.TeamRoomTable;
import app.cache.UserTable;
import app.preferences.UserPreferenceTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Task to load the active user and its aliases in the background.
 */
public class LoadUserTask extends AsyncTask<Void, Integer, XwUser> {

    /**
     * Weak reference to avoid leaks.
     */
    private final WeakReference manager;
    private final boolean refresh;
    private final List users;
    private final List linkedUsers;
    private XwUser user;

    /**
     * Ctor.
     *
     * @param accountManager Weak reference of the account manager.
     * @param refresh {@code true} if state change occurs.
     */
    public LoadUserTask(AccountManager accountManager, boolean refresh) {
        this.manager = new WeakReference<>(accountManager);
        this.refresh = refresh;
        users = new ArrayList<>();
        linkedUsers = new ArrayList<>();
    }

    /**
     * Load current user from the database.
     *
     * @param params Unused.
     * @return Reference to the current user object.
     */
    @Override
    protected XwUser doInBackground(Void... params) {
        AccountManager accountManager = (AccountManager) manager.get();
        if (accountManager != null) {
            long userId = accountManager.getUserId();
            // With no selected user, null is returned and onUserLoaded receives a null user with
            // empty lists.
            if (userId == 0)
                return null;

            UserTable usersTable = new UserTable();
            SQLiteDatabase readableDatabase = SessionManager.getReadableDatabase();
            user = usersTable.getUserById(readableDatabase, userId);

            if (user == null) {
                // If the id lookup fails, the user is looked up again by the token name held by
                // the manager.
                user = usersTable.getUserByToken(readableDatabase, accountManager.getName());
            }

            if (user == null) return null;

            // The session user comes with its preferences (calendar selection and the like).
            user.setPreferences(new UserPreferenceTable().loadPreferences(readableDatabase, user.getId()));

            // For a substitute, team rooms are listed by the parent's id rather than its own.
            if (user.getParentId() != 0) { // substitute
                userId = user.getParentId(); // load team rooms based on the parent id
            }

            users.addAll(usersTable.getTopLevelUsers(readableDatabase));

            // Team rooms are loaded only when the feature flag reports online, otherwise
            // linkedUsers stays empty.
            if (accountManager.isOnline()) {
                TeamRoomTable roomTable = new TeamRoomTable();
                linkedUsers.addAll(roomTable.listRoomsByOwner(readableDatabase, userId));
            }
        }

        // If the manager has been collected, the user field is still unset, so null is returned.
        return user;
    }

    /**
     * Finish loader operation and forward to callback.
     *
     * @param user Currently active user.
     */
    protected void finishLoad(XwUser user) {
        // finishLoad runs on the main thread through onPostExecute, so onUserLoaded reaches the
        // listener there.
        super.onPostExecute(user);

        AccountManager accountManager = (AccountManager) manager.get();
        if (accountManager != null) {
            accountManager.onUserLoaded(user, users, linkedUsers, refresh);
        }
    }

    @Override
    protected void onPostExecute(XwUser user) {
        finishLoad(user);
    }
}
