/*
 * Describes one backend HTTP call for subclasses to send: the method, URL, Accept and Content-Type
 * values, an optional body or file, and a header map. Construction fills the map with fixed
 * developer, device, OS, app-version and language headers. Callers then set the remaining fields,
 * and may add the stored token, before the task runs.
 */
package app.request;

import android.content.Context;
import android.os.Build;

import api.request.RequestHeaders;

import com.melrolix.directbox.R;

import app.auth2.KeyChain;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ApiRequest extends CallableTask {

    public String method;
    public String accept;
    public String contentType;
    public String url;
    public Map headers;
    public byte[] body;
    public File file;
    /**
     * Held weakly so that a queued or running request does not keep the context from being
     * garbage-collected.
     */
    public WeakReference contextRef;

    /**
     * Runs buildHeaders before any setter can be called, so every request starts with a non-null
     * header map holding the fixed headers.
     */
    public ApiRequest(String name, Context context) {
        super(name);

        buildHeaders(context);
    }

    /**
     * Safe to call again with another context: the keys are the same each time, so their values
     * are replaced rather than duplicated.
     */
    public final Map buildHeaders(Context context) {
        RequestHeaders headerBuilder = new RequestHeaders();

        if (headers == null) {
            headers = new HashMap();
        }

        headers.put("X-XWORKS-DEVID", context.getString(R.string.appDeveloperId));
        headers.put("X-XWORKS-APPID", headerBuilder.getDeviceId(context));
        headers.put("X-XWORKS-APPOS", "Android " + Build.VERSION.RELEASE);
        headers.put("X-XWORKS-APPVER", String.format("%s", "6.2.2.9"));
        headers.put("X-XWORKS-LANGID", Locale.getDefault().getLanguage());

        contextRef = new WeakReference(context);

        return headers;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ApiRequest addAuthToken(Context context) {
        String token = KeyChain.getInstance(context).getToken();

        if (headers == null) {
            headers = new HashMap();
        }

        // A null or empty token is sent as a fixed placeholder, so the token header is always
        // present. Returns this so the call can be chained onto construction.
        headers.put("X-XWORKS-TOKEN", token == null || token.isEmpty() ? "[empty]" : token);

        return this;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
