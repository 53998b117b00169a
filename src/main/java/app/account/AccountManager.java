package app.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import api.request.ApiCallback;
import api.request.ApiOperation;
import api.request.ApiRequest2;
import api.request.RequestHeaders;

import app.auth.XwCredentials;
import app.auth.XwMfaCredentials;
import app.auth2.KeyChain;
import app.passwordreset.FeatureFlags;
import app.ui2.BaseDialogFragment;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to control the auth flow when user logs in. Keeps volatile data on that current login action in memory.
 */
public final class AccountManager extends ApiOperation {

    /**
     * Results from worker threads are posted through this main-looper handler, so every listener
     * callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AuthCallback listener;
    private String email;
    private long userId;
    private String name;
    private long tokenTime;
    private String token;
    private long expiryTime;

    /**
     * Ctor.
     *
     * @param context Application context.
     */
    public AccountManager(Context context) {
        super(context);
    }

    /**
     * Used after app start, to initialize manager with session specific values.
     *
     * @param isOnline      Also loads accounts from server if {@code true}.
     * @param userId        The user id to operate with.
     * @param expiryTime    Token expiration timestamp.
     * @param tokenName     The name of the token.
     * @param tokenContent  The token content.
     */
    public void updateAccount(boolean isOnline, long userId, long expiryTime, String tokenName, String tokenContent) {
        // These fields must be assigned before loadUser, because LoadUserTask reads the user id
        // and token name.
        this.userId = userId;
        this.name = tokenName;
        this.token = tokenContent;
        this.expiryTime = expiryTime;
        loadUser(false);

        if (isOnline) {
            ApiRequest2.newBuilder(context)
                    .getAccountList()
                    .withJsonListener(this)
                    .withResultListener(this)
                    .withToken(tokenContent)
                    .enableLogging()
                    .build()
                    .executeAsync();
        }
    }

    /**
     * Convenience method. Returns the token.
     *
     * @return Current token.
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Convenience method. Returns the token expiration time.
     *
     * @return Current token expiration time.
     */
    public long getExpiryTime() {
        return this.expiryTime;
    }

    /**
     * Convenience method. Returns a (nullable) token name.
     *
     * @return Current token name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Convenience method. Returns the token creation time.
     *
     * @return Token creation time.
     */
    public long getTokenTime() {
        return this.tokenTime;
    }

    /**
     * Convenience method. Returns current user id.
     *
     * @return Current user id.
     */
    public long getUserId() {
        return this.userId;
    }

    /**
     * Convenience method. Returns the email address of current user.
     *
     * @return Current user email address.
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * Returns {@code true} if the application should go online for account operations.
     *
     * @return {@code true} to go online, otherwise {@code false}.
     */
    public boolean isOnline() {
        return FeatureFlags.isEnabled();
    }

