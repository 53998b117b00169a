/*
 * Prepares HTML for a WebView and reacts to its page and link events. loadHtmlAsync runs
 * injectStyles on a new thread, which wraps a bare fragment in a document, adds a viewport tag and
 * stylesheet inside the head, and hands the result to Callback.onHtmlReady on that same background
 * thread, so the callback has to move any WebView call to the UI thread. onPageFinished reports
 * the pageLoaded flag through onPageStateChanged and, on the first finish only, sets the flag and
 * calls applyDarkMode, which reports again. Tapped links are sent to other apps by intent, falling
 * back to loading the URL in the WebView.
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

public class ContentWebViewClient extends WebViewClient {
    public final Callback callback;
    public final Context context;
    /**
     * Starts false and is set once by the first onPageFinished; it is never cleared here, so later
     * page loads in the same WebView do not trigger applyDarkMode from onPageFinished.
     */
    public boolean pageLoaded;

    public interface Callback {
        void onHtmlReady(WebView webView, String str);

        void onPageStateChanged(WebView webView, boolean z);
    }

    public ContentWebViewClient(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public final void applyDarkMode(WebView view) {
        Callback callback = this.callback;
        // The cast runs only when a callback is set, because && short-circuits, so with a callback
        // the context must be a BaseActivity or a ClassCastException follows. With no callback,
        // darkening is switched off whatever the theme.
        if (callback != null && ((BaseActivity) this.context).isDarkModeActive()) {
            // API 29 and up use algorithmic darkening. Older versions use force dark.
            if (Build.VERSION.SDK_INT >= 29 && WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), true);
            } else if (Build.VERSION.SDK_INT < 29 && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(view.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        } else if (Build.VERSION.SDK_INT >= 29 && WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), false);
        } else if (Build.VERSION.SDK_INT < 29 && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(view.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }
        // Reports pageLoaded after the settings change; when reached from onPageFinished it is
        // already true, giving the second of two reports on the first load.
        Callback callback2 = this.callback;
        if (callback2 != null) {
            callback2.onPageStateChanged(view, this.pageLoaded);
        }
    }

    public final void injectStyles(String html, WebView view) {
        // Any occurrence of either spelling counts, even inside text; a bare fragment such as
        // <p>Hi</p> becomes a full document whose head holds an empty title.
        if (!html.contains("html") && !html.contains("HTML")) {
            html = "<html><head><title></title></head><body>" + html + "</body></html>";
        }
        // Group 1 is the lazily matched text between the first <head...> tag and the next </head>;
        // the match is case-sensitive, so a document with only an upper-case HEAD tag gets no
        // injection and is passed on unchanged.
        String pattern = ".*?<head.*?>([\\s\\S]*?)<\\/head>.*?";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(html);
        if (matcher.find() && matcher.groupCount() > 0) {
            int begin = matcher.start(1);
            int end = matcher.end(1);
            String injectCSS = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=0.8, user-scalable=yes, shrink-to-fit=yes\"><style>html,body{font-family:sans-serif;font-size:0.9em;margin:4px;border:0;-webkit-text-size-adjust:auto;word-wrap:break-word;-webkit-nbsp-mode:space;-webkit-line-break:after-white-space;}div{max-width:100%%;}li{margin:8px}</style>";
            // The first two substrings rejoin everything up to the end of the head content, so the
            // styles land just before </head>; for the wrapped <p>Hi</p> they follow
            // <title></title>.
            html = html.substring(0, begin) + html.substring(begin, end) + injectCSS + html.substring(end);
        }
        Callback callback = this.callback;
        if (callback != null) {
            callback.onHtmlReady(view, html);
        }
    }

    public void loadHtmlAsync(WebView view, String html) {
        // Each call starts a fresh, untracked thread, and onHtmlReady fires from that thread.
        Runnable runnable = () -> injectStyles(html, view);
        new Thread(runnable).start();
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Like onPageCommitVisible, onPageStarted, the three error handlers, onRenderProcessGone and
     * onScaleChanged, this override only calls the WebViewClient default.
     */
    @Override // android.webkit.WebViewClient
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override // android.webkit.WebViewClient
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // On the first finish this reports false and applyDarkMode then reports true; every later
        // finish reports true once.
        Callback callback = this.callback;
        if (callback != null) {
            callback.onPageStateChanged(view, this.pageLoaded);
        }
        if (!this.pageLoaded) {
            this.pageLoaded = true;
            applyDarkMode(view);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override // android.webkit.WebViewClient
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return super.onRenderProcessGone(view, detail);
    }

    @Override // android.webkit.WebViewClient
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent;
        // .zip, .pdf and any unmatched URL all become ACTION_VIEW intents, so a suffix check that
        // misses, for example because of a query string, still ends in the same intent.
        if (url.endsWith(".zip")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.endsWith(".pdf")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("mailto:")) {
            if (MailTo.isMailTo(url)) {
                // The intent data is a bare mailto: URI and the recipient from MailTo.getTo() goes
                // in as a one-element EXTRA_EMAIL array; other mailto fields such as subject or
                // body are not copied.
                Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                intent2.putExtra(Intent.EXTRA_EMAIL, new String[]{MailTo.parse(url).getTo()});
                intent = intent2;
            } else {
                // A URL that MailTo rejects gets no intent and is loaded in the WebView below.
                intent = null;
            }
        } else if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (intent != null) {
            // If no app takes the intent or starting it throws, the exception is logged and
            // control falls through to loading the URL in the WebView.
            try {
                view.getContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        view.loadUrl(url);
        // Every path returns true, so the WebView never navigates on its own for a tapped link;
        // the loadUrl call above is the only in-view load.
        return true;
    }
}
