package api.request;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

/**
 * A failed request as the result listeners see it: the server's error envelope
 * ({"state": "ERROR", "error": {"code", "message", "status"}}) or the exception that ended the
 * request before any answer.
 */
public class ApiCallback {

    /**
     * Host and path of the request, without the query
     */
    public final String url;

    /**
     * HTTP status, -1 when no answer arrived
     */
    public final int status;

    /**
     * The parsed answer; null when none arrived or it was no JSON
     */
    public final JSONObject response;

    /**
     * Set when the request ended before an answer. getErrorCode then reports E_NETWORK_ERROR
     * unless the response still carries its own code.
     */
    public final Exception exception;

    /**
     * The extra tags the request was built with (RequestBuilder.addExtraTag)
     */
    public final Set tags;

    /**
     * The context is not kept, so a failed request does not hold on to an Activity.
     */
    public ApiCallback(String url, int status, JSONObject response, Context context, Exception exception, Set tags) {
        this.url = url;
        this.status = status;
        this.response = response;
        this.exception = exception;
        this.tags = tags;
    }

    /**
     * The server's error code, e.g. E_INVALID_TOKEN. Without one: E_NETWORK_ERROR when the request
     * failed with an exception, E_EMPTY_RESPONSE when the answer was empty or no JSON, E_API_ERROR
     * otherwise.
     */
    public String getErrorCode() {
        JSONObject error = response == null ? null : response.optJSONObject("error");

        // An explicit JSON null code counts as missing, so one of the fallback codes below is
        // returned instead.
        if (error != null && !error.isNull("code")) {
            return error.optString("code");
        }

        // The exception is checked before the response, so a request that never got an answer
        // reports a network error, not an empty response.
        if (exception != null) {
            return "E_NETWORK_ERROR";
        }

        return response == null ? "E_EMPTY_RESPONSE" : "E_API_ERROR";
    }
}
