/*
 * Shows a module's web page in a WebView inside a dialog fragment and connects that page to native
 * features of the app. The page talks to the app through a NavigationCallback. An "options"
 * request carries a JSON menu configuration, which ModuleConfigTask parses off the main thread
 * into toolbar items and drawer menu items. An "action" request names a native action such as
 * scan, barcode, local or cloud file, photo, video, location, maps or open. Each action stores its
 * id, type and request code in fields, usually passes through a permission request and an activity
 * launcher, and answers the page by injecting a widget.nativecallback event. Menu and drawer
 * selections reach the page as widget.button events, and files being saved go through a folder
 * picker, a name dialog for single files, and an upload.
 */
package app.browser;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.model.XwInjectedMenuItem;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.view.XwWidgetWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.actions.FileAction;
import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.core.MapsIntentAction;
import app.core.RatingHelper;
import app.dialog.ConfirmDialog;
import app.dialog.EditTextDialog;
import app.dialog.FolderSelectDialog;
import app.folders2.FolderListFragment;
import app.folders2.FolderSelectionListener;
import app.list.InjectedMenuFragment;
import app.adapter.FileActions;
import app.picker.ActivityResultCallback;
import app.picker.BarcodeResult;
import app.picker.CameraLauncher2;
import app.picker.CameraResult;
import app.picker.DocumentResult;
import app.picker.FileChooserResult;
import app.picker.LauncherBase;
import app.picker.LauncherResult;
import app.picker.ScanResult;
import app.receivers.ActivityCallback;
import app.ui2.BaseDialogFragment;

public class BrowserFragment extends BaseDialogFragment implements ActivityCallback, FolderSelectionListener {

    /**
     * Argument keys are prefixed with the class's simple name, so each key reads like
     * "BrowserFragment.module_uid". newInstance writes these keys, and onCreate and onViewCreated
     * read them back.
     */
    public static final String ARG_MODULE_UID     = BrowserFragment.class.getSimpleName() + ".module_uid";
    public static final String ARG_MODULE_NAME    = BrowserFragment.class.getSimpleName() + ".module_name";
    public static final String ARG_MODULE_URL     = BrowserFragment.class.getSimpleName() + ".module_url";
    public static final String ARG_HTML_CONTENT   = BrowserFragment.class.getSimpleName() + ".html_content";
    public static final String ARG_DISPLAY_REASON = BrowserFragment.class.getSimpleName() + ".display_reason";

    /**
     * Assigned in onCreateView. Every menu, back and script-injection path reads it, so those
     * paths only work after the view exists.
     */
    public XwWidgetWebView webView;

    public Toolbar  toolbar;
    public ProgressBar progressBar;
    public String   moduleUid;
    public String   moduleName;
    public String   displayReason;
    public String   title;
    /**
     * Set only by setShowBackButton to the negation of the previous showBackButton value.
     * onBackPressed lets the web view step back in its history only while this is false.
     */
    public boolean  backButtonWasShown;
    /**
     * Set true by onPageLoaded and false by onMessage. onPrepareOptionsMenu uses it to show either
     * the reload item or the cancel item, and the cancel item only stops loading while it is true.
     */
    public boolean  loading;
    /**
     * True once ModuleConfigTask delivers a non-empty drawer menu. It gates the toolbar back item
     * and is what allowsBackNavigation reports.
     */
    public boolean  hasInjectedMenuItems;
    public boolean  showBackButton;
    public boolean  showModuleButton;

    public XwInjectedMenuItem selectedItem;
    public FileActions        fileOpener;
    public CloudSyncManager   fileChooser;
    /**
     * Holds the toolbar items parsed by ModuleConfigTask as raw XwInjectedMenuItem objects. While
     * it is non-empty, the forward item is hidden and unknown menu ids are matched against it.
     */
    public List               injectedMenuItems;

