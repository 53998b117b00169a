/*
 * Builds HTTP requests against the session's base URL, runs them on an executor and reports the
 * outcome to weakly held listeners. A RequestBuilder creates one ApiRequest2, whose constructor
 * puts the default headers and the context reference in place. Endpoint methods then set the
 * request code, HTTP method, URL, Accept header and an optional body, and build or buildOnMain
 * decides whether callbacks are posted to the main looper. executeAsync, executeSync or submit
 * hands the object to TaskExecutor, which invokes call. call sends the request and reads the reply
 * as image bytes, HTML text or JSON; a JSON reply is passed through ApiResponseParser to the JSON
 * listener or the result listener.
 */
package api.request;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melrolix.directbox.R;

import http.HttpRequest;

import app.ui.LegalPage;

import app.core.AppLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth2.KeyChain;
import app.auth2.SessionManager;

/**
 * Holds all request state in public fields and is itself the Callable that TaskExecutor runs. The
 * builder, the static setters and call all work on the same instance. call reads the fields at the
 * moment the worker runs it, so any change made between submitting and running is what gets sent.
 */
public class ApiRequest2 implements Callable
{
    /**
     * Connect and read timeout in milliseconds
     */
    public int timeout = 30000;

    /**
     * Whether request and response logging is enabled
     */
    public boolean logEnabled;

    /**
     * Keep the request code
     */
    public int requestCode;

    /**
     * Optional tags
     */
    public Set extraTags;

    /**
     * Request URL
     */
    public String url;

    /**
     * Request method
     */
    public String method;

    /**
     * Optional additional headers
     */
    public Map headers;

    /**
     * Accept header
     */
    public String accept;

    /**
     * Content-type header
     */
    public String contentType;

    /**
     * The body as a serialized array of bytes
     */
    public byte[] body;

    /**
     * Held weakly, so a pending request does not keep the listener object reachable. Once the
     * referent is collected, get returns null and call skips the callback without any error.
     */
    public WeakReference resultListenerRef;
    /**
     * Set by initHeaders. call passes its referent, which may be null, to ApiResponseParser and
     * ApiCallback. It uses the referent for SessionManager.handleError only when it is non-null.
     */
    public WeakReference contextRef;
    /**
     * Consulted only when the parser reports success. It stays null unless withJsonListener was
     * called, and call checks that before dereferencing it.
     */
    public WeakReference jsonListenerRef;
    /**
     * Caller-chosen label that is echoed to both listener types and written into the request log
     * line. A null tag is logged as the text null. For request code 255 the tag also becomes the
     * error code inside the synthetic JSON that call builds.
     */
    public String tag;
    /**
     * When true, call posts listener delivery to the main looper through a new Handler. When
     * false, listeners run on the worker thread that executes call. build sets it to true.
     */
    public boolean postToMain;
    /**
     * Defaults to true, so call gets its connection from HttpRequest.openConnection unless
     * disableCustomConnection was used on the builder.
     */
    public boolean useCustomConnection = true;

    /**
     * Runs initHeaders immediately, so every instance starts with a non-null header map that holds
     * the default headers, and with contextRef set. The context must be non-null, because
     * initHeaders reads a string resource from it.
     */
    public ApiRequest2(Context context)
    {
        initHeaders(context);
    }

    //~ Interfaces
    // ------------------------------------------------------------------------------------------------

    public interface ResultListener {
        /**
         * Called on failure. It gets the parser result when ApiResponseParser reports failure, or
         * an ApiCallback with status -1 and the thrown exception when call throws anywhere in the
         * exchange.
         */
        void onResult(int requestCode, String tag, ApiCallback result);
    }

    /**
     * Success callback for JSON replies. It is never called when call returns image bytes or HTML
     * text, because those branches return before any listener is consulted.
     */
    public interface JsonListener {
        /**
         * Receives parser.getJson, together with the request code and tag that were set on the
         * request.
         */
        void onResponse(int requestCode, String tag, JSONObject json);
    }

    //~ Methods
    // ------------------------------------------------------------------------------------------------

    public static RequestBuilder newBuilder(Context context) {
        // Each builder wraps a fresh ApiRequest2 made from this context, so the default headers
        // and contextRef exist before any endpoint method runs.
        return new RequestBuilder(context);
    }

