package app.ui2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.request.ApiRequest;
import api.request.RequestManager;

import app.auth2.BaseActivity;
import app.auth2.FragmentNavigator;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.core.NetworkChecker;
import app.core.RatingHelper;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmProgressDialog;
import app.dialog.RationaleDialog;
import app.modules.MainNavigationHost;
import app.ui.KeyboardShortcutsDialog;
import app.ui.LegalPage;
import app.ui.EulaFragment;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base dialog fragment providing permission handling, toolbar management,
 * keyboard shortcuts, error display, review prompts, and legal page navigation.
 */
public abstract class BaseDialogFragment extends DialogFragment implements RequestManager.ResponseListener {
    public static final String ARG_IS_TABLET = BaseDialogFragment.class.getSimpleName() + ".is_tablet";
    public static final String ARG_PERMISSIONS = BaseDialogFragment.class.getSimpleName() + ".permissions";
    public static final String ARG_RELOAD_DATA = BaseDialogFragment.class.getSimpleName() + ".reload_data";

    public boolean isTablet;

    public Context context;
    public int width;
    public int height;
    public boolean reloadData;
    public RequestManager sheet;
    public AccountListener listener;
    public XwModule.Permissions permissions;
    public NetworkChecker tracker;
    public ConfirmProgressDialog messageDialog;
    public ConfirmDialog rationaleDialog;
    public PermissionRequest pendingRequest;

    public BaseDialogFragment() {
        // The launcher is registered in the constructor because AndroidX only accepts registration
        // before the fragment is created, and registering later throws.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::handlePermissionResults);
    }

    /**
     * Every result is routed through handlePermissionResults to whichever request is stored in
     * pendingRequest.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Callback for individual permission request results with key-based routing.
     */
    public static abstract class PermissionRequest {
        /**
         * The key is passed back in onResult, so one callback can tell several requests apart.
         */
        public final String key;

        /**
         * Creates a new permission request with the given routing key.
         *
         * @param key the unique key identifying this request
         */
        public PermissionRequest(String key) {
            this.key = key;
        }

        /**
         * Returns the routing key for this request.
         *
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * Called when the user responds to a permission request.
         *
         * @param key the routing key of this request
         * @param granted array of granted permissions
         * @param denied array of denied permissions
         */
        public abstract void onResult(String key, String[] granted, String[] denied);
    }

    /**
     * Opens the default module in the main activity.
     *
     * <p>If the current {@link #context} is a {@link MainActivityBase}, creates a new
     * {@link XwModule} with {@code moduleId = 0} and delegates
     * the open operation to the activity.
     */
    public void openDefaultModule() {
        if (context instanceof MainActivityBase) {
            // Create a new module instance with moduleId = 0
            XwModule module = new XwModule();
            // Module id 0 is passed to the activity as the default module.
            module.setModuleId(0L);

            // Open provided module
            ((MainActivityBase) context).openModule(module, null, null);
        }
    }

    /**
     * Opens the native Android [InputMethodManager] and
     * displays the keyboard.
     *
     * @param target The target view to show the keyboard for.
     */
    public void showKeyboard(View target) {
        try {
            // Show keyboard
            ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(target, 0);
        } catch (Exception e) {
            // Safely ignore unexpected error
            e.printStackTrace();
        }
    }

    /**
     * Close the native Android [InputMethodManager] and
     * hide the keyboard.
     */
    public void hideKeyboard() {
        try {
            // Close keyboard
            ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Safely ignore unexpected error
            e.printStackTrace();
        }
    }

