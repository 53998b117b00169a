/*
 * Chrome client whose only override hands load progress straight to the default WebChromeClient
 * handling.
 */
package mailbox.detail

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressWebChromeClient(private val context: Context) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
