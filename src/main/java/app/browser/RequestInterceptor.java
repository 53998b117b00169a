/*
 * Hooks a web view client can delegate to: page start, finish and error notices, per-request
 * response interception, load and history notices, and yes-or-no checks for overriding, blocking
 * or treating a URL as external.
 */
package app.browser;

import android.webkit.WebResourceResponse;

@SuppressWarnings("unused")
public interface RequestInterceptor {

    public void onPageStarted(String url);

    public void onPageFinished(String url);

    public void onPageError(String url, String description);

    public WebResourceResponse interceptRequest(String url);

    public boolean shouldOverrideUrl(String url);

    public boolean isBlockedUrl(String url);

    public void onLoadResource(String url);

    public boolean isExternalUrl(String url);

    public void onTitleReceived(String title);

    public void onHistoryUpdated(String url);

}
