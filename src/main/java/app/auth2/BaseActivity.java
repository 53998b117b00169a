package app.auth2;

import app.receivers.NetworkDelegate;
import app.receivers.NetworkReceiver;
import app.receivers.NotificationReceiver;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.cache.loader.CacheListener;
import app.cache.loader.CacheListenerAdapter;
import app.cache.loader.CacheManager;

import app.core.IntentHandler;

import app.passwordreset.BiometricPrefs;

import app.database.XworksDatabase;

import app.dialog.ConfirmDialog;

import app.cache.UserTable;

import app.security.RootDetector;

import api.request.TaskExecutor;

import java.util.HashSet;
import java.util.Set;

/**
 * This abstract {@link AppCompatActivity} class provides core functionality that is
 * shared by the {@link android.app.Activity} classes in this application.
 */
@SuppressWarnings("LanguageDetectionInspection")
@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity implements
        FragmentManager.OnBackStackChangedListener, XworksDatabase.VersionListener, NetworkDelegate {

    /** the global scale factor for all fonts in this app; values of 0 or less use the system scale */
    public static float fontScaleOverride = 1.0f;
    /**
     * Upper bound for the font scale when no override is set; the system scale plus any client
     * boost is capped here.
     */
    public static float maxFontScale = 1.5f;
    /** set by an app that customizes this framework activity, before any instance is created */
    public static boolean customized;
    public NetworkReceiver lifecycleHelper;
    public NotificationReceiver permissionHelper;
    public FragmentNavigator navigator;
    public CacheManager dialogHelper;
    public boolean isActivityVisible;
    public boolean overlayVisible;
    public boolean permissionPending;
    public Context attachedContext;
    public String errorCode;
    public Snackbar snackbar;
    public ConfirmDialog progressDialog;

    /**
     * Turns client version status reports into broadcasts limited to this client's package, so
     * only this app receives the deprecation or obsolete signal.
     */
    public final CacheListener deprecationListener = new CacheListenerAdapter() {

        @Override public void onClientInfo(final String updateUrl, final String clientVersionStatus) {

            // The status is compared without regard to case; any value other than these two sends
            // nothing.
            if ("DEPRECATED".equalsIgnoreCase(clientVersionStatus)) {
                Intent intent = new Intent("E_DEPRECATED_CLIENT");
                intent.setPackage(SessionManager.getAppPackageName());
                intent.putExtra("storeUrl", updateUrl);

                sendBroadcast(intent);
            } else if ("OBSOLETE".equalsIgnoreCase(clientVersionStatus)) {
                Intent intent = new Intent("E_OBSOLETE_CLIENT");
                intent.setPackage(SessionManager.getAppPackageName());
                intent.putExtra("storeUrl", updateUrl);

                sendBroadcast(intent);
            }
        }
    };

    /**
     * Scales up the font size of a context.
     * @return the context with an overridden font size.
     */
    public static Context applyFontScale(Context context) {

        // Changes the configuration taken from the resources in place before building a new
        // context from it.
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        // Only this client gets an extra 0.1 on top of the system scale, e.g. system 1.3 becomes
        // 1.4, and system 1.45 is capped at 1.5.
        final float fontBoost = SessionManager.isBrand("vodafone") ? 0.1f : 0;

        // A positive override replaces the system scale outright and is neither boosted nor capped
        // by maxFontScale.
        if (fontScaleOverride > 0f) {
            configuration.fontScale = fontScaleOverride;
        } else {
            configuration.fontScale = Math.min(maxFontScale, configuration.fontScale + fontBoost);
        }

        return context.createConfigurationContext(configuration);
    }

    public static void onDialogDismissed(DialogInterface dialog) {}

    public abstract Class getActivityClass();
    public abstract FragmentNavigator getNavigator();

    /**
     * Called on creation and on restore with whether a user is logged in.
     */
    public abstract void handleLaunch(Bundle savedInstanceState, boolean hasAccount);

    /**
     * @return   the lazily created {@link CacheManager} of this activity.
     */
    public CacheManager getDialogHelper() {
        // Created on first use and reused after that, so the deprecation listener is attached
        // exactly once.
        if (dialogHelper != null) {
            return dialogHelper;
        }
        dialogHelper = new CacheManager(this);
        dialogHelper.setListener(deprecationListener);
        return dialogHelper;
    }

    public final void handleLaunchIntent() {

        final Intent intent = (getIntent());
        final Uri xworksProtocol = (intent == null ? null : intent.getData());

        // Intents with an xworks scheme return here without further handling; other intents are
        // passed on only when a session user exists.
        if (xworksProtocol != null
                && xworksProtocol.getScheme() != null
                && xworksProtocol.getScheme().equalsIgnoreCase("xworks")) {
            // xworks deep links are not handled here
            return;
        } else if (intent != null && SessionManager.getCurrentUser() != null) {
            onNewIntent(intent);
        }
    }

    /**
     * Called from {@link #onNewIntent(Intent)} with a pending {@link Intent} that has no pending action.
     **/
    @SuppressWarnings("UnusedParameters")
    public boolean handleIntentCleared(Intent intent) {

        // reset the initial intent
        setIntent(null);

        // continue default intent processing
        return false;
    }

    /**
     * Called from {@link #onNewIntent(Intent)} with a pending {@link Intent} and its pending action.
     **/
    @SuppressWarnings("UnusedParameters")
    public boolean handleIntentWithAction(Intent intent, String action) {

        // reset the initial intent
        setIntent(null);

        // continue default intent processing
        return false;
    }

    public void onTimeoutReached(long timeoutInMillis) {}

    /** Called with the data {@link Uri} of an incoming deep link. **/
    @SuppressWarnings("UnusedParameters")
    public boolean handleDeepLink(Uri uri, boolean isNewIntent) {

        // reset the initial intent
        setIntent(null);

        // continue default intent processing
        return false;
    }

    /** Called from any {@link android.app.Activity} that shows an overlay over the UI **/
    public void hideOverlay() {

        final View overlay = findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
        overlayVisible = false;
    }

    /**
     * True only when the night bit is set and isLightModeForced returns true, meaning API 29 or
     * higher without the forceLightMode resource.
     */
    public boolean isDarkModeActive() {

        // 0x20 equals Configuration.UI_MODE_NIGHT_YES.
        return ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == 0x20
                    && isLightModeForced());
    }

    public boolean isLightModeForced() {

        // Despite its name this returns true when light mode is not forced: API 29 or higher and
        // forceLightMode set to false.
        return !(getResources().getBoolean(R.bool.forceLightMode)
                     || Build.VERSION.SDK_INT < 29);
    }

    /**
     * Requests permission if it wasn't already granted by the user.
     * @return true if user has already granted permission(s)
     */
    public final boolean checkAndRequestPermissions(boolean requestIfDenied, int requestCode, int explanationResourceId, boolean showDialog, String... permissions) {

        // A set keeps each permission once even when it is passed twice.
        final Set<String> ungrantedPermissions = new HashSet<String>();
        for(final String permission : permissions) {
            // storage permissions are skipped starting from Android 10
            if (Build.VERSION.SDK_INT >= 29
                    && (permission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                           || permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                continue;
            }

            // A permission whose check throws is left out of the ungranted set and so counts as
            // granted.
            try {

                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    ungrantedPermissions.add(permission);
                }

            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        // Only the first ungranted permission decides whether a rationale should be shown; if it
        // should, nothing is requested here and the caller gets false.
        if (!ungrantedPermissions.isEmpty() && requestIfDenied
               && !shouldShowRequestPermissionRationale(ungrantedPermissions.iterator().next())) {

            if (showDialog) {
                // An existing visible dialog suppresses the explanation, so a second request while
                // it shows is dropped.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    showConfirmDialog(getResources().getString(R.string.lblHint),
                            getResources().getString(explanationResourceId),
                            getResources().getString(R.string.lblOk),
                            (confirmed) -> onRationaleConfirmed(requestCode, ungrantedPermissions, confirmed),
                            (dialog) -> onRationaleCancelled(requestCode, ungrantedPermissions, dialog));
                }
            } else {
                requestPermissionsSafely(requestCode, false, ungrantedPermissions.toArray(new String[0]));
            }
        }
        // An empty or all-skipped permissions list returns true.
        return (ungrantedPermissions.isEmpty());
    }

    public final void onRationaleConfirmed(int requestCode, Set<String> ungrantedPermissions, boolean accepted) {
        // progressDialog is the dialog opened by showConfirmDialog, which is what calls this.
        progressDialog.dismiss();
        requestPermissionsSafely(requestCode, false, ungrantedPermissions.toArray(new String[0]));
    }

    public final void onRationaleCancelled(int requestCode, Set<String> ungrantedPermissions, DialogInterface dialog) {
        // Cancelling the explanation still requests the permissions, the same as confirming it.
        requestPermissionsSafely(requestCode, false, ungrantedPermissions.toArray(new String[0]));
    }

    public final void onRootWarningDismissed(boolean confirmed) {
        progressDialog.dismiss();
    }

    public final void clearPermissionPending() {
        permissionPending = false;
    }

    public final void deliverError(final String errorCode) {
        onErrorReceived(null, errorCode);
    }

    /**
     * Initializes the account management for this {@link android.app.Activity} instance.
     * @return always false
     */
    public boolean restoreAccount(Bundle savedInstanceState) {

        // Registers this activity for database version callbacks before launch handling runs.
        XworksDatabase.obtainInstance(this).setVersionListener(this);
        boolean hasUser = KeyChain.getInstance(this).isLoggedIn();
        // handleLaunch runs before the user is loaded, so subclasses must not rely on
        // SessionManager.getCurrentUser() in it.
        handleLaunch(savedInstanceState, hasUser);

        // Loads the stored user only when the key chain reports a login and the session has no
        // user yet; a token with no matching row leaves the session empty.
        if (hasUser
               && SessionManager.getCurrentUser() == null) {

            // read user credentials from local storage
            XwUser user = new UserTable().getUserByToken(SessionManager.getWritableDatabase(),
                    KeyChain.getInstance(this).getToken());
            // keep the user in the session when one was found
            if (user != null) {
                SessionManager.setCurrentUser(user);
            }
        }
        return false;
    }

    /**
     * Opens an Android (system) dialog in which a user can confirm the given permissions.
     */
    public void requestPermissionsSafely(int requestCode, boolean requestIfDenied, String... permissions) {

        // Returns when the list is null or empty, so permissions[0] below always exists.
        if (permissions == null || permissions.length < 1) {
            return;
        }

        try {
            // Without a pending rationale the request always goes out; with one, only when
            // requestIfDenied is set.
            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                // The pending flag is set before the system dialog opens and is cleared again from
                // onRequestPermissionsResult.
                setPermissionPending(true);
                requestPermissions(permissions, requestCode);
            } else if (requestIfDenied) {
                setPermissionPending(true);
                requestPermissions(permissions, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The unscaled context is kept because getBaseContext returns it rather than the font scaled
     * one.
     */
    @Override public void attachBaseContext(Context context) {

        // remember the context that was attached during its creation
        attachedContext = context;

        // apply the app's font scale to the attached context
        super.attachBaseContext(applyFontScale(context));
    }

    @Override
    public void onSessionChanged(final boolean loggedIn) {}

    /** Called when this {@link BaseActivity} decides to parse an incoming Xworks deep link. **/
    public void handleXworksIntent(Intent intent) {

        final Uri xworksProtocol = (intent == null ? null : intent.getData());
        final String scheme = (xworksProtocol == null ? null : xworksProtocol.getScheme());

        // Deep links are handled only for a logged in key chain and an xworks scheme; all others
        // are dropped.
        if (KeyChain.getInstance(this).isLoggedIn()
                && scheme != null && scheme.equalsIgnoreCase("xworks")) {

            if (SessionManager.getCurrentUser() == null) {
                // read user credentials from local storage
                XwUser user = new UserTable().getUserByToken(SessionManager.getWritableDatabase(),
                        KeyChain.getInstance(this).getToken());
                // keep the user in the session when one was found
                if (user != null) {
                    SessionManager.setCurrentUser(user);
                }
            }

            // Passes false because this path comes from a parsed launch intent rather than
            // onNewIntent.
            this.handleDeepLink(xworksProtocol, false);
        }
    }

    public void setPermissionPending(boolean pending) {

        // Clearing waits one second so callbacks that arrive right after the system dialog closes
        // still see the flag set; setting it takes effect at once.
        if (!pending) {
            // clear the flag with a delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> BaseActivity.this.clearPermissionPending(), 1000L);
        } else {
            permissionPending = true;
        }
    }

    @Override
    public void onVersionChanged(int version) {}

    @Override
    public void onOpened(int version) {}

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override public void finish() {
        // Shuts down the shared task executor before finishing, so work still queued there from
        // any screen may be stopped.
        TaskExecutor.getInstance().shutdown();
        super.finish();
    }

    @Override public Context getBaseContext() {
        // Returns the context before the font scale was applied, not the wrapped base context.
        return attachedContext;
    }

    /**
     * Shows an {@link ConfirmDialog} which allows the user to confirm or cancel an action.
     * @param title   the title
     * @param quote   the quote
     * @param actionButtonTitle   the button label
     */
    public void showConfirmDialog(String title, String quote, String actionButtonTitle,
                                            final ConfirmDialog.ConfirmListener confirmListener,
                                            DialogInterface.OnCancelListener cancelListener) {

        // Only one dialog is kept in progressDialog; a request while one shows is dropped and its
        // listeners are never called.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        // set a configuration for this dialog
        progressDialog = new ConfirmDialog(this, title, quote,
                actionButtonTitle, null);

        // notify the listener when the button is pressed
        progressDialog.setListener(confirmListener);
        progressDialog.setOnCancelListener(cancelListener);

        // attachTo receives the dialog itself as its first argument.
        progressDialog.attachTo(progressDialog, null);
        progressDialog.setOwnerActivity(this);
        progressDialog.show();
    }

    @SuppressWarnings("UnusedParameters")
    @Override public void onErrorReceived(Intent intent, String errorCode) {}

    /** Called from any {@link android.app.Activity} that shows an overlay over the UI **/
    public void showOverlay() {

        final View overlay = findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            overlayVisible = true;
        }
    }

    public final void deliverErrorDelayed(final String errorCode, long delayMillis) {

        // Delivers on the main thread after delayMillis, even if the activity has finished by
        // then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> BaseActivity.this.deliverError(errorCode), delayMillis);
    }

    /** Called after an {@link Intent} created through {@link #startActivityForResult(Intent, int)} completes. **/
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setPermissionPending(false);
    }

    @Override public void onBackStackChanged() {}

    @Override public void onCreate(Bundle savedInstanceState) {

        // force light mode for Android 9 and below (Android 10+ has exclusively its system native dark mode)
        if (!isLightModeForced()) {
            // switch to light mode
            ((UiModeManager) getSystemService(UI_MODE_SERVICE))
                    .setNightMode(UiModeManager.MODE_NIGHT_NO);
            // add force mode for old Android
            AppCompatDelegate
                    .setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The night mode default has to be set before super.onCreate so that AppCompat applies it
        // to this activity.
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.drawable.gradient_background);
        // use cached account info to skip the login screen
        restoreAccount(savedInstanceState);

        // warn users on a rooted device
        if (new RootDetector(this).isRooted()) {
            // A visible root warning occupies progressDialog, so later permission explanations are
            // skipped while it shows.
            showConfirmDialog(getResources().getString(R.string.lblHint),
                    getResources().getString(R.string.lblHintRooted),
                    getResources().getString(R.string.lblGotIt),
                    (confirmed) -> onRootWarningDismissed(confirmed),
                    (dialog) -> onDialogDismissed(dialog));
        }

        // handle intents that were sent before this Activity was created
        handleLaunchIntent();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onLowMemory() {

        // shut down the task executor
        TaskExecutor.getInstance().shutdown();
        super.onLowMemory();
    }

    @Override public void onNewIntent(Intent intent) {

        // Intents are ignored while no session user exists.
        if (SessionManager.getCurrentUser() == null) {
            return;
        }

        // Any intent carrying a data Uri counts as a deep link, whatever its scheme.
        final Uri xworksProtocol = intent.getData();

        if (xworksProtocol != null) {
            this.handleDeepLink(xworksProtocol, true);
            return;
        }

        new IntentHandler().handleIntent(intent);

        // call the super method before a new intent can be delivered
        Intent pendingIntent = SessionManager.pendingIntent;
        if (pendingIntent == null) {
            return;
        }
        // The superclass receives the pending intent from SessionManager, not the intent that
        // arrived.
        super.onNewIntent(pendingIntent);

        String pendingAction = SessionManager.pendingAction;
        // A pending action is consumed once; the pending intent itself stays in SessionManager.
        if (pendingAction != null) {

            // call a special method
            handleIntentWithAction(pendingIntent, pendingAction);

            // reset pending action
            SessionManager.pendingAction = null;

        } else {
            // call a special method
            handleIntentCleared(pendingIntent);
        }
    }

    @Override public void onPause() {
        super.onPause();

        if (lifecycleHelper != null) {
            lifecycleHelper.unregister(this);
        }
        if (permissionHelper != null) {
            permissionHelper.unregister(this);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        setPermissionPending(false);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // was_active is the only key kept by onSaveInstanceState, so it marks a bundle that this
        // class saved.
        if (savedInstanceState.getBoolean("was_active", false)) {
            handleLaunch(savedInstanceState, KeyChain.getInstance(this).isLoggedIn());
        }
    }

    @Override public void onResume() {
        super.onResume();

        // isActivityVisible holds the biometric setting, which is read again on every resume.
        isActivityVisible = new BiometricPrefs(this).isBiometricEnabled();

        if (lifecycleHelper == null) {
            lifecycleHelper = new NetworkReceiver(this);
        }
        // Receivers are created once and registered on every resume; onPause unregisters them.
        lifecycleHelper.addDelegate(this);
        lifecycleHelper.register(this);

        // initialize this permission helper
        if (permissionHelper == null) {
            permissionHelper = new NotificationReceiver(this);
        }
        permissionHelper.register(this);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Clearing drops the state saved by the superclass, including view and fragment state, so
        // only was_active is restored.
        outState.clear();
        outState.putBoolean("was_active", true);
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Marked pending after the launch call; onActivityResult clears it after the delay.
        setPermissionPending(true);
    }

    @Override public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        setPermissionPending(true);
    }
}
