/*
 * Callbacks through which a browser view reports opened URIs, title and URL changes, loaded pages,
 * download requests and named messages.
 */
package app.browser;

import android.net.Uri;

public interface NavigationCallback {

        void onUriOpened(Uri uri);

        void onTitleChanged(String title);

        void onUrlChanged(String url);

        void onDownloadRequested(Uri uri, String title);

        void onPageLoaded(String url);

        void onMessage(String name, String value);

}
