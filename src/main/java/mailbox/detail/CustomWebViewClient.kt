/*
 * Configures a message WebView: it toggles dark rendering, upgrades http resource URLs, logs
 * blocked cleartext loads and turns tapped links into Intents. onPageFinished reports to the
 * callback and, on the first finish only, runs applyDarkMode, which sets darkening and then
 * reports again; darkModeApplied is the state linking the two. Link taps reach
 * shouldOverrideUrlLoading, which either hands an Intent to the callback or loads the URL in the
 * same view.
 */
package mailbox.detail

import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_DIAL
import android.content.Intent.ACTION_SENDTO
import android.content.Intent.ACTION_VIEW
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.core.AppLog
import java.util.Locale

class CustomWebViewClient(private val context: Context, private val callback: WebViewCallback?) :
    WebViewClient() {

    /**
     * Set to true just before the first applyDarkMode call, so later page finishes skip it;
     * nothing here resets it.
     */
    var darkModeApplied = false

    interface WebViewCallback {
        fun handleIntent(view: WebView, intent: Intent): Boolean
        fun shouldForceDark(view: WebView): Boolean
        fun onPageLoaded(view: WebView, isDarkModeApplied: Boolean)
    }

    fun applyDarkMode(view: WebView) {
        // The callback's answer is held as a disabled flag: false turns darkening on, while true
        // or a missing callback turns it off.
        val forceDarkModeDisabled = if (callback != null) {
            callback.shouldForceDark(view)
        } else true

        // inverts messages colors if necessary
        if (!forceDarkModeDisabled) {
            // API 29 and later use algorithmic darkening and older levels use force dark, each
            // only when the installed WebView reports the feature; otherwise the settings stay
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)
            ) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.settings, true)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
            ) {
                // invert colors
                WebSettingsCompat.setForceDark(view.settings, WebSettingsCompat.FORCE_DARK_ON)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)
            ) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.settings, false)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
            ) {
                WebSettingsCompat.setForceDark(view.settings, WebSettingsCompat.FORCE_DARK_OFF)
            }
        }
        callback?.onPageLoaded(view, darkModeApplied)
    }

    override fun onLoadResource(view: WebView, url: String) {
        super.onLoadResource(
            view,
            if (url.startsWith("http://")) url.replace("http://".toRegex(), "https://") else url
        )
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
    }


    /**
     * On the first finish the callback gets onPageLoaded twice, first with false from here and
     * then with true from applyDarkMode; every later finish calls it once with true.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        callback?.onPageLoaded(view, darkModeApplied)
        if (!darkModeApplied) {
            darkModeApplied = true
            applyDarkMode(view)
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Both branches use the default handling; the cleartext case only adds a debug log of the
        // blocked URL.
        if ("net::ERR_CLEARTEXT_NOT_PERMITTED".contentEquals(error.description)) {
            val url = request.url.toString()
            val msg = String.format(Locale.getDefault(), "Cleartext not permitted: %s", url)
            AppLog.logDebug(CustomWebViewClient::class.java, msg)
            super.onReceivedError(view, request, error)
        } else {
            super.onReceivedError(view, request, error)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        super.onReceivedSslError(view, handler, error)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        return super.onRenderProcessGone(view, detail)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

        // do different things for different URLs
        val intent = when {
            // Suffix checks come first, so tel:123.pdf becomes a view Intent rather than a dial
            // Intent.
            url.endsWith(".zip") -> Intent(ACTION_VIEW, Uri.parse(url))
            url.endsWith(".pdf") -> Intent(ACTION_VIEW, Uri.parse(url))
            url.startsWith("mailto:") -> {
                if (MailTo.isMailTo(url)) {
                    val mailTo = MailTo.parse(url)
                    // The data URI carries no address; the recipient goes into EXTRA_EMAIL as a
                    // one-element array holding MailTo's whole to string.
                    Intent(ACTION_SENDTO, Uri.fromParts("mailto", "", null)).apply {
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                    }
                } else null
            }

            url.startsWith("tel:") -> {
                Intent(ACTION_DIAL, Uri.parse(url))
            }

            else -> {
                Intent(ACTION_VIEW, Uri.parse(url))
            }
        }

        // With a callback, every URL except one that MailTo rejects becomes an Intent and the
        // callback's result is returned; a rejected mailto or a missing callback makes the view
        // load the URL itself and return true.
        return if (intent != null && callback != null) {
            callback.handleIntent(view, intent)
        } else {
            // otherwise load the url in this view
            view.loadUrl(url)
            true
        }
    }

}
