package app.account;

import android.content.Context;
import android.util.Pair;

import api.request.ApiRequest2;

import app.auth2.SessionManager;
import app.passwordreset.AppRuntimeException;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates the backend that a specific question was answered for the given email address.
 */
public class VerifyAnswerTask implements Callable {

    /**
     * Weak reference to avoid leaks.
     */
    private final WeakReference manager;
    /**
     * The pair's first element is read as an Integer carrier type and its second as a String
     * carrier info. Other types fail the casts in call.
     */
    private final Pair pair;
    private final String email;
    private final String answer;

    /**
     * Ctor.
     *
     * @param accountManager The account manager, held weakly.
     * @param pair Optional (carrier type, carrier info) tuple.
     * @param email User account to post.
     * @param answer The answer to this question.
     */
    public VerifyAnswerTask(AccountManager accountManager, Pair pair, String email, String answer) {
        this.manager = new WeakReference<>(accountManager);
        this.pair = pair;
        this.email = email;
        this.answer = answer;
    }

    /**
     * Post the information.
     *
     * @param context The context to call the service.
     * @param email The email to post.
     * @param answer The answer.
     * @return {@code true}, if the server reported no error code.
     * @throws JSONException If json could not be generated.
     */
    private boolean postAnswer(Context context, String email, String answer) throws JSONException {
        JSONObject requestObject = new JSONObject();
        requestObject.put("emailAddress", email);
        requestObject.put("answer", answer);

        Object task = ApiRequest2.newBuilder(context)
                .confirmPassword(requestObject)
                .enableLogging()
                .build()
                .executeSync();

        // Any non-JSON response, including null, is treated as a network error.
        if (task instanceof JSONObject) {
            JSONObject responseObject = (JSONObject) task;
            // A missing or null error object means the answer was accepted.
            if (responseObject.isNull("error")) {
                return true;
            }

            JSONObject rootObject = responseObject.getJSONObject("error");
            // An error object without a code is not thrown and falls through to true.
            if (!rootObject.isNull("code")) {
                throw new AppRuntimeException(rootObject.getString("code"));
            }
        } else {
            throw new AppRuntimeException("E_NETWORK_ERROR");
        }

        return true;
    }

    /**
     * Post the answer for the password reset.
     *
     * @return {@code null} if the answer was accepted, otherwise an error message.
     */
    @Override
    public String call() {
        AccountManager accountManager = (AccountManager) manager.get();
        // If the manager has been collected or has no context, nothing is posted and null is
        // returned. That is the same value as an accepted answer.
        if (accountManager != null && accountManager.getContext() != null) {
            try {
                // The carrier info is set before the request. Without a pair, or when the carrier
                // check fails, it is reset to type 2 with no info.
                if (SessionManager.isBrand("vodafone") && pair != null) {
                    SessionManager.updateSession(null, (String)pair.second, (Integer)pair.first);
                } else {
                    SessionManager.updateSession(null, null, 2);
                }

                // AppRuntimeException carries the server's error code as its message, which becomes
                // the returned error string.
                return postAnswer(accountManager.getContext(), email, answer) ? null : "E_UNKNOWN_ERROR";
            } catch (AppRuntimeException ex) {
                return ex.getMessage();
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        return null;
    }
}