    /**
     * Installed on the toolbar in onViewCreated, so toolbar clicks reach onMenuItemSelected rather
     * than the fragment's own options-menu callback.
     */
    public final Toolbar.OnMenuItemClickListener menuItemListener =  this::onMenuItemSelected;
    /**
     * Receives the web view's navigation events. Download-style requests are the page's channel
     * for asking the app for a menu configuration or a native action.
     */
    public final NavigationCallback pageListener = new NavigationCallback()
    {
        @Override
        public void onDownloadRequested(final Uri uri, final String action)
        {
            // The menu JSON comes from the "menu" query parameter. It is parsed on the thread-pool
            // executor, so it does not wait behind other AsyncTasks on the serial executor. Any
            // action other than "options" or "action" is ignored.
            if(action != null && action.equalsIgnoreCase("options")) {
                new ModuleConfigTask(BrowserFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri.getQueryParameter("menu"));
            } else if(action != null && action.equalsIgnoreCase("action")) {
                BrowserFragment.this.handleDeepLink(uri);
            }
        }

        @Override
        public void onPageLoaded(final String url)
        {
            // Refreshing the menu right after the flag changes swaps the reload item for the
            // cancel item.
            loading = true;
            BrowserFragment.this.onPrepareOptionsMenu(toolbar.getMenu());
            BrowserFragment.this.getView();
        }

        @Override
        public void onMessage(final String sessionId, final String errorText)
        {
            loading = false;
            BrowserFragment.this.onPrepareOptionsMenu(toolbar.getMenu());
            final View view = BrowserFragment.this.getView();
            if(view != null) {
                final TextView lblError = view.findViewById(R.id.lbl_error);
                // An empty error or "net::ERR_CACHE_MISS" counts as no error, so the label is
                // hidden. For example, "net::ERR_NAME_NOT_RESOLVED" is formatted into
                // lblActionErrorF and the label is shown.
                final boolean   hasError  = errorText != null && !errorText.isEmpty() && !errorText.equalsIgnoreCase("net::ERR_CACHE_MISS");
                if(hasError) {
                    lblError.setText(String.format(BrowserFragment.this.contextForErrorText().getResources().getString(R.string.lblActionErrorF), errorText));
                }
                lblError.setVisibility(hasError ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onTitleChanged(final String title)
        {
        }

        @Override
        public void onUrlChanged(final String url)
        {
        }

        @Override
        public void onUriOpened(final Uri uri)
        {
            // The host part of the opened URI is compared. For example, a URI with the host
            // "calendar" produces the unsupported-feature hint, and any other host does nothing
            // here.
            final String scheme = uri.getHost();
            if(scheme != null && scheme.equalsIgnoreCase("calendar")) {
                showHint(R.string.lblUnsupportedFeature);
            }
        }

        // Builds a one-button confirm dialog titled with lblHint. Its confirm and cancel listeners
        // are empty, so closing it only dismisses the hint.
        public final void showHint(final int textId)
        {
            final String       notSupported = BrowserFragment.this.contextForHint().getResources().getString(R.string.lblHint);
            final String       message      = BrowserFragment.this.contextForMessage().getResources().getString(textId);
            final String       okText       = BrowserFragment.this.contextForOkButton().getResources().getString(R.string.lblOk);
            final ConfirmDialog dialog       = new ConfirmDialog(BrowserFragment.this.contextForDialog(), notSupported, message, okText, null);
            dialog.setListener(this::onConfirmResult);
            dialog.setOnCancelListener(this::onDialogCancelled);
            dialog.attachTo(dialog, BrowserFragment.this);
            dialog.setOwnerActivity(requireActivity());
            dialog.show();
        }

        private void onConfirmResult(boolean ok)
        {
        }

        private void onDialogCancelled(final DialogInterface dialog)
        {
        }
    };

    /**
     * Used as the CloudSyncManager listener set up in getFileChooser. After a file requested by an
     * "open" action has been fetched, the file is opened here.
     */
    public final CloudListener cloudFileListener = new CloudEventAdapter()
    {
        @Override
        public void onFileStarred(final XwCloudFile file, final boolean isFavorite, final String message)
        {
            // Callbacks that arrive after the fragment is detached are dropped, because the toast
            // and the file opener need a live fragment.
            if(!BrowserFragment.this.isAdded()) return;
            if(file != null && isFavorite) {
                BrowserFragment.this.fileOpener.downloadFile(file, 4);
            } else if (file == null && isFavorite) {
                Toast.makeText(BrowserFragment.this.contextForFileToast(), R.string.lblActionErrorFile, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The state of the pending native action, overwritten by each handleDeepLink call. Permission,
     * launcher, dialog and upload callbacks read these fields when they answer the page, so a
     * newer action replaces the identifiers an older one would reply with.
     */
    public String actionId;
    public String actionType;
    public String fileId;
    public String folderId;
    public String uri;
    public String requestCode;
    public XwCloudFolder folder;

    public BrowserFragment()
    {
        super();
    }

    /**
     * The url argument takes priority over the html argument in onViewCreated. The permissions
     * parameter is not stored.
     */
    public static BrowserFragment newInstance(final boolean isTablet, final String url, final String html, final String moduleUid, final String moduleName, final String reason, final XwModule.Permissions permissions)
    {
        final BrowserFragment fragment = new BrowserFragment();
        // Both flags are set as fields on the new instance rather than in the arguments bundle.
        fragment.showBackButton   = true;
        fragment.showModuleButton   = true;
        final Bundle                   args     = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putString(ARG_MODULE_URL, url);
        args.putString(ARG_HTML_CONTENT, html);
        args.putString(ARG_MODULE_UID, moduleUid);
        args.putString(ARG_MODULE_NAME, moduleName);
        args.putString(ARG_DISPLAY_REASON, reason);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title starts out as the module name and is later replaced by any toolbar title from
        // the page's menu configuration.
        final Bundle args = this.getArguments();
        if(args != null) {
            moduleUid     = args.getString(ARG_MODULE_UID);
            moduleName    = args.getString(ARG_MODULE_NAME);
            displayReason = args.getString(ARG_DISPLAY_REASON);
            title         = args.getString(ARG_MODULE_NAME);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The view is inflated without attaching it to the container, as a fragment view must be,
        // because the fragment manager attaches it itself.
        final View view = inflater.inflate(R.layout.fragment_browser, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        webView = view.findViewById(R.id.web_view);
        webView.setCheckForOverwrite(true);
        webView.registerJsInterface();
        // The chrome client handles the geolocation prompts and the progress bar. progressBar is
        // looked up just below, and the client's callbacks read the field only when they fire.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback cb)
            {
                final Context       ctx     = BrowserFragment.this.contextForLocation();
                final String        message = ctx.getResources().getString(R.string.disclosureGeoLocation);
                final String        okText  = ctx.getResources().getString(R.string.lblOk);
                final ConfirmDialog dialog  = new ConfirmDialog(ctx, origin, message, okText, null);
                // The third argument, retain, is false, so the user's answer is not remembered and
                // the next geolocation request prompts again.
                dialog.setListener(ok -> cb.invoke(origin, ok, false));
                // Cancelling the dialog counts as a denial, so the page always gets an answer to
                // its geolocation request.
                dialog.setOnCancelListener(d -> cb.invoke(origin, false, false));
                dialog.attachTo(dialog, BrowserFragment.this);
                dialog.setOwnerActivity(requireActivity());
                dialog.show();
            }

            @Override
            public void onProgressChanged(final WebView view, final int progress)
            {
                // Below 100 percent the bar is shown fully opaque, which also undoes a fade still
                // running from an earlier page.
                if(progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setAlpha(1.0f);
                } else {
                    // At 100 percent the bar waits 300 ms, fades out over 300 ms, and is then set
                    // to GONE in the animation's end callback, so it stops taking layout space.
                    final ViewPropertyAnimator animator = progressBar.animate().alpha(0.0f).setStartDelay(300).setDuration(300);
                    animator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        progressBar = view.findViewById(R.id.progress_indicator);
        return view;
    }

    public void setToolbarTitle(final String title)
    {
        toolbar.setTitle(title);
    }

    public void setShowBackButton(final boolean showBackButton)
    {
        // Records the old value, negated, before overwriting it. For example, with the default
        // true from newInstance, setShowBackButton(false) leaves backButtonWasShown false; a
        // second call then sets it to true.
        this.backButtonWasShown = !this.showBackButton;
        this.showBackButton     = showBackButton;
    }

    public void setShowModuleButton(final boolean showModuleButton)
    {
        this.showModuleButton = showModuleButton;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Called from several places (view creation, page events, task results) rather than only
        // by the framework, so every branch checks for a missing item.
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_reload);
        if(item != null) {
            item.setVisible(!loading);
        }
        item = menu.findItem(R.id.menu_cancel);
        if(item != null) {
            item.setVisible(loading);
        }
        item = menu.findItem(R.id.menu_back);
        if(item != null) {
            // Three conditions are all needed: a drawer menu is loaded, the web view has history
            // to go back to, and the configuration has not turned the back button off.
            item.setVisible(hasInjectedMenuItems && webView.canGoBack() && showBackButton);
        }
        item = menu.findItem(R.id.menu_forward);
        if(item != null) {
            // Forward is shown only while there are no injected toolbar items, so those items can
            // take the space.
            item.setVisible(webView.canGoForward() && showBackButton && (injectedMenuItems == null || injectedMenuItems.isEmpty()));
        }
        item = menu.findItem(R.id.menu_modules);
        if(item != null) {
        	// A display reason passed in the arguments hides the modules button whatever the
        	// configuration says.
        	item.setVisible(displayReason == null && showModuleButton);
        }
        // addInjectedMenuItems skips ids already present in the menu, so repeated prepare calls do
        // not duplicate the items.
        if(injectedMenuItems != null && !injectedMenuItems.isEmpty()) {
            addInjectedMenuItems(menu, injectedMenuItems);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The menu must be inflated before onPrepareOptionsMenu runs below, because the visibility
        // rules look items up by id and skip any that are missing.
        toolbar.inflateMenu(R.menu.options_menu_browser);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);
        toolbar.setTitle(title);
        final XwUser user = SessionManager.getCurrentUser();
        // The toolbar takes the module's colour only when the base class asks for tinting, a user
        // is signed in and a module uid was given. The module is looked up for that user in the
        // local module table.
        if(shouldTintToolbar() && user != null && moduleUid != null) {
            final ModuleTable moduleTable = new ModuleTable();
            final XwModule module= moduleTable.findModule(SessionManager.getReadableDatabase(), moduleUid, user.getId());
            if(module != null) {
                toolbar.setBackgroundColor(module.getColor(context));
            }
        }
        // fileOpener is created after this first prepare call and before any web callback can run,
        // because the cloud listener and "open" actions use it.
        onPrepareOptionsMenu(toolbar.getMenu());
        fileOpener = new FileActions(context);
        final WidgetWebViewClient webViewClient = new WidgetWebViewClient(webView);
        webView.setWebViewClient(webViewClient);
        webView.setPageListener(pageListener);
        final Bundle          args = this.getArguments();
        if(args != null) {
            final String url  = args.getString(ARG_MODULE_URL, null);
            final String html = args.getString(ARG_HTML_CONTENT, null);
            if(url != null) {
                webView.setUrl(!url.startsWith("https://") ? url.replace("http://", "https://") : url);
            } else if(html != null) {
                webView.setHtmlContent(html);
            }
        }
    }

    @Override
    public boolean allowsSwipeDismiss()
    {
        return true;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back goes through the web view's history first and returns false after doing so. true is
        // returned only when there is no history left or backButtonWasShown is set.
        if(!backButtonWasShown && webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    @Override
    public boolean allowsBackNavigation()
    {
        // Back navigation is offered only once the page's configuration has produced a drawer
        // menu.
        return this.hasInjectedMenuItems;
    }

    private void onNavigationClick(final View view)
    {
        // The toolbar's navigation arrow behaves exactly like the system back key, so it goes
        // through the activity's back handling.
        this.requireActivity().onBackPressed();
    }

    private boolean onMenuItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        switch (itemId) {
            // This only has an effect when the hosting context is a MainActivityBase, which owns
            // the right drawer.
            case R.id.menu_modules:
                if (this.context instanceof MainActivityBase) {
                    ((MainActivityBase) context).toggleRightDrawer(false);
                }
                break;
            case R.id.menu_back:
                if(webView.canGoBack()) webView.goBack();
                break;
            case R.id.menu_cancel:
                if(loading) webView.stopLoading();
                break;
            case R.id.menu_forward:
                if(webView.canGoForward()) webView.goForward();
                break;
            case R.id.menu_reload:
                // getWebViewClient exists only from API 26. On older devices the reload goes ahead
                // without the client's prepareReload step.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    final WebViewClient webViewClient = webView.getWebViewClient();
                    if(webViewClient instanceof WidgetWebViewClient) {
                        ((WidgetWebViewClient) webViewClient).prepareReload(webView);
                    }
                }
                webView.loadContent();
                break;
            default:
                // Ids not handled above are matched against the injected toolbar items. The first
                // match is sent to the page as a widget.button event, and false is returned when
                // nothing matches.
                if (injectedMenuItems != null && !injectedMenuItems.isEmpty()) {
                    for (Object obj : injectedMenuItems) {
                        XwInjectedMenuItem menuItem = (XwInjectedMenuItem) obj;
                        if (menuItem.getId() == item.getItemId()) {
                            dispatchWidgetButton(menuItem);
                            return true;
                        }
                    }
                }
                return false;
        }
        return true;
    }

    /**
     * The callback answers with the stored requestCode field, not with any value from this
     * method's parameters.
     */
    @Override
    public void onActionFailed(String url, String error, boolean cancelled)
    {
        // A failed upload reports a null result for the pending action. The "result" field in the
        // event is then an empty string.
        sendNativeCallback(actionId, actionType, requestCode, null);
    }

    @Override
    public void onDownloadFailed(final String action, final int requestCode, final boolean ok)
    {
    }

    @Override
    public void onTransferDone(final String widgetId, final String origin, final String result, final boolean selected)
    {
        // The transfer result is passed to the page as the callback's result string, escaped in
        // the same way as the other fields.
        sendNativeCallback(actionId, actionType, requestCode, result);
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onSubActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        super.onSubActivityResult(requestCode, resultCode, data);
        // Only non-OK results are handled here. The int requestCode parameter is ignored and the
        // stored string requestCode field is sent to the page.
        if(resultCode != Activity.RESULT_OK) {
            Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
            sendNativeCallback(actionId, actionType, this.requestCode, null);
        }
    }

    @Override
    public void onAccountChanged(IXwAccount account, boolean canceled)
    {
        // not used in this fragment
    }

    @Override
    public void onUserSelected(XwUser user, boolean switched)
    {
        // not used in this fragment
    }

    @Override
    public void onFragmentShown(final FragmentManager manager, final int containerViewId)
    {
        // The hosting activity is assumed to be a MainActivityBase with a navigator. An existing
        // folder list is reused only when its default user id is 7; otherwise a new injected-menu
        // fragment replaces the container's content.
        final FolderListFragment menu = ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if(menu != null && menu.getDefaultUserId() == 7) {
            menu.setListener(this);
        } else {
            final FolderListFragment fragment = InjectedMenuFragment.createMenuFragment(isTablet, null);
            fragment.setListener(this);
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(containerViewId, fragment, fragment.getClass().getName());
            transaction.setReorderingAllowed(true);
            // commitNow runs the transaction synchronously, so the new menu fragment and its
            // listener are in place when this method returns.
            transaction.commitNow();
        }
    }

    @Override
    public void onDataLoaded(FileAction fileAction)
    {
        // not used in this fragment
    }

    public void onMenuItemsLoaded(List menuItems)
    {
        // A null or empty list clears the flag, which hides the back item on the refresh below.
        hasInjectedMenuItems = menuItems != null  && !menuItems.isEmpty();
        if(context instanceof MainActivityBase) {
            ((MainActivityBase) context).setupDrawers(this, toolbar);
        }
        this.onPrepareOptionsMenu(this.toolbar.getMenu());
        // The drawer's folder list receives the parsed menu items, so the drawer shows the page's
        // menu instead of folders.
        final FolderListFragment browserMenu = ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if(browserMenu != null) {
            browserMenu.setFolders(menuItems, false);
        }
    }

    @Override
    public void onFolderSelected(final IXwFolder folderUnused, final boolean showAll, final boolean isNew)
    {
        // Only injected menu items are acted on. Selecting one sets the toolbar title to the
        // item's name and sends its action to the page.
        if(this.isAdded()) {
            if(folderUnused instanceof XwInjectedMenuItem) {
                selectedItem = ((XwInjectedMenuItem) folderUnused);
                toolbar.setTitle(folderUnused.getName());
                dispatchWidgetButton((XwInjectedMenuItem) folderUnused);
            }
        }
    }

    public void onMenuTitleChanged(String title)
    {
    }

    public void onToolbarItemsLoaded(List menuItems)
    {
        // Storing the list before the refresh lets onPrepareOptionsMenu add the items and hide the
        // forward item in the same pass.
        injectedMenuItems = menuItems;
        this.onPrepareOptionsMenu(this.toolbar.getMenu());
    }

    public void dispatchWidgetButton(final XwInjectedMenuItem button)
    {
        // The action is escaped for a single-quoted JavaScript string. For example, the action
        // "save" dispatches a widget.button event whose detail is 'save'.
        final String script = String.format("window.dispatchEvent(new CustomEvent('widget.button', {detail: '%s'}))", escapeJs(button.getAction()));
        webView.injectScript(script);
    }

    public void sendNativeCallback(String actionId, String actionType, String requestCode, String response) {
        // All four values go into single-quoted string literals. A null response becomes '' and a
        // null id becomes the text null in quotes. For example, ("a1", "scan", "7", null) gives
        // detail {actionId: 'a1', type: 'scan', requestCode: '7', result: ''}.
        final String script = String.format("window.dispatchEvent(new CustomEvent('widget.nativecallback', {detail: {actionId: '%s', type: '%s', requestCode: '%s', result: '%s'}}))",
                escapeJs(actionId), escapeJs(actionType), escapeJs(requestCode), response == null ? "" : escapeJs(response));
        webView.injectScript(script);
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(final String value)
    {
        // Null is passed through unchanged, and String.format then prints it as "null".
        if(value == null) return null;
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public final void pickLocalFile()
    {
        // The launcher starts only when READ_EXTERNAL_STORAGE is among the granted permissions. If
        // it is not, no callback is sent to the page.
        requestPermissions(
            new PermissionRequest("CHOOSE_SYSTEM_FILE") {
                @Override
                public void onResult(final String key, final String[] permissionsGranted, final String[] permissionsDenied) {
                    if(key.equals("CHOOSE_SYSTEM_FILE") && permissionsGranted != null) {
                        if( Arrays.asList(permissionsGranted).contains(Manifest.permission.READ_EXTERNAL_STORAGE) ) {
                            (((MainActivityBase) BrowserFragment.this.requireActivity()).getFileResultLauncher())
                                    .launch((MainActivityBase) BrowserFragment.this.requireActivity(), new ActivityResultCallback() {
                                        // FileChooser calls this once files are picked, before it collects them.
                                        @Override
                                        public void onResultFailed(LauncherBase launcher, ActivityResult result) {
                                            BrowserFragment.this.showMessage(BrowserFragment.this.contextForUploadPrompt().getResources().getString(R.string.lblUploadPrepare));
                                        }

                                        @Override
                                        public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult data) {
                                            // On success the picked files and their extension are
                                            // passed on to the folder picker, and the upload
                                            // message shown by onResultFailed is dismissed first.
                                            if (data.isSuccess()) {
                                                final DocumentResult           documentResult = (DocumentResult) data.getData();
                                                final List<File> files          = Objects.requireNonNull(documentResult).getFiles();
                                                final DocumentResult           documentExt    = (DocumentResult) data.getData();
                                                final String                   extension      = Objects.requireNonNull(documentExt).getExtension();
                                                BrowserFragment.this.dismissMessage();
                                                BrowserFragment.this.uploadFiles(false, extension, files.toArray(new File[0]));
                                            } else {
                                                // show error
                                                BrowserFragment.this.dismissMessage();
                                                Toast.makeText(BrowserFragment.this.contextForFileError(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                // A failed or cancelled pick answers the page with
                                                // an empty result.
                                                sendNativeCallback(actionId, actionType, requestCode, null);
                                            }
                                        }
                                    });
                        }
                    }
                }
            },
            R.string.disclosurePickFileUpload,
            Manifest.permission.READ_EXTERNAL_STORAGE
        );
    }

    /**
     * No permission is requested here. Only the first chosen cloud file path reaches the page,
     * through sendFilesResult.
     */
    public final void pickCloudFile()
    {
        (((MainActivityBase) BrowserFragment.this.requireActivity()).getResultHandler())
            .launch((MainActivityBase) BrowserFragment.this.requireActivity(), new ActivityResultCallback() {

                @Override
                public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult data) {
                    if (data.isSuccess()) {
                        final FileChooserResult chooserResult = (FileChooserResult) data.getData();
                        List<String>       cloudFiles = Objects.requireNonNull((chooserResult)).getFiles();
                        BrowserFragment.this.sendFilesResult(cloudFiles.toArray(new String[0]));
                    } else {
                        // show error
                        Toast.makeText(BrowserFragment.this.contextForCloudError(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                        sendNativeCallback(actionId, actionType, requestCode, null);
                    }
                }
            });
    }

    public final void scanDocument()
    {
        requestPermissions(
            new PermissionRequest("SCAN_DOCUMENT") {
                @Override
                public void onResult(final String key, final String[] permissionsGranted, final String[] permissionsDenied) {
                    if(key.equals("SCAN_DOCUMENT") && permissionsGranted != null) {
                        // Both the camera and the storage write permission must be granted.
                        // Granting only one of them ends the flow without answering the page.
                        if( Arrays.asList(permissionsGranted).contains(Manifest.permission.CAMERA) &&
                            Arrays.asList(permissionsGranted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                            (((MainActivityBase) BrowserFragment.this.requireActivity()).getScanLauncher())
                                    .launch((MainActivityBase) BrowserFragment.this.requireActivity(), new ActivityResultCallback() {
                                        @Override
                                        public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult data) {
                                            if (data.isSuccess()) {
                                                final ScanResult scanResult = (ScanResult) data.getData();
                                                final File       scan       = Objects.requireNonNull(scanResult).getFile();
                                                // A successful result can still point to a file that
                                                // was not written. In that case the page gets an
                                                // empty result instead of an upload.
                                                if(!scan.exists()) {
                                                    Toast.makeText(BrowserFragment.this.contextForScanError(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                    sendNativeCallback(actionId, actionType, requestCode, null);
                                                } else {
                                                    // scan is true and the type is "pdf", so saveFiles
                                                    // offers lblDefaultScanFileName as the name for the
                                                    // single file.
                                                    BrowserFragment.this.uploadFiles(true, "pdf", scan);
                                                }
                                            } else {
                                                // show error
                                                Toast.makeText(BrowserFragment.this.contextForScanFailure(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                sendNativeCallback(actionId, actionType, requestCode, null);
                                            }
                                        }
                                    });
                        }
                    }
                }
            },
            R.string.disclosureScanDocument,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    private void requestBarcodeScan()
    {
        this.requestPermissions(
            new PermissionRequest("BARCODE") {
                @Override
                public void onResult(final String key, final String[] permissionsGranted, final String[] permissionDenied) {
                    if(key.equals("BARCODE") && permissionsGranted != null) {
                        if( Arrays.asList(permissionsGranted).contains(Manifest.permission.CAMERA) &&
                            Arrays.asList(permissionsGranted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                            (((MainActivityBase) BrowserFragment.this.requireActivity()).getLinkHandler())
                                    .launch((MainActivityBase) BrowserFragment.this.requireActivity(), new ActivityResultCallback() {
                                        @Override
                                        public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult data) {
                                            if (data.isSuccess()) {
                                                final BarcodeResult    barcodeResult = (BarcodeResult) data.getData();
                                                // The scanned barcode's display value is sent
                                                // directly as the result, and nothing is uploaded.
                                                final String           displayValue  = Objects.requireNonNull(barcodeResult).getBarcode().displayValue;
                                                sendNativeCallback(actionId, actionType, requestCode, displayValue);
                                            } else {
                                                Toast.makeText(BrowserFragment.this.contextForBarcodeError(), BrowserFragment.this.getString(R.string.lblActionError), Toast.LENGTH_SHORT).show();
                                                sendNativeCallback(actionId, actionType, requestCode, null);
                                            }
                                        }
                                    });
                        }
                    }
                }
            },
            R.string.disclosureScanDocument,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * Uses the same permission pair and disclosure text as scanning. A recorded file that exists
     * is uploaded with the extension reported by the camera result.
     */
    public final void recordVideo()
    {
        this.requestPermissions(
           new PermissionRequest("RECORD_VIDEO") {
               @Override
                public void onResult(final String key, final String[] permissionsGranted, String[] permissionsDenied) {
                    if(key.equals("RECORD_VIDEO") && permissionsGranted != null) {
                        if( Arrays.asList(permissionsGranted).contains(Manifest.permission.CAMERA) &&
                            Arrays.asList(permissionsGranted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                            (((MainActivityBase) BrowserFragment.this.requireActivity()).getSyncListener())
                                    .launch((MainActivityBase) BrowserFragment.this.requireActivity(), new ActivityResultCallback() {
                                        @Override
                                        public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult data) {
                                            if (data.isSuccess()) {
                                                final CameraResult cameraResult = (CameraResult) data.getData();
                                                final File         file         = Objects.requireNonNull(cameraResult).getFile();
                                                final CameraResult cameraExt    = (CameraResult) data.getData();
                                                final String       extension    = Objects.requireNonNull(cameraExt).getExtension();
                                                if(!file.exists()) {
                                                    Toast.makeText(BrowserFragment.this.contextForVideoError(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                    sendNativeCallback(actionId, actionType, requestCode, null);
                                                } else {
                                                    BrowserFragment.this.uploadFiles(false, extension, file);
                                                }
                                            } else {
                                                // show error
                                                Toast.makeText(BrowserFragment.this.contextForVideoFailure(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                sendNativeCallback(actionId, actionType, requestCode, null);
                                            }
                                        }
                                    });
                        }
                    }
                }
            },
            R.string.disclosureScanDocument,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * The session listener is configured with a CameraLauncher2 bound to this fragment before
     * launching. The resulting photo then follows the same check-and-upload path as a video.
     */
    private void requestPhotoCapture()
    {
        this.requestPermissions(
            new PermissionRequest("TAKE_PHOTO") {
                @Override
                public void onResult(final String key, final String[] permissionsGranted, String[] permissionsDenied) {
                    if(key.equals("TAKE_PHOTO") && permissionsGranted != null) {
                        if( Arrays.asList(permissionsGranted).contains(Manifest.permission.CAMERA) &&
                            Arrays.asList(permissionsGranted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                            (((MainActivityBase) BrowserFragment.this.requireActivity()).getSessionListener().processWith(new CameraLauncher2(BrowserFragment.this.requireActivity(), BrowserFragment.this)))
                                    .launch((MainActivityBase) BrowserFragment.this.requireActivity(), new ActivityResultCallback() {
                                        @Override
                                        public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult data) {
                                            if (data.isSuccess()) {
                                                // The result is read twice, once for the file and
                                                // once for its extension. Both reads go through
                                                // requireNonNull, so a missing payload throws
                                                // instead of returning null.
                                                final File         file         = Objects.requireNonNull((CameraResult) data.getData()).getFile();
                                                final String       extension    = Objects.requireNonNull((CameraResult) data.getData()).getExtension();
                                                if(!file.exists()) {
                                                    Toast.makeText(BrowserFragment.this.contextForPhotoError(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                    sendNativeCallback(actionId, actionType, requestCode, null);
                                                } else {
                                                    BrowserFragment.this.uploadFiles(false, extension, file);
                                                }
                                            } else {
                                                // show error
                                                Toast.makeText(BrowserFragment.this.contextForPhotoFailure(), R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                                sendNativeCallback(actionId, actionType, requestCode, null);
                                            }
                                        }
                                    });
                        }
                    }
                }
            },
            R.string.disclosureScanDocument,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * Unlike the other actions, a denied permission still answers the page, with an empty result.
     */
    public final void requestGeolocation()
    {
        this.requestPermissions(
            new PermissionRequest("GEO_LOCATION") {
                @Override
                public void onResult(final String key, final String[] permissionsGranted, String[] permissionsDenied) {
                    if(!key.equals("GEO_LOCATION")) return;
                    // Geolocation is enabled in the web view's settings once fine location is
                    // granted, so the page's own location API can work as well.
                    if(permissionsGranted != null && Arrays.asList(permissionsGranted).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        webView.getSettings().setGeolocationEnabled(true);
                        final LocationManager m = (LocationManager) BrowserFragment.this.contextForLocation().getSystemService(Context.LOCATION_SERVICE);
                        final boolean gpsEnabled = m.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        final boolean netEnabled = m.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // The explicit check puts getLastKnownLocation behind a permission test.
                        // If neither fine nor coarse location is granted, the page gets an empty
                        // result.
                        if (ContextCompat.checkSelfPermission(BrowserFragment.this.contextForLocationPermission(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(BrowserFragment.this.contextForCoarseLocation(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            sendNativeCallback(actionId, actionType, requestCode, null);
                            return;
                        }
                        Location location = null;
                        // Only last-known fixes are read, and no new fix is requested. GPS is
                        // preferred and the network provider is used only when GPS is off.
                        if (gpsEnabled) {
                            location = m.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        } else if (netEnabled) {
                            location = m.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if (location != null) {
                            sendNativeCallback(actionId, actionType, requestCode, "{\"lat\":" + location.getLatitude() + ",\"lng\":" + location.getLongitude() + "}");
                        } else {
                            // With both providers off or no cached fix, the page receives
                            // {"lat":0,"lng":0}. With a fix it receives, for example,
                            // {"lat":52.5,"lng":13.4}.
                            sendNativeCallback(actionId, actionType, requestCode, "{\"lat\":" + 0 + ",\"lng\":" + 0 + "}");
                        }

                    } else {
                        sendNativeCallback(actionId, actionType, requestCode, null);
                    }
                }
            },
            R.string.disclosureGeoLocation,
            Manifest.permission.ACCESS_FINE_LOCATION
        );
    }

    /**
     * The page gets "true" once the maps intent starts and "false" if starting it throws.
     */
    public final void openMapsApp(String url) {
        MapsIntentAction i = new MapsIntentAction(url);
        Intent m = i.createIntent(context);
        // The package set on the intent limits it to the app that MapsIntentAction chooses, so no
        // chooser is shown.
        m.setPackage(i.getMapsPackage(context));
        try {
            startActivity(m);
            sendNativeCallback(actionId, actionType, requestCode, "true");
        } catch (Exception e) {
            e.printStackTrace();
            sendNativeCallback(actionId, actionType, requestCode, "false");
        }
    }

    public void sendFilesResult(String... paths)
    {
        // Only the first path is reported. For example, ["a", "b"] sends "a", and an empty or null
        // array sends an empty result.
        sendNativeCallback(actionId, actionType, requestCode, (paths == null || paths.length == 0) ? null : paths[0]);
    }

    public void uploadFiles(final boolean scan, final String type, final File ... files)
    {
        // The folder remembered from the last pick or deep link is offered as the picker's
        // starting folder, and null is passed when there is none.
        final String folderId = this.folder == null ? null : this.folder.getIdString();
        this. showFolderPicker(folderId, (f, path) -> BrowserFragment.this.onFolderPicked(scan, type, files, f, path), scan, type, files);
    }

    public final void showFolderPicker(final String parent, final FolderSelectDialog.Listener listener, final boolean scan, final String type, final File ... files)
    {
        // Only the parent folder and the listener are used to build the dialog. The files travel
        // to the upload through the listener's closure.
        final FolderSelectDialog dialog = new FolderSelectDialog(context, this.getResources().getString(R.string.STR_FolderSelect), 6L, parent);
        dialog.setListener(listener);
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    public final void onFolderPicked(final boolean scan, final String type, final File[] files, final IXwFolder target, final String e2eKey)
    {
        // Only cloud folders are accepted. The picked folder is kept in the folder field and
        // becomes the starting folder of the next picker.
        if(target instanceof XwCloudFolder) {
            folder = (XwCloudFolder) target;
            saveFiles(folder, scan, type, files);
        }
    }

    public final void saveFiles(final XwCloudFolder folder, final boolean scan, final String type, final File ... files)
    {
        final XwUser user = SessionManager.getCurrentUser();
        // No files or no signed-in user ends the flow without answering the page.
        if(files == null || files.length < 1 || user == null) return;
        // Several files are uploaded at once under their own names without a name dialog, and the
        // upload count is raised once for the whole batch.
        if(files.length > 1) {
            for(File file : files) {
                // The extension is stripped by cutting at the last dot and goes with its own file;
                // a name without a dot is kept whole and takes the picked type.
                final String fileName = file.getName().lastIndexOf(".") < 0 ? file.getName() : file.getName().substring(0, file.getName().lastIndexOf("."));
                // The split happens at the last dot, so "archive.tar.gz" is uploaded with the name
                // "archive.tar" and the extension "gz".
                final String extension = file.getName().lastIndexOf(".") < 0 ? type : file.getName().substring(file.getName().lastIndexOf(".") + 1);
                ((MainActivityBase) requireActivity()).getSyncCoordinator().uploadToFolder(folder, file, fileName, extension);
            }
            RatingHelper.incrementUploadCount(context);
        } else {
            // A single file is renamed first. Its default name is its base name, or the default
            // scan name when scan is true, and the upload happens in onSaveFolderPicked.
            final File file = files[0];
            final String title = BrowserFragment.this.context.getResources().getString(R.string.actionSaveAs);
            final String name  = scan ? BrowserFragment.this.context.getString(R.string.lblDefaultScanFileName) : file.getName().lastIndexOf(".") < 0 ? file.getName() : file.getName().substring(0, file.getName().lastIndexOf("."));
            final EditTextDialog f = new EditTextDialog(BrowserFragment.this.context, name, title);
            // The dialog's text and flag are passed on together with the chosen folder, the file
            // and the type.
            f.setListener((s, i) -> BrowserFragment.this.onSaveFolderPicked(folder, file, type, s, i));
            f.attachTo(f, this);
            f.setOwnerActivity(requireActivity());
            f.show();
        }
    }

    public final void onSaveFolderPicked(final XwCloudFolder f, final File f2, final String t, final String n, final boolean i)
    {
        // The upload runs only with a folder and a false flag from the dialog. Otherwise the page
        // gets an empty result.
        if(f != null && !i) {
            RatingHelper.incrementUploadCount(context);
            ((MainActivityBase) BrowserFragment.this.requireActivity()).getSyncCoordinator().uploadToFolder(f, f2, n, t);
        } else {
            sendNativeCallback(actionId, actionType, requestCode, null);
        }
    }

    /**
     * Every call overwrites all six action fields, and a query parameter that is missing sets its
     * field to null. For example, "?id=42&type=scan&requestCode=3" stores actionId "42",
     * actionType "scan" and requestCode "3", then starts scanDocument.
     */
    public final void handleDeepLink(Uri data) {
        this.actionId = data.getQueryParameter("id");
        this.actionType = data.getQueryParameter("type");
        this.fileId = data.getQueryParameter("fileId");
        this.folderId = data.getQueryParameter("folderId");
        this.uri = data.getQueryParameter("uri");
        this.requestCode = data.getQueryParameter("requestCode");

        XwUser user = SessionManager.getCurrentUser();
        // The current user is needed here, since the folder lookups are done per user id.
        long userId = user.getId();
        CloudFolderTable folderTable = new CloudFolderTable();

        // A folderId that matches no cached folder leaves the folder null, so the root folder
        // below is used instead.
        if (this.folderId != null) {
            this.folder = folderTable.getFolderByCloudId(context, SessionManager.getReadableDatabase(), userId, this.folderId);
        }

        if (this.folder == null) {
            this.folder = folderTable.getRootFolder(userId);
        }

        // Types are compared without regard to case. An unknown or missing type starts nothing and
        // sends no callback.
        if ("open".equalsIgnoreCase(this.actionType)) {
            XwCloudFile file = CloudFileTable.loadFileSummary(this.fileId);
            if(file != null) {
                fileOpener.downloadFile(file, 4);
            } else {
                // not cached: fetch it, cloudFileListener opens it once loaded
                getFileChooser().setFileFlag(true, this.fileId);
            }
        } else if ("scan".equalsIgnoreCase(this.actionType)) {
            scanDocument();
        } else if ("barcode".equalsIgnoreCase(this.actionType)) {
            requestBarcodeScan();
        } else if ("local".equalsIgnoreCase(this.actionType)) {
            pickLocalFile();
        } else if ("cloud".equalsIgnoreCase(this.actionType)) {
            pickCloudFile();
        } else if ("recordVideo".equalsIgnoreCase(this.actionType)) {
            recordVideo();
        } else if ("recordPhoto".equalsIgnoreCase(this.actionType)) {
            requestPhotoCapture();
        } else if ("geolocation".equalsIgnoreCase((this.actionType))) {
            requestGeolocation();
        } else if ("maps".equalsIgnoreCase(this.actionType)) {
            // A maps action without a "uri" parameter is answered with "false" right away.
            if (this.uri == null) {
                sendNativeCallback(actionId, actionType, this.requestCode, "false");
            } else {
                openMapsApp(this.uri);
            }
        }
    }

    /**
     * Adds each item using its id (cast to int) as the menu id, in the menu_injected group, with
     * the item's name and icon.
     */
    public final void addInjectedMenuItems(final Menu menu, final List injectedMenuItems)
    {
        for(int i = 0; i < injectedMenuItems.size(); i++) {
            final XwInjectedMenuItem menuItem = (XwInjectedMenuItem) injectedMenuItems.get(i);
            // Items whose id is already in the menu are skipped, which keeps repeated
            // onPrepareOptionsMenu calls from adding them twice.
            if(menu.findItem((int)menuItem.getId()) == null) {
                if(menuItem.hasChildren()) {
                    // A parent is shown once, as the item of a submenu that holds the children,
                    // added recursively.
                    final SubMenu     subMenu = menu.addSubMenu(R.id.menu_injected, (int) menuItem.getId(), Menu.NONE, menuItem.getName()).setIcon(menuItem.loadIcon(context));
                    final MenuItem    menuParent = subMenu.getItem();
                    // Collapsible items go to the overflow menu, and all other items stay visible
                    // on the toolbar.
                    menuParent.setShowAsAction(menuItem.isCollapsible() ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
                    this.addInjectedMenuItems(subMenu, menuItem.getChildren());
                } else {
                    final MenuItem    menuItem2 = menu.add(R.id.menu_injected, (int) menuItem.getId(), Menu.NONE, menuItem.getName()).setIcon(menuItem.loadIcon(context));
                    menuItem2.setShowAsAction(menuItem.isCollapsible() ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }

    @Override
    public boolean isPermissionFlowActive() { return true; }

    @Override
    public boolean onCreateToolbarMenu(final Toolbar toolbar)
    {
        // The toolbar's navigation arrow is wired to onNavigationClick, so it behaves like the
        // back key.
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(BrowserFragment.this::onNavigationClick);
        return true;
    }

    @Override
    public Toolbar getToolbarView()
    {
        return this.toolbar;
    }

    @Override
    public void onDialogResult(String menuName, int mediaId, boolean confirmed)
    {
        // A file action runs only with a non-zero media id and a menu name. The context must be a
        // BaseActivity, which performFileAction takes as its first argument.
        if (mediaId != 0 && menuName != null) {
            final FileActions         actions = new FileActions(this.context);
            actions.performFileAction((BaseActivity) this.context, mediaId, menuName);
        }
    }

    @Override
    public void onCheckModeChanged(boolean active) { }

    /**
     * The manager is created on first use and its listener is attached only then. The "open"
     * action relies on that listener to open a file after it has been fetched.
     */
    public CloudSyncManager getFileChooser() {
        if (this.fileChooser == null) {
            this.fileChooser = new CloudSyncManager(this.context);
            this.fileChooser.setListener(this.cloudFileListener);
        }

        return this.fileChooser;
    }

    /**
     * Turns the page's JSON menu configuration into two lists. Title and button flags are
     * published as progress updates while parsing.
     */
    public static class ModuleConfigTask extends AsyncTask<String, Pair<String, String>, List[]>
    {
        /**
         * A weak reference, so a running task does not keep a closed fragment alive. Both UI
         * callbacks do nothing once the fragment has been collected.
         */
        public final WeakReference<BrowserFragment> fragmentRef;

        public ModuleConfigTask(final BrowserFragment fragment)
        {
            this.fragmentRef = new WeakReference(fragment);
        }

        /**
         * Returns two lists: index 0 holds the toolbar items and index 1 holds the drawer menu
         * items. Both are always present, even when they are empty.
         */
        public List[] parseMenuConfig(final String ... jsonConfig)
        {
            final List menuArrayList = new ArrayList();
            final List[] result      = new List[2];
            final List menuItems     = new ArrayList();
            // No configuration string gives two empty lists, which on delivery clears the drawer
            // flag.
            if(jsonConfig == null || jsonConfig.length == 0) {
                result[0] = menuArrayList;
                result[1] = menuItems;
                return result;
            }
            try {
                final JSONObject     config     = new JSONObject(jsonConfig[0]);
                String               title      = config.optString("title", null);
                // The top-level title is published first. A toolbar title, when present, is
                // published after it, and the later update wins.
                if(title != null) publishProgress(new Pair<>("toolbar-title", title));
                final JSONObject     toolbar    = config.getJSONObject("toolbar");
                // getJSONObject throws when "toolbar" is missing. The catch then ends parsing, so
                // the flags and the drawer menu that follow are not read.
                if(toolbar != null && toolbar.has("items") && toolbar.getJSONArray("items").length() > 0) {
                    final JSONArray toolbarMenu = toolbar.getJSONArray("items");
                    for(int i = 0; i < toolbarMenu.length(); ++i) {
                        final JSONObject item = toolbarMenu.getJSONObject(i);
                        new XwInjectedMenuItem(item, null).flatten(menuArrayList);
                    }
                }
                if (toolbar != null && toolbar.has("title")) {
                    // the toolbar title also serves as the menu title further down
                    title = toolbar.optString("title", "");
                    publishProgress(new Pair<>("toolbar-title", title));
                }

                // Only the value 1 counts as true. For example, 0 or 2 hides the modules button,
                // and a missing key keeps it.
                final int showModuleButton = toolbar.optInt("showModuleButton", 1);
                final boolean isShowModuleButton = showModuleButton == 1;
                publishProgress(new Pair<>("toolbar-showModuleButton", String.valueOf(isShowModuleButton)));

                final int showBackButton = toolbar.optInt("showBackButton", 1);
                final boolean isShowBackButton = showBackButton == 1;
                publishProgress(new Pair<>("toolbar-showBackButton", String.valueOf(isShowBackButton)));

                // A missing "menu" also throws. The toolbar items collected so far are still
                // returned.
                final JSONObject     menu       = config.getJSONObject("menu");
                if(menu != null && menu.has("items") && menu.getJSONArray("items").length() > 0) {
                    final JSONArray      browserMenu = menu.getJSONArray("items");
                    for(int j = 0; j < browserMenu.length(); ++j) {
                        final JSONObject item = browserMenu.getJSONObject(j);
                        new XwInjectedMenuItem(item, null).flatten(menuItems);
                    }
                    // The drawer's title falls back to the current title, which is the top-level
                    // title or the toolbar title. The menu's own "title" below takes priority when
                    // present.
                    if(title != null) {
                        publishProgress(new Pair("menu-title", title));
                    }
                }
                if (menu != null && menu.has("title")){
                    final String m = menu.optString("title", "");
                    publishProgress(new Pair<>("menu-title", m));
                }
            } catch (final JSONException e) {
                // JSON errors are only logged, and parsing stops at the first bad field.
                e.printStackTrace();
            } catch (final Throwable ignored) {
                // any other failure still returns the items parsed so far
            }
            // Whatever was collected before a failure is returned, so a partly valid configuration
            // still produces the items parsed before the error.
            result[0] = menuArrayList;
            result[1] = menuItems;
            return result;
        }

        @Override
        public List[] doInBackground(final String ... jsonConfig)
        {
            return this.parseMenuConfig(jsonConfig);
        }

        @Override
        public void onProgressUpdate(final Pair ...results)
        {
            super.onProgressUpdate(results);
            // Each publishProgress call sends one pair, so only results[0] is read. Its key
            // selects the fragment setter it is routed to.
            final BrowserFragment fragment = fragmentRef.get();
            if(fragment == null) return;
            if(results != null && results.length > 0) {
                // Keys are matched without regard to case. The second element of the pair is a
                // string and is parsed as a boolean for the two button flags, so only "true" (in
                // any case) counts as true.
                if(((String) results[0].first).equalsIgnoreCase("toolbar-title")) {
                    fragment.setToolbarTitle((String) results[0].second);
                }

                if (((String) results[0].first).equalsIgnoreCase("toolbar-showModuleButton")) {
                    fragment.setShowModuleButton(Boolean.parseBoolean((String) results[0].second));
                }

                if (((String) results[0].first).equalsIgnoreCase(("toolbar-showBackButton"))) {
                    fragment.setShowBackButton(Boolean.parseBoolean((String) results[0].second));
                }

                if(((String) results[0].first).equalsIgnoreCase("menu-title")) {
                    fragment.onMenuTitleChanged((String) results[0].second);
                }
            }

        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(final List[] result)
        {
            super.onPostExecute(result);
            final BrowserFragment fragment = fragmentRef.get();
            if(fragment == null) return;
            // The toolbar items are delivered before the drawer items. The refresh in
            // onMenuItemsLoaded then sees both the new items and the new drawer flag.
            fragment.onToolbarItemsLoaded(result[0]);
            fragment.onMenuItemsLoaded(result[1]);
        }
    }

    /**
     * Each contextFor helper below returns the same base-class context field, so they differ only
     * in the call site they serve.
     */
    private Context contextForErrorText() {
        return this.context;
    }

    private Context contextForHint() {
        return this.context;
    }

    private Context contextForVideoError() {
        return this.context;
    }

    private Context contextForVideoFailure() {
        return this.context;
    }

    private Context contextForUploadPrompt() {
        return this.context;
    }

    private Context contextForFileError() {
        return this.context;
    }

    private Context contextForCloudError() {
        return this.context;
    }

    private Context contextForFileToast() {
        return this.context;
    }

    private Context contextForLocation() {
        return this.context;
    }

    private Context contextForLocationPermission() {
        return this.context;
    }

    private Context contextForCoarseLocation() {
        return this.context;
    }

    private Context contextForMessage() {
        return this.context;
    }

    private Context contextForOkButton() {
        return this.context;
    }

    private Context contextForDialog() {
        return this.context;
    }

    private Context contextForScanError() {
        return this.context;
    }

    private Context contextForScanFailure() {
        return this.context;
    }

    private Context contextForBarcodeError() {
        return this.context;
    }

    private Context contextForPhotoError() {
        return this.context;
    }

    private Context contextForPhotoFailure() {
        return this.context;
    }
}
