/*
 * Runs a login off the main thread, either with a username and password or with a one-time MFA
 * code. The password path may stop early with an MFA challenge; the caller then starts a new task
 * built with XwMfaCredentials. Otherwise it loads customer details into the local user cache. When
 * the teams flag is on, it fetches the account list, requests an account token and reloads the
 * user with it. It then saves the tokens in KeyChain. Progress strings are posted to the
 * AccountManager through a main-looper Handler. Every outcome is packed into LoginResult, and null
 * is returned only when the AccountManager is gone.
 */
package app.account;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import api.request.ApiRequest2;
import api.request.RequestHeaders;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;

import app.passwordreset.FeatureFlags;
import app.passwordreset.AppRuntimeException;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import app.auth.XwCredentials;
import app.auth.XwMfaCredentials;
import app.auth.XwMfaResult;
import app.auth.MfaType;

import app.cache.UserAliasTable;
import app.cache.UserTable;

import lombok.SneakyThrows;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.BaseActivity;
import app.auth2.KeyChain;
import app.auth2.SessionManager;

public class LoginTask implements Callable<LoginTask.LoginResult> {
    /**
     * Exactly one of credentials and oneTimeCode is non-null, chosen by the constructor; call()
     * branches on which one is set.
     */
    public final XwCredentials credentials;
    public final XwMfaCredentials oneTimeCode;
    /**
     * Written by fetchTeamToken with the chosen account's email address before its token request
     * is sent.
     */
    public String userEmail;
    /**
     * When non-null under the vodafone brand, loadUserDetails passes its host and status to
     * SessionManager.updateSession instead of the default values.
     */
    public Pair<Integer, String> pendingMigration;

