/*
 * Sends ApiRequest objects through one lazily created NetworkRequest transport and turns its
 * callbacks into ResponseListener calls. sendRequest records the current request, configureRequest
 * copies URL, method, headers, listeners and payload or body onto the shared transport, and the
 * transport's send result is returned. The transport later calls back onSuccess or onError. Those
 * parse the bytes as JSON with ApiResponseParser, pass failures to SessionManager.handleError and
 * notify the listener. State is shared across calls: currentRequest is the request that callbacks
 * report, and pendingRequest, pendingRequests and inFlight track one queued request. The listener
 * should be set before sending, or callbacks are dropped.
 */
package api.request;

import android.content.Context;

import com.melrolix.directbox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.SessionManager;
import app.util2.ImageUtils;

public class RequestManager implements NetworkRequest.NetworkCallback {

    /// PROPERTIES
    public NetworkRequest transport;
    public Context context;
    public ApiRequest currentRequest;
    public ResponseListener listener;

    /**
     * Both reset to 0/false each time configureRequest prepares a request.
     */
    public int errorCount;
    public boolean responded;
    public boolean reuseRequest;
    public boolean retryEnabled;
    public boolean closed;

    public ApiRequest pendingRequest;
    public boolean inFlight;
    public List pendingRequests;
    public boolean initialized;

    /// INIT
    public RequestManager(Context context) {
        this.retryEnabled = false;
        this.closed = false;
        this.inFlight = false;
        this.pendingRequests = new ArrayList();
        this.initialized = false;
        this.context = context;
    }

