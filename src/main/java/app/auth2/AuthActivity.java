/*
 * Runs the sign-in flow: on launch it either hands the stored account straight back to the caller
 * or shows an account list, then swaps sign-in, password-reset, warning and browser fragments into
 * the master container through a lazily created navigator. BaseActivity.onCreate calls
 * restoreAccount, which calls handleLaunch, so onCreate here reads the launch extras before
 * calling super. Server errors arrive in onErrorReceived, and the obsolete-client and network
 * branches act only while the shared errorCode field is still null. A signed-in account returns
 * through finishWithAccount as RESULT_OK, and backing out at the root returns RESULT_CANCELED.
 */
package app.auth2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import app.browser.BrowserFragment;
import app.passwordreset.AuthDelegate;
import app.passwordreset.PasswordResetFragment;
import app.passwordreset.SignInFragment;
import app.ui.WarningFragment;
import app.ui2.BaseDialogFragment;
import app.core.RatingStore;

import java.util.List;

/**
 * This UI controller manages the {@link BaseDialogFragment} instances of the sign-in screens.
 */
public abstract class AuthActivity extends BaseActivity implements AuthDelegate {

    /** the full parameter name of the timestamp result extra **/
    public static final String KEY_TIMESTAMP = AuthActivity.class.getSimpleName() + ".timestamp";
    /** the full parameter name of the username result extra **/
    public static final String KEY_USERNAME = AuthActivity.class.getSimpleName() + ".username";
    /** the full parameter name of the master token result extra **/
    public static final String KEY_TOKEN_MASTER = AuthActivity.class.getSimpleName() + ".token_master";
    /** the full parameter name of the token result extra **/
    public static final String KEY_TOKEN = AuthActivity.class.getSimpleName() + ".token";

    /**
     * Read from the ".display_reason" extra. "ADD_ACCOUNT" stops the automatic sign-in in
     * handleLaunch, and any non-empty value is also passed to showErrorDialog once the account
     * list is shown.
     */
    public String displayReason;
    /**
     * Raw list from the ".account_list" extra, null when there is no intent or no such extra, and
     * handed unchanged to SignInFragment.
     */
    public List accountList;

    /**
     * Target of the whenReady callback in onAuthPrompt; because it does nothing, onAuthPrompt
     * ignores its serverUrl and username.
     */
    public static void onFragmentReady(BaseDialogFragment dialog) {
        // nothing to do at the moment
    }

    @Override public FragmentNavigator getNavigator() {

        // The navigator is built once per instance, so the isTablet flag is read only on the first
        // call.
        if (navigator == null) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            navigator = new FragmentNavigator(this, R.id.view_container_master, null, isTablet);
        }