    public final WeakReference<AccountManager> activityRef;
    /**
     * call() runs off the UI thread, so every status notification is posted here to run on the
     * main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LoginTask(AccountManager activity, XwCredentials credentials) {
        this.activityRef = new WeakReference<>(activity);
        this.credentials = credentials;
        this.oneTimeCode = null;
    }

    public LoginTask(AccountManager activity, XwMfaCredentials oneTimeCode) {
        this.activityRef = new WeakReference<>(activity);
        this.credentials = null;
        this.oneTimeCode = oneTimeCode;
    }

    // ── Helper methods for UI status notifications ──
    public static void showLoginInitStatus(AccountManager activity, android.content.res.Resources res) {
        // Each status helper resolves one string resource and forwards it to notifyMessage; call()
        // and requestAccountToken invoke them only through mainHandler.
        activity.notifyMessage(res.getString(R.string.lblLoginInit));
    }

    public static void showLoginTokenStatus(AccountManager activity, android.content.res.Resources res) {
        activity.notifyMessage(res.getString(R.string.lblLoginToken));
    }

    public static void showUserDataStatus(AccountManager activity, android.content.res.Resources res) {
        activity.notifyMessage(res.getString(R.string.lblLoginUserData));
    }

    public static void showTeamsStatus(AccountManager activity, android.content.res.Resources res) {
        activity.notifyMessage(res.getString(R.string.lblLoginTeams));
    }

    public static void showTeamDataStatus(AccountManager activity, android.content.res.Resources res) {
        activity.notifyMessage(res.getString(R.string.lblLoginTeamData));
    }

    @Override
    public LoginResult call() {
        final AccountManager activity = activityRef.get();
        // Returns null, not a LoginResult, when the AccountManager was collected or has no
        // context, so callers must handle a null result.
        if (activity == null || activity.getContext() == null) return null;
        final android.content.res.Resources res = activity.getContext().getResources();

        // Empty when neither input is set; that case then throws E_LOGIN_DENIED below and ends as
        // an error result with an empty user name.
        String searchUsername = credentials != null
                ? credentials.getUsername()
                : (oneTimeCode != null ? oneTimeCode.getUsername() : "");

        try {
            // The vodafone brand shows the init message and sets session mode 1; any other brand
            // sets mode 2. Both reset the session user and host to null.
            if (SessionManager.isBrand("vodafone")) {
                mainHandler.post(() -> showLoginInitStatus(activity, res));
                SessionManager.updateSession(null, null, 1);
            } else {
                SessionManager.updateSession(null, null, 2);
            }

            mainHandler.post(() -> showLoginTokenStatus(activity, res));

            XwMfaResult result;
            if (credentials != null) {
                result = loginWithCredentials(activity.getContext(), credentials);
                // When MFA is required, the task returns early and the caller must start a new
                // task with XwMfaCredentials.
                if (result.getMfaType() != MfaType.DISABLED) {
                    return new LoginResult(result.getUsername(), result.getMfaToken(), result.getMfaType());
                }
            } else if (oneTimeCode != null) {
                result = loginWithOneTimeCode(activity.getContext(), oneTimeCode);
            } else {
                throw new UnsupportedOperationException("E_LOGIN_DENIED");
            }

            // On both paths that reach this point, the token returned by the login call is used as
            // the session token for every later request.
            String sessionToken = result.getMfaToken();
            // Keeps the token from before any team switch; it becomes the stored pre-team token
            // and the result's refreshToken.
            String preTeamToken = sessionToken;

            long t0 = System.currentTimeMillis();
            mainHandler.post(() -> showUserDataStatus(activity, res));
            // Without teams, the same token and timestamp t0 fill both the current and the
            // pre-team slots of the user row.
            XwUser user = loadUserDetails(activity.getContext(), searchUsername, sessionToken, t0, preTeamToken, t0);

            if (supportsTeams()) {
                mainHandler.post(() -> showTeamsStatus(activity, res));
                // The team token is derived from the cached user's id and last-seen time, so it
                // needs the user saved by the first load.
                String teamToken = fetchTeamToken(activity.getContext(), user.getId(), user.getLastSeen(), sessionToken);

                // Reload the user with the team token, keeping the original session token
                long t3 = System.currentTimeMillis();
                mainHandler.post(() -> showTeamDataStatus(activity, res));
                // The second load overwrites the user row with the team token as current (dated
                // t3), while the pre-team pair keeps the session token dated t0.
                XwUser teamUser = loadUserDetails(activity.getContext(), searchUsername, teamToken, t3, preTeamToken, t0);

                long t4 = System.currentTimeMillis();
                // KeyChain gets the pre-team token first and the team token second, both stamped
                // t4.
                KeyChain.getInstance(activity.getContext()).saveSession(searchUsername, preTeamToken, t4, teamToken, t4);

                // In a team login, sessionToken is the team token and refreshToken is the original
                // session token.
                return new LoginResult(teamUser, searchUsername, null, teamToken, preTeamToken);
            }

            long t5 = System.currentTimeMillis();
            // Both token slots hold the same string here, because preTeamToken was never replaced.
            KeyChain.getInstance(activity.getContext()).saveSession(searchUsername, sessionToken, t5, preTeamToken, t5);

            return new LoginResult(user, searchUsername, null, sessionToken, preTeamToken);
        } catch (Exception e) {
            // Any failure, including server error codes thrown as AppRuntimeException, becomes an
            // error result carrying the exception message and no user.
            return new LoginResult(null, searchUsername, e.getMessage());
        }
    }

    /**
     * Sends {credentials:{user,pass}, device:{id, info: SDK level as a string, validDays: 180}}. A
     * non-empty "token" succeeds, with the MFA type read from "mfa" (0 if absent). Otherwise an
     * error object's "code" is thrown, and anything else ends in E_NETWORK_ERROR.
     */
    public final XwMfaResult loginWithCredentials(Context context, XwCredentials credentials) throws JSONException {
        RequestHeaders headers = new RequestHeaders();
        JSONObject params = new JSONObject();
        JSONObject creds = new JSONObject();
        creds.put("user", credentials.getUsername());
        creds.put("pass", credentials.getPassword());
        params.put("credentials", creds);

        JSONObject device = new JSONObject();
        device.put("id", headers.getDeviceId(context));
        device.put("info", Integer.toString(Build.VERSION.SDK_INT));
        device.put("validDays", 180L);
        params.put("device", device);

        Object result = ApiRequest2.newBuilder(context).getToken(params).build().executeSync();

        if (result instanceof JSONObject) {
            JSONObject o = (JSONObject) result;
            // The token check comes first, so a response carrying both a token and an error counts
            // as success.
            String mfaToken = o.optString("token", "");
            if (!mfaToken.isEmpty()) {
                return new XwMfaResult(credentials.getUsername(), mfaToken, MfaType.fromInt(o.optInt("mfa", 0)));
            }
            if (!o.isNull("error")) {
                JSONObject error = o.getJSONObject("error");
                if (!error.isNull("code")) {
                    throw new AppRuntimeException(error.getString("code"));
                }
            }
        }
        // Reached when the result is not a JSONObject, or has neither a token nor an error with a
        // code.
        throw new AppRuntimeException("E_NETWORK_ERROR");
    }

