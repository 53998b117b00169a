/*
 * Handles a WebView's page events and link taps, and prepares HTML strings for display.
 * injectViewportStyle wraps bare fragments in a minimal document, inserts a viewport meta tag and
 * a stylesheet at the end of the head, and passes the result to the listener's onHtmlReady.
 * renderHtmlAsync runs that step on a new thread. After the first finished page load,
 * applyDarkMode sets WebView darkening from the hosting activity's dark mode and reports to
 * onPageLoaded. Link navigations are handed to other apps through intents where possible.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.auth2.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlWebViewClient extends WebViewClient {
    public final Context context;
    public final HtmlLoadListener listener;
    /**
     * Set on the first onPageFinished and never reset, so darkening is configured once per client.
     * It is also the value sent as the second argument of onPageLoaded.
     */
    public boolean pageLoaded;

    public HtmlWebViewClient(Context context, HtmlLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The context must be a BaseActivity, since it is cast without a check. API 29 and later use
     * the algorithmic darkening setting; older versions use force dark. Each applies only when the
     * WebView implementation supports the feature. With no listener, darkening is always switched
     * off.
     */
    public final void applyDarkMode(WebView view) {
        if (listener != null && ((BaseActivity) context).isDarkModeActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), true);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(view.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), false);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(view.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        }
        // On the first load this is the second onPageLoaded call, because onPageFinished has
        // already reported with false; this call passes true.
        if (listener != null) listener.onPageLoaded(view, pageLoaded);
    }

    /**
     * Input containing "html" or "HTML" anywhere, even in text, counts as a full document;
     * anything else is wrapped, so "<p>Hi</p>" becomes a body inside a document with an empty
     * title. The regex captures the head's inner content up to the first closing head tag, and the
     * meta and style go right after it. When no head is matched, the listener receives the HTML
     * unchanged.
     */
    public final void injectViewportStyle(String html, WebView view) {
        final String headTag = ".*?<head.*?>([\\s\\S]*?)<\\/head>.*?";
        boolean isHtml = html.contains("html") || html.contains("HTML");
        if (!isHtml) html = "<html><head><title></title></head><body>" + html +"</body></html>";
        Matcher m = Pattern.compile(headTag).matcher(html);
        if (m.find()) {
            if (m.groupCount() > 0) {
                int start = m.start(1), end = m.end(1);
                html = html.substring(0, start) +
                        html.substring(start, end) +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=0.8, user-scalable=yes, shrink-to-fit=yes\">" +
                        "<style>html,body{font-family:sans-serif;font-size:0.9em;margin:4px;border:0;-webkit-text-size-adjust:auto;word-wrap:break-word;-webkit-nbsp-mode:space;-webkit-line-break:after-white-space;}div{max-width:100%;}img{max-width:100%;height:auto;}</style>" +
                        html.substring(end);
            }
        }
        if (listener != null) listener.onHtmlReady(view, html);
    }

    /**
     * Starts a new thread on every call, so onHtmlReady runs off the main thread. The listener
     * must switch to the main thread before touching the WebView.
     */
    public void renderHtmlAsync(WebView view, String html) {
        final Runnable work = () -> injectViewportStyle(html, view);
        new Thread(work).start();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) listener.onPageLoaded(view, pageLoaded);
        if (!pageLoaded) {
            pageLoaded = true;
            applyDarkMode(view);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
        // Newer WebViews call this overload, so it delegates to the string version and both paths
        // follow one set of rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Every URL is first offered to other apps. Mailto links send the recipient as EXTRA_EMAIL,
     * tel links open the dialer, and all other links, including zip and pdf, use ACTION_VIEW. The
     * WebView loads the URL itself only when starting the activity throws, for example when no app
     * handles it, or when a mailto link fails to parse. The method returns true in every case.
     */
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
        Intent action = null;
        if (url.endsWith(".zip")) {
            action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.endsWith(".pdf")) {
            action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("mailto:")) {
            if (MailTo.isMailTo(url)) {
                MailTo mailTo = MailTo.parse(url);
                // The intent data is a bare mailto URI; only the recipient taken from the link is
                // added as an extra.
                action = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","",null));
                action.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
        } else if (url.startsWith("tel:")) {
            action = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else {
            action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (action != null) {
            try {
                view.getContext().startActivity(action);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        view.loadUrl(url);
        return true;
    }

    public interface HtmlLoadListener {
        void onPageLoaded(WebView webView, boolean hasError);
        void onHtmlReady(WebView webView, String html);
    }
}