    /**
     * Convenience method inside/outside lambda expression.
     *
     * @param message Message to dispatch.
     */
    private void dispatchToken(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    /**
     * Retrieve and dispatch tokens from executors.
     *
     * @param future The future to evaluate.
     */
    private void postToken(Future future) {
        try {
            String message = (String) future.get();
            if (listener != null) {
                // The listener is checked here on the worker thread, but dispatchToken reads it
                // again later on the main thread.
                getMainHandler().post(() -> dispatchToken(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatch user substitutes.
     *
     * @param weakReference The handle of the currently active dialog.
     * @param users The users to forward.
     * @param currentEmail The current user email account.
     */
    private void dispatchUsers(WeakReference weakReference, List users, String currentEmail) {
        // The dialog is held weakly. If it has already been collected, nothing is dismissed, but
        // the aliases are still forwarded.
        BaseDialogFragment dialog = (BaseDialogFragment) weakReference.get();
        if (dialog != null) {
            dialog.dismissMessage();
        }

        if (listener != null) {
            listener.onAliasesLoaded(users, currentEmail);
        }
    }

    /**
     * Convenience method to handle user results.
     *
     * @param future The task to await completion.
     * @param weakReference The referenced dialog.
     * @param currentEmail The account email to set.
     */
    private void postUsers(Future future, WeakReference weakReference, String currentEmail) {
        try {
            List users = (List) future.get();
            // This post happens even without a listener. dispatchUsers checks the listener itself
            // on the main thread.
            getMainHandler().post(() -> dispatchUsers(weakReference, users, currentEmail));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchStatus(LookupTask.LookupResult lookupResult) {
        if (listener != null) {
            listener.onHostResolved(lookupResult.getMigrationHost(), lookupResult.getQuestion(), lookupResult.getErrorMessage());
        }
    }

    /**
     * Convenience method to handle domain lookups.
     *
     * @param future The callable in question.
     */
    private void postStatus(Future future) {
        try {
            LookupTask.LookupResult lookupResult = (LookupTask.LookupResult) future.get();
            if (listener != null) {
                getMainHandler().post(() -> dispatchStatus(lookupResult));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle a fetch token result.
     *
     * @param result The fetch result.
     * @param email The user account.
     */
    private void dispatchFetchResult(FetchTokenTask.FetchResult result, String email) {
        // A result counts as successful only when it carries a user. Failed results still report
        // the email they were created with.
        if (listener != null && result != null && result.isSuccessful()) {
            listener.onRecoveryStarted(result.getEmail(), result.getToken(), result.getMasterToken(), null);
        } else {
            if (listener != null && result != null) {
                listener.onRecoveryStarted(result.getEmail(), null, null, result.getError());
            } else if (listener != null) {
                // A null result means the task could not run, for example because the manager or
                // the current user was gone. The email passed by the caller is reported with
                // E_EMPTY_TOKEN.
                listener.onRecoveryStarted(email, null, null, "E_EMPTY_TOKEN");
            }
        }
    }

    /**
     * Forward a final login result as UI element.
     *
     * @param future The task to await.
     */
    private void postFetchResult(Future future, String email) {
        try {
            FetchTokenTask.FetchResult result = (FetchTokenTask.FetchResult) future.get();
            // The email is passed along so that a null result can still name the account.
            mainHandler.post(() -> dispatchFetchResult(result, email));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle a mfa refresh response.
     *
     * @param loginResult The result to forward.
     */
    private void dispatchRefreshResult(LoginTask.LoginResult loginResult) {
        // Order matters here. An MFA requirement is checked before hasUser, so an MFA result goes
        // to onLoginResult even if it also has a user.
        if (listener != null && loginResult != null && loginResult.requiresMfa()) {
            listener.onLoginResult(loginResult.getUserName(), loginResult.getRefreshToken()/*mfa token*/, loginResult.getMfaState(), null);
        } else if (listener != null && loginResult != null && loginResult.hasUser()) {
            listener.onTokenReceived(loginResult.getUserName(), loginResult.getRefreshToken(), loginResult.getSessionToken(), null);
        } else {
            if (listener != null && loginResult != null) {
                // On failure the fourth argument carries the error text of the result.
                listener.onTokenReceived(loginResult.getUserName(), null, null, loginResult.getErrorMessage());
            } else if (listener != null) {
                // This falls back to the email field that refreshToken or loginWithToken set
                // before submitting the task.
                listener.onTokenReceived(email, null, null, "E_EMPTY_TOKEN");
            }
        }
    }

    /**
     * Convenience method to forward a refresh result.
     *
     * @param future The result to handle.
     */
    private void postRefreshResult(Future future) {
        try {
            LoginTask.LoginResult loginResult = (LoginTask.LoginResult) future.get();
            mainHandler.post(() -> dispatchRefreshResult(loginResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle the login result by delivering the result to correct callback.
     *
     * @param loginResult Result of user sign in.
     */
    private void dispatchLoginResult(LoginTask.LoginResult loginResult) {
        // Unlike dispatchRefreshResult, an MFA requirement is not checked here. Only hasUser
        // decides between success and failure.
        if (listener != null && loginResult != null && loginResult.hasUser()) {
            listener.onTokenReceived(loginResult.getUserName(), loginResult.getRefreshToken(), loginResult.getSessionToken(), null);
        } else {
            if (listener != null && loginResult != null) {
                listener.onTokenReceived(loginResult.getUserName(), null, null, loginResult.getErrorMessage());
            } else if (listener != null) {
                listener.onTokenReceived(email, null, null, "E_EMPTY_TOKEN");
            }
        }
    }

    /**
     * Convenience method to handle threaded user login.
     *
     * @param future The future in case of threaded execution.
     */
    private void postLoginResult(Future future) {
        try {
            LoginTask.LoginResult loginResult = (LoginTask.LoginResult) future.get();
            mainHandler.post(() -> dispatchLoginResult(loginResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience method to forward user alias list.
     *
     * @param users            List of user aliases.
     * @param messageMainEmail The main maibox email.
     */
    public void onUsersLoaded(List<XwUser> users, String messageMainEmail) {
        if (listener != null) {
            listener.onAliasesLoaded(users, messageMainEmail);
        }
    }

    /**
     * Convenience method to forward active user object.
     *
     * @param currentUser Currently active user object.
     * @param users Updated list of users.
     * @param linkedUsers Updated list of team rooms.
     * @param progress Visibility status of loading animation.
     */
    public void onUserLoaded(XwUser currentUser, List<XwUser> users, List linkedUsers, boolean progress) {
        if (listener != null) {
            listener.onUserLoaded(currentUser, users, linkedUsers, progress);
        }
    }

    /**
     * Convenience method to forward user account list.
     *
     * @param accounts The user accounts.
     * @param requiresTokenFlush Flush all caches if {@code true}.
     */
    public void onAccountsLoaded(List<XwUser> accounts, boolean requiresTokenFlush) {
        if (listener != null) {
            listener.onAccountsLoaded(accounts, requiresTokenFlush);
        }
    }

    /**
     * @param domain The domain that the backend lookup.
     */
    public void requestStatus(String domain) {
        // The task runs on the shared executor. A separate plain thread blocks on future.get so
        // the caller never waits, and postStatus then moves the result to the main thread.
        Future future = getExecutor().submit(new LookupTask(this, domain));
        Runnable runnable = () -> postStatus(future);
        new Thread(runnable).start();
    }

    /**
     * @param email               The user account.
     * @param token               The session token of the user.
     * @param tokenTime           Token creation time.
     * @param masterToken         The master token of the user.
     * @param masterTokenTime     Token creation time.
     * @param type                Token type to retrieve.
     */
    public void fetchToken(String email, String token, long tokenTime, String masterToken, long masterTokenTime, FetchTokenTask.TokenType type) {
        // Same pattern as requestStatus: executor task, then a waiting thread, then a post to the
        // main handler.
        Future future = getExecutor().submit(new FetchTokenTask(this, email, token, tokenTime, masterToken, masterTokenTime, type));
        Runnable runnable = () -> postFetchResult(future, email);
        new Thread(runnable).start();
    }

    /**
     * Update the selected account with external token.
     *
     * @param userId    The user id to update.
     * @param tokenName The token name.
     * @param token     The current token.
     * @param email      The user account.
     */
    public void registerDevice(long userId, String tokenName, String token, String email) throws JSONException {
        // The fields are set before the request so that onResponse and onResult report this email
        // and store this token.
        this.email = email;
        this.userId = userId;
        this.name = tokenName;
        this.token = token;
        RequestHeaders requestHeaders = new RequestHeaders();
        JSONObject jRoot = new JSONObject();// root object
        JSONObject jAccount = new JSONObject();// account object

        jAccount.put("id", userId);
        jAccount.put("emailAddress", email); // email address from a current active account.

        jRoot.put("account", jAccount);

        final JSONObject jDevice = new JSONObject();

        jDevice.put("id", requestHeaders.getDeviceId(context));
        jDevice.put("info", Integer.toString(Build.VERSION.SDK_INT));
        // The device registration asks for a validity of 180 days. The device id comes from the
        // request headers and the info field holds the SDK level.
        jDevice.put("validDays", 180L);

        jRoot.put("device", jDevice);

        ApiRequest2.newBuilder(context)
                .getExternalToken(jRoot)
                .withJsonListener(this)
                .withResultListener(this)
                .withToken(token)
                .enableLogging()
                .build()
                .executeAsync();
    }

    @Override
    public void onResult(int statusCode, String errorMessage, ApiCallback result) {
        switch (statusCode) {
            case 10: { // Retrieve accounts, e.g. GetAccountList. None of the accounts is selected, yet!
                // For the account list, an error is reported only while no user is selected
                // (userId 0). Once a user exists, the failure is not reported.
                if (listener != null && userId == 0) {
                    listener.onTokenReceived(email, null, null, result.getErrorCode());
                }

                break;
            }
            case 11: { // Register account with external token.
                if (listener != null) {
                    // The error is reported with the email stored by registerDevice.
                    listener.onTokenReceived(email, null, null, result.getErrorCode());
                }

                break;
            }
        }
    }

    /**
     * Request a session token from the server.
     *
     * @param subscriber The account to retrieve the token.
     */
    public void refreshToken(XwCredentials subscriber) {
        // The email is recorded before submitting so that a null login result can still report
        // which account failed.
        email = subscriber.getUsername();
        Future future = getExecutor().submit(new LoginTask(this, subscriber));
        Runnable runnable = () -> postRefreshResult(future);
        new Thread(runnable).start();
    }

    @Override
    public void onResponse(int statusCode, String errorMessage, JSONObject payload) {
        switch (statusCode) {
            case 10: { // Retrieve accounts, e.g. GetAccountList. None of the accounts is selected, yet!
                // Parsing the account list runs on the thread pool, away from the main thread.
                new AccountSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
                break;
            }
            case 11: { // Register account with external token.
                // optString defaults to an empty string. A missing token field and an empty one
                // both lead to E_EMPTY_TOKEN.
                String secondToken = payload.optString("token", "");
                // The session is stored with the token and expiry already held by this manager,
                // plus the new token timestamped now.
                if (!secondToken.isEmpty()) {
                    // as soon as we have a token for the account, persist it in the key chain database.
                    KeyChain.getInstance(context).saveSession(email, getToken(), getExpiryTime(), secondToken, System.currentTimeMillis());

                    if (listener != null) {
                        listener.onTokenReceived(email, getToken(), secondToken, null);
                    }
                } else if (listener != null) {
                    listener.onTokenReceived(email, null, null, "E_EMPTY_TOKEN");
                }

                break;
            }
        }
    }

    /**
     * Retrieve a session token.
     *
     * @param subscriber The user account.
     */
    public void loginWithToken(XwMfaCredentials subscriber) {
        // Same as refreshToken. The email must be set before the task is submitted.
        email = subscriber.getUsername();
        Future future = getExecutor().submit(new LoginTask(this, subscriber));
        Runnable runnable = () -> postLoginResult(future);
        new Thread(runnable).start();
    }

    /**
     * Set the listener.
     *
     * @param callback The new listener.
     */
    public void setListener(AuthCallback callback) {
        this.listener = callback;
    }

    public void notifyMessage(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    /**
     * Verify the answer to the security question in the background.
     *
     * @param pair  A (carrier type, carrier info) tuple.
     * @param email The email address the user answered the question for.
     * @param answer    The user given answer string.
     */
    public void verifyAnswer(Pair pair, String email, String answer) {
        // The answer result is a String error or null. postToken forwards it with onMessage only
        // while a listener is set.
        Future future = getExecutor().submit(new VerifyAnswerTask(this, pair, email, answer));
        Runnable runnable = () -> postToken(future);
        new Thread(runnable).start();
    }

    /**
     * Clear the session data of the user in the background and load the remaining aliases.
     *
     * @param callback Callback to forward the result.
     * @param user              The user whose session is cleared.
     * @param currentEmail The user account.
     */
    public void loadUserData(WeakReference callback, XwUser user, String currentEmail) {
        // A null user maps to userId 0. ClearCacheTask then finds no stored user and returns null.
        userId = user == null ? 0 : user.getId();
        Future future = getExecutor().submit(new ClearCacheTask(this, currentEmail));
        Runnable runnable = () -> postUsers(future, callback, currentEmail);
        new Thread(runnable).start();
    }

    /**
     * Load current user from the database.
     *
     * @param progress {@code true} to show progress.
     */
    public void loadUser(boolean progress) {
        // The user id and token name are read in the background task, so they must be set before
        // this call.
        new LoadUserTask(this, progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Persist current configuration, from the moment a session becomes active. Starts a synchronization operation in case of
     * online state is used.
     *
     * @param isOnline      Set to {@code true} if there is an internet connection.
     * @param userId        User id (uniquely available) of the current accounts that will be constantly used for app operations.
     * @param email         Email address of the account. Used for display in UI.
     * @param token         Some name for the login session, e.g. a device name.
     * @param tokenTime     Token creation time.
     * @param sessionToken  The session token of the current session.
     * @param sessionTime   Session creation time.
     */
    public void setSession(boolean isOnline, long userId, String email, String token, long tokenTime, String sessionToken, long sessionTime) {
        // All session fields are assigned before UserSyncTask is submitted, so the task sees the
        // new values.
        this.email = email;
        this.userId = userId;
        this.name = token;
        this.tokenTime = tokenTime;
        this.token = sessionToken;
        this.expiryTime = sessionTime;
        submitTask(new UserSyncTask(this, isOnline));
    }
}