    public final void showDialogFragment() {
        // getDefaultUserId returns 0 unless a subclass overrides it.
        KeyboardShortcutsDialog dialogFragment = KeyboardShortcutsDialog.newInstance(getDefaultUserId());
        dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());
    }

    public final void showPrivacy() {
        pushScreen(LegalPage.PRIVACY);
    }

    public final void showMessage(String message) {
        // Create a new confirmation dialog fragment
        messageDialog = new ConfirmProgressDialog(this.context, message, "", context.getResources().getString(R.string.lblOk), null);

        // Attach listener
        messageDialog.setListener(this::onReviewPrompted);
        // The messageDialog listener forwards the dialog result to onReviewPrompted, which
        // subclasses may override.
        messageDialog.attachTo(messageDialog, this);

        // Enable indeterminate progress
        messageDialog.showIndeterminate(messageDialog);

        // Assign owner to activity
        messageDialog.setOwnerActivity(requireActivity());

        // Trigger to show the confirmation dialog
        messageDialog.show();
    }

    /**
     * Schedules the in-app review flow to be launched after a 10-second delay.
     *
     * <p>Uses a {@link Handler} on the main {@link Looper} to defer the launch.
     * After the flow completes, the result is passed to the provided
     * {@link RatingHelper}.
     *
     * @param helper the helper receiving the result of the review flow
     */
    public void runDelayed(RatingHelper helper) {
        // The delay is 10000 ms, that is 10 s. The Handler keeps the fragment reachable until
        // then, and launchReviewFlow uses context, which may be null once the fragment is
        // detached.
        new Handler(Looper.getMainLooper()).postDelayed(() -> launchReviewFlow(helper), 10000);
    }

    /**
     * Indicates whether the toolbar should be tinted using the module color.
     *
     * <p>Depends on the {@code useModuleTintForToolbar} resource. When attached to a
     * {@link BaseActivity}, tinting is additionally suppressed if
     * {@link #isTabletLayout()} returns {@code true}.
     *
     * @return {@code true} if the toolbar should be tinted with the module color,
     *         {@code false} if tinting should be suppressed
     */
    public boolean shouldTintToolbar() {
        if (this.context instanceof BaseActivity) {
            // Despite its name, isTabletLayout reports the activity dark mode state, so tinting
            // turns off while dark mode is active.
            return this.context.getResources().getBoolean(R.bool.useModuleTintForToolbar) && !isTabletLayout();
        } else {
            return this.context.getResources().getBoolean(R.bool.useModuleTintForToolbar);
        }
    }

    public final void updateProgress(int progress) {
        // Progress updates are dropped when the dialog is missing or already dismissed.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.updateProgress(progress);
        }
    }


    /**
     * Returns the toolbar view for this fragment, or null if non-available. The implementation of this method
     * depends on the actual implementing layout/structure.
     * @return The toolbar view instance or null.
     */
    public View getToolbarView() {
        // Override in all subclasses where toolbar support is required
        return null;
    }

    /**
     * Called when a user has been selected. Loads the module permissions
     * for the user in the background.
     *
     * @param user The selected user.
     * @param show Unused by the default implementation.
     */
    public void onUserSelected(XwUser user, boolean show) {
        // Perform authorization related query in background
        new Thread(() -> {
            // Query authorized permissions
            refreshPermissions(user);
        }).start();
    }

    /**
     * Called when the fragment is shown in the given container.
     * If anything like RecyclerView scrolling needs to be set
     * to top, etc. it can be overridden here.
     */
    public void onFragmentShown(@NonNull FragmentManager fragmentManager, @IdRes int viewId) {
        // Scroll to top, modify scrolling behaviour, handle create logic on view itself, etc...
    }

    /**
     * Inserts a new {@link MainNavigationHost} into the view
     * with the provided view id.
     *
     * @param fragmentManager The fragment manager instance.
     * @param viewId          The view id.
     */
    public void showRootFragment(@NonNull FragmentManager fragmentManager, @IdRes int viewId) {
        // Define a new MainNavigation type instance
        MainNavigationHost mainNavigationFragment = MainNavigationHost.newInstance();
        // Replacing the container removes any fragment that was already shown in viewId.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Add fragment into parent view
        transaction.replace(viewId, mainNavigationFragment, mainNavigationFragment.getClass().getName());
        transaction.setReorderingAllowed(true);

        // Commit results
        transaction.commit();
    }

    /**
     * Prepares the menu of the provided toolbar.
     *
     * @param toolbar The toolbar to prepare.
     * @return True, if the menu has been inflated; otherwise, false.
     */
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        // Subclasses return true once they have inflated a menu into the toolbar.
        return false;
    }

    /**
     * Applies the fullscreen state of the master view. If the
     * {@link #context} is a {@link MainActivityBase} and the fragment
     * is not embedded, the activity receives the value of
     * {@link #isPermissionFlowActive()}.
     */
    public void setupToolbar() {
        // Toggle fullscreen
        if (this.context instanceof MainActivityBase && !isEmbedded()) {
            ((MainActivityBase) this.context).setMasterFullscreen(isPermissionFlowActive());
        }
    }

    /**
     * Indicates whether the fragment supports back navigation.
     *
     * @return {@code false} by default
     */
    public boolean allowsBackNavigation() {
        return false;
    }

    /**
     * Indicates if swipe gesture dismisses the fragment.
     *
     * @return {@code false} by default
     */
    public boolean allowsSwipeDismiss() {
        return false;
    }

    public final void dismissMessage() {
        if (messageDialog == null) {
            return;
        }

        // The message is cleared before dismissing, so a dialog shown again does not show the old
        // text.
        messageDialog.setMessage(messageDialog, null);
        messageDialog.dismiss();
    }

    public boolean isReloadAllowed() {
        return false;
    }

    /**
     * Indicates whether the used fragment is embedded
     * or used stand-alone. This value can be used to
     * verify if fullscreen related functionality
     * should be hidden/disabled.
     *
     * @return True, if the used fragment is an embedded
     * version; otherwise, false (default).
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Value passed as fullscreen state to the main activity
     * by {@link #setupToolbar()}.
     *
     * @return False by default.
     */
    public boolean isPermissionFlowActive() {
        return false;
    }

    public final void onReviewFlowComplete(RatingHelper helper, @NonNull Task<Void> flow) {
        // Only whether the flow task succeeded is recorded. The review API does not report whether
        // the user actually rated.
        helper.recordRatingAttempt(context, flow.isSuccessful());
    }

    public final void onReviewInfoReceived(ReviewManager manager, RatingHelper helper, Task<ReviewInfo> request) {
        // A failed review-info request is silently dropped and never recorded.
        if (request.isSuccessful()) {
            try {
                ReviewInfo reviewInfo = request.getResult();
                // requireActivity throws when the fragment is detached, and the catch swallows
                // that case.
                manager.launchReviewFlow(requireActivity(), reviewInfo).addOnCompleteListener(flow -> onReviewFlowComplete(helper, flow));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void launchReviewFlow(RatingHelper helper) {
        ReviewManager manager = ReviewManagerFactory.create(context);
        manager.requestReviewFlow().addOnCompleteListener(request -> onReviewInfoReceived(manager, helper, request));
    }

    /**
     * Checks if a supported keyboard shortcut is pressed
     * and handles the event.
     *
     * @param keyCode The pressed keycode.
     * @param event   The related event.
     * @return True, if the event has been consumed.
     * @throws UnsupportedOperationException for any other keycode.
     */
    public boolean handleKeyShortcut(int keyCode, KeyEvent event) {
        // Ctrl-left, Ctrl-right and H each open the shortcut dialog on their own, without
        // requiring a modifier. Every other key throws instead of returning false, so callers must
        // filter keys first.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_H:
                // Show popup dialog
                showDialogFragment();
                return true;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Handles unsupported shortcuts or certain shortcuts
     * that are only available when in a specific state/setting.
     *
     * @param keyCode The given keycode.
     * @param event   The related event.
     * @return True, if the event has been handled/consumed;
     * Otherwise, false.
     */
    public boolean handleKeyUnsupported(int keyCode, KeyEvent event) {
        // This always throws, whatever the key, unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * Called when the message dialog reports its result.
     *
     * @param confirmed The confirmation state reported by the dialog.
     * @param flag      A string reported by the dialog.
     */
    public void onReviewPrompted(boolean confirmed, String flag) {
    }

    /**
     * Implement in fragment to handle padding e.g. during the early
     * initialization phase when the padding has been calculated
     * after the view has been created.
     *
     * @param padding The similar padding to use vertically and horizontally.
     */
    public void onPaddingChanged(int padding) {
        // Apply padding or modify fragment/view configuration/layout as needed...
    }

    public boolean isTabletMode() {
        return isTablet;
    }

    /**
     * Called with the module permissions once they have been
     * loaded. The default implementation does nothing.
     */
    public void onPermissionsChanged(XwModule.Permissions permissions) {
    }

    private void refreshPermissions(XwUser user) {
        // Load permissions for the application from database or cache
        permissions = queryPermissions(user.getId(), getDefaultUserId());

        // Trigger UI update on main thread
        if (isAdded() && getView() != null) {
            // Posting moves the callback onto the main thread. When the view is gone, the result
            // is kept in permissions but no callback fires.
            getView().post(this::notifyPermissionsChanged);
        }
    }

    public final void notifyPermissionsChanged() {
        onPermissionsChanged(permissions);
    }

    /**
     * Verifies that the permissions provided through the arguments
     * parameter are granted to the application.
     *
     * @param permissions The permission identifiers.
     * @return True, if all permissions are granted; otherwise, false.
     * Permissions whose check fails with an error are ignored.
     */
    public boolean hasPermissions(String... permissions) {
        Set<String> requirements = new HashSet<>();

        for (String permission : permissions) {
            try {
                // A null permission string or a failing check is logged and treated as granted,
                // because nothing is added to requirements.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    requirements.add(permission);
            } catch (Exception e) {
                // Just print the error, but never let it failing here
                e.printStackTrace();
            }
        }

        // An empty or null-free empty varargs array returns true.
        return requirements.isEmpty();
    }

    public final RequestManager getSheet() {
        // Get or create a new sheet or ApiFactory instance
        if (sheet != null)
            return sheet;

        // Initialize a new sheet or ApiFactory instance
        sheet = new RequestManager(context);

        // Assign response listeners
        sheet.setListener(this);

        // Return initialized sheet or ApiFactory instance
        return sheet;
    }

    /**
     * Override in subclasses to provide the id used to look up
     * module permissions and passed to the keyboard shortcuts dialog.
     *
     * @return The id; 0 by default.
     */
    public long getDefaultUserId() {
        // This value is also used as the module id in queryPermissions.
        return 0;
    }

    /**
     * Gets the user specific client settings.
     * Value can be null if no user is signed in.
     *
     * @return The user specific preferences if a user
     * is signed in; otherwise, null.
     */
    public @Nullable
    XwUserPreferenceSet getUserPreferences() {
        // getCurrentUser is called twice, so a sign-out between the two calls could still give a
        // null dereference.
        return SessionManager.getCurrentUser() == null ? null : SessionManager.getCurrentUser().getPreferences();
    }

    @Override
    public void onSuccess(ApiRequest session, JSONObject json) {
        /*
         * Override to implement custom logic
         * */
    }

    @Override
    public void onFailure(ApiRequest request, JSONObject json, String reason) {
        /*
         * Override to implement custom logic
         * */
    }

    public XwModule.Permissions getPermissions() {
        // Missing permissions fall back to allow-all rather than deny.
        if (permissions == null)
            permissions = XwModule.Permissions.allowAll();

        return permissions;
    }

    public final XwModule.Permissions queryPermissions(long userId, long moduleId) {
        // Return module related permissions, or allow all if the module is not found
        XwModule module = new ModuleTable().findModule(SessionManager.getWritableDatabase(), String.valueOf(moduleId), userId);
        // A module that is not found grants every permission.
        return module == null ? XwModule.Permissions.allowAll() : module.getPermissions();
    }

    public final FragmentNavigator requireNavigator() {
        // The pattern binding needs Java 16 or later. A missing or foreign activity throws instead
        // of returning null.
        if (!(getActivity() instanceof BaseActivity validActivity))
            throw new UnsupportedOperationException();

        return validActivity.getNavigator();
    }

    public final NetworkChecker getTracker() {
        // Create on first use
        if (tracker == null)
            tracker = new NetworkChecker(context);

        // Return singular instance of NetworkChecker
        return tracker;
    }

    /**
     * Handles context-sensitive back navigation.
     */
    public boolean onBackPressed() {
        return true;
    }

    /* Fragment methods */

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Activity context) {
        // Attaching to any activity that is not a BaseActivity fails at once, so the casts to
        // BaseActivity elsewhere rely on this.
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            this.context = context;
        } else {
            throw new IllegalStateException(String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName()));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            this.context = context;
        } else {
            throw new IllegalStateException(String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            isTablet = bundle.getBoolean(ARG_IS_TABLET, false);
            // Null when the bundle has no parcelable under this key, which leaves permissions to
            // be loaded later.
            permissions = bundle.getParcelable(ARG_PERMISSIONS);
            reloadData = bundle.getBoolean(ARG_RELOAD_DATA, false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The style is set before super builds the dialog, because setStyle has no effect on a
        // dialog that already exists.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Dismiss the message dialog when the view is hidden
        if (hidden) {
            // The progress dialog is closed when the fragment is hidden, so it does not stay over
            // another screen.
            dismissMessage();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Make sure to recalculate width/height based on the new mode
        applyDialogWidth(width, height, newConfig.orientation);
    }

    public final void applyDialogWidth(int width, int height, int orientation) {
        // Calculate the padding from the view size and the shorter screen side
        if (context == null) return;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Otherwise the stored height is
        // used, because onGlobalLayout swapped the two values in landscape.
        final int mode = orientation == 1 ? width : height;
        // Example: on a 1080x2400 screen, canvas is 1080. A mode of 1400 gives a padding of
        // (1400-1080)/2 = 160.
        final int canvas = Math.min(metrics.widthPixels, metrics.heightPixels);

        // No padding if the size does not exceed the available space
        if (mode <= canvas) {
            onPaddingChanged(0);
            return;
        }

        // Calculate padding using available space when in that mode
        onPaddingChanged((mode - canvas) / 2);
    }

    /* ── Permission request handling ─────────────────────────────── */

    public void requestPermissions(final PermissionRequest request, final int rationalId, String... permissions) {
        // Nothing to do without requested permissions
        if (permissions == null || permissions.length < 1)
            return;

        // Filter out requested permissions that have been granted already
        Set<String> requirements = new HashSet<>();
        // Collects permissions treated as granted. On API 29 and above, storage permissions always
        // count as granted without being checked.
        Set<String> requested = new HashSet<>();
        for (String permission : permissions) {
            // On API 29 and above, storage read and write are never requested.
            if (Build.VERSION.SDK_INT >= 29 && (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                requested.add(permission);
            else {
                try {
                    // A failing check is logged, and that permission falls into neither set.
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                        requirements.add(permission);
                    else if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                        requested.add(permission);
                } catch (Exception e) {
                    // Never let this fail
                    e.printStackTrace();
                }
            }
        }

        // Notify whether permissions are already allowed
        if (requirements.isEmpty()) {
            // All permissions are reported as granted here, including any whose check failed, and
            // denied is passed as an empty array.
            request.onResult(request.getKey(), permissions, new String[0]);
            return;
        }

        // Verify whether a valid reason exists
        String permission = requirements.iterator().next();
        // Only the first missing permission decides whether the rationale is shown. HashSet order
        // is unspecified.
        if (shouldShowRequestPermissionRationale(permission)) {
            // A second request that arrives while a rationale is showing is dropped without any
            // callback.
            if (rationaleDialog != null && rationaleDialog.isShowing()) return;

            String title = context.getResources().getString(R.string.lblHint);
            String message = context.getResources().getString(rationalId);

            // Create a new rationale dialog
            rationaleDialog = new RationaleDialog(context, title, message);

            // Attach listener
            rationaleDialog.setListener(new RationaleDialog.PrivacyConfirmListener() {
                @Override
                public void onResult(boolean positive) {
                    // Dismiss dialog
                    rationaleDialog.dismiss();

                    // Indicate that we are waiting for the permission result
                    ((BaseActivity) context).setPermissionPending(true);

                    // Assign pending request for callback
                    pendingRequest = request;

                    // Let the user decide
                    permissionLauncher.launch(requirements.toArray(new String[0]));
                }

                @Override
                public void onPrivacyLinkClick() {
                    ((BaseActivity) context).setPermissionPending(true);
                    // Display the legal page in-app
                    showPrivacy();
                }
            });
            // Cancelling the rationale reports every missing permission as denied without asking
            // the system.
            rationaleDialog.setOnCancelListener(dialog -> onRationaleCancelled(request, requested, requirements, dialog));

            // Attach listener
            rationaleDialog.attachTo(rationaleDialog, this);

            // Assign owner to activity
            rationaleDialog.setOwnerActivity(requireActivity());

            // Trigger to show the confirmation dialog
            rationaleDialog.show();
        } else {
            // Indicate that we are waiting for the permission result
            ((BaseActivity) context).setPermissionPending(true);

            // Assign pending request for callback
            pendingRequest = request;

            // Request using new result API
            try {
                // When launch throws, the request is answered at once with the current split into
                // granted and missing, and the pending flag is not reset.
                permissionLauncher.launch(requirements.toArray(new String[0]));
            } catch (Exception e) {
                // Unlike the success path, this answer does not clear the activity's
                // permission-pending flag.
                pendingRequest = null;
                request.onResult(request.getKey(), requested.toArray(new String[0]), requirements.toArray(new String[0]));
            }
        }
    }

    /**
     * Denied storage permissions on API 29 and above are still reported as granted, matching the
     * filtering in requestPermissions.
     */
    public final void handlePermissionResults(Map<String, Boolean> results) {
        List<String> grantedList = new ArrayList<>();
        List<String> deniedList = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry : results.entrySet()) {
            if (entry.getValue()) {
                grantedList.add(entry.getKey());
            } else if (Build.VERSION.SDK_INT >= 29 && (entry.getKey().equals(Manifest.permission.READ_EXTERNAL_STORAGE) || entry.getKey().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                grantedList.add(entry.getKey());
            } else {
                deniedList.add(entry.getKey());
            }
        }

        onPermissionsResult(grantedList.toArray(new String[0]), deniedList.toArray(new String[0]));
    }

    public final void onPermissionsResult(String[] granted, String[] denied) {
        ((BaseActivity) context).setPermissionPending(false);

        PermissionRequest request = pendingRequest;
        if (request == null) return;

        // pendingRequest is cleared before the callback, so a new request started inside onResult
        // is kept.
        pendingRequest = null;
        request.onResult(request.getKey(), granted, denied);
    }

    public final void onRationaleCancelled(PermissionRequest request, Set<String> requested, Set<String> requirements, @NonNull DialogInterface dialog) {
        pendingRequest = null;
        request.onResult(request.getKey(), requested.toArray(new String[0]), requirements.toArray(new String[0]));
    }

    /* Activity result handling */

    public void showErrorDialog(Intent intent, String code, Resources resources) {
        // Resolve the message to show and reset the global error code
        String localError = null;
        // For API and network error codes, the text comes from the intent's message extra. For any
        // other code, the code itself is shown and the global error is reset at once.
        if (code.equalsIgnoreCase("E_API_ERROR") || code.equalsIgnoreCase("E_NETWORK_ERROR")) {
            localError = intent == null ? null : intent.getStringExtra("message");
        } else if (context instanceof MainActivityBase) {
            ((MainActivityBase) context).setErrorCode(null);
            localError = code;
        }

        // Skip creating a dialog, if no valid error message exists
        if (localError == null) return;

        String title = context.getResources().getString(R.string.lblHint);
        String accept = context.getResources().getString(R.string.lblOk);

        // Create a new confirmation dialog fragment
        ConfirmDialog confirmDialog = new ConfirmDialog(context, title, localError, accept, null);

        // Attach listeners
        confirmDialog.setListener(this::onErrorDialogResult);
        confirmDialog.setOnCancelListener(this::onErrorDialogCancelled);
        confirmDialog.attachTo(confirmDialog, this);

        // Assign owner to activity
        confirmDialog.setOwnerActivity(requireActivity());

        // Trigger to show the confirmation dialog
        confirmDialog.show();
    }

    public final void onErrorDialogResult(boolean accepted) {
        if (!accepted) return;

        // Dismiss global error after explicit user acknowledgment
        if (context instanceof MainActivityBase) {
            ((MainActivityBase) context).setErrorCode(null);
        }
    }

    public final void onErrorDialogCancelled(DialogInterface dialog) {
        // Treat cancel (tap-outside, back key) like accept
        if (context instanceof MainActivityBase) {
            ((MainActivityBase) context).setErrorCode(null);
        }
    }

    public void onSubActivityResult(int requestCode, int resultCode, Intent intent) {
        // Override this method in subclasses to receive activity results.
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        // Indicate that we are waiting for the activity result
        if (context instanceof MainActivityBase) {
            ((BaseActivity) context).setPermissionPending(true);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        // Indicate that we are waiting for the activity result
        if (context instanceof MainActivityBase) {
            ((BaseActivity) context).setPermissionPending(true);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (context instanceof MainActivityBase) {

            // Reset permission pending flag (activity has returned)
            ((BaseActivity) context).setPermissionPending(false);

            // Pass through to abstract context method
            onSubActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();

            // Ensure transparent background
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Use the shorter screen side as max width
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The shorter screen side is the upper bound, so the dialog keeps the same width
            // across rotations.
            final int maxWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

            // Calculate the target width using a percentage of the screen width
            Point screenSize = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(screenSize);
            // The compound assignment truncates to int, for example 1080 * 0.9 gives 972.
            screenSize.x *= 0.9; // Take up 90% of the screen width

            // Use the smaller of both widths
            window.setLayout(Math.min(maxWidth, screenSize.x), ViewGroup.LayoutParams.WRAP_CONTENT);

            // Center the dialog
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The message dialog is dismissed before super.onPause, so it does not outlive the pause.
        dismissMessage();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clears everything saved, including state that super stored, so nothing of this fragment
        // is restored from the bundle.
        outState.clear();
    }

    public final boolean isCtrlHomeKey(int keyCode, KeyEvent event) {
        // Unlike handleKeyShortcut, this requires Ctrl to be held with H.
        return event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_H;
    }

    public boolean isTabletLayout() {
        // The cast throws if context is not a BaseActivity. That cannot happen after onAttach but
        // can before it, when context is null.
        return ((BaseActivity) context).isDarkModeActive();
    }

    public void refreshToolbar() {
        if (getToolbarView() instanceof Toolbar) {
            if (context instanceof MainActivityBase) {
                ((MainActivityBase) context).setupDrawers(this, (Toolbar) getToolbarView());
                onCreateToolbarMenu((Toolbar) getToolbarView());
                onPrepareOptionsMenu(((Toolbar) getToolbarView()).getMenu());
            }
        }
    }

    public void reapplyToolbarIfViewExists() {
        if (getView() != null)
            setupToolbar();
    }

    public final void pushScreen(@NonNull final LegalPage page) {
        final EulaFragment details = EulaFragment.newInstance(isTablet, page);
        final String transactionTag = details.getClass().getName();

        final FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The page is added over the master container instead of replacing it, and the back stack
        // entry lets Back remove it.
        transaction.add(R.id.view_container_master, details, EulaFragment.class.getName());
        transaction.addToBackStack(transactionTag);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        // Init drawers if supported
        if (getToolbarView() instanceof Toolbar && context instanceof MainActivityBase) {
            ((MainActivityBase) context).setupDrawers(this, (Toolbar) getToolbarView());
        }

        // Remove focus from the view
        view.setFocusable(false);

        // Attach listener
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener is removed at the start, so the measuring below runs only for the
                // first layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Discover dialog dimensions
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Take width and height as they are in portrait mode
                    width = view.getWidth();
                    height = view.getHeight();
                } else {
                    // Values will be swapped for width/height as we are in landscape mode
                    width = view.getHeight();
                    height = view.getWidth();
                }

                // Perform initial setup of view's width
                applyDialogWidth(width, height, context.getResources().getConfiguration().orientation);

                // A user id of 0 means nobody is signed in, and loadPermissionsAsync skips the
                // query for it.
                final long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
                // Execute background task and load permissions
                new Thread(() -> loadPermissionsAsync(userId)).start();
            }

            private void loadPermissionsAsync(long userId) {
                // Load permissions for the current user
                if (permissions == null && userId > 0) {
                    permissions = queryPermissions(userId, getDefaultUserId());
                }

                // Forward data to abstract context on main thread
                if (isAdded() && getView() != null) {
                    getView().post(this::applyPermissions);
                }
            }

            private void applyPermissions() {
                // Forward resolved permissions
                onPermissionsChanged(permissions);
            }
        });
    }
}
