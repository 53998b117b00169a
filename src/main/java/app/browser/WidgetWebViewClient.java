package app.browser;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the widget web view: it hands the web view's events to the
 * RequestInterceptor (the XwWidgetWebView itself), which adds the app's headers, re-sends
 * intercepted XHR requests and reports to the page listener.
 */
public class WidgetWebViewClient extends WebViewClient {

    public final RequestInterceptor interceptor;

    /**
     * Description of the main frame error of the current load, or null; reported when the load
     * ends.
     */
    public String pageError;

    public WidgetWebViewClient(RequestInterceptor interceptor) {
        super();
        this.interceptor = interceptor;
    }

    /**
     * Forgets the error of the previous load before the page is loaded again.
     */
    public void prepareReload(WebView view) {
        // Without this, an error from a load that never finished would be reported at the end of
        // the next load.
        pageError = null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        interceptor.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        interceptor.onPageFinished(url);
        // The end of every load is reported through onPageError, with a null description when
        // the main frame loaded without error.
        final String error = pageError;
        // Cleared before reporting, so each error is reported for one load only.
        pageError = null;
        interceptor.onPageError(url, error);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failed sub resources do not fail the page.
        if (request.isForMainFrame() && error.getDescription() != null) {
            pageError = error.getDescription().toString();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null from the interceptor lets the web view load the request itself.
        return interceptor.interceptRequest(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Sub frames load by themselves unless the interceptor takes the link.
        if (!request.isForMainFrame()) {
            return interceptor.shouldOverrideUrl(request.getUrl().toString());
        }
        // Main frame links go through the String overload, so both callbacks decide the same way.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links the interceptor takes (xworks:// actions, other schemes, blank targets) stop here;
        // any other page is loaded through the interceptor so that widget pages get the headers.
        if (!interceptor.shouldOverrideUrl(url)) {
            interceptor.onLoadResource(url);
        }
        // True always cancels the web view's own navigation; a page changes only when the
        // interceptor loads it.
        return true;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        interceptor.onHistoryUpdated(url);
    }
}
