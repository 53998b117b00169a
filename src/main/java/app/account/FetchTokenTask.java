package app.account;

import android.content.Context;

import api.request.ApiRequest2;

import app.auth.XwMfaResult;
import app.auth.MfaType;
import app.auth2.KeyChain;
import app.auth2.SessionManager;
import app.passwordreset.AppRuntimeException;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchTokenTask implements Callable {

    private final WeakReference manager;
    private final String email;
    private final String token;
    private final long tokenTime;
    private final String deviceToken;
    private final long deviceTokenTime;
    private final TokenType type;

    /**
     * Ctor.
     *
     * @param accountManager The reference of account manager.
     * @param email          User account connected with token.
     * @param token          Session token.
     * @param tokenTime      Token creation time.
     * @param deviceToken    Device token.
     * @param deviceTokenTime       Device token creation time.
     * @param type           Token type to fetch.
     */
    public FetchTokenTask(AccountManager accountManager, String email, String token, long tokenTime, String deviceToken, long deviceTokenTime, TokenType type) {
        this.manager = new WeakReference<>(accountManager);
        this.email = email;
        this.token = token;
        this.tokenTime = tokenTime;
        this.deviceToken = deviceToken;
        this.deviceTokenTime = deviceTokenTime;
        this.type = type;
    }

    @Override
    public FetchResult call() {
        AccountManager accountManager = (AccountManager) manager.get();
        XwUser user = SessionManager.getCurrentUser();
        if (accountManager != null && accountManager.getContext() != null && user != null) {
            try {
                // MASTER_TOKEN renews the session token and keeps the device token. TOKEN renews
                // the device token and keeps the session token. Any other type renews both.
                if (type == TokenType.MASTER_TOKEN) {
                    String newToken = requestToken(accountManager.getContext(), user, this.token).getMfaToken();
                    long now = System.currentTimeMillis();

                    KeyChain.getInstance(accountManager.getContext()).saveSession(email, newToken, now, deviceToken, deviceTokenTime);
                    // The FetchResult argument order is (masterToken, token). Here the unchanged
                    // device token is reported as the master token.
                    return new FetchResult(user, email, null, deviceToken, newToken);
                } else if (type == TokenType.TOKEN) {
                    String newDeviceToken = requestToken(accountManager.getContext(), user, this.deviceToken).getMfaToken();
                    long now = System.currentTimeMillis();

                    KeyChain.getInstance(accountManager.getContext()).saveSession(email, token, tokenTime, newDeviceToken, now);
                    return new FetchResult(user, email, null, newDeviceToken, token);
                } else {
                    String newToken = requestToken(accountManager.getContext(), user, this.token).getMfaToken();

                    String masterToken = newToken;

                    // A second request is made only for a user whose id differs from its parent id
                    // and whose device token differs from the session token. Otherwise the renewed
                    // session token serves as both.
                    if (user.getId() != user.getParentId() && !deviceToken.equals(token)) {
                        // only requested from substitute user
                        XwMfaResult mfaResult = requestToken(accountManager.getContext(), user, deviceToken);
                        masterToken = mfaResult.getMfaToken();
                    }

                    long now = System.currentTimeMillis();

                    // Both stored timestamps are the same now, for example (email, t1, now, t2,
                    // now).
                    KeyChain.getInstance(accountManager.getContext()).saveSession(email, newToken, now, masterToken, now);
                    return new FetchResult(user, email, null, masterToken, newToken);
                }
            } catch (Exception e) {
                // A failed fetch has no user, so isSuccessful is false and the exception message
                // becomes the error.
                return new FetchResult(null, email, e.getMessage());
            }
        }

        // A missing manager, context or current user yields null. dispatchFetchResult reports that
        // as E_EMPTY_TOKEN.
        return null;
    }

    /**
     * Retrieve a new token for current user.
     *
     * @param context The context to extract details.
     * @param user    The current user.
     * @param token   The session token to renew.
     * @return The actual token as object.
     */
    public XwMfaResult requestToken(Context context, XwUser user, String token) throws JSONException {
        // The refresh asks for a validity of 180, matching the days used when registering the
        // device.
        Object task = ApiRequest2.newBuilder(context)
                .refreshToken(180)
                .enableLogging()
                .withToken(token)
                .build()
                .executeSync();

        if (task instanceof JSONObject) {
            JSONObject responseObject = (JSONObject) task;
            // An absent or empty token moves on to the error check.
            final String second = responseObject.optString("token", "");
            if (!second.isEmpty()) {
                return new XwMfaResult(user.getNickname(), second, MfaType.DISABLED);
            }

            if (!responseObject.isNull("error")) {
                JSONObject rootObject = responseObject.getJSONObject("error");
                if (!rootObject.isNull("code")) {
                    throw new AppRuntimeException(rootObject.getString("code"));
                }
            }
        }

        // This is reached for non-JSON responses and for JSON with an empty token but no error
        // code.
        throw new AppRuntimeException("E_NETWORK_ERROR");
    }

    public enum TokenType {
        MASTER_TOKEN, TOKEN, BOTH
    }

    public static class FetchResult {
        private final XwUser user;
        private final String email;
        private final String error;
        private final String masterToken;
        private final String token;

        /**
         * Ctor.
         *
         * @param user       User object. Has only a value, if the fetch operation was successful.
         * @param email      The user account to signal.
         * @param error      The error message from server.
         * @param masterToken Master token.
         * @param token       Session token.
         */
        public FetchResult(XwUser user, String email, String error, String masterToken, String token) {
            this.user = user;
            this.email = email;
            this.error = error;
            this.masterToken = masterToken;
            this.token = token;
        }

        /**
         * Ctor.
         *
         * @param user           User object. Has only a value, if the fetch operation was successful.
         * @param email          The user account to signal.
         * @param error          The error message from server.
         */
        public FetchResult(XwUser user, String email, String error) {
            this(user, email, error, null, null);
        }

        /**
         * Return the error.
         *
         * @return The error from server.
         */
        public String getError() {
            return this.error;
        }

        /**
         * Convenience method for external class.
         *
         * @return Token.
         */
        public String getToken() {
            return this.token;
        }

        /**
         * Convenience method for external class.
         *
         * @return Master token.
         */
        public String getMasterToken() {
            return this.masterToken;
        }

        /**
         * Account to retrieve the tokens.
         *
         * @return The email account.
         */
        public String getEmail() {
            return this.email;
        }

        /**
         * Indicates if successful result.
         *
         * @return {@code true} if success, otherwise {@code false}.
         */
        public boolean isSuccessful() {
            // Success depends on the user alone. The tokens may be null even when successful.
            return this.user != null;
        }
    }


}