    /**
     * Blocks until the future completes and discards its value. call catches its own exceptions
     * and returns them, so those arrive here as an ordinary value. Only failures of get itself,
     * such as interruption or cancellation, are printed.
     */
    public static void awaitFuture(final Future future)
    {
        try
        {
            future.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Submits the request, then starts a separate plain thread whose only job is to wait on the
     * future, so the caller returns at once. The call result is dropped by awaitFuture, so
     * outcomes reach the caller only through the listeners.
     */
    public final void executeAsync()
    {
        final Future future = TaskExecutor.getInstance().submit(this);

        final Runnable runnable = new Runnable()
        {
            public void run()
            {
                awaitFuture(future);
            }
        };

        // Each executeAsync call creates one extra thread alongside the executor's worker. That
        // thread ends when the future completes.
        new Thread(runnable).start();
    }

    /**
     * Blocks the calling thread until call finishes, then returns its value. That value is a
     * byte[] for a 2xx image/jpeg reply, a String for text/html, a JSONObject or null for other
     * replies, or the caught Exception object. Listeners still fire as usual. null is also
     * returned when waiting on the future fails.
     */
    public final Object executeSync()
    {
        final Future future = TaskExecutor.getInstance().submit(this);

        try
        {
            return future.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the future without waiting, so the caller can get or cancel it. Listener delivery
     * still happens inside call either way.
     */
    public final Future submit() {
        return TaskExecutor.getInstance().submit(this);
    }

    /**
     * Runs the whole exchange on the executing thread. It opens and configures the connection,
     * sends the headers and any body, then picks a reading branch by status and Accept value. A
     * 2xx image read and every HTML read return directly. Every other reply is read as text,
     * logged, turned into JSON by request code, wrapped in ApiResponseParser and dispatched to a
     * listener. Any exception is caught, logged, reported to the result listener and returned
     * rather than thrown.
     */
    @Override
    public final Object call()
    {
        DataOutputStream outputStream = null;
        BufferedReader inputStream = null;
        URL endpointUrl = null;

        // Millisecond timestamp used only to match the request log entry with its response log
        // entry. Two requests started in the same millisecond get the same id.
        final String requestId = String.valueOf(System.currentTimeMillis());
        // Start time for the elapsed seconds shown in both the success and the error log lines.
        long time = System.currentTimeMillis();

        try
        {
            // A malformed url throws here, before endpointUrl is assigned. That is why the catch
            // block falls back to this.url when it builds the source string.
            endpointUrl = new URL(this.url);

            HttpURLConnection connection;

            // When useCustomConnection is set, the method is passed to HttpRequest.openConnection.
            // On the plain HttpURLConnection path the method is applied with setRequestMethod
            // when one is set.
            if (useCustomConnection) {
                connection = new HttpRequest(endpointUrl).openConnection(method);
            } else {
                connection = (HttpURLConnection) endpointUrl.openConnection();
                if (method != null)
                    connection.setRequestMethod(method);
            }
            connection.setDoInput(true);
            connection.setUseCaches(false); // Responses are never cached
            connection.setAllowUserInteraction(false);
            // The same value, 30000 by default, bounds the connection attempt and also bounds any
            // single blocking read. A reply that trickles in slowly can therefore take longer than
            // this in total.
            connection.setConnectTimeout(this.timeout);
            connection.setReadTimeout(this.timeout);
            // Accept is sent on every request and also selects the reading branch below.
            // image/jpeg and text/html choose the byte and text branches; any other value,
            // including application/json, falls through to JSON parsing.
            connection.setRequestProperty("Accept", this.accept);

            // Only sent when a builder set one, as the JSON body methods and the contact image
            // upload do.
            if (this.contentType != null)
                connection.setRequestProperty("Content-Type", this.contentType);

            // Add request headers
            StringBuilder headerBuilder = new StringBuilder();

            // Each entry is copied onto the connection and also appended to the log text as
            // key=value. For the token header only the log text shows [hidden]; the real value is
            // still sent. The casts assume every key and value in the map is a String.
            for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                headerBuilder.append(
                    String.format(
                        "%s=%s\n",
                        entry.getKey(),
                        "X-XWORKS-TOKEN".equals(entry.getKey()) ? "[hidden]" : entry.getValue()
                    )
                );
                // Runs after Accept and Content-Type are set, so a map entry with the same header
                // name replaces those values on the connection.
                connection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
            }

            // Ends the log text with the request id and the tag, so the later response line can be
            // matched to this request.
            headerBuilder.append(String.format(
                Locale.getDefault(),
                "Request #%s with tag=%s",
                requestId, (null == this.tag ? "null" : this.tag)
            ));

            // Off unless enableLogging was called on the builder. When on, the method and URL form
            // the log title and the header text forms the detail.
            if (this.logEnabled)
            {
                AppLog.logInfo(
                    ApiRequest2.class,
                    String.format("[%s] %s", method, endpointUrl),
                    headerBuilder.toString()
                );
                // The body is decoded as UTF-8 for the log, which matches how the JSON builder
                // methods encode it.
                if( body != null )
                    AppLog.logInfo( ApiRequest2.class, String.format( "[SEND] %s", new String( body, 0, body.length, StandardCharsets.UTF_8 ) ), "" );
            }

            // A null body and an empty array both give 0. In that case no output stream is opened,
            // no Content-Length is sent and DoOutput stays false.
            final long contentLength = null == this.body ? 0 : this.body.length;

            if (contentLength > 0)
            {
                // DoOutput must be enabled before getOutputStream is called. Fixed-length
                // streaming mode makes the connection send exactly contentLength bytes without
                // buffering the whole body, and the write below supplies exactly body.length
                // bytes.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
                connection.setFixedLengthStreamingMode(contentLength);

                //~ Write body
                outputStream = new DataOutputStream(connection.getOutputStream());
                // The stream is kept in outputStream so that the finally block closes it even when
                // writing throws.
                outputStream.write(this.body);
                outputStream.flush();
            }

            //~ Process response
            int responseCode = connection.getResponseCode();
            // Only a 2xx answer to an image/jpeg request returns raw bytes. Any other status falls
            // through to the text branches below, so an image error body is read as a string or
            // JSON.
            if( responseCode >= 200 && responseCode < 300 && "image/jpeg".equals( accept ) ) {
                // this is an image
                InputStream in = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, and the max clamps the
                // starting capacity to 0 in that case. With a known length of, say, 5000, the
                // buffer starts at 5000 bytes; either way it grows as chunks arrive.
                ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream( Math.max( connection.getContentLength(), 0 ) );
                // Reads in 2048-byte chunks. read returns -1 at end of stream, which ends the
                // loop.
                byte[] chunk = new byte[ 2048 ];
                int bytesRead;

                while( ( bytesRead = in.read( chunk ) ) > 0) {
                    imageBuffer.write( chunk, 0, bytesRead );
                }

                // The raw bytes are returned without building an ApiResponseParser, so no listener
                // hears about a successful image fetch. The caller sees the bytes only as the
                // executeSync or future result.
                byte[] result = imageBuffer.toByteArray();
                imageBuffer.close();
                return result;
            } else {
                // HTML is read from the input stream on 2xx and from the error stream otherwise.
                // In both cases it is returned as a String without JSON parsing or listener calls.
                if( "text/html".equals( accept ) ) {
                    StringBuilder sb = new StringBuilder();
                    InputStream is = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
                    // Assigned to the shared reader variable so the finally block closes it.
                    // readLine strips line endings and the loop adds nothing between lines, so a
                    // reply with lines a and b comes back as ab.
                    inputStream = new BufferedReader( new InputStreamReader( is ), 2048 );
                    String line;

                    while ((line = inputStream.readLine()) != null) {
                        sb.append(line);
                    }

                    return sb.toString();
                }
            }

            {
                // Reads every reply the branches above did not handle, including non-2xx image
                // replies. The text comes from the input stream on 2xx and from the error stream
                // otherwise, and lines are joined without separators.
                StringBuilder sb = new StringBuilder();
                InputStream is = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
                inputStream = new BufferedReader( new InputStreamReader( is ), 2048 );
                String line;

                while ((line = inputStream.readLine()) != null) {
                    sb.append(line);
                }

                // The full text is kept here; only the logged copy below is shortened.
                String logResponse = sb.toString();

                if (this.logEnabled)
                {
                    // Elapsed time covers the whole call, including connecting, sending and
                    // reading, not just the server's work.
                    final long responseTime = System.currentTimeMillis() - time;
                    float timeSeconds = responseTime / 1000.0F;
                    String response = logResponse;

                    // Caps the logged text at 128 characters. A 300-character reply is logged as
                    // its first 128 characters followed by [...]; the parsed text itself is not
                    // shortened.
                    if (response.length() > 128)
                        response = response.substring(0, 128) + " [...]";

                    // The comparison uses the unrounded value. 3500 ms gives 3.5 and goes to
                    // logWarning. 2999 ms gives 2.999 and goes to logInfo, even though %.2f prints
                    // it as 3.00.
                    if (timeSeconds >= 3) {
                        AppLog.logWarning(ApiRequest2.class, String.format(Locale.getDefault(), "Response #%s [%d] took %.2f seconds\nSuccess: %s",
                            requestId, responseCode, timeSeconds, this.url),
                            response
                        );
                    } else {
                        AppLog.logInfo(ApiRequest2.class, String.format(Locale.getDefault(), "Response #%s [%d] took %.2f seconds\nSuccess: %s",
                            requestId, responseCode, timeSeconds, this.url),
                            response
                        );
                    }
                }
                String s = logResponse;

                // Stays null when conversion throws, and that null is what both the parser and the
                // caller of call receive.
                JSONObject json = null;

                try
                {
                    // The request code decides how the text becomes JSON. 255 ignores the body and
                    // builds an ERROR object, 93 wraps the text as a result, and every other code,
                    // including the common 0, parses the body as a JSON object.
                    switch (this.requestCode)
                    {
                        case 255:
                            // The synthetic object has state ERROR and an error object whose code
                            // is the tag and whose message is a fixed placeholder. The server's
                            // reply and status code are not included in it.
                            json = new JSONObject();

                            JSONObject error = new JSONObject();
                            error.put("code", this.tag);
                            error.put("message", "...");

                            json.put("state", "ERROR");
                            json.put("error", error);
                            break;

                        case 93: // plain text result wrapped into a JSON object
                            json = new JSONObject();
                            json.put("status", "OK");
                            // All double quotes are removed, so a body of "abc" including its
                            // quotes becomes the result abc. convertMessageId is the builder
                            // method that sets this code.
                            json.put("result", s.replaceAll("\"", ""));
                            break;

                        default:
                            // Throws JSONException for an empty body, a JSON array or plain text,
                            // and json then stays null.
                            json = new JSONObject(s);
                            break;
                    }
                }
                catch (Exception e)
                {
                    // JSON errors are dropped silently and any other exception is printed. In both
                    // cases the parser and listener steps below still run.
                    if (!(e instanceof JSONException))
                        e.printStackTrace();
                }

                // The parser receives host plus path, without scheme, port or query, so a query
                // such as id=7 is not part of it.
                String sourceUrl = endpointUrl.getHost() + endpointUrl.getPath();

                // Receives the status code, the possibly null JSON, the extra tags and the context
                // if it is still reachable. Its isSuccess and isFailure decide which listener
                // runs; when neither returns true, no listener is called at all.
                final ApiResponseParser parser = new ApiResponseParser(sourceUrl, responseCode, json, this.extraTags, (Context) contextRef.get());

                if (parser.isSuccess())
                {
                    // Looked up only on success. A reference that was never set and a listener
                    // that has been collected are both treated as absent.
                    final JsonListener listener = null == jsonListenerRef
                        ? null
                        : (JsonListener) this.jsonListenerRef.get();

                    if (null != listener)
                    {
                        if (this.postToMain) {
                            // A new Handler on the main looper is created for each delivery. The
                            // posted lambda captures the listener and the parser strongly, so both
                            // stay reachable until it runs.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                    deliverJson(listener, parser);
                                }
                            );
                        } else {
                            // Without postToMain, the callback runs on the worker before call
                            // returns its JSON.
                            listener.onResponse(
                                this.requestCode,
                                this.tag,
                                parser.getJson()
                            );
                        }
                    }
                } else if (parser.isFailure()) {
                    // The weak reference is read again here, so this value can differ from the one
                    // given to the parser if the context was collected in between.
                    Context context = (Context) contextRef.get();

                    // On failure the parser result is handed to SessionManager.handleError. This
                    // happens only while the Context is still reachable.
                    if (context != null)
                        SessionManager.handleError(context, parser.getResult());

                    // Notified only after SessionManager.handleError has returned, so whatever
                    // that call does happens before the listener sees the failure.
                    final ResultListener listener = null == this.resultListenerRef
                        ? null
                        : (ResultListener) this.resultListenerRef.get();

                    if (null != listener) {
                        if (this.postToMain) {
                            // Goes through deliverResult, so the main-thread callback gets the
                            // same request code, tag and parser result as the direct call below.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                    deliverResult(listener, parser);
                                }
                            );
                        } else {
                            listener.onResult(
                                this.requestCode,
                                this.tag,
                                parser.getResult()
                            );
                        }
                    }
                }

                // Returned whichever listener ran, so executeSync callers get the converted JSON,
                // or null if conversion failed, in addition to any callback.
                return json;
            }
        }
        catch (Exception e)
        {
            // Shows status 0 in the text because no response code is known at this point. Elapsed
            // time still counts from the start of call.
            if (this.logEnabled)
            {
                final long responseTime = System.currentTimeMillis() - time;
                float timeSeconds = responseTime / 1000.0F;

                AppLog.logError(
                    ApiRequest2.class,
                    String.format(
                        Locale.getDefault(),
                        "Response #%s [%d] took %.2f seconds:\nError: %s",
                        requestId, 0, timeSeconds, this.url
                    ),
                    e.getMessage()
                );
            }

            // When the URL could not be parsed, the raw url string replaces the host-and-path form
            // used on the success path.
            final String sourceUrl = endpointUrl == null
                    ? this.url
                    : endpointUrl.getHost() + endpointUrl.getPath();

            // Built with status -1 and no JSON, and it carries the exception and the context if
            // that is still reachable. The last argument is passed as null.
            final ApiCallback result = new ApiCallback(
                sourceUrl,
                -1,
                null, // No response
                (Context) contextRef.get(),
                e,
                null
            );

            // Only the result listener hears about exceptions. The JSON listener is not called on
            // this path, and SessionManager.handleError is not called either.
            final ResultListener listener = null == this.resultListenerRef
                ? null
                : (ResultListener) this.resultListenerRef.get();

            if (null != listener) {
                if (this.postToMain) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                                deliverError(listener, result);
                            }
                    );
                } else {
                    listener.onResult(
                            this.requestCode,
                            this.tag,
                            result
                    );
                }
            }

            // The exception is returned as the call value, so Future.get completes normally and
            // executeSync hands back the exception object rather than null.
            return e;
        }
        finally
        {
            // Runs on every exit from call. Close failures are printed and do not change the value
            // that call already chose to return.
            if (null != outputStream)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (null != inputStream)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the header map if it is missing and puts the five default headers, replacing earlier
     * values stored under those names. It then stores a weak reference to the context and returns
     * the same map. A second call refreshes these entries and the context while keeping other
     * entries, such as the token.
     */
    public Map initHeaders(Context context) {
        // Used only to look up the device id, which becomes the app id header value.
        final RequestHeaders validHeaders = new RequestHeaders();

        if (this.headers == null) {
            this.headers = new HashMap();
        }

        // Reads a string resource, so the context has to resolve the app's resources.
        this.headers.put("X-XWORKS-DEVID", context.getString(R.string.appDeveloperId));
        this.headers.put("X-XWORKS-APPID", validHeaders.getDeviceId(context));
        // Android followed by the OS release string, for example Android 13.
        this.headers.put("X-XWORKS-APPOS", "Android " + Build.VERSION.RELEASE);
        // A fixed version string; formatting it with %s in the default locale returns it
        // unchanged.
        this.headers.put("X-XWORKS-APPVER",
                String.format(
                        Locale.getDefault(),
                        "%s",
                        "6.2.2.9"
                )
        );
        // Only the language code of the default locale, taken when the request is created rather
        // than when it is sent. A German locale sends de.
        this.headers.put("X-XWORKS-LANGID", Locale.getDefault().getLanguage());

        // Replaces any earlier reference, so call uses the context passed most recently.
        contextRef = new WeakReference(context);

        return this.headers;
    }

    /**
     * Main-thread delivery target for the success path. It reads requestCode and tag when the
     * posted task runs.
     */
    public final void deliverJson(final JsonListener listener, final ApiResponseParser parser) {
        listener.onResponse(
                this.requestCode,
                this.tag,
                parser.getJson()
        );
    }

    /**
     * Main-thread delivery target for parser failures. It passes parser.getResult as the
     * ApiCallback.
     */
    public final void deliverResult(final ResultListener listener, final ApiResponseParser parser) {
        listener.onResult(
                this.requestCode,
                this.tag,
                parser.getResult()
        );
    }

    /**
     * Main-thread delivery target for exceptions. It passes the ApiCallback built in the catch
     * block unchanged.
     */
    public final void deliverError(final ResultListener listener, final ApiCallback result) {
        listener.onResult(
                this.requestCode,
                this.tag,
                result
        );
    }

    /**
     * Fluent configurator over one ApiRequest2. Each endpoint method writes the request code, HTTP
     * method, URL, Accept header and sometimes Content-Type and body through the static setters,
     * then returns this. Every call changes the same request, so a later endpoint method
     * overwrites what it sets, while fields it does not set, such as an earlier body, keep their
     * values. SessionManager.getBaseUrl is read each time an endpoint method runs.
     */
    public static class RequestBuilder
    {
        /**
         * Created in the constructor and returned by both build methods. The builder can still
         * change this same instance after it has been built.
         */
        public final ApiRequest2 request;
        /**
         * Kept for the KeyChain lookups done by the token methods.
         */
        public final Context context;

        public RequestBuilder(Context context)
        {
            this.context = context;
            this.request = new ApiRequest2( context );
        }

        /**
         * Applies the request code check and marks callbacks for delivery on the main looper.
         */
        public ApiRequest2 build()
        {
            return buildRequest(true);
        }

        /**
         * Sets postToMain like build does, but skips the negative request code check and returns
         * the request as it stands.
         */
        public ApiRequest2 buildOnMain()
        {
            ApiRequest2.setPostToMain(this.request, true);

            return request;
        }

        /**
         * Throws ApiException when the request code is negative. Every endpoint method here sets 0
         * or more and the field starts at 0, so the check fires only if a negative code was set
         * directly. Passing false keeps callbacks on the worker thread.
         */
        public ApiRequest2 buildRequest(boolean postToMain) {
            if (ApiRequest2.getRequestCode(this.request) < 0) {
                throw new ApiException("There was no request id specified");
            }

            ApiRequest2.setPostToMain(this.request, postToMain);

            return request;
        }

        /**
         * GET with request code 10 and no body. Like the other plain getters, it leaves
         * Content-Type and body as they were.
         */
        public RequestBuilder getAccountList() {

            ApiRequest2.setRequestCode( request, 10 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "customer/GetAccountList" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Serializes params to UTF-8 JSON right away, so changes made to the JSONObject later are
         * not sent. Request code 0 means the reply is parsed as a JSON object.
         */
        public RequestBuilder getToken( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "auth/GetToken" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8) );

            return this;
        }

        /**
         * Puts the device SDK level and the requested validity into the query. validDays 30 on SDK
         * level 33 gives auth/RefreshToken?info=33&validDays=30.
         */
        public RequestBuilder refreshToken( long validDays )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "auth/RefreshToken?info=" + Build.VERSION.SDK_INT + "&validDays=" + validDays );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Same POST shape as getToken, but with request code 11 and the external token path.
         */
        public RequestBuilder getExternalToken(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 11 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "auth/GetExternalToken" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the folder category endpoint with request code 0.
         */
        public RequestBuilder changeFolderCategory(JSONObject params) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/ChangeFolderCategory" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8) );

            return this;
        }

        /**
         * Deletes through a GET. The folder id is appended to the query as given, without URL
         * encoding.
         */
        public RequestBuilder deleteFolder(String folderId) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/DeleteFolder?id=" + folderId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Carries no parameters of its own; only the headers in the map go with it.
         */
        public RequestBuilder deleteToken() {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "auth/DeleteToken" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET with the entry id appended to the query as given.
         */
        public RequestBuilder getWikiEntry(String entryId) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "wiki/GetEntry?id=" + entryId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POSTs the caller's JSON to the tag update endpoint.
         */
        public RequestBuilder updateTag(JSONObject params) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/UpdateTag" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8) );

            return this;
        }

        /**
         * Even the full-text endpoint is read with Accept application/json, so its reply goes
         * through JSON parsing rather than the HTML branch.
         */
        public RequestBuilder getFileContent(String fileId) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetFileContentFullText?id=" + fileId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Plain GET with request code 0 and no parameters.
         */
        public RequestBuilder getWikiInfoList() {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "wiki/GetInfoList" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POSTs the caller's JSON to the file attribute endpoint.
         */
        public RequestBuilder changeFileAttributes(JSONObject params) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/ChangeFileAttributes" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8) );

            return this;
        }

        /**
         * Takes the full URL and HTTP method from the caller instead of the base URL. Accept
         * text/html makes call return the reply as a String for any status and skip every
         * listener.
         */
        public RequestBuilder requestHtml( String url, String method )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, method );
            ApiRequest2.setUrl( request, url );
            ApiRequest2.setAccept( request, "text/html" );

            return this;
        }

        /**
         * POSTs the caller's JSON to the password confirmation endpoint with request code 0.
         */
        public RequestBuilder confirmPassword(JSONObject params) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "customer/ConfirmPassword" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Plain GET for the tag list.
         */
        public RequestBuilder getTags() {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetTagList" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Both ids go into path segments: calendar 4 and event 9 give event/4/9. It uses request
         * code 136.
         */
        public RequestBuilder getEvent(long calendarId, long eventId)
        {
            ApiRequest2.setRequestCode( request, 136 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "event/" + calendarId + "/" + eventId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Always asks for descending order. The object id is appended to the query as given.
         */
        public RequestBuilder getEventLog(String objectId) {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetEventLog?objectId=" + objectId + "&isSortDesc=true" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET on the event account info path with request code 129.
         */
        public RequestBuilder getEventAccountInfo()
        {
            ApiRequest2.setRequestCode( request, 129 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "event/GetAccountInfo" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Plain GET on the settings endpoint.
         */
        public RequestBuilder getSettings() {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "settings/GetSettings" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET with request code 225; the module id is appended to the query as given.
         */
        public RequestBuilder getModuleSettings(String moduleId) {

            ApiRequest2.setRequestCode( request, 225 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "customer/GetModuleSettings?moduleId=" + moduleId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * IMPRINT and PRIVACY map to their own paths, and every other LegalPage value falls to
         * legal/terms. A null page throws NullPointerException at the switch.
         */
        public RequestBuilder getLegalDoc(LegalPage page)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );

            switch (page)
            {
                case IMPRINT:
                    ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "legal/imprint" );
                    break;

                case PRIVACY:
                    ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "legal/privacy" );
                    break;

                default:
                    ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "legal/terms" );
                    break;
            }

            // Accept stays application/json for legal pages too, so their replies go through JSON
            // parsing.
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Uses size for both width and height: size 128 gives width=128&height=128. Accept
         * image/jpeg makes call return a 2xx reply as a byte array without reaching any listener.
         */
        public RequestBuilder getThumbnail(String fileId, int size)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl(
                request,
                SessionManager.getBaseUrl() +
                    "cloud/GetThumbnail?" + "id=" + fileId + "&width=" + size + "&height=" + size
            );
            ApiRequest2.setAccept( request, "image/jpeg" );

            return this;
        }

        /**
         * Plain GET for the customer details.
         */
        public RequestBuilder getCustomerDetails() {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "customer/GetCustomerDetails" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Targets the FRANKFURT region URL instead of the base URL, and URL-encodes the address so
         * that characters such as + and @ become %2B and %40.
         */
        public RequestBuilder getMigrationStatus(String email) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            try {
                ApiRequest2.setUrl(
                    request,
                    SessionManager.getRegionUrl( SessionManager.Region.FRANKFURT ) +
                    "auth/GetMigrationStatus?mailAddress=" + URLEncoder.encode( email, "UTF-8" )
                );
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this path is not expected to run. It
                // wraps the checked exception in ApiException.
                throw new ApiException( "Unsupported encoding", e );
            }
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET with request code 53; the file id is appended to the query as given.
         */
        public RequestBuilder getFileInfo( String fileId )
        {
            ApiRequest2.setRequestCode( request, 53 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetFileInfo?id=" + fileId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET with request code 52; the folder id is appended to the query as given.
         */
        public RequestBuilder getFolderInfo(String folderId)
        {
            ApiRequest2.setRequestCode( request, 52 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetFolderInfo?id=" + folderId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * A null parentId asks for the top level with request code 50; any other value adds
         * parentId and uses 51. Archive folders are always requested.
         */
        public RequestBuilder getFolderList( String parentId )
        {
            ApiRequest2.setRequestCode( request, parentId == null ? 50 : 51 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl(
                request,
                SessionManager.getBaseUrl() +
                "cloud/GetFolderList?showArchiveFolders=true" +
                (parentId == null ? "" : "&parentId="+parentId)
            );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POSTs the caller's JSON listing criteria with request code 0.
         */
        public RequestBuilder getFileList(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetFileList" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Replaces the 30000 ms default with the caller's timeout, which then bounds both
         * connecting and reading for this search.
         */
        public RequestBuilder searchFiles( JSONObject params, int timeout )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/SearchFileList" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );
            ApiRequest2.setTimeout( request, timeout );

            return this;
        }

        /**
         * POSTs the caller's JSON to the folder move endpoint.
         */
        public RequestBuilder moveFolder( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/MoveFolder" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the file move endpoint.
         */
        public RequestBuilder moveFile( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/MoveFile" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the attachment copy endpoint.
         */
        public RequestBuilder copyEmailAttachment( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/CopyEmailAttachment" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to mark a file as favorite.
         */
        public RequestBuilder markFileFavorite( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/MarkFileAsFavorite" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to mark a folder as favorite.
         */
        public RequestBuilder markFolderFavorite( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/MarkFolderAsFavorite" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to mark a folder as available offline.
         */
        public RequestBuilder markFolderOffline( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/MarkFolderAsAvailableOffline" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );
            return this;
        }

        /**
         * POSTs the caller's JSON to mark a file as available offline.
         */
        public RequestBuilder markFileOffline(JSONObject params) {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/MarkFileAsAvailableOffline" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * The flag only picks the path: false sends the body to cloud/AssignTag and true to
         * cloud/UnassignTag.
         */
        public RequestBuilder assignTag( JSONObject params, boolean unassign )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl(
                request,
                SessionManager.getBaseUrl() +
                    (unassign ? "cloud/UnassignTag" : "cloud/AssignTag")
            );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Removes a file share through a POST whose JSON body identifies it.
         */
        public RequestBuilder deleteFileShare( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/DeleteFileShare" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Removes a folder share through a POST whose JSON body identifies it.
         */
        public RequestBuilder deleteFolderShare( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/DeleteFolderShare" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Deletes through a POST rather than DELETE, with the target described in the JSON body.
         */
        public RequestBuilder deleteFile( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/DeleteFile" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the password recovery endpoint with request code 0.
         */
        public RequestBuilder recoverPassword(JSONObject params) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "customer/RecoverPassword" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Creates with PUT on contact2 and request code 115. updateContact also uses PUT, but on
         * contact2 followed by the id, with code 116.
         */
        public RequestBuilder createContact( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 115 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Sends a JSON array body with DELETE; call writes it in fixed-length mode as it does for
         * any other method.
         */
        public RequestBuilder deleteContacts( JSONArray params )
        {
            ApiRequest2.setRequestCode( request, 118 );
            ApiRequest2.setMethod( request, "DELETE" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * DELETE on the image sub-path of the contact with request code 121; no body is set.
         */
        public RequestBuilder deleteContactImage( long contactId )
        {
            ApiRequest2.setRequestCode( request, 121 );
            ApiRequest2.setMethod( request, "DELETE" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2/" + contactId + "/image" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET on contact2 followed by the id, with request code 114.
         */
        public RequestBuilder getContact( long contactId )
        {
            ApiRequest2.setRequestCode( request, 114 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2/" + contactId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * The folder filter is added only for a positive id. filterId 7, page 1 and pageSize 25
         * give ?folderId=7&page=1&pageSize=25&propertyName=lastName+direction=ASC; filterId 0
         * gives the same string without the folderId part.
         */
        public RequestBuilder listContacts( long filterId, int page, int pageSize )
        {
            String clause = filterId > 0
                    ? "?folderId=" + filterId + "&page=" + page +
                    "&pageSize=" + pageSize + "&propertyName=lastName+direction=ASC"
                    : "?page=" + page +
                    "&pageSize=" + pageSize + "&propertyName=lastName+direction=ASC";

            ApiRequest2.setRequestCode( request, 113 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2" + clause );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Puts the destination folder id into a Destination header rather than into the URL. That
         * entry stays in the shared header map, so it is sent again whenever this request object
         * is reused.
         */
        public RequestBuilder moveContactsToFolder( long folderId, JSONArray params )
        {
            ApiRequest2.setRequestCode( request, 117 );
            ApiRequest2.setMethod( request, "PATCH" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2/_/folder" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.getHeaders( request ).put( "Destination", String.valueOf( folderId ) );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * PUT on contact2 followed by the contact id, with request code 116.
         */
        public RequestBuilder updateContact( long contactId, JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 116 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2/" + contactId );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Sends the stream's bytes as an image/jpeg body while expecting JSON back. toByteArray
         * returns a copy, so writes to the stream after this call are not sent.
         */
        public RequestBuilder updateContactImage( long contactId, ByteArrayOutputStream bytes )
        {
            ApiRequest2.setRequestCode( request, 120 );
            ApiRequest2.setMethod( request, "PATCH" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "contact2/" + contactId + "/image" );
            ApiRequest2.setContentType( request, "image/jpeg" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setBody( request, bytes.toByteArray() );

            return this;
        }

        /**
         * GET on calendar2 followed by the id, with request code 134.
         */
        public RequestBuilder getCalendar(long calendarId)
        {
            ApiRequest2.setRequestCode( request, 134 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "calendar2/" + calendarId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * PUT with request code 132; the calendar to update is identified only by the JSON body.
         */
        public RequestBuilder updateCalendar( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 132 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "calendar2" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * DELETE on calendar2 followed by the id, with request code 133 and no body.
         */
        public RequestBuilder deleteCalendar(long calendarId)
        {
            ApiRequest2.setRequestCode( request, 133 );
            ApiRequest2.setMethod( request, "DELETE" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "calendar2/" + calendarId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Creates with POST on calendar2 and request code 131, while updateCalendar uses PUT on
         * the same path.
         */
        public RequestBuilder createCalendar(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 131 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "calendar2" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * The filter is appended as a number: filter 2 gives calendar2?calendarType=2. It uses
         * request code 130.
         */
        public RequestBuilder getCalendars(int filter)
        {
            ApiRequest2.setRequestCode( request, 130 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "calendar2?calendarType=" + filter );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POST on the event path with request code 137, sending the caller's JSON.
         */
        public RequestBuilder createEvent(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 137 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "event" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * The recurrence query is added only when deleteRec is non-zero and recId is non-null.
         * Calendar 4, event 9, deleteRec 1 and recId r1 give
         * event/4/9?recurrenceId=r1&deleteRecurrence=1; with either condition unmet the result is
         * event/4/9.
         */
        public RequestBuilder deleteEvent(long calendarId, long eventId, int deleteRec, String recId)
        {
            ApiRequest2.setRequestCode( request, 139 );
            ApiRequest2.setMethod( request, "DELETE" );

            try {
                if (0 != deleteRec && null != recId) {
                    ApiRequest2.setUrl( request,
                        SessionManager.getBaseUrl() +
                        "event/" +
                        calendarId + "/" +
                        eventId + "?" +
                        "recurrenceId=" +
                        URLEncoder.encode( recId, "UTF-8" ) + "&" +
                        "deleteRecurrence=" + deleteRec
                    );
                } else {
                    ApiRequest2.setUrl( request,
                        SessionManager.getBaseUrl() +
                        "event/" +
                        calendarId + "/" +
                        eventId
                    );
                }
            } catch (UnsupportedEncodingException e) {
                throw new ApiException( "Unsupported encoding", e );
            }
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * oldCalendarId is always in the query, and updateRecurrence is added only for a non-zero
         * updRec. 5 and 2 give event?oldCalendarId=5&updateRecurrence=2.
         */
        public RequestBuilder updateEvent(long oldCalendarId, int updRec, JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 138 );
            ApiRequest2.setMethod( request, "PUT" );

            if (0 != updRec) {
                ApiRequest2.setUrl( request,
                    SessionManager.getBaseUrl() +
                    "event?" +
                    "oldCalendarId=" +
                    oldCalendarId +
                    "&updateRecurrence=" + updRec
                );
            } else {
                ApiRequest2.setUrl( request,
                    SessionManager.getBaseUrl() +
                    "event?" +
                    "oldCalendarId=" + oldCalendarId
                );
            }
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Plain GET for the cloud account info.
         */
        public RequestBuilder getCloudAccountInfo()
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetAccountInfo" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Formats both dates without a zone suffix, in the default time zone and locale. Ids 3 and
         * 5 give calendarIds=3&calendarIds=5&start=...&end=.... An empty array leaves the query
         * starting with &start=.
         */
        public RequestBuilder getEvents(Long[] calendarIds, Date start, Date end)
        {
            final DateFormat dateFormat =
                new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS",
                    Locale.getDefault()
                );

            final StringBuilder query = new StringBuilder();

            // Unboxes each Long, so a null element in the array throws NullPointerException here.
            for (long id : calendarIds) {
                if (query.length() > 0)
                    query.append("&");

                query.append("calendarIds=").append(id);
            }

            query
                .append("&").append("start=").append(dateFormat.format(start))
                .append("&").append("end=").append(dateFormat.format(end));

            ApiRequest2.setRequestCode( request, 135 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "event?" + query.toString());
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POSTs the caller's JSON to the notification register endpoint.
         */
        public RequestBuilder registerNotify( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "notify/Register" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the notification update endpoint.
         */
        public RequestBuilder updateNotify( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "notify/Update" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the notification unregister endpoint.
         */
        public RequestBuilder unregisterNotify( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "notify/Unregister" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        public RequestBuilder deleteTodo(long calendarId, long todoId)
        {
            ApiRequest2.setRequestCode( request, 152 );
            ApiRequest2.setMethod( request, "DELETE" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/" + calendarId + "/" + todoId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        public RequestBuilder updateTodo(long oldCalendarId, JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 150 );
            ApiRequest2.setMethod( request, "PUT" );

            if (oldCalendarId > 0) {
                ApiRequest2.setUrl( request,
                    SessionManager.getBaseUrl() +
                    "todo?" +
                    "oldCalendarId=" + oldCalendarId
                );
            } else {
                ApiRequest2.setUrl( request,
                    SessionManager.getBaseUrl() +
                    "todo"
                );
            }
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        public RequestBuilder updateTodoState(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 151 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/todostate" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        public RequestBuilder getTodo(long calendarId, long todoId)
        {
            ApiRequest2.setRequestCode( request, 148 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/todo/" + calendarId + "/" + todoId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        public RequestBuilder getTodos(long calendarId, int filter, int page, int size)
        {
            ApiRequest2.setRequestCode( request, 147 );
            ApiRequest2.setMethod( request, "GET" );

            if (filter > 0) {
                ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/" + calendarId + "?filter=" + filter + "&page=" + page + "&pageSize=" + size );
            } else {
                ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/" + calendarId + "?page=" + page + "&pageSize=" + size );
            }
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        public RequestBuilder createTodo(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 149 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Fixed query on calendar 0 with filter 3: first page of 25, sorted by due ascending, with
         * request code 145.
         */
        public RequestBuilder getTodoFilter3()
        {
            ApiRequest2.setRequestCode( request, 145 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/0?filter=3&page=1&pageSize=25&sortField=due&sortOrder=ASC" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Same fixed query as getTodoFilter3, but with filter 4 and request code 146.
         */
        public RequestBuilder getTodoFilter4()
        {
            ApiRequest2.setRequestCode( request, 146 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "todo/0?filter=4&page=1&pageSize=25&sortField=due&sortOrder=ASC" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Plain GET for the available tag colours.
         */
        public RequestBuilder getTagColours()
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/GetAvailableTagColourList" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * Saves a draft through PUT with the caller's JSON.
         */
        public RequestBuilder saveDraft(JSONObject params) {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/SaveDraft" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Plain GET for the message account info.
         */
        public RequestBuilder getMessageAccountInfo() {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/GetAccountInfo" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * The flag only picks the path, unset or set, with request code 92 and the same JSON body.
         */
        public RequestBuilder setMessageFlag(JSONObject params, boolean unset) {

            ApiRequest2.setRequestCode( request, 92 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + (unset ? "Message/UnsetMessageFlag" : "Message/SetMessageFlag") );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Both values are appended as given; string concatenation turns a null filter into the
         * text null.
         */
        public RequestBuilder getMessage(String messageId, String filter) {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/GetMessage?messageId=" + messageId + "&filter=" + filter );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * The preview id is sent in the messageId query parameter.
         */
        public RequestBuilder getMessagePreview(String previewId)
        {

            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/GetMessagePreview?messageId=" + previewId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * GET with the message id appended to the query as given.
         */
        public RequestBuilder getMessageInfo(String messageId)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/GetMessageInfo?messageId=" + messageId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * PUT with the caller's JSON to create a new message.
         */
        public RequestBuilder createMessage(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/CreateNewMessage" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * PUT with the caller's JSON to create a reply message.
         */
        public RequestBuilder createReplyMessage(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/CreateReplyMessage" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * PUT with the caller's JSON to create a forward message.
         */
        public RequestBuilder createForwardMessage(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/CreateForwardMessage" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * PUT with the caller's JSON to create a quick reply.
         */
        public RequestBuilder createQuickReply(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/CreateQuickReply" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Request code 93 makes call wrap the reply text as result after stripping its double
         * quotes, instead of parsing it as a JSON object.
         */
        public RequestBuilder convertMessageId(long messageId) {
            ApiRequest2.setRequestCode( request, 93 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/ConvertIntId/" + messageId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POSTs the caller's JSON listing criteria to the message list endpoint.
         */
        public RequestBuilder getMessageList( JSONObject params )
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/GetMessageList" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * A null folderType is sent as folderType=0; any other value is appended as given.
         */
        public RequestBuilder getMessageFolders(String folderType)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );

            if (folderType == null) {
                ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "MessageFolder/GetFolderList?folderType=0" );
            } else {
                ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "MessageFolder/GetFolderList?folderType=" + folderType );
            }
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POST with request code 1, sending the caller's JSON.
         */
        public RequestBuilder checkClientVersion(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 1 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "version/CheckClientVersion" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Like searchFiles, replaces the default timeout with the caller's value for both
         * connecting and reading.
         */
        public RequestBuilder searchMessages(JSONObject params, int timeout) {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/SearchMessageList" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );
            ApiRequest2.setTimeout( request, timeout );

            return this;
        }

        /**
         * POSTs the caller's JSON to create a file share.
         */
        public RequestBuilder createFileShare( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/CreateFileShare" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Uses POST with a JSON body for a status query.
         */
        public RequestBuilder getMessageFolderStatus( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "MessageFolder/GetFolderStatus" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to create a tag.
         */
        public RequestBuilder createTag(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/CreateTag" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to create a folder share.
         */
        public RequestBuilder createFolderShare( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/CreateFolderShare" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POST on the cloud folder path, while createMessageFolder uses PUT on the message folder
         * path.
         */
        public RequestBuilder createFolder( JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/CreateFolder" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * PUT with request code 84 on the message folder create path.
         */
        public RequestBuilder createMessageFolder(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 84 );
            ApiRequest2.setMethod( request, "PUT" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "MessageFolder/CreateFolder" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * PATCH carrying the caller's JSON message list.
         */
        public RequestBuilder moveMessages(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "PATCH" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/MoveMessageList" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * DELETE that carries a JSON body, which call sends like any other body.
         */
        public RequestBuilder deleteMessages(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "DELETE" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "Message/DeleteMessageList" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Plain GET for the primary contact.
         */
        public RequestBuilder getPrimaryContact()
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "customer/GetPrimaryContact" );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POST with request code 86 on the message folder move path.
         */
        public RequestBuilder moveMessageFolder(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 86 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "MessageFolder/MoveFolder" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Deletes through GET with the tag id as the last path segment.
         */
        public RequestBuilder deleteTag(long tagId)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/DeleteTag/" + tagId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * DELETE with request code 87; the folder id goes into the query as given.
         */
        public RequestBuilder deleteMessageFolder(String folderId)
        {
            ApiRequest2.setRequestCode( request, 87 );
            ApiRequest2.setMethod( request, "DELETE" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "MessageFolder/DeleteFolder?folderId=" + folderId );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * PATCH with request code 85, sending the caller's JSON.
         */
        public RequestBuilder renameMessageFolder(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 85 );
            ApiRequest2.setMethod( request, "PATCH" );
            ApiRequest2.setUrl(
                request,
                SessionManager.getBaseUrl() +
                        "MessageFolder/RenameFolder"
            );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the file rename endpoint.
         */
        public RequestBuilder renameFile(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/RenameFile" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * POSTs the caller's JSON to the folder rename endpoint.
         */
        public RequestBuilder renameFolder(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "cloud/RenameFolder" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * moduleId wins whenever it is 0 or more; parentId is used only when moduleId is negative.
         * moduleId -1 and parentId 4 give ?parentId=4, and both negative give no query at all.
         */
        public RequestBuilder getDirectoryFolders(long moduleId, long parentId)
        {
            ApiRequest2.setRequestCode( request, 17 );
            ApiRequest2.setMethod( request, "GET" );
            ApiRequest2.setUrl(
                request,
                SessionManager.getBaseUrl() +
                "directory/GetFolderList" +
                (moduleId >= 0
                    ? "?moduleId=" + moduleId + ""
                    : (parentId >= 0
                        ? "?parentId=" + parentId + ""
                        : ""))
            );
            ApiRequest2.setAccept( request, "application/json" );

            return this;
        }

        /**
         * POSTs the caller's JSON code check with request code 0.
         */
        public RequestBuilder validateMfaCode(JSONObject params)
        {
            ApiRequest2.setRequestCode( request, 0 );
            ApiRequest2.setMethod( request, "POST" );
            ApiRequest2.setUrl( request, SessionManager.getBaseUrl() + "auth/mfa/ValidateCode" );
            ApiRequest2.setAccept( request, "application/json" );
            ApiRequest2.setContentType( request, "application/json" );
            ApiRequest2.setBody( request, params.toString().getBytes( StandardCharsets.UTF_8 ) );

            return this;
        }

        /**
         * Creates the tag set on first use, then adds to it. Adding the same tag twice leaves one
         * entry, since the set is a HashSet. The set reaches ApiResponseParser in call.
         */
        public RequestBuilder addExtraTag(String tag)
        {
            if (null == ApiRequest2.getExtraTags(this.request)) {
                ApiRequest2.setExtraTags(this.request, new HashSet());
            }

            ApiRequest2.getExtraTags(this.request).add(tag);

            return this;
        }

        /**
         * Only a weak reference is stored, so the caller has to keep the listener reachable until
         * the reply arrives. A listener that nothing else references can be collected and then
         * never called.
         */
        public RequestBuilder withResultListener(final ResultListener listener)
        {
            ApiRequest2.setResultListenerRef(this.request, new WeakReference(listener));

            return this;
        }

        /**
         * Turns on the request, body and response logging in call.
         */
        public RequestBuilder enableLogging()
        {
            ApiRequest2.setLogEnabled(this.request, true);

            return this;
        }

        /**
         * Makes call open the connection directly from the URL instead of through HttpRequest.
         */
        public RequestBuilder disableCustomConnection()
        {
            ApiRequest2.setUseCustomConnection(this.request, false);

            return this;
        }

        /**
         * A null token falls back to the one stored in KeyChain; any other value is used as given.
         */
        public RequestBuilder withToken(String token)
        {
            return this.setTokenHeader(
                null == token
                    ? KeyChain.getInstance(context).getToken()
                    : token
            );
        }

        /**
         * Recreates the header map if it was replaced with null. A null or empty token is sent as
         * the literal text [empty] rather than dropping the header.
         */
        public RequestBuilder setTokenHeader(String token) {
            if (null == ApiRequest2.getHeaders(this.request)) {
                ApiRequest2.setHeaders(this.request, new HashMap());
            }

            ApiRequest2.getHeaders(this.request).put(
                "X-XWORKS-TOKEN",
                null == token || token.isEmpty()
                    ? "[empty]"
                    : token
            );

            return this;
        }

        /**
         * Reads the stored token and passes it to withToken, which reads KeyChain again if that
         * value is null.
         */
        public RequestBuilder withDefaultToken()
        {
            return withToken(KeyChain.getInstance(this.context).getToken());
        }

        /**
         * Stores only a weak reference, with the same reachability rule as withResultListener.
         */
        public RequestBuilder withJsonListener(final JsonListener listener)
        {
            ApiRequest2.setJsonListenerRef(this.request, new WeakReference(listener));

            return this;
        }
    }

    /**
     * Returns the live map rather than a copy; moveContactsToFolder adds its Destination header by
     * writing into it.
     */
    public static Map getHeaders(ApiRequest2 instance) {
        return instance.headers;
    }

    /**
     * Read by buildRequest for its negative-code check.
     */
    public static int getRequestCode(ApiRequest2 instance) {
        return instance.requestCode;
    }

    public static Set getExtraTags(ApiRequest2 instance) {
        return instance.extraTags;
    }

    /**
     * Stores the reference as given; call checks both the reference and its referent for null.
     */
    public static void setResultListenerRef(ApiRequest2 instance, WeakReference ref) {
        instance.resultListenerRef = ref;
    }

    /**
     * false switches call to opening the connection directly from the URL.
     */
    public static void setUseCustomConnection(ApiRequest2 instance, boolean ref) {
        instance.useCustomConnection = ref;
    }

    /**
     * Replaces the whole map, including the defaults that initHeaders put there.
     */
    public static void setHeaders(ApiRequest2 instance, Map headers) {
        instance.headers = headers;
    }

    /**
     * Stores the reference as given; it is used only on the success path.
     */
    public static void setJsonListenerRef(ApiRequest2 instance, WeakReference ref) {
        instance.jsonListenerRef = ref;
    }

    /**
     * Selects the conversion in call: 255 and 93 have special branches, and every other code
     * parses the body as a JSON object.
     */
    public static void setRequestCode(ApiRequest2 instance, int requestCode) {
        instance.requestCode = requestCode;
    }

    /**
     * The set is handed to ApiResponseParser by call.
     */
    public static void setExtraTags(ApiRequest2 instance, Set tags) {
        instance.extraTags = tags;
    }

    /**
     * Controls every log statement in call, on both the success and the exception path.
     */
    public static void setLogEnabled(ApiRequest2 instance, boolean enabled) {
        instance.logEnabled = enabled;
    }

    /**
     * Applied as both the connect and the read timeout in call.
     */
    public static void setTimeout(ApiRequest2 instance, int timeout) {
        instance.timeout = timeout;
    }

    /**
     * On the plain connection path a null method is not applied, so the connection keeps its
     * default.
     */
    public static void setMethod(ApiRequest2 instance, String method) {
        instance.method = method;
    }

    /**
     * Also decides call's reading branch, not only the Accept header sent.
     */
    public static void setAccept(ApiRequest2 instance, String accept) {
        instance.accept = accept;
    }

    /**
     * A null value means no Content-Type header is sent.
     */
    public static void setContentType(ApiRequest2 instance, String contentType) {
        instance.contentType = contentType;
    }

    /**
     * Stores the array itself. call sends its length and content as they are when the request
     * runs.
     */
    public static void setBody(ApiRequest2 instance, byte[] body) {
        instance.body = body;
    }

    /**
     * call parses this string when it runs, so a malformed value fails there and goes to the
     * result listener.
     */
    public static void setUrl(ApiRequest2 instance, String url) {
        instance.url = url;
    }

    /**
     * Read by call at each delivery point to decide between a main-looper post and a direct call.
     */
    public static void setPostToMain(ApiRequest2 instance, boolean post) {
        instance.postToMain = post;
    }

}