    @Override
    public void onSuccess(NetworkRequest request, byte[] response, int code) {

        // A null body is reported as a failure with no JSON and no message, and the pending entry
        // is left untouched.
        if (response == null) {
            ResponseListener responseListener = this.listener;
            if (responseListener != null) {
                responseListener.onFailure(this.currentRequest, null, null);
                return;
            }
            return;
        }
        // Method code 19 skips parsing and notifying here entirely; its raw bytes are only
        // available from the send return value.
        if (this.currentRequest.getMethod() != 19) {
            try {
                JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                ApiResponseParser parser = new ApiResponseParser("", code, jsonObject, null, this.context);
                if (parser.isSuccess()) {
                    ResponseListener responseListener = this.listener;
                    if (responseListener != null) {
                        responseListener.onSuccess(this.currentRequest, jsonObject);
                    }
                    // The success callback runs before the pending entry is cleared, so the
                    // listener still sees inFlight as true.
                    removePending();
                    return;
                }
                // On an unsuccessful result, the session manager sees the error before the
                // listener does.
                Context context = this.context;
                if (context != null) {
                    SessionManager.handleError(context, parser.getResult());
                }
                ResponseListener responseListener = this.listener;
                if (responseListener != null) {
                    responseListener.onFailure(this.currentRequest, parser.getJson(), parser.getResult().getErrorCode());
                }
            } catch (JSONException ex) {
                // A body that is not valid JSON is reported without a message and clears the
                // pending entry; other exceptions, such as a listener throwing, are only printed.
                ResponseListener responseListener = this.listener;
                if (responseListener != null) {
                    responseListener.onFailure(this.currentRequest, null, null);
                }
                removePending();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(NetworkRequest request, byte[] response, int code) {
        try {
            if (response != null) {
                JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                ApiResponseParser parser = new ApiResponseParser("", code, jsonObject, null, this.context);
                // A parsed body for which hasError is false produces no listener callback here.
                if (parser.hasError()) {
                    Context context = this.context;
                    if (context != null) {
                        SessionManager.handleError(context, parser.getResult());
                    }
                    ResponseListener responseListener = this.listener;
                    if (responseListener != null) {
                        responseListener.onFailure(this.currentRequest, parser.getJson(), parser.getResult().getErrorCode());
                    }
                }
            } else {
                ResponseListener responseListener = this.listener;
                if (responseListener != null) {
                    // A fixed code string tells the listener that an empty body was received, as
                    // distinct from a parse failure.
                    responseListener.onFailure(this.currentRequest, null, "E_EMPTY_RESPONSE");
                }
            }
        } catch (Exception e) {
            // Any exception, including unparsable JSON, reaches the listener with the exception's
            // message, which may be null.
            ResponseListener responseListener = this.listener;
            if (responseListener != null) {
                responseListener.onFailure(this.currentRequest, null, e.getMessage());
            }
        }

        // Runs on every path of onError, unlike onSuccess.
        removePending();
    }

    public void cancel() {
        getTransport().cancelRequest();
    }

    public void removePending() {
        ApiRequest apiRequest = this.pendingRequest;
        // Clears state only when the pending request is the same object as the current one, so a
        // callback for another request leaves the queue alone.
        if (apiRequest != null && apiRequest == this.currentRequest) {
            // Removal is guarded by the list's monitor, so other code touching pendingRequests
            // should lock the same list.
            synchronized (this.pendingRequests) {
                List list = this.pendingRequests;
                if (list != null) {
                    if (list.size() > 0) {
                        this.pendingRequests.remove(this.pendingRequest);
                    }
                }
            }
            this.pendingRequest = null;
            this.inFlight = false;
        }
    }

    public byte[] execute(ApiRequest apiRequest) {
        return executeWithMode(apiRequest, 0);
    }

    public byte[] executeWithMode(ApiRequest apiRequest, int mode) {
        return sendRequest(apiRequest, mode, "application/json");
    }

    public byte[] sendRequest(ApiRequest apiRequest, int mode, String str) {
        // With no network this returns null at once, before any request state changes, and the
        // listener is not told.
        if (!ImageUtils.isNetworkAvailable(this.context)) {
            return null;
        }
        // When reuseRequest is set, currentRequest keeps its earlier value, so callbacks report
        // that request rather than this one.
        if (!this.reuseRequest) {
            this.currentRequest = apiRequest;
        }
        if (apiRequest != null) {
            configureRequest(apiRequest, mode, str);
            // Any mode other than 1 returns the transport result as is, with no validation.
            if (mode != 1) {
                return getTransport().send();
            }
            byte[] send = getTransport().send();
            // In mode 1, a null result and method codes 19, 57, 64 and 73 are returned unchecked;
            // any other method's bytes must parse as a JSON object.
            if (send == null || apiRequest.getMethod() == 57
                    || apiRequest.getMethod() == 64
                    || apiRequest.getMethod() == 19) {
                return send;
            }
            if (apiRequest.getMethod() == 73) {
                return send;
            }
            try {
                new JSONObject(new String(send, "UTF-8"));
                return send;
            } catch (Exception ex) {
                ResponseListener responseListener = this.listener;
                if (responseListener != null) {
                    responseListener.onFailure(apiRequest, null, this.context.getString(R.string.STR_ServerError));
                }
                return null;
            }
        } else {
            return null;
        }
    }

    public NetworkRequest getTransport() {
        NetworkRequest networkRequest = this.transport;
        if (networkRequest != null) {
            return networkRequest;
        }
        // The listener is set only once, at creation, and every later request reuses this
        // transport and its listener.
        this.transport = new NetworkRequest();
        this.transport.setListener(this);
        return this.transport;
    }

    public final void configureRequest(ApiRequest request, int mode, String contentType) {
        NetworkRequest transport = this.getTransport();
        transport.setMode(mode);
        // The transport's method comes from the request's getMode, not getMethod; getMethod only
        // drives the special cases in this class.
        transport.setMethod(request.getMode());
        transport.setUrl(request.getUrl());
        this.errorCount = 0;
        this.responded = false;

        Map headers = new HashMap();
        // Content-Type and Accept go in first; putHeaders then adds the custom headers, whose keys
        // differ, so neither set overwrites the other.
        headers.put("Content-Type", contentType);
        headers.put("Accept", "application/json");
        (new RequestHeaders()).putHeaders(this.context, headers);
        transport.setHeaders(headers);
        // Progress listener and response handler are copied on every request, so a null from the
        // request replaces whatever the last one set.
        transport.setProgressListener(request.getProgressListener());
        transport.setResponseHandler(request.getResponseHandler());

        // A payload takes priority over a body; whichever is used, the other is cleared so state
        // from the previous request does not leak.
        if (request.getPayload() != null) {
            transport.setPayload(request.getPayload());
            transport.setBody(null);
        } else {
            transport.setBody(request.getBody());
            transport.setPayload(null);
        }
    }

    public void setListener(ResponseListener listener) {
        // Null is accepted and detaches the listener; every callback path checks for null before
        // calling it.
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public interface ResponseListener {
        void onSuccess(ApiRequest apiRequest, JSONObject response);

        void onFailure(ApiRequest apiRequest, JSONObject errorResponse, String message);
    }
}
