/*
 * Bridges page-side XHR and form activity into Java. A script read from the app's assets by
 * injectAssetScript is evaluated in the web view, and that script can call this object's
 * @JavascriptInterface methods if the object is exposed to the page. onXhrOpen only logs, while
 * onXhrSend and onXhrSubmit log, wrap their arguments in XhrRequest or XhrSubmit and hand them to
 * the single listener given at construction. Results of evaluated scripts are discarded.
 */
package app.browser;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.almelor.project.android.xworks.view.XwWidgetWebView;

import app.core.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * XhrBridge
 */
@SuppressWarnings({"unused", "SameParameterValue", "ResultOfMethodCallIgnored"})
public class XhrBridge {

    /**
     * XHR listener
     */
    public interface XhrListener {

        void onRequestSend(XhrRequest request);

        void onRequestSubmit(XhrSubmit submit);
    }

    /**
     * XHR request object
     */
    public static class XhrRequest {

        public final String body;

        public final String method;

        public XhrRequest(String method, String body) {
            super();
            this.method = method;
            this.body = body;
        }

        public String getBody() {
            return this.body;
        }


        public String getMethod() {
            return this.method;
        }
    }

    /**
     * XHR submit object
     */
    public static class XhrSubmit {

        public final String body;

        public final String method;

        public final String enctype;

        public XhrSubmit(String body, String method, String enctype) {
            super();
            this.body = body;
            this.method = method;
            this.enctype = enctype;
        }

    }

    /**
     * XHR listener
     */

    public final XhrListener listener;

    public XhrBridge(XhrListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * @param assetName the file name of the script to inject
     */
    @SuppressWarnings("SameParameterValue")
    public void injectAssetScript(XwWidgetWebView view, String assetName) throws IOException {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // asset throws, and the IOException then propagates with nothing to close.
        BufferedReader reader = null;
        try {
            Context context = view.getContext();
            reader = new BufferedReader(
                    new InputStreamReader(
                            context.getAssets().open(assetName), StandardCharsets.UTF_8));

            // read until end of file
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line terminators and the loop appends lines with no separator, so an
            // asset with lines "a();" and "b();" becomes the single string "a();b();".
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }
            String script = stringBuilder.toString();
            evaluateScript(view, script);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    public void evaluateScript(XwWidgetWebView view, String script) {
        // The script is sent with a "javascript: " prefix, and its result is passed to
        // ignoreResult, which does nothing with it.
        view.evaluateJavascript("javascript: " + script, value -> ignoreResult(value));
    }

    public static void ignoreResult(String value) {
    }

    @JavascriptInterface
    public void onXhrOpen(String method, String url) {
        AppLog.logDebug(getClass(), String.format(
                Locale.getDefault(), "onXhrOpen(): method=%s, url=%s", method, url));
    }

    @JavascriptInterface
    public void onXhrSend(String method, String body) {
        AppLog.logDebug(getClass(), String.format(
                Locale.getDefault(), "onXhrSend(): method=%s, body=%s", method, body));
        // The listener is dereferenced without a check, so it must be non-null before the page
        // calls this.
        this.listener.onRequestSend(new XhrRequest(method, body));
    }

    @JavascriptInterface
    public void onXhrSubmit(String body, String method, String enctype) {
        AppLog.logDebug(getClass(), String.format(Locale.getDefault(),
                "onXhrSubmit(): method=%s, body=%s, enctype=%s", method, body, enctype));
        // Arguments arrive in body, method, enctype order, matching the XhrSubmit constructor,
        // unlike onXhrSend, which takes method first.
        this.listener.onRequestSubmit(new XhrSubmit(body, method, enctype));
    }

}
