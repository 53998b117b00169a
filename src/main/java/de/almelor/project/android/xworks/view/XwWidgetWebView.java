/*
 * A WebView that shows either a URL or inline HTML and acts as both the XHR bridge listener and
 * the request interceptor. Page script reports each pending XHR through the bridge into
 * ajaxRequest. interceptRequest then replays it for a matching widget URL on a native connection
 * with the app's headers, and clears it. Navigation hooks send custom-scheme links and page events
 * to pageListener. setUrl and setHtmlContent store content and post loadContent to the view's
 * queue. registerJsInterface must run before interception or script injection does anything, and
 * checkForOverwrite must be set before setUrl for auth headers to apply.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.request.ApiRequest2;
import api.request.RequestHeaders;

import app.auth2.SessionManager;
import app.browser.NavigationCallback;
import app.browser.RequestInterceptor;
import app.browser.XhrBridge;
import app.core.AppLog;

import http.HttpRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class XwWidgetWebView extends WebView implements XhrBridge.XhrListener, RequestInterceptor {

    /**
     * loadContent prefers url, so htmlContent is shown only while url is null.
     */
    public String htmlContent, url;
    public XhrBridge.XhrSubmit contentCallback;
    public NavigationCallback pageListener;
    /**
     * Set by onRequestSend and nulled by interceptRequest after any attempt that passes its
     * checks, so a stored XHR is replayed for at most one intercepted request.
     */
    public XhrBridge.XhrRequest ajaxRequest;

    public XhrBridge jsInterface;

    /**
     * withHeaders is recomputed on every accepted setUrl and is true only when checkForOverwrite
     * is on and the URL matches the widget pattern.
     */
    public boolean withHeaders = false, checkForOverwrite = false;

    /**
     * Set true by loadContent and onPageStarted; in this class only onPageError sets it back to
     * false.
     */
    public boolean loading = false;

    public XwWidgetWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XwWidgetWebView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Settings are applied in the constructor, so they are in place before any load.
        applySettings();
    }

    @Override
    public WebResourceResponse interceptRequest(String url) {
        final boolean ajaxRequestOverwrite = isExternalUrl(url);
        WebResourceResponse returnValue = null;
        // Only widget-pattern URLs are handled, and only once a bridge has been registered; every
        // other URL gets null.
        if (!ajaxRequestOverwrite || null == jsInterface) return null;
        if (null == ajaxRequest) {
            AppLog.logDebug(XwWidgetWebView.class, String
                    .format(Locale.getDefault(), "webViewShouldInterceptRequest %s: " + "ajaxRequestContents is NULL", url));
            return null;
        }

        final String httpMethod = ajaxRequest.getMethod(), httpBody = ajaxRequest.getBody();
        AppLog.logDebug(XwWidgetWebView.class, String.format(Locale.getDefault(),
                "interceptRequest %s %s=%s", url, ajaxRequest.getMethod(), ajaxRequest.getBody()));
        final Map<String, String> headers = new HashMap<>();
        // App headers are gathered into a plain map first and then copied onto the connection one
        // entry at a time.
        new RequestHeaders().putHeaders(getContext(), headers);

        try {
            final URL urlObject = new URL(url);
            final HttpURLConnection con = new HttpRequest(urlObject).openConnection(httpMethod);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            // The body is sent as UTF-8 bytes, so Content-Length counts bytes, not characters: a
            // body of "a=1" gives 3 and enables output, while a null or empty body gives 0, no
            // output stream and a Content-Length of "0".
            final byte[] postData = httpBody != null ? httpBody.getBytes(StandardCharsets.UTF_8) : null;
            final long bodyLength = postData == null ? 0 : postData.length;
            con.setDoOutput(bodyLength > 0);
            con.setRequestProperty("Content-Length", String.valueOf(bodyLength));
            if (bodyLength > 0) {
                final DataOutputStream out = new DataOutputStream(con.getOutputStream());
                out.write(postData);
                out.flush();
            }

            // getResponseCode sends the request. Only status 200 yields a response, which is
            // always labelled text/html in UTF-8 whatever the server sent; for any other status
            // returnValue stays null.
            final int statusCode = con.getResponseCode();
            final InputStream stream = statusCode == 200 ? con.getInputStream() : con.getErrorStream();
            if (statusCode == 200) returnValue = new WebResourceResponse("text/html", "UTF-8",
                    stream);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logWarningWithThrowable(getClass(), ex.getMessage(), ex);
        }
        // Cleared even when the connection threw, so a failed XHR is never replayed for a later
        // URL.
        ajaxRequest = null;
        return returnValue;
    }

    @Override
    public boolean isExternalUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // Matches a "widget" path segment, an optional lowercase alphanumeric segment, then a
        // UUID-shaped 8-4-4-4-12 hex segment followed by a slash. For example
        // ".../widget/ab1/123e4567-e89b-12d3-a456-426614174000/x" matches. The URL is lowercased
        // first, so uppercase hex matches too.
        final String preg = "^.*/widget/(?:[a-z0-9]+/)?(?:[0-9a-f]{8})(?:-(?:[0-9a-f]{4})){3}-(?:[0-9a-f]{12})/.*$";
        final Pattern mUrlPattern = Pattern.compile(preg);
        final boolean value = mUrlPattern.matcher(url.toLowerCase(Locale.getDefault())).matches();
        if (value) AppLog.logDebug(XwWidgetWebView.class, String
                .format(Locale.getDefault(), "webViewShouldInterceptRequest %s", url));
        return value;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        try {
            final Uri uri = Uri.parse(url);
            if (null != uri) {
                final String protocol = uri.getScheme();
                final String host = uri.getHost();
                if (protocol != null && protocol.equalsIgnoreCase("xworks")) {
                    if (null != host) {
                        if (host.equalsIgnoreCase("widget")) {
                            final String path = uri.getPath();
                            if (path != null && path.equalsIgnoreCase("/options")) {
                                notifyWidgetAction(uri, "options");
                                return true;
                            }
                            if (path != null && path.equalsIgnoreCase("/action")) {
                                notifyWidgetAction(uri, "action");
                                return true;
                            }
                        } else {
                            notifyXworksLink(uri);
                            return true;
                        }
                    }
                }
                if (protocol != null && !protocol.startsWith("http")) return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url.contains("xworks-target=blank");
    }

    @Override
    public boolean isBlockedUrl(String url) {
        try {
            final Uri uri = Uri.parse(url);
            if (null != uri) {
                final String protocol = uri.getScheme();
                final String host = uri.getHost();
                if (protocol != null && protocol.startsWith("http")) {
                    if (!"drive.google.com".equals(host)) {
                        if (uri.toString().toLowerCase(Locale.getDefault()).endsWith("pdf")) return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url.contains("xworks-target=blank");
    }

    public void notifyXworksLink(Uri uri) {
        if (pageListener != null) pageListener.onUriOpened(uri);
    }

    /**
     * path here is the action name ("options" or "action") chosen by shouldOverrideUrl, not the
     * URI's path.
     */
    public void notifyWidgetAction(Uri uri, String path) {
        if (pageListener != null) pageListener.onDownloadRequested(uri, path);
    }

    @Override
    public void onPageStarted(String url) {
        setLoading(true);
        if (pageListener != null) pageListener.onUrlChanged(url);
    }

    @Override
    public void onPageFinished(String url) {
        if (pageListener != null) pageListener.onPageLoaded(url);
    }

    @Override
    public void onPageError(String errorUrl, String failedUrl) {
        setLoading(false);
        if (pageListener != null) pageListener.onMessage(errorUrl, failedUrl);
    }

    @Override
    public void onTitleReceived(String title) {
        if (pageListener != null) pageListener.onTitleChanged(title);
    }

    @Override
    public void onLoadResource(String url) {
        // Each resource URL goes through setUrl, so it faces the same block and scheme checks and,
        // if accepted, becomes url and is loaded.
        setUrl(url);
    }

    @Override
    public void onRequestSubmit(XhrBridge.XhrSubmit request) {
        contentCallback = request;
    }

    @Override
    public void onRequestSend(XhrBridge.XhrRequest request) {
        ajaxRequest = request;
    }

    @Override
    public void onHistoryUpdated(String url) {
        // interceptor.js is injected again after each history change, because the page script has
        // to be present for XHRs to reach the bridge; a failed asset read is only logged.
        if (jsInterface != null) {
            try {
                jsInterface.injectAssetScript(this, "interceptor.js");
                AppLog.logDebug(getClass(), String
                        .format(Locale.getDefault(), "injected JS snippet into %s: interceptor" + ".js", url));
            } catch (IOException iex) {
                AppLog.logDebugWithThrowable(getClass(), String
                        .format(Locale.getDefault(), "Could not inject JS snippet into %s", url), iex);
            }
        }
    }

    public final void applySettings() {
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setBlockNetworkImage(false);
        getSettings().setUseWideViewPort(true);
        getSettings().setDomStorageEnabled(true);
        // When the session brand check matches, JavaScript stays off, and then neither the bridge
        // nor the injected scripts can run.
        if (!SessionManager.isBrand("vodafone")) {
            getSettings().setJavaScriptEnabled(true);
        }

        // The Safe Browsing setting exists only from API 26, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getSettings().setSafeBrowsingEnabled(true);
        }
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    /**
     * Setting HTML always calls loadContent, but the HTML is shown only if no url has been set.
     */
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
        loadContent();
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * A blocked URL is reported to the listener as a message and a title and is not stored. Any
     * other non-http scheme is dropped without notice. If parsing throws, the checks are skipped
     * and the URL is stored and loaded anyway.
     */
    public void setUrl(String url) {
        try {
            final Uri uri = Uri.parse(url);
            final String protocol = uri.getScheme();
            if (isBlockedUrl(url)) {
                if (null != pageListener) {
                    pageListener.onMessage(url, null);
                    pageListener.onTitleChanged(url);
                }
                return;
            } else {
                if (protocol != null && !protocol.startsWith("http")) return;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        this.url = url;
        withHeaders = checkForOverwrite ? isExternalUrl(url) : false;
        loadContent();
    }

    public final void loadUrlWithHeaders() {
        if (withHeaders) {
            final ApiRequest2 request = ApiRequest2.newBuilder(getContext())
                                                  .withDefaultToken()
                                                  .build();
            // The default-token request supplies the header map, so widget pages load with the
            // app's authentication headers.
            loadUrl(url, request.initHeaders(getContext()));
        } else {
            loadUrl(url);
        }
    }

    public final void loadHtmlContent() {
        // The asset folder is the base URL, so relative references in the HTML resolve to bundled
        // assets.
        loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
    }

    public void loadContent() {
        if (null != url) {
            loading = true;
            AppLog.logDebug(getClass(), "Load URL " + url + " with headers=" + withHeaders);
            // post defers the load to the view's message queue, so it runs on the UI thread after
            // the current call returns.
            post(this::loadUrlWithHeaders);
        } else if (null != htmlContent) {
            post(this::loadHtmlContent);
        }
    }

    public void setCheckForOverwrite(boolean checkForOverwrite) {
        this.checkForOverwrite = checkForOverwrite;
    }

    public void setPageListener(NavigationCallback callback) {
        this.pageListener = callback;
    }

    public void registerJsInterface() {
        // The bridge is exposed to page script as "interception"; the WebView makes it visible to
        // pages only from the next page load on.
        jsInterface = new XhrBridge(this);
        addJavascriptInterface(jsInterface, "interception");
    }

    public void injectScript(String script) {
        if (null == jsInterface) return;
        jsInterface.evaluateScript(this, script);
        AppLog.logDebug(getClass(), "injected JS snippet: " + script);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

}