        return navigator;
    }

    @Override public void handleLaunch(Bundle savedInstanceState, boolean hasAccount) {

        // BaseActivity.onRestoreInstanceState calls handleLaunch again with the saved bundle;
        // returning here keeps the restored fragments instead of navigating a second time.
        if (savedInstanceState != null) {
            return;
        }
        // Example: hasAccount true with displayReason "ADD_ACCOUNT" shows the account list rather
        // than returning the stored tokens. The user is not loaded into the session yet at this
        // point.
        if (hasAccount && !"ADD_ACCOUNT".equals(displayReason)) {
            // automatically sign-in the user
            finishWithAccount(KeyChain.getInstance(this).getUsername(),
                    KeyChain.getInstance(this).getTokenMaster(),
                    KeyChain.getInstance(this).getToken());
        } else {
            // choose an account from the list
            showAccountList(accountList);
        }
    }

    @Override public void onResetPasswordRequested(String username) {

        // On this brand a reset request shows an error via showErrorDialog instead of the login
        // screen.
        if (SessionManager.isBrand("topfarmplan")) {
            showErrorDialog("E_RESET_PASSWORD");
        } else {
            // proceed with the common login screen
            showLoginScreen(username);
        }
    }

    @Override
    public void onAuthPrompt(final String serverUrl, final String username) {
        getNavigator().whenReady((dialog) -> AuthActivity.onFragmentReady(dialog));
    }

    @Override public void onAuthActionReceived(String username, String actionCode) {

        // Matching ignores case; these three codes each open a WarningFragment, while null or any
        // other code is ignored.
        if (actionCode != null && actionCode.equalsIgnoreCase("ACTION_RESET_PASSWORD")) {
            showActionScreen(actionCode, username);
        } else if (actionCode != null && actionCode.equalsIgnoreCase("ACTION_RESET_MFA")) {
            showActionScreen(actionCode, username);
        } else if (actionCode != null && actionCode.equalsIgnoreCase("E_FORBIDDEN_AUTH_HOST")) {
            showActionScreen(actionCode, username);
        }
    }

    @Override public void onErrorReceived(Intent intent, String errorCode) {

        if (errorCode == null) {
            return;
        }

        // May be null when no fragment is shown; it is only used by the network-error branch.
        final BaseDialogFragment dialog = getNavigator().getCurrentFragment();

        if (errorCode.equalsIgnoreCase("E_OBSOLETE_CLIENT")) {
            RatingStore store = new RatingStore(this);
            // Only the first such error is handled, and only when store.isVersionSupported()
            // returns true.
            if (this.errorCode == null
                    && store.isVersionSupported()) {
                // remember the obsolete client error that was received from the server
                setErrorCode(errorCode);

                // After 2.5 seconds on the main looper, a WarningFragment for this code opens
                // without a username.
                new Handler(Looper.getMainLooper()).postDelayed(() -> AuthActivity.this.retryAfterObsolete(errorCode), 2500L);
            }
        } else if (errorCode.equalsIgnoreCase("E_NETWORK_ERROR")
                && this.errorCode == null && dialog != null && dialog.isAdded()) {
            // remember the network error and let the current fragment show it
            setErrorCode(errorCode);
            // The error is shown only if the current fragment is added; otherwise errorCode stays
            // null, so a later network error can still be shown.
            dialog.showErrorDialog(intent, errorCode, getResources());
        }
    }

    @Override public void finishWithAccount(String username, String tokenMaster, String token) {

        // Milliseconds since the epoch, taken when the account is returned.
        final long timeStamp = System.currentTimeMillis();
        final Intent authIntent = new Intent();
        final Bundle params = new Bundle();

        params.putLong(KEY_TIMESTAMP, timeStamp);
        params.putString(KEY_USERNAME, username);
        params.putString(KEY_TOKEN_MASTER, tokenMaster);
        params.putString(KEY_TOKEN, token);

        // put the account data into an Intent object
        authIntent.putExtras(params);
        // pass the account back to the calling Activity
        setResult(RESULT_OK, authIntent);

        // default UI operations
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // BaseActivity.finish also shuts down the TaskExecutor.
        finish();
    }

    public void showErrorDialog(String errorCode) {

        // show a browser with a specific error page
        final String url = getErrorActionUrl(errorCode);

        // Only E_UNKNOWN_ERROR gets a snackbar when there is no URL; any other code without a URL
        // shows nothing.
        if (url == null && errorCode.equalsIgnoreCase("E_UNKNOWN_ERROR")) {
            Snackbar.make(findViewById(R.id.view_container_master),
                    R.string.lblActionError, Snackbar.LENGTH_LONG).show();
        }
        if (url == null) {
            return;
        }

        // show the URL specified page in an overlay browser
        final BrowserFragment browser = BrowserFragment
                .newInstance(false, url, null,
                        null, getResources()
                                .getString(R.string.appName), errorCode,
                        XwModule.Permissions.allowAll());

        browser.backButtonWasShown = false;

        // Added on top of the current screen, so it does not replace it.
        getNavigator().navigate(browser, getSupportFragmentManager(), R.id.view_container_master,
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FragmentNavigator.FragmentTransactionType.FRAGMENT_ADD);
    }

    /**
     * getDialogHelper attaches deprecationListener, which broadcasts DEPRECATED or OBSOLETE client
     * statuses from the fetched client info.
     */
    public final void setupInitialScreen() {

        // fetch client info data from the server in order to apply server-side features
        this.getDialogHelper().fetchClientInfo();

        final AppFeatures features = new AppFeatures(this);

        features.applyFeatures();
    }

    @Override public void onBackPressed() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // With zero or one back-stack entry the whole flow is cancelled and the caller gets
        // RESULT_CANCELED with no data.
        if (backStackCount <= 1) { // in case there is nothing to go back to

            setResult(android.app.Activity.RESULT_CANCELED);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();

        } else {

            BaseDialogFragment current = getNavigator().getCurrentFragment();
            BaseDialogFragment previous = getNavigator().getPreviousFragment();

            // A fragment that returns false from onBackPressed blocks the pop. Otherwise the
            // previous toolbar is reapplied before the pop and the new top's toolbar is refreshed
            // after it.
            if (current != null && current.onBackPressed()) {
                if (previous != null) {
                    previous.reapplyToolbarIfViewExists();
                }
                super.onBackPressed();
                // Read again because the pop changed the top fragment.
                current = getNavigator().getCurrentFragment();
                if (current != null) {
                    current.refreshToolbar();
                }
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        // The layout and extras must exist before super.onCreate, because that call reaches
        // handleLaunch, which navigates into view_container_master and reads accountList and
        // displayReason.
        setContentView(R.layout.auth_activity);

        Intent intent = getIntent();
        accountList = (intent == null ? null : intent.getParcelableArrayListExtra(".account_list"));
        displayReason = (intent == null ? null : intent.getStringExtra(".display_reason"));

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the client-info fetch starts after launch handling.
        setupInitialScreen();
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    public final void retryAfterObsolete(String errorCode) {
        // display obsolete client errors
        showActionScreen(errorCode, null);
    }

    public String getErrorActionUrl(String errorCode) {

        String url = null;
        // generate an error URL if required
        if (SessionManager.isBrand("topfarmplan")
                && errorCode.equalsIgnoreCase("E_INSUFFICIENT_TARIFF")) {
            // Only this brand with E_INSUFFICIENT_TARIFF gets a page; every other case returns
            // null.
            url = "https://www.agrotool.example/trial-ended/";
        }
        return url;
    }

    public void showAccountList(List accountList) {

        // The replace removes whatever the container held before the list.
        final SignInFragment authFragment = SignInFragment.newInstance(accountList, this.displayReason);

        // commit a replace operation
        getNavigator().navigate(authFragment, getSupportFragmentManager(), R.id.view_container_master,
                FragmentTransaction.TRANSIT_NONE, FragmentNavigator.FragmentTransactionType.FRAGMENT_REPLACE);

        // Example: "ADD_ACCOUNT" gives no URL and shows nothing, whereas a code that maps to a URL
        // opens a browser over the list.
        if (displayReason != null && !displayReason.isEmpty()) {
            showErrorDialog(displayReason);
        }
    }

    public void showLoginScreen(String username) {

        // Added with a fade above the current screen, so back returns to it.
        final PasswordResetFragment authFragment = PasswordResetFragment.newInstance(username);

        // commit an add operation
        getNavigator().navigate(authFragment, getSupportFragmentManager(), R.id.view_container_master,
                FragmentTransaction.TRANSIT_FRAGMENT_FADE, FragmentNavigator.FragmentTransactionType.FRAGMENT_ADD);
    }

    public void showActionScreen(String actionCode, String username) {

        final WarningFragment authFragment = WarningFragment.newInstance(actionCode, username);

        // commit an add operation
        getNavigator().navigate(authFragment, getSupportFragmentManager(), R.id.view_container_master,
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FragmentNavigator.FragmentTransactionType.FRAGMENT_ADD);
    }
}
