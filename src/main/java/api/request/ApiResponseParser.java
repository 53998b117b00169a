package api.request;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

/**
 * Reads the envelope of an answer: {"state": "SUCCESS" | "ERROR", "error": {"code", "message",
 * "status"}, ...} or {"status": "OK" | "ERROR", "result": ...}.
 */
public class ApiResponseParser {

    public final String url;
    public final int responseCode;
    public final JSONObject json;
    public final Set tags;
    public final Context context;

    public ApiResponseParser(String url, int responseCode, JSONObject json, Set tags, Context context) {
        this.url = url;
        this.responseCode = responseCode;
        this.json = json;
        this.tags = tags;
        this.context = context;
    }

    /**
     * An error object, or a state or status of ERROR.
     */
    public boolean hasError() {
        // Either envelope can mark the error. State and status are compared ignoring case, and an
        // error key holding JSON null does not count.
        return json != null && (!json.isNull("error")
                || "ERROR".equalsIgnoreCase(json.optString("state"))
                || "ERROR".equalsIgnoreCase(json.optString("status")));
    }

    /**
     * A 2xx answer in JSON without an error.
     */
    public boolean isSuccess() {
        // The envelope wins over the HTTP code: a 200 with state ERROR is not a success.
        return json != null && !hasError() && responseCode >= 200 && responseCode < 300;
    }

    /**
     * An answer with an error, or one that was empty or no JSON. A non-2xx answer in JSON without
     * an error is neither success nor failure.
     */
    public boolean isFailure() {
        return json == null || hasError();
    }

    public JSONObject getJson() {
        return json;
    }

    public ApiCallback getResult() {
        // The exception is always null here, so getErrorCode of the result gives the server's
        // code, E_EMPTY_RESPONSE or E_API_ERROR, never E_NETWORK_ERROR.
        return new ApiCallback(url, responseCode, json, context, null, tags);
    }
}
