/*
 * Binds one wiki item into a RecyclerView row that is either collapsed or expanded, chosen by the
 * holder's view type. A collapsed row shows the title and getUrl() converted from HTML to styled
 * text; an expanded row, type 2, renders the string from getAuthor() as HTML in a web view through
 * HtmlWebViewClient. When that string is empty, the holder tags itemView with the item and asks a
 * CacheManager for it; cacheListener accepts only a result equal to that tag, stores it as
 * savedState and lets updateWebVisibility switch between progress bar and web view. Clicks forward
 * the row and savedState to the Listener.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;
import de.almelor.project.android.xworks.view.XwWidgetWebView;

import app.cache.loader.CacheListener;
import app.cache.loader.CacheListenerAdapter;
import app.cache.loader.CacheManager;

import app.core.DateFormatter;
import app.core.FileIconHelper;

import mailbox.detail.ProgressWebChromeClient;

public class WikiItemViewHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final Listener callback;
    public final DateFormatter sizeFormatter;
    public final Context context;
    public final TextView bodyView;
    public final FileIconHelper helper;
    public final TextView dateView;
    public final XwWidgetWebView webView;
    public final ImageView collapseIcon;
    public final HtmlWebViewClient webClient;
    public final TextView subjectView;
    public final ProgressBar progressBar;
    public final CacheListener cacheListener = new CacheListenerAdapter() {
        @Override // app.cache.loader.CacheListenerAdapter, app.cache.loader.CacheListener
        public void onWikiItem(XwWikiItem item, boolean error) {
            // A null result with the error flag schedules handleError one second later; a null
            // result without the flag is ignored.
            if (item == null) {
                if (error) {
                    WikiItemViewHolder.this.itemView.postDelayed(() -> handleError(), 1000L);
                    return;
                }
                return;
            }
            Object tag = WikiItemViewHolder.this.itemView.getTag();
            // ignore results for an item this holder no longer shows
            if (!item.equals(tag)) {
                return;
            }
            // The fetched item replaces savedState so later clicks and updateWebVisibility work on
            // the version with content.
            WikiItemViewHolder.this.savedState = item;
            WikiItemViewHolder.this.updateWebVisibility((XwWikiItem) WikiItemViewHolder.this.savedState, error);
        }

        public final void handleError() {
            // Goes through the holder's own click path, so the listener gets the row as if tapped;
            // with WikiListAdapter as listener this toggles the expanded position, collapsing the
            // row if it is still the expanded one.
            WikiItemViewHolder.this.onClick(WikiItemViewHolder.this.itemView);
            Toast.makeText(WikiItemViewHolder.this.context, R.string.lblActionError, Toast.LENGTH_LONG).show();
        }
    };

    public interface Listener {
        boolean isExpanded(int i);

        void onItemClick(View view, XwWikiItem xwWikiItem, int i);

        void onItemLongClick(View view, XwWikiItem xwWikiItem, int i);
    }

    public WikiItemViewHolder(Context context, int viewType, View view, Listener listener, FileIconHelper helper, DateFormatter sizeFormatter) {
        super(view);
        this.sizeFormatter = sizeFormatter;
        this.helper = helper;
        this.context = context;
        this.callback = listener;
        this.dateView = (TextView) view.findViewById(R.id.lbl_date);
        this.subjectView = (TextView) view.findViewById(R.id.lbl_subject);
        this.bodyView = (TextView) view.findViewById(R.id.lbl_body);
        this.webView = (XwWidgetWebView) view.findViewById(R.id.web_view);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.collapseIcon = (ImageView) view.findViewById(R.id.icon_collapse);
        // One client per holder, reused on every bind of the expanded layout.
        this.webClient = new HtmlWebViewClient(context, new HtmlWebViewClient.HtmlLoadListener() {
            @Override // app.ui.HtmlWebViewClient.HtmlLoadListener
            public void onHtmlReady(WebView view2, String html) {
                // Posting to the web view keeps loadDataWithBaseURL on its UI thread whichever
                // thread delivers the HTML.
                view2.post(() -> loadHtml(view2, html));
            }

            @Override // app.ui.HtmlWebViewClient.HtmlLoadListener
            public void onPageLoaded(WebView view2, boolean htmlReady) {
                // The view fades in only when HTML is ready and it was hidden.
                if (htmlReady && view2.getVisibility() != View.VISIBLE) {
                    view2.setAlpha(0.0f);
                    view2.setVisibility(View.VISIBLE);
                    view2.animate().alpha(1.0f).start();
                }
            }

            public void loadHtml(WebView view2, String html) {
                // Relative links and resources in the HTML resolve against the app's html asset
                // folder, which is also passed as the history URL.
                view2.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "UTF-8", "file:///android_asset/html/");
            }
        });
    }

    @Override // app.recycler.StatefulViewHolder
    public void bindState(Parcelable data, int position, int selectedPosition, Resources res) {
        bindWikiItem((XwWikiItem) data, position, selectedPosition, res);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Without a listener clicks are ignored; the position may be RecyclerView.NO_POSITION
        // while the row is being removed.
        if (this.callback == null) {
            return;
        }
        int position = getAbsoluteAdapterPosition();
        this.callback.onItemClick(this.itemView, (XwWikiItem) this.savedState, position);
    }

    @Override // android.view.View.OnLongClickListener
    public boolean onLongClick(View v) {
        if (this.callback == null) {
            return false;
        }
        int position = getAbsoluteAdapterPosition();
        this.callback.onItemLongClick(this.itemView, (XwWikiItem) this.savedState, position);
        return true;
    }

    public void bindWikiItem(XwWikiItem item, int position, int selectedPosition, Resources res) {
        super.bindState(item, position, selectedPosition, res);
        if (item == null) {
            return;
        }
        this.itemView.setOnClickListener(this);
        Listener listener = this.callback;
        // With WikiListAdapter as listener, isExpanded reports the selection state, so selected
        // rows and the row at selectedPosition get the highlighted background.
        if ((listener != null && listener.isExpanded(position)) || position == selectedPosition) {
            this.itemView.setBackgroundColor(res.getColor(R.color.colorBackgroundSelected, this.context.getTheme()));
        } else {
            this.itemView.setBackgroundColor(res.getColor(R.color.colorBackground, this.context.getTheme()));
        }
        this.dateView.setText(this.sizeFormatter.formatDateTime(res, item.getModified(), false));
        // Type 2 is the expanded layout; its web view settings and clients are applied again on
        // every bind of this type.
        if (getItemViewType() == 2) {
            this.collapseIcon.setRotation(90.0f);
            this.webView.setFocusable(false);
            this.webView.setHorizontalScrollBarEnabled(false);
            this.webView.getSettings().setLoadWithOverviewMode(true);
            this.webView.getSettings().setBuiltInZoomControls(false);
            this.webView.getSettings().setSupportZoom(false);
            this.webView.setWebViewClient(this.webClient);
            this.webView.setWebChromeClient(new ProgressWebChromeClient(this.context));
            // The string from getAuthor() is used as the HTML to render; null or empty sends the
            // holder to the cache request below.
            String html = item.getAuthor();
            if (html != null && !html.isEmpty()) {
                this.progressBar.setVisibility(View.GONE);
                this.webView.setVisibility(View.VISIBLE);
                this.webClient.renderHtmlAsync(this.webView, item.getAuthor());
                return;
            }
            // content not cached yet: load it and remember which item was requested
            this.itemView.setTag(item);
            // Each bind without content creates its own CacheManager with this holder's
            // cacheListener; if several requests are outstanding, only a result equal to the
            // current tag is applied.
            CacheManager cacheManager = new CacheManager(this.context);
            cacheManager.setListener(this.cacheListener);
            cacheManager.loadWikiItem(true, item.getContent());
            return;
        }
        this.collapseIcon.setRotation(0.0f);
        this.subjectView.setText(item.getTitle());
        if (Build.VERSION.SDK_INT >= 24) {
            // The mode flags are available only from API 24; older versions use the single-argument
            // call.
            this.bodyView.setText(Html.fromHtml(item.getUrl(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.bodyView.setText(Html.fromHtml(item.getUrl()));
        }
    }

    public final void updateWebVisibility(XwWikiItem item, boolean error) {
        // Within this class it is called only from cacheListener, after savedState has been
        // replaced.
        String html = item.getAuthor();
        // On error the web view is still shown, even though the HTML may be empty. Otherwise the
        // progress bar stays up until content arrives.
        if ((html != null && !html.isEmpty()) || error) {
            this.progressBar.setVisibility(View.GONE);
            this.webView.setVisibility(View.VISIBLE);
            this.webClient.renderHtmlAsync(this.webView, item.getAuthor());
            return;
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.GONE);
    }
}
