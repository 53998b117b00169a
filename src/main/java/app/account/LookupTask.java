/*
 * Looks up login data for an email address off the main thread. Under the vodafone brand it first
 * fetches the migration status and host and stores them in SessionManager; other brands reset the
 * session to mode 2. It then requests the password-recovery security question. Both values, or an
 * error message, are returned in a LookupResult, and null is returned when the AccountManager is
 * gone or has no context.
 */
package app.account;

import android.content.Context;
import android.util.Pair;

import api.request.ApiRequest2;

import app.passwordreset.AppRuntimeException;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;

public class LookupTask implements Callable<LookupTask.LookupResult> {

    /**
     * Held weakly so the task does not keep the AccountManager alive.
     */
    public final WeakReference<AccountManager> contextRef;
    public final String emailAddress;

    public LookupTask(AccountManager activity, String query) {
        this.contextRef = new WeakReference<>(activity);
        this.emailAddress = query;
    }

    @Override
    public LookupResult call() {
        final AccountManager activity = contextRef.get();
        if (activity == null || activity.getContext() == null) return null;
        try {
            Pair<Integer, String> migrationHost = null;
            if (SessionManager.isBrand("vodafone")) {
                // Query migration status and host first
                migrationHost = fetchMigrationStatus(activity.getContext(), emailAddress);
                // The session is updated before the question request is made; for non-vodafone
                // brands migrationHost stays null in the result.
                SessionManager.updateSession(null, migrationHost.second, migrationHost.first);
            } else {
                SessionManager.updateSession(null, null, 2);
            }
            // Then get the security question
            String question = fetchSecurityQuestion(activity.getContext(), emailAddress);
            return new LookupResult(migrationHost, question, null);
        } catch (AppRuntimeException e) {
            return new LookupResult(null, null, e.getMessage());
        } catch (Exception e) {
            return new LookupResult(null, null, e.getMessage());
        }
    }

    /**
     * Success requires "state" to equal "SUCCESS", ignoring case. A missing migrationStatus
     * becomes -1, and any value of 0 or below throws E_FORBIDDEN_AUTH_HOST. The host falls back to
     * the default host, e.g. {state:"success", migrationStatus:2} gives (2, default host). An
     * error with status E_NOT_FOUND becomes E_LOGIN_DENIED; other errors throw their code.
     */
    public final Pair<Integer, String> fetchMigrationStatus(Context context, String searchUsername) throws JSONException {
        Object result = ApiRequest2.newBuilder(context).getMigrationStatus(searchUsername).build().executeSync();
        if (result instanceof JSONObject) {
            JSONObject o = (JSONObject) result;
            if (!o.isNull("state") && "SUCCESS".equalsIgnoreCase(o.getString("state"))) {
                int migrationStatus = o.optInt("migrationStatus", -1);
                if (migrationStatus <= 0) throw new AppRuntimeException("E_FORBIDDEN_AUTH_HOST");

                String hostname = o.optString("host", SessionManager.getDefaultHost());
                return new Pair<>(migrationStatus, hostname);
            }
            if (!o.isNull("error")) {
                JSONObject error = o.getJSONObject("error");
                if (!error.isNull("code")) {
                    String status = error.getString("status");
                    String description = error.getString("code");
                    if ("E_NOT_FOUND".equalsIgnoreCase(status)) throw new AppRuntimeException("E_LOGIN_DENIED");
                    else throw new AppRuntimeException(description);
                }
            }
        }
        throw new AppRuntimeException("E_NETWORK_ERROR");
    }

    public final String fetchSecurityQuestion(Context context, String searchUsername) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("emailAddress", searchUsername);

        Object result = ApiRequest2.newBuilder(context).recoverPassword(params).build().executeSync();

        if (result instanceof JSONObject) {
            JSONObject o = (JSONObject) result;
            // optString returns an empty string for a missing key, so an absent or empty question
            // falls through to the error checks.
            String question = o.optString("question");
            if (!question.isEmpty()) {
                return question;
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

    public static class LookupResult {
        public final Pair<Integer, String> migrationHost;
        public final String question;
        public final String errorMessage;

        public LookupResult(Pair<Integer, String> migrationHost, String question, String errorMessage) {
            this.migrationHost = migrationHost;
            this.question = question;
            this.errorMessage = errorMessage;
        }

        public Pair<Integer, String> getMigrationHost() {
            return migrationHost;
        }

        public String getQuestion() {
            return question;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