    /**
     * Posts the OTP together with the MFA token from the first step. The MFA type in the result
     * comes from the supplied credentials, not the response, and call() does not re-check it on
     * this path.
     */
    public final XwMfaResult loginWithOneTimeCode(Context context, XwMfaCredentials mfa) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("code", mfa.getOtp());
        params.put("token", mfa.getMfaToken());

        Object result = ApiRequest2.newBuilder(context).validateMfaCode(params).build().executeSync();

        if (result instanceof JSONObject) {
            JSONObject o = (JSONObject) result;
            String mfaToken = o.optString("token", "");
            if (!mfaToken.isEmpty()) {
                return new XwMfaResult(mfa.getUsername(), mfaToken, mfa.getType());
            }
            if (!o.isNull("error")) {
                JSONObject error = o.getJSONObject("error");
                if (!error.isNull("code")) {
                    throw new AppRuntimeException(error.getString("code"));
                }
            }
        }
        throw new AppRuntimeException("E_NETWORK_ERROR");
    }

    @SneakyThrows
    public final String fetchTeamToken(Context context, long userId, long userLastSeen, String sessionToken) {
        Object result = ApiRequest2.newBuilder(context).getAccountList()
                .withToken(sessionToken).build().executeSync();
        if (result instanceof JSONObject) {
            JSONObject teamsResponse = (JSONObject) result;
            Throwable pendingError = null;

            if (context instanceof BaseActivity) {
                try {
                    ((BaseActivity) context).onTimeoutReached(userLastSeen);
                } catch (AppRuntimeException e) {
                    e.printStackTrace();
                    pendingError = e;
                }
            }

            JSONArray accList = teamsResponse.optJSONArray("accountList");
            JSONObject firstAccount = null;
            JSONObject userAccount = null;

            // When onTimeoutReached failed, the id search is skipped, so a non-empty list still
            // falls back to its first account instead of failing.
            if (pendingError == null && accList != null) {
                for (int i = 0; i < accList.length(); i++) {
                    JSONObject acc = accList.getJSONObject(i);
                    if (userAccount == null && acc.optLong("id", 0) == userId) {
                        userAccount = acc;
                    }
                }
            }

            // Fall back to the first listed account
            if (userAccount == null && accList != null && accList.length() > 0) {
                firstAccount = accList.getJSONObject(0);
            }

            if (userAccount == null && firstAccount == null) {
                // An empty or missing list ends with the stored timeout error if there is one,
                // otherwise E_TEAM_LIST.
                throw pendingError != null ? pendingError : new AppRuntimeException("E_TEAM_LIST");
            }

            if (userAccount == null) {
                userAccount = firstAccount;
            }

            long accId = userAccount.optLong("id", 0);
            String emailAddr = userAccount.optString("emailAddress", "");
            // A zero userId or an account without an emailAddress rejects the list.
            if (userId == 0 || emailAddr.isEmpty()) {
                throw new AppRuntimeException("E_TEAM_LIST");
            }

            userEmail = emailAddr;
            return requestAccountToken(context, accId, sessionToken, emailAddr);
        }
        throw new AppRuntimeException("E_TEAM_LIST");
    }

    public final void showTeamTokenStatus(Context context) {
        AccountManager activity = activityRef.get();
        activity.notifyMessage(context.getResources().getString(R.string.lblLoginTeamToken));
    }

    /**
     * Sends an account {id, emailAddress} plus the same device block as the password login,
     * authorised with the session token. It returns a non-empty "token", or throws the error code
     * or E_NETWORK_ERROR.
     */
    public final String requestAccountToken(Context context, long accountId, String sessionToken, String emailAddress) throws JSONException {
        // The status is posted before the blocking request so it is visible while the request
        // runs.
        mainHandler.post(() -> showTeamTokenStatus(context));

        RequestHeaders headers = new RequestHeaders();
        JSONObject params = new JSONObject();
        JSONObject account = new JSONObject();
        account.put("id", accountId);
        account.put("emailAddress", emailAddress);
        params.put("account", account);

        JSONObject device = new JSONObject();
        device.put("id", headers.getDeviceId(context));
        device.put("info", Integer.toString(Build.VERSION.SDK_INT));
        device.put("validDays", 180L);
        params.put("device", device);

        Object result = ApiRequest2.newBuilder(context).getExternalToken(params).withToken(sessionToken).build().executeSync();

        if (result instanceof JSONObject) {
            JSONObject o = (JSONObject) result;
            String token = o.optString("token", "");
            if (!token.isEmpty()) {
                return token;
            }
            if (!o.isNull("error")) {
                JSONObject error = o.getJSONObject("error");
                if (!error.isNull("code")) {
                    throw new AppRuntimeException(error.getString("code"));
                }
            }
        }
        throw new AppRuntimeException("E_NETWORK_ERROR");
    }

    /**
     * Fetches customer details with currentToken and saves the user with both token pairs, then
     * replaces its aliases and imports its modules. It re-reads the user from the cache and
     * updates the session. A non-object response, a negative saved id or a missing re-read all
     * throw E_USER_DETAILS.
     */
    public final XwUser loadUserDetails(Context context, String searchUsername, String currentToken, long currentTimestamp, String preTeamToken, long preTeamTimestamp) throws JSONException {
        Object result = ApiRequest2.newBuilder(context).getCustomerDetails()
                .withToken(currentToken)
                .build()
                .executeSync();

        if (!(result instanceof JSONObject)) {
            throw new AppRuntimeException("E_USER_DETAILS");
        }

        JSONObject userData = (JSONObject) result;
        // One timestamp is shared by the module import and the stale-module deletion below.
        long now = System.currentTimeMillis();

        // customer, email and product are passed as null when absent or JSON null.
        JSONObject customer = userData.isNull("customer") ? null : userData.getJSONObject("customer");
        JSONObject emailPrefs = userData.isNull("email") ? null : userData.getJSONObject("email");
        JSONObject product = userData.isNull("product") ? null : userData.getJSONObject("product");

        UserTable userTable = new UserTable();
        long userId = userTable.saveUser(
                SessionManager.getWritableDatabase(), searchUsername, currentToken, currentTimestamp, preTeamToken, preTeamTimestamp, customer, emailPrefs, product);
        if (userId < 0) {
            throw new AppRuntimeException("E_USER_DETAILS");
        }

        UserAliasTable aliasTable = new UserAliasTable();
        // Aliases are deleted before the optional insert, so a response without aliasList leaves
        // the user with no aliases.
        aliasTable.deleteAliasesForUser(SessionManager.getWritableDatabase(), userId);
        if (!userData.isNull("aliasList")) {
            JSONArray aliases = userData.getJSONArray("aliasList");
            aliasTable.saveAliases(SessionManager.getWritableDatabase(), userId, aliases, false);
        }

        userData.isNull("authTargets");

        // optJSONArray yields null for a missing key or a non-array value, and then modules are
        // left untouched.
        JSONArray moduleList = userData.optJSONArray("moduleList");
        if (moduleList != null) {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            ModuleTable moduleTable = new ModuleTable();
            try {
                // Internal calendar and tasks modules are added to the server's list
                JSONObject calModule = new JSONObject();
                calModule.put("id", 4);
                calModule.put("name", context.getResources().getString(R.string.lblCalendar));
                calModule.put("isInternal", true);
                calModule.put("sortIndex", 4);
                calModule.put("checksum", "calendar");
                calModule.put("uid", String.valueOf(4));
                // The two internal modules (calendar with id and sortIndex 4, tasks with id 15 and
                // sortIndex 5) are appended to the response array itself, so they are imported
                // together with the server's modules.
                moduleList.put(calModule);

                JSONObject taskModule = new JSONObject();
                taskModule.put("id", 15);
                taskModule.put("name", context.getResources().getString(R.string.lblTasks));
                taskModule.put("isInternal", true);
                taskModule.put("sortIndex", 5);
                taskModule.put("checksum", "tasks");
                taskModule.put("uid", String.valueOf(15));
                moduleList.put(taskModule);

                // Import and stale deletion share one transaction; an exception is logged and the
                // transaction is rolled back, so a failed import does not remove existing modules.
                db.beginTransaction();
                moduleTable.importModules(context, now, db, moduleList, userId);
                moduleTable.deleteStale(db, now, userId);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        XwUser user = userTable.getUserById(SessionManager.getReadableDatabase(), userId);

        // Only a vodafone login with a pending migration passes its host and status; every other
        // case sets the user with mode 1.
        if (SessionManager.isBrand("vodafone") && pendingMigration != null) {
            SessionManager.updateSession(user, pendingMigration.second, pendingMigration.first);
        } else {
            SessionManager.updateSession(user, null, 1);
        }

        // The session is updated before this check, so a missing user still leaves the session
        // holding null.
        if (user == null) throw new AppRuntimeException("E_USER_DETAILS");

        return user;
    }

    /**
     * Non-final, so a subclass can override the feature-flag decision.
     */
    public boolean supportsTeams() {
        return FeatureFlags.teamsEnabled();
    }

    /**
     * Has three shapes. An MFA challenge has no user, a non-DISABLED mfaState and the MFA token in
     * both token fields. An error has no user, null tokens and a message. A success has a user and
     * tokens with mfaState DISABLED.
     */
    public static class LoginResult {
        public final XwUser user;
        public final String userName;
        public final String errorMessage;
        public final MfaType mfaState;
        public final String sessionToken;
        public final String refreshToken;

        /**
         * Used for the MFA challenge; getSessionToken and getRefreshToken both return the MFA
         * token here.
         */
        public LoginResult(String userName, String mfaToken, MfaType mfaState) {
            this.user = null;
            this.userName = userName;
            this.errorMessage = null;
            this.mfaState = mfaState;
            this.sessionToken = mfaToken;
            this.refreshToken = mfaToken;
        }

        public LoginResult(XwUser user, String userName, String errorMessage) {
            this(user, userName, errorMessage, null, null);
        }

        /**
         * mfaState is forced to DISABLED, so requiresMfa() is false for both error and success
         * results.
         */
        public LoginResult(XwUser user, String userName, String errorMessage, String sessionToken, String refreshToken) {
            this.user = user;
            this.userName = userName;
            this.errorMessage = errorMessage;
            this.mfaState = MfaType.DISABLED;
            this.sessionToken = sessionToken;
            this.refreshToken = refreshToken;
        }

        public boolean requiresMfa() {
            return mfaState != MfaType.DISABLED;
        }

        public boolean hasUser() {
            return user != null;
        }

        public MfaType getMfaState() {
            return mfaState;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getUserName() {
            return userName;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
