/*
 * Runs the main screen: module ids, deep links, keyboard shortcuts and shared files all end in
 * openModule or a fragment transaction on the master container, and on tablets often a paired
 * detail fragment in the same transaction. Session events reach onAccountChanged, onErrorReceived
 * and handleLaunch. These store the current user in SessionManager, notify each added
 * BaseDialogFragment, log out, or reopen a module that resolveUserForModule parked in
 * pendingModule and pendingArgs. onResume registers the system-dialog receiver and the transfer
 * receiver, and onPause unregisters both, so the two methods must stay paired. Permission requests
 * 30 and 40 resume the shared-file upload or the document scan.
 */
package app.auth2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.compose.MailboxComposeFragment;

import app.core.AppUpdateInstaller;
import app.core.RatingHelper;
import app.core.RatingStore;

import app.cache.UserTable;

import app.receivers.ActivityCallback;
import app.receivers.CloudTransferReceiver;

import app.picker.ActivityResultCallback;
import app.picker.CameraLauncher;
import app.picker.CloudPickerLauncher;
import app.picker.DocumentScanLauncher;
import app.picker.FileChooser;
import app.picker.LauncherBase;
import app.picker.LauncherResult;
import app.picker.BarcodeScanLauncher;
import app.picker.ScanResult;
import app.picker.VideoCaptureLauncher;

import app.dialog.ConfirmProgressDialog;
import app.dialog.FolderSelectDialog;

import app.passwordreset.AppRuntimeException;
import app.passwordreset.BiometricResultListener;
import app.passwordreset.BiometricPrefs;

import app.adapter.BroadcastActions;
import app.adapter.FileActions;

import app.ui.WarningFragment;
import app.ui.WikiListFragment;

import app.ui2.BaseDialogFragment;

import accounts.AccountsFragment;
import accounts.ProfileFragment;

import api.request.TaskExecutor;

import com.google.android.material.snackbar.Snackbar;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.app.widget.XwAppWidgetMailboxProvider;
import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwTeamRoom;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.CalendarFragment;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.message.cache.XwRecipient;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import app.modules.NotificationSubscriptionFragment;
import app.modules.ModuleGridFragment;
import app.modules.ModuleGridListener;

import app.module.dashboard.ModuleDashboardFragment;

import app.browser.BrowserFragment;
import app.backup.BackupFragment;
import app.backup.BackupObserver;
import app.cloud.master.CloudMasterFragment;
import app.contact.ContactDetailFragment;
import app.contacts2.ContactListFragment;
import app.files.preview.CloudGalleryFragment;
import app.db.message.MessageType;
import app.mailbox.list.MessageListFragment;
import mailbox.detail.MessageDetailFragment;
import app.news.NewsGridFragment;
import app.notes.NoteDetailFragment;
import app.notes.NoteListFragment;
import app.settings.SettingsFragment;
import app.tasks.list.TaskListFragment;
import app.valrovik.TaskDetailFragment;
import app.weather.WeatherFragment;
import app.whatsnew.WhatsNewFragment;
import app.usagedialog.FileActionListener;
import app.usagedialog.FileChoiceDialog;
import app.usagedialog.IncomingFile;
import app.usagedialog.UsageChoiceDialog;

import app.validation.AddressValidator;

import app.actions.FileAction;
import app.mail.MailComposer;

import app.drawer.DrawerToggle;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Abstract base class for the main screen.
 * <p>
 * Manages the side drawers, the fragment stack in the master/detail
 * containers, deep links, shared files and the user session lifecycle.
 */
public abstract class MainActivityBase
        extends BaseActivity
        implements CloudAttributeTable,
        ModuleGridListener
{
    /**
     * Static, so it is shared by every instance of this activity. It picks ModuleDashboardFragment
     * instead of ModuleGridFragment as the home screen in openHomeFragment, and it picks the tag
     * that openModule searches for when module 0 is requested. Both places must read the same
     * value, or the home fragment will not be found again.
     */
    public static boolean       useAlternateMaster;

    /**
     * Stays null until getSessionController creates it and attaches this activity. Always go
     * through the getter, which handles starting, logout and account switching.
     */
    public NotificationSettingsFragment sessionController = null;

    /**
     * Created and registered in onResume and unregistered in onPause. Before the first onResume it
     * is null, so the open methods skip registering their fragments as delegates at that point.
     */
    public CloudTransferReceiver        backStackHelper = null;

    /**
     * Created lazily by getSyncCoordinator. onResume binds it to fileActionListener and
     * backStackHelper, so use the getter rather than this field.
     */
    public BroadcastActions             syncCoordinator = null;

    /**
     * setupDrawers assigns these only when it gets a toolbar. A null value means there is no
     * drawer on that side, which hasLeftDrawer, hasRightDrawer and onBackPressed test for.
     */
    public DrawerToggle         leftDrawerToggle        = null;
    public DrawerToggle         rightDrawerToggle       = null;

    /**
     * Progress dialog for an account switch. onAccountChanged(XwUser, boolean) dismisses it one
     * second after finishing, or at once when the last-seen check throws. The field is only ever
     * assigned, never cleared, so any later call that finds it non-null posts another dismissal.
     */
    public ConfirmProgressDialog changeAccountDialog    = null;

    /**
     * onCreate sets this to true, so the first onAccountChanged after creation takes the
     * account-changed branch: it stores the user, notifies fragments and opens the preferred start
     * module. That branch resets it to false.
     */
    public boolean              accountChanged          = false;

    /**
     * Filled by resolveUserForModule when a module belongs to another stored user.
     * onAccountChanged opens them and clears both, but only when both are set. While pendingModule
     * is non-null, the start module from the user's preferences is not opened.
     */
    public XwModule             pendingModule           = null;
    public XwModuleArgs         pendingArgs             = null;


    /**
     * Each launcher is built in a field initializer with this activity, so all of them exist
     * before onCreate runs. Callers reach them through the matching getters.
     */
    public final DocumentScanLauncher scanLauncher          = new DocumentScanLauncher( this );
    public final BarcodeScanLauncher linkHandler            = new BarcodeScanLauncher( this );
    public final FileChooser fileResultLauncher             = new FileChooser( this );
    public final CloudPickerLauncher resultHandler          = new CloudPickerLauncher( this );
    public final CameraLauncher sessionListener             = new CameraLauncher( this );
    public final VideoCaptureLauncher syncListener          = new VideoCaptureLauncher( this );


    /**
     * Handed to BiometricPrefs.authenticateIfAllowed in onResume along with the activity intent of
     * that moment.
     */
    public final BiometricResultListener biometricCallback = new BiometricResultListener()
    {
        @Override
        public void onAuthenticated( boolean success, BiometricPrompt.CryptoObject prompt, Intent intent )
        {
            hideOverlay();

            // The intent handed to authenticateIfAllowed comes back here, so a deep link or share
            // is processed only after successful authentication and after the overlay is gone.
            handleXworksIntent( intent );
        }

        @Override
        public void onAuthError( boolean closeSession, String errorMessage )
        {
            // When the session may stay open, the error leaves the overlay in place and nothing
            // else happens.
            if ( closeSession )
            {
                finish();
            }
        }

    };


    /**
     * Registered as not exported in onResume and unregistered in onPause. It shows the overlay
     * when system dialogs close with the reason "recentapps", which is the extra this code tests
     * for the task switcher.
     */
    public final BroadcastReceiver closeDialogReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
            {
                String reason = intent.getStringExtra("reason");
                if ("recentapps".equals(reason))
                {
                    // For the brand checked through SessionManager.isBrand, the overlay is shown
                    // even when the activity is not flagged visible.
                    if (isActivityVisible || SessionManager.isBrand("vodafone"))
                    {
                        showOverlay();
                    }
                }
            }
        }
    };


    /**
     * Receives the choices from UsageChoiceDialog and FileChoiceDialog, and onResume also binds it
     * to the sync coordinator. Each method except onUploadToFolder first clears the activity
     * intent and SessionManager.pendingIntent.
     */
    public final FileActionListener fileActionListener = new FileActionListener()
    {
        @Override
        public void onTransferUpdated(long transferId, String fileName, long fileSize)
        {

            // Clearing both marks the shared file as consumed. onRequestPermissionsResult reads
            // SessionManager.pendingIntent, and the activity intent is what a later launch would
            // handle.
            setIntent(null);
            SessionManager.pendingIntent = null;

            FileActions fileActions = new FileActions( MainActivityBase.this );

            fileActions.updateTransfer(transferId, fileName, fileSize);
        }

        @Override
        public void onFileChosen(File file)
        {

            setIntent(null);
            SessionManager.pendingIntent = null;

            // The follow-up dialog reports to this same listener, so the user's next choice
            // arrives through these methods again.
            FileChoiceDialog dialog = new FileChoiceDialog( MainActivityBase.this, file );
            dialog.setListener(this);
            dialog.show();
        }

        @Override
        public void onUploadToFolder( IXwFolder folder, File file, String fileName, String extension )
        {
            // The upload counter goes up before the upload starts, whatever its outcome.
            RatingHelper.incrementUploadCount( MainActivityBase.this );

            // An empty name becomes the localized default label. The extension is passed through
            // unchanged.
            if ( fileName.isEmpty() )
            {
                fileName = MainActivityBase.this.getString( R.string.lblDefaultFileName );
            }

            // The folder must be an XwCloudFolder; the cast throws ClassCastException for any
            // other IXwFolder.
            getSyncCoordinator().uploadToFolder( (XwCloudFolder) folder, file, fileName, extension );
        }

        @Override
        public void onSendByEmail(File file)
        {
            setIntent(null);
            SessionManager.pendingIntent = null;

            FileActions fileActions = new FileActions( MainActivityBase.this );

            fileActions.sendByEmail(file);
        }

    };

    /**
     * onResume adds this as a delegate of backStackHelper. Each callback goes to the fragment on
     * top of the navigator only if that fragment implements ActivityCallback. Otherwise the
     * callback is dropped, except in onTransferDone, which shows a toast instead.
     */
    public final ActivityCallback fragmentCallbacks = new ActivityCallback()
    {
        @Override
        public void onRefresh()
        {
            BaseDialogFragment fragment = getNavigator().getCurrentFragment();

            if ( fragment instanceof ActivityCallback )
            {
                ( (ActivityCallback) fragment ).onRefresh();
            }

        }


        // Forwards with the event-driven flag set to false, whatever value arrived.
        // onDownloadFailed, onActionFailed and onTransferDone forward the same way.
        @Override
        public void onDialogResult( String message, int messageResId, boolean isEventDriven )
        {

            BaseDialogFragment fragment = getNavigator().getCurrentFragment();

            if ( fragment instanceof ActivityCallback )
            {
                ( (ActivityCallback) fragment ).onDialogResult( message, messageResId, false );
            }

        }

        @Override
        public void onDownloadFailed( String message, int code, boolean isEventDriven )
        {
            BaseDialogFragment fragment = getNavigator().getCurrentFragment();

            if ( fragment instanceof ActivityCallback )
            {
                ( (ActivityCallback) fragment ).onDownloadFailed( message, code, false );
            }
        }

        @Override
        public void onActionFailed( String message, String action, boolean isEventDriven )
        {
            // The backup observer hears about the failure before the forwarding check, so it is
            // told even when the top fragment does not implement ActivityCallback.
            BackupObserver.getInstance().onUploadDone( false );
            BaseDialogFragment fragment = getNavigator().getCurrentFragment();

            if ( fragment instanceof ActivityCallback )
            {
                ( (ActivityCallback) fragment ).onActionFailed( message, action, false );
            }
        }


        @Override
        public void onTransferDone( String destination, String fileName, String path, boolean isEventDriven )
        {
            // Reported as success before forwarding, for the same reason as the failure path
            // above.
            BackupObserver.getInstance().onUploadDone( true );

            BaseDialogFragment fragment = getNavigator().getCurrentFragment();

            if ( fragment instanceof ActivityCallback )
            {
                ( (ActivityCallback) fragment ).onTransferDone( destination, fileName, path, false );
            }
            else
            {
                // Fallback when no callback fragment is on top. String.format places the
                // destination into the lblUploadedTo placeholder, and the result is shown as a
                // short toast.
                Resources resources = MainActivityBase.this.getResources();

                String statusMessage = String.format(resources.getString(R.string.lblUploadedTo), destination);
                Toast.makeText( MainActivityBase.this, statusMessage, Toast.LENGTH_SHORT ).show();

            }

        }

    };



    /**
     * Asks the server whether this client version is still supported (a deprecated or obsolete
     * answer comes back as an error broadcast) and opens the what's-new pager fragment when a
     * newer app version is pending.
     */
    private void checkStartupState()
    {
        // The reply arrives through broadcasts handled in onErrorReceived, not as a return value
        // here.
        getDialogHelper().fetchClientInfo();

        // AppFeatures reads the stored version state. The pager receives the current app version
        // and the recent version as its two arguments.
        final AppFeatures appFeatures = new AppFeatures( this );

        // The what's-new pager opens only when enabled and a newer version is pending.
        if ( appFeatures.shouldShowWhatsNew() && appFeatures.hasPendingVersion() )
        {
            openPagerFragment( appFeatures.getAppVersion(), appFeatures.getRecentVersion() );
        }
    }

    /**
     * Listener for changeAccountDialog that does nothing, used through a method reference in
     * onAccountChanged(IXwAccount, boolean).
     */
    public static void ignoreResult(boolean completed, String message) {
    }

    /**
     * Blocks the calling thread until the task ends. Any exception, including a failure inside the
     * task, interruption or cancellation, is printed and swallowed. runBackgroundTask calls it on
     * a separate thread, so the main thread never blocks here.
     */
    public static void waitForFuture(Future future) {
        try {
            future.get();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Callback passed to whenReady when module 0 opens. It refreshes the given fragment's toolbar
     * and ignores null.
     */
    public static void resumeFragment(BaseDialogFragment fragment) {
        if (fragment != null) {
            fragment.refreshToolbar();
        }
    }

    /**
     * The fragment argument is ignored; it only fits the one-argument lambda that
     * onAccountListReceived passes to whenReady. The command is posted, not run directly.
     */
    public static void postToHandler(Handler handler, Runnable command, BaseDialogFragment nullFragment) {
        handler.post(command);
    }

    /**
     * The view argument is ignored; the signature matches the snackbar action lambda in
     * showUndoSnackbar, which posts the undo runnable.
     */
    public static void postToHandlerFromView(Handler handler, Runnable command, View nullViewParam) {
        handler.post(command);
    }

    /**
     * Static bridge used from the scan callback. It forwards to showFolderSelectDialog on the
     * given activity.
     */
    public static void openFolderPicker(MainActivityBase self, String parentId, FolderSelectDialog.Listener callback) {
        self.showFolderSelectDialog(parentId, callback);
    }

    /**
     * Checks whether the module belongs to another user. In that case the
     * module and its arguments are remembered so they can be opened after
     * the account switch.
     *
     * @param user  The current user.
     * @param mail The target module.
     * @param args Arguments for the module.
     * @return the user to switch to, or {@code null} if no switch is needed
     */
    public final XwUser resolveUserForModule( XwUser user, XwModule mail, XwModuleArgs args )
    {
        // Null arguments never trigger a switch, even when the module belongs to someone else.
        if ( args == null )
        {
            return null;
        }

        // The module-id value of the args is the owning user's id here. For example, args holding
        // 42 while the current user is 17 leads to a lookup of user 42.
        long userId = args.getModuleIdValue();

        args.getScopeValue();

        // already the current user
        if ( user.getId() == userId )
        {
            return null;
        }

        // Reads the user table through the writable database from SessionManager.
        UserTable table = new UserTable();
        final XwUser mailUser = table.getUserById(SessionManager.getWritableDatabase(), userId);

        // unknown user
        if (mailUser == null)
        {
            // An id that is not stored returns null, so openModule opens the module for the
            // current user.
            return null;
        }

        // Parked before returning. openModule then passes the returned user to onAccountChanged,
        // and onAccountChanged(XwUser, boolean) later opens the parked module.
        pendingModule = mail;
        pendingArgs = args;

        return mailUser;
    }

    /**
     * Acts only for module id 7 with a non-null description. The description is either an address
     * starting with "http", which also matches "https", or a package name; every other id does
     * nothing.
     */
    public void openExternalModule(XwModuleArgs args, XwModule module)
    {

        // External Apps
        if (module.getId() == 7 && module.getDescription() != null)
        {
            String moduleRef = module.getDescription();

            if (moduleRef.startsWith("http"))
            {
                // Visible modules open inside the app in a BrowserFragment. The others go to the
                // external handler for ACTION_VIEW.
                if (module.isVisible())
                {
                    BrowserFragment browserFragment = BrowserFragment.newInstance(getNavigator().isTablet, moduleRef, null, module.getKey(), module.getName(), null, module.getPermissions());

                    // Registers the browser fragment with the transfer receiver. This is skipped
                    // when onResume has not created the receiver yet.
                    if (backStackHelper != null)
                    {
                        backStackHelper.addDelegate(browserFragment);
                    }

                    String className = browserFragment.getClass().getName();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    // central container
                    ft.add(R.id.view_container_master, browserFragment, browserFragment.getClass().getName());

                    ft.addToBackStack(className);
                    ft.setReorderingAllowed(true);
                    ft.commit();
                } else
                {
                    openUrlInBrowser(module.getDescription());
                }
            } else
            {
                PackageManager packageManager = getPackageManager();

                // getLaunchIntentForPackage returns null when no launchable activity exists for
                // that package. In that case the module URL is tried instead.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(module.getDescription());

                if (launchIntent != null)
                {
                    // The intent is limited to the package from SessionManager.getAppPackageName
                    // before starting. An ActivityNotFoundException becomes a long toast naming
                    // the description.
                    launchIntent.setPackage(SessionManager.getAppPackageName());

                    try
                    {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException notFoundException)
                    {
                        String errorMessage = String.format(getString(R.string.STR_ExternalAppStartError), module.getDescription());

                        Toast.makeText(MainActivityBase.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else if (module.getUrl() != null && !module.getUrl().isEmpty())
                {
                    openUrlInBrowser(module.getUrl());
                }
            }

        }
    }


    /**
     * Adds the compose fragment on top of the master container. commitAllowingStateLoss does not
     * throw after the state has been saved, but the transaction can then be lost if the activity
     * is restored.
     */
    public void showContentFragment(MailboxComposeFragment messageComposeFragment)
    {
        String className = messageComposeFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.add(R.id.view_container_master, messageComposeFragment, MailboxComposeFragment.class.getName());

        ft.addToBackStack(className);
        ft.setReorderingAllowed(true);
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds a WikiListFragment for the module's permissions on top of the master container, as a
     * fade with a back-stack entry.
     */
    public void openPermissionFragment(XwModuleArgs args, XwModule.Permissions permissions)
    {
        WikiListFragment permissionFragment = WikiListFragment.newInstance( getNavigator().isTablet, args, permissions );

        String fragmentClass = permissionFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.view_container_master, permissionFragment, permissionFragment.getClass().getName());
        ft.addToBackStack(fragmentClass);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    /**
     * Works on tablets only and needs the master container in a LinearLayout, since the params are
     * cast. Full screen means weight 1 and width -1 (MATCH_PARENT). Split means weight 0.33 and
     * width 0, so the weights share the row.
     */
    public final void setMasterFullscreen(boolean fullscreen)
    {
        if (!getNavigator().isTablet)
        {
            return;
        }

        View masterContainer = findViewById(R.id.view_container_master);
        if (masterContainer == null)
        {
            return;
        }

        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) masterContainer.getLayoutParams();

        if (fullscreen)
        {
            // The check skips the relayout when the target state is already set. For example,
            // weight 0.33 with width 0 meets 0.33 < 1, so it switches to 1 and -1 and sets the
            // full-screen background.
            if (layoutParams.weight < 1 || layoutParams.width != -1)
            {
                masterContainer.setBackgroundResource( R.drawable.bg_master_fullscreen );

                layoutParams.weight = 1f;
                layoutParams.width = -1;

                masterContainer.setLayoutParams(layoutParams);
                masterContainer.requestLayout();
            }
        } else
        {
            // Returns from full screen: weight 1 is above 0.33, so it drops to 0.33 with width 0
            // and the normal background.
            if (layoutParams.weight > 0.33f || layoutParams.width != 0)
            {
                masterContainer.setBackgroundResource( R.drawable.bg_master );

                layoutParams.weight = 0.33f;
                layoutParams.width = 0;

                masterContainer.setLayoutParams(layoutParams);
                masterContainer.requestLayout();
            }
        }
    }

    /**
     * Closes the left side drawer if it is open, otherwise opens it unless
     * {@code closeOnly} is set. No-op when there is no left drawer.
     */
    public final void toggleLeftDrawer( boolean closeOnly )
    {
        if ( !hasLeftDrawer() )
        {
            return;
        }

        if ( leftDrawerToggle.isOpen() )
        {
            leftDrawerToggle.close();
        }
        else if ( ! closeOnly )
        {
            leftDrawerToggle.open();
        }

    }

    public final BarcodeScanLauncher getLinkHandler()
    {
        return linkHandler;
    }

    /**
     * Works on any device where both containers exist, with no tablet check. Only the weights
     * change, not the widths. A master weight of 0.33 becomes 0 with detail 1, hiding the master
     * list; a master weight of 0 goes back to 0.33 and 0.67.
     */
    public void toggleSplitPanes() {
        View master = findViewById(R.id.view_container_master);
        View detail = findViewById(R.id.view_container_detail);

        if (master == null || detail == null) return;

        LinearLayout.LayoutParams lpMaster = (LinearLayout.LayoutParams) master.getLayoutParams();
        LinearLayout.LayoutParams lpDetail = (LinearLayout.LayoutParams) detail.getLayoutParams();

        // Default layout split
        if (lpMaster.weight != 0) {
            lpMaster.weight = 0f;
            lpDetail.weight = 1f;
        } else {
            lpMaster.weight = 0.33f;
            lpDetail.weight = 0.67f;
        }

        master.setLayoutParams(lpMaster);
        detail.setLayoutParams(lpDetail);
    }

    public final CameraLauncher getSessionListener()
    {
        return sessionListener;
    }

    /**
     * Closes the right side drawer if it is open, otherwise opens it unless
     * {@code closeOnly} is set. No-op when there is no right drawer.
     */
    public final void toggleRightDrawer(boolean closeOnly)
    {
        if ( !hasRightDrawer() )
        {
            return;
        }

        if (rightDrawerToggle.isOpen())
        {
            rightDrawerToggle.close();
        }
        else if (!closeOnly)
        {
            rightDrawerToggle.open();
        }

    }

    public final VideoCaptureLauncher getSyncListener()
    {
        return syncListener;
    }


    /**
     * Created on first use. Tablet mode is read once from the isTablet resource and stays fixed
     * for this navigator. onKeyLongPress and onKeyUp read the navigator field directly, so they
     * depend on an earlier call here.
     */
    @Override
    public FragmentNavigator getNavigator()
    {
        if (navigator == null)
        {
            boolean tabletMode = getResources().getBoolean(R.bool.isTablet);

            navigator = new FragmentNavigator( this, R.id.view_container_master, R.id.view_container_detail, tabletMode);
        }

        return navigator;
    }

    public final CloudPickerLauncher getResultHandler()
    {
        return resultHandler;
    }

    /**
     * Handles an incoming intent that carries a shared file.
     *
     * @param intent The raw incoming intent.
     * @return {@code true} if the user is logged in;
     * {@code false} if the user is not logged in
     */
    @Override
    public boolean handleIntentCleared(Intent intent)
    {
        // No logged-in user means the share is not touched, and false is returned.
        if ( SessionManager.getCurrentUser() == null )
        {
            return false;
        }

        try
        {
            // Uses request code 30. If the permission is already granted, the upload dialog opens
            // right away. Otherwise onRequestPermissionsResult answers request 30 and resumes from
            // SessionManager.pendingIntent.
            if ( checkAndRequestPermissions( true, 30, R.string.disclosurePickFileUpload, false,
                Manifest.permission.READ_EXTERNAL_STORAGE ) )
            {
                handleFileUpload( intent );
            }
        }
        catch ( Exception ex )
        {
            // Failures are printed only, and true is still returned because a user is logged in.
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Created on first call; later calls return the same coordinator.
     */
    public BroadcastActions getSyncCoordinator()
    {
        if ( syncCoordinator == null )
        {
            syncCoordinator = new BroadcastActions( this );
        }

        return syncCoordinator;
    }

    /**
     * Empty here; loaded file actions cause no reaction in this activity.
     */
    @Override
    public void onDataLoaded( FileAction action )
    {

    }

    /**
     * Handles an incoming intent with shared text, forwarding it to the
     * {@link MailComposer}.
     *
     * @param intent    The raw incoming intent.
     * @param url The shared URL/text
     * @return {@code true} if the action was handled; {@code false} if the user
     * is not logged in or there is no text
     */
    @Override
    public boolean handleIntentWithAction( Intent intent, String url )
    {
        if ( SessionManager.getCurrentUser() == null )
        {
            return false;
        }

        if ( url != null )
        {
            // The shared text becomes a draft through XwMessage.createShareMessage. MailComposer
            // then opens it as an email with no preselected recipients.
            XwMessage draft = XwMessage.createShareMessage( getResources(), url );

            new MailComposer( this ).compose( this, 1,
                MessageType.EMAIL, draft, null, null, false );

            // Clearing the intent keeps the same share from being handled a second time.
            setIntent( null );
            return true;
        }

        return  false;
    }

    public final DocumentScanLauncher getScanLauncher()
    {
        return scanLauncher;
    }

    public final FileChooser getFileResultLauncher()
    {
        return fileResultLauncher;
    }

    /**
     * Dispatches an incoming deep link URI to the appropriate module.
     *
     * <ul>
     *   <li>{@code mailto:} – parses the address and opens the compose screen
     *       with the recipient pre-filled.</li>
     *   <li>{@code xworks://mailbox/...} – opens the mailbox, or the compose
     *       screen for {@code compose}.</li>
     *   <li>{@code xworks://cloud/...} – opens the cloud, or the document scan
     *       for {@code scan}.</li>
     *   <li>{@code xworks://tasks/...} – opens the tasks module.</li>
     * </ul>
     *
     * @param uri           The deep link URI.
     * @param requestSharedFile Unused.
     * @return {@code true} if the URI was recognised and the module was
     * launched; {@code false} otherwise.
     */
    @Override
    public boolean handleDeepLink( Uri uri, boolean requestSharedFile )
    {
        // The intent is cleared before any check, so even a link that is not recognized will not
        // be handled again.
        setIntent( null );

        final String scheme = uri == null ? null : uri.getScheme();

        if ( scheme == null )
        {
            return false;
        }

        if ( "mailto".equalsIgnoreCase( scheme ) )
        {
            String mailLink = uri.getEncodedSchemeSpecificPart();

            try
            {
                //noinspection deprecation
                final AddressValidator addressValidator = new AddressValidator( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        ( mailLink!= null ? URLDecoder.decode( mailLink, StandardCharsets.UTF_8 ) : "" ) :
                        ( mailLink!= null ? URLDecoder.decode( mailLink, "UTF-8" ) : "" ) );

                if ( addressValidator.isValid() )
                {
                    XwModule emailModule = new XwModule();
                    // Module -4 is the compose branch of openModule. That branch reads the
                    // recipient through args.getScope(), and here the address goes in as the third
                    // segment after "mailbox" and "compose".
                    emailModule.setModuleId( -4 );

                    String path = addressValidator.getAddress();

                    XwModuleArgs moduleArgs = XwModuleArgs.fromSegments( Arrays.asList( "mailbox", "compose", path ) );

                    openModule( emailModule, moduleArgs, null );

                    return true;
                }
            }
            catch ( Exception e )
            {
                // An invalid address or a decoding error falls through to return false.
                e.printStackTrace();
            }
        }
        else if ( "xworks".equalsIgnoreCase( scheme ) )
        {
            // The first path segment, not the host, selects the target. For example, the path
            // /cloud/scan gives ["cloud", "scan"], and the whole list is then parsed into module
            // arguments.
            List<String> pathSegments = uri.getPathSegments();

            String dataType = pathSegments != null && !pathSegments.isEmpty() ? pathSegments.get( 0 ) : "";

            if ( dataType.isEmpty() )
            {
                return false;
            }
            XwModuleArgs moduleArguments = XwModuleArgs.fromSegments( pathSegments );

            if ( dataType.equalsIgnoreCase( "mailbox" ) )
            {
                XwModule emailMail = new XwModule();

                // The value is compared ignoring case. "compose" maps to -4, the composer;
                // anything else maps to 1, which openModule opens as the message list.
                if ( moduleArguments.getModuleId().equalsIgnoreCase( "compose" ) )
                {
                    emailMail.setModuleId( -4 );
                } else {
                    emailMail.setModuleId( 1 );
                }

                openModule( emailMail, moduleArguments, null );

                return true;
            }
            else if ( dataType.equalsIgnoreCase( "cloud" ) )
            {
                XwModule cloudModule = new XwModule();

                // "scan" maps to -3, which starts startDocumentScan. Any other value maps to 6,
                // which openModule opens as the cloud fragment.
                if ( moduleArguments.getModuleId().equalsIgnoreCase( "scan" ) )
                {
                    cloudModule.setModuleId( -3 );
                } else {
                    cloudModule.setModuleId( 6 );
                }

                openModule( cloudModule, moduleArguments, null );

                return true;
            }
            else if (dataType.equalsIgnoreCase("tasks"))
            {
                XwModule taskModule = new XwModule();

                // Module 15 is routed by openModule to openTaskListFragment, with the parsed
                // arguments.
                taskModule.setModuleId( 15 );

                openModule( taskModule, moduleArguments, null );

                return true;
            }

        }

        // Reached by any other scheme, an unknown first segment or a mailto address that fails
        // validation.
        return false;
    }

    public NotificationSettingsFragment getSessionController()
    {
        if ( sessionController == null )
        {
            // attach runs only once, right after construction, so the controller is bound to this
            // activity a single time.
            sessionController = new NotificationSettingsFragment( this );

            sessionController.attach( this );
        }

        return sessionController;
    }

    public final void handleFileUpload( Intent intent )
    {
        IncomingFile incomingFile = IncomingFile.fromIntent( this, intent );

        // An unusable share gives a long error toast, and the intent is not stored.
        if ( ! incomingFile.isValid() )
        {
            Toast.makeText( this, R.string.lblActionError, Toast.LENGTH_LONG ).show();
            return;
        }

        // Keeps the share as the activity intent until one of the fileActionListener methods
        // clears it.
        setIntent( intent );

        UsageChoiceDialog FileUploadDialog = new UsageChoiceDialog( this, incomingFile );
        FileUploadDialog.setListener( fileActionListener );
        FileUploadDialog.show();
    }


    /**
     * Returns {@code true} if a left drawer toggle has been set up.
     */
    public final boolean hasLeftDrawer()
    {
        return ( leftDrawerToggle != null );
    }

    /**
     * Returns {@code true} if a right drawer toggle has been set up.
     */
    public final boolean hasRightDrawer()
    {
        return ( rightDrawerToggle != null );
    }

    /**
     * Handles the "Install update" button inside the "deprecated client"
     * snackbar by delegating to {@link AppUpdateInstaller}.
     *
     * @param view The button that was clicked (unused).
     */
    public final void onUpdateClicked(View view)
    {
        AppUpdateInstaller appUpdateInstaller = new AppUpdateInstaller( this );

        appUpdateInstaller.install(this);
    }

    /**
     * Shows the prepared update snackbar.
     */
    public final void showSnackbarAction()
    {
        // Shows the snackbar the shared field holds when the delayed post runs. showUndoSnackbar
        // writes to the same field.
        snackbar.show();
    }

    /**
     * Replaces the master content with the warning screen for the given
     * error code.
     *
     * @param errorCode The error code to show.
     */
    public final void showErrorScreen(String errorCode )
    {
        // The error code is passed as the first argument of openWebFragment, with no user name.
        openWebFragment( errorCode, null );
    }

    /**
     * Opens the start screen once the session is ready, or logs out
     * otherwise.
     * <p>
     * Without saved state the home screen is opened and the what's-new check
     * runs; with saved state the home module is re-opened. A pending intent is
     * handled afterwards.
     *
     * @param savedInstanceState Non-null if the activity is being recreated.
     * @param allowSkips {@code true} if the session is ready.
     */
    @Override
    public void handleLaunch( Bundle savedInstanceState, boolean allowSkips )
    {
        if ( allowSkips )
        {

            // The intent is read before the fragments change, and it is handled after the start
            // screen is in place.
            Intent intent =  getIntent();

            if ( savedInstanceState == null )
            {
                openHomeFragment( null );

                checkStartupState();
            }
            else
            {
                XwModule module = new XwModule();
                module.setModuleId( 0 );

                // Module 0 goes through openModule, which reuses the home fragment that survived
                // recreation if it can find it by tag.
                openModule( module, null, null );
            }

            if ( intent != null )
            {
                handleXworksIntent( intent );
            }

            // The session controller starts only after the start screen and any pending intent
            // have been handled.
            getSessionController().start( true );
            
            return;
        }

        // A weak reference hands over the current fragment without keeping it reachable once it is
        // removed.
        BaseDialogFragment fragment = getNavigator().getCurrentFragment();

        if ( fragment != null )
        {
            fragment.showMessage( getResources().getString( R.string.actionLogout ) );
        }

        getSessionController().logout( new WeakReference<>( fragment ), null, null );
    }

    public final void startAccountSelection(List accounts, String s)
    {
        // Opens the activity class given by getActivityClass for result 241, restricted to the app
        // package.
        Intent intent = new Intent( this, getActivityClass() );
        intent.setPackage(SessionManager.getAppPackageName());

        // An empty or null list is sent as null. A non-empty list must really be an ArrayList of
        // parcelables, or the cast throws. A null reason becomes an empty string.
        intent.putParcelableArrayListExtra( ".account_list", (accounts == null || (accounts.isEmpty()) ?  null : (ArrayList) accounts) );
        intent.putExtra(".display_reason", ( s != null ? s : "" ) );

        startActivityForResult(intent, 241);
    }

    @Override
    public void onAccountChanged( XwUser user, boolean athTokenChanged )
    {

        // A token change without a user is handled like a failed launch: the current fragment
        // shows the logout message and the controller logs out.
        if ( user == null && athTokenChanged )
        {
            // signed-out profile

            BaseDialogFragment fragment = getNavigator().getCurrentFragment();

            if ( fragment != null )
            {
                fragment.showMessage( getResources().getString( R.string.actionLogout ) );
            }

            getSessionController().logout( new WeakReference<>( fragment ), null, null );

            return;
        }
        else if ( athTokenChanged )
        {
            try
            {
                // A token change first checks the user's last-seen time; an AppRuntimeException ends the
                // change with a logout and closes the switch dialog, so features are started only
                // for a valid session.
                onTimeoutReached( user.getLastSeen() );
            }
            catch ( AppRuntimeException errorCode )
            {
                if ( changeAccountDialog != null )
                {
                    changeAccountDialog.dismiss();
                }

                logoutWithReason( errorCode.getMessage() );

                return;
            }

            // Async features start only after the last-seen check has passed.
            initAsyncFeatures();
        }

        // Any previous user that differs by equals marks a change. A null previous user leaves the
        // flag unchanged, so after onCreate it is still true.
        XwUser previousUser = SessionManager.getCurrentUser();

        if ( previousUser != null && !previousUser.equals(user ) )
        {
            accountChanged = true;
        }

        // has active fragments
        List<Fragment> activeFragments = getSupportFragmentManager().getFragments();

        if ( accountChanged )
        {
            if ( user != null )
            {
                // The user is stored first, and the flag is reset so the branch runs once per
                // change.
                SessionManager.setCurrentUser( user );
            }

            accountChanged = false;

            if ( athTokenChanged )
            {
                // On a token change, every BaseDialogFragment among them is told about the new
                // user, with the token flag set to true.
                if ( ! activeFragments.isEmpty() )
                {
                    SessionManager.setCurrentUser( user );

                    for (Fragment fragment : activeFragments)
                    {
                        if (fragment instanceof BaseDialogFragment)
                        {
                            BaseDialogFragment dialog = (BaseDialogFragment) fragment;

                            dialog.onUserSelected( user, true );
                        }
                    }
                }
            }

            // no module pending: open the start module stored in the user's preferences
            if ( user != null && user.getPreferences() != null && pendingModule == null )
            {
                // Preference entry 3 holds the module key, with an empty default, and it is looked
                // up for this user. Module 0 is skipped because the start screen already covers
                // it.
                String shortcutValue = user.getPreferences().getOrDefault( 3, "" );
                ModuleTable moduleTable = new ModuleTable();

                XwModule userModule = moduleTable.findModule( SessionManager.getWritableDatabase(), shortcutValue, user.getId() );
                if ( userModule != null && userModule.getId() != 0 )
                {
                    openModule( userModule, null, null );
                }
            }
        }
        else
        {
            // Same user, with the flag clear: each BaseDialogFragment receives the user along with
            // the real token flag, but only when fragments exist and the user is not null.
            if ( !activeFragments.isEmpty() && user != null )
            {
                SessionManager.setCurrentUser( user );

                for ( Fragment fragment : activeFragments )
                {
                    if ( fragment instanceof BaseDialogFragment )
                    {
                        ( (BaseDialogFragment) fragment ).onUserSelected( user, athTokenChanged );
                    }
                }

            }
        }

        if (athTokenChanged && !getSessionController().isReady())
        {
            // On a token change while the controller is not ready, the sync coordinator refreshes.
            // If the module grid is on top, hints are scheduled on the master container after 500
            // ms.
            getSyncCoordinator().refresh();

            if (getNavigator().getCurrentFragment() instanceof ModuleGridFragment)
            {
                getNavigator().scheduleHints( findViewById( R.id.view_container_master ), user, 500 );
            }
        }

        {
            XwModuleArgs xwModuleArgs = pendingArgs;

            // A module parked by resolveUserForModule opens now, under the switched account. It
            // needs both fields set, and both are cleared afterwards so it opens only once.
            if (xwModuleArgs != null)
            {

                XwModule xwModule     = pendingModule;

                if ( xwModule != null )
                {

                    openModule( xwModule, xwModuleArgs, null );

                    pendingArgs = null;
                    pendingModule = null;
                }

            }
        }

        if ( changeAccountDialog != null )
        {
            // The dialog is dismissed one second later on the main looper, after the screens above
            // have been opened.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed( this::dismissChangeDialog, 1000);
        }

    }

    /**
     * Called through the delayed post. It expects changeAccountDialog to be non-null.
     */
    public final void dismissChangeDialog() {
        changeAccountDialog.dismiss();
    }

    /**
     * Scans a document, then lets the user pick a cloud folder (starting at
     * the configured upload folder) and uploads the result as PDF.
     */
    public final void startDocumentScan()
    {
        // Uses request code 40 for the camera and storage permissions. When they are not yet
        // granted, onRequestPermissionsResult calls this method again after the first grant.
        if ( checkAndRequestPermissions( true, 40, R.string.disclosureScanDocument, false,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            getScanLauncher().launch(MainActivityBase.this, new ActivityResultCallback() {
                @Override
                public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult res) {

                    if (res.isSuccess())
                    {
                        // Reloads the current user, whose preferences supply the starting folder.
                        XwUser user = SessionManager.loadCurrentUser(true);

                        // A successful result must carry a ScanResult, since the cast throws
                        // otherwise. A missing file or user shows the error toast.
                        final File file = ((ScanResult) res.getData()).getFile();

                        if (user != null && file.exists()) {


                            // Preference entry 516 supplies the id of the folder where the picker
                            // starts. If it is absent, null is passed.
                            String folderId = (String) user.getPreferences().getOrDefault(516, null);

                            // The picker's chosen folder goes to uploadToFolder. The name chosen
                            // in the picker is not used there.
                            openFolderPicker(MainActivityBase.this, folderId, (folder, name) -> uploadToFolder(file, folder, name));
                        }
                        else
                        {
                            Toast.makeText( MainActivityBase.this, getString( R.string.lblActionErrorFile ), Toast.LENGTH_SHORT ).show();
                        }

                    }
                    else
                    {
                        Toast.makeText( MainActivityBase.this, getString( R.string.lblActionErrorFile ), Toast.LENGTH_SHORT ).show();
                    }
                }

                public final void uploadToFolder(File file, IXwFolder folder, String name)
                {
                    // Only cloud folders lead to an upload; any other folder type is ignored.
                    if (folder instanceof XwCloudFolder)
                    {
                        String cloudCloudItemId = folder.getIdString();
                        String defaultName = MailComposer.generateFileName();

                        // The folder is looked up again by its id string through FileActions. The
                        // file is uploaded with a generated name and the extension "pdf".
                        XwCloudFolder cloudFolder = new FileActions(MainActivityBase.this).findFolder(cloudCloudItemId);

                        RatingHelper.incrementUploadCount(MainActivityBase.this);

                        getSyncCoordinator().uploadToFolder(cloudFolder, file, defaultName, "pdf");
                    }
                }
            });
        }
    }

    @Override
    public void onAccountListReceived( List accounts, String reconnectReason )
    {
        // Either way the account picker starts through the main-looper handler. If whenReady takes
        // the callback, the navigator later posts the runnable itself. If whenReady returns false,
        // it is posted at once.
        Runnable r = () -> startAccountSelection(accounts, reconnectReason);

        Handler handler = new Handler(Looper.getMainLooper());

        if ( ! getNavigator().whenReady(o -> postToHandler(handler, r, o) ) )
        {
            handler.post( r );
        }
    }

    public void logoutWithReason( String errorCode )
    {
        BaseDialogFragment fragment = getNavigator().getCurrentFragment();

        if ( fragment != null )
        {
            fragment.showMessage( getResources().getString( R.string.actionLogout ) );
        }

        // Unlike the other logout paths, this one passes the current user and the reason to the
        // controller.
        XwUser currentUser = SessionManager.getCurrentUser();

        getSessionController().logout( new WeakReference<>( fragment ), currentUser, errorCode );
    }

    @Override
    public void onVersionChanged( int version )
    {
        super.onVersionChanged( version );

    }

    @Override
    public void onRefreshRequested()
    {
        // A refresh request restarts the session controller with the same argument handleLaunch
        // uses.
        getSessionController().start( true );
    }


    /**
     * A mail folder finished syncing: the home-screen mailbox widget shows the cached counts again.
     */
    public void onSyncFinished()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            // Only on Android 12 (S) and later; earlier versions send nothing. The broadcast goes
            // to this package, covers every id of the mailbox widget provider, and has
            // ARG_FETCH_REMOTE set to false.
            int[] ids = AppWidgetManager.getInstance( this ).getAppWidgetIds( new ComponentName( this, XwAppWidgetMailboxProvider.class ) );
            Intent updateIntent = new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
            updateIntent.setPackage( getPackageName() );
            updateIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, ids );
            updateIntent.putExtra( "ARG_FETCH_REMOTE", false );
            sendBroadcast( updateIntent );
        }
    }

    public void initAsyncFeatures()
    {
        // The startup task runs only on API 25 (N_MR1) and later.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 )
        {
            runBackgroundTask();
        }
    }

    @Override
    public void onOpened( int featureSupported )
    {
        super.onOpened( featureSupported );

    }

    /**
     * The task goes to the shared TaskExecutor. A new thread then waits on its Future so that
     * failures are printed, and each call creates its own waiting thread.
     */
    public final void runBackgroundTask()
    {
        StartupTask startupTask = new StartupTask( this );

        Future handle = TaskExecutor.getInstance().submit( startupTask );

        Runnable command = () -> waitForFuture(handle);

        Thread task = new Thread( command );
        task.start();
    }

    /**
     * Opens the supplied URL by firing an {@link Intent#ACTION_VIEW} intent.
     *
     * @param url The URL to open.
     */
    public void openUrlInBrowser( String url )
    {
        // Any failure, including a malformed address or a missing handler activity, is printed
        // only.
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));

            startActivity(intent);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

    }

    /**
     * Whenever a toolbar is given, both drawer toggles are rebuilt, replacing the earlier ones.
     * With a non-null toolbar, the fragment must not be null. The fragment decides whether each
     * drawer gets content and is enabled. The -1 and 1 arguments tell the two toggles apart.
     */
    public void setupDrawers( BaseDialogFragment fragment, Toolbar toolbar )
    {
        FragmentManager mng = getSupportFragmentManager();

        DrawerLayout drawerLayout = findViewById( R.id.drawer_layout );

        if ( toolbar != null )
        {
            try
            {
                // Fragments that allow back navigation fill the left drawer container first, then
                // get an enabled, synced toggle. The others are disabled only when reload is not
                // allowed; otherwise the new toggle keeps its default state.
                if ( fragment.allowsBackNavigation() )
                {
                    fragment.onFragmentShown( mng, R.id.left_drawer_layout_container );
                }

                leftDrawerToggle = new DrawerToggle( this, drawerLayout, toolbar, -1 );

                if ( fragment.allowsBackNavigation() )
                {
                    leftDrawerToggle.syncState();
                    leftDrawerToggle.enable();
                }
                else if ( ! fragment.isReloadAllowed() )
                {
                    leftDrawerToggle.disable();
                }
            }
            catch ( IllegalStateException e )
            {
                // If the exception comes before the assignment, the field keeps the previous
                // toggle.
                e.printStackTrace();
            }

        }
        else if ( leftDrawerToggle != null )
        {
            // Without a toolbar the old toggles are disabled, not removed, so hasLeftDrawer still
            // returns true.
            leftDrawerToggle.disable();
        }

        if ( toolbar != null )
        {
            try
            {
                // The right drawer follows allowsSwipeDismiss, and with it off the new toggle is
                // always disabled.
                if ( fragment.allowsSwipeDismiss() )
                {
                    fragment.showRootFragment( mng , R.id.right_drawer_layout_container );
                }

                rightDrawerToggle = new DrawerToggle( this, drawerLayout, null, 1 );
                if ( fragment.allowsSwipeDismiss() )
                {
                    rightDrawerToggle.syncState();
                    rightDrawerToggle.enable();
                }
                else
                {
                    rightDrawerToggle.disable();
                }
            }
            catch ( IllegalStateException e )
            {
                e.printStackTrace();
            }

        }
        else if ( rightDrawerToggle != null )
        {
            rightDrawerToggle.disable();
        }


    }

    @Override
    public void onErrorReceived( Intent retries, String errorCode )
    {
        // A null code is ignored, and so is any code that matches none of the branches below.
        if ( errorCode == null )
        {
            return;
        }

        BaseDialogFragment fragment = getNavigator().getCurrentFragment();

        // The update hint needs a current fragment with a view, which anchors the snackbar. If one
        // is already on screen, nothing else happens.
        if ( errorCode.equalsIgnoreCase( "E_DEPRECATED_CLIENT" ) && fragment != null && fragment.getView() != null )
        {

            if ( snackbar != null && snackbar.isShown() )
            {
                return;
            }

            ( snackbar = Snackbar.make( fragment.getView(),
                                                         R.string.appUpdateAvailable, 5000 ) ).setAction( R.string.appUpdateInstall,
                                                         this::onUpdateClicked );

            Handler handler = new Handler( Looper.getMainLooper() );
            handler.postDelayed(this::showSnackbarAction, 2500);

        }
        else if ( errorCode.equalsIgnoreCase( "E_OBSOLETE_CLIENT" ) )
        {
            RatingStore ratingStore = new RatingStore( this );

            // this.errorCode is the activity's recorded error, while the parameter of the same
            // name is the incoming code. Only the first error is acted on, and only when
            // RatingStore reports the version as supported. The warning screen replaces the master
            // 2.5 seconds later.
            if ( this.errorCode == null && ratingStore.isVersionSupported() )
            {
                setErrorCode( errorCode );

                Handler handler = new Handler(Looper.getMainLooper());

                handler.postDelayed(() -> showErrorScreen(errorCode), 2500);
            }

        }
        else if ( errorCode.equalsIgnoreCase( "E_EMPTY_TOKEN" ) || errorCode.equalsIgnoreCase( "E_INVALID_TOKEN" ) )
        {
            // Token and tariff errors and an explicit user logout all end in logoutWithReason with
            // the code as the reason.
            logoutWithReason( errorCode );

        }
        else if ( errorCode.equalsIgnoreCase( "E_INSUFFICIENT_TARIFF" ) )
        {
            logoutWithReason( errorCode );
        }
        else if ( errorCode.equalsIgnoreCase( "A_USER_LOGOUT" ) )
        {

            logoutWithReason( errorCode );
        }
        else if ( ( errorCode.equalsIgnoreCase( "E_NETWORK_ERROR" ) || errorCode.equalsIgnoreCase( "E_UNKNOWN" ) || errorCode.equalsIgnoreCase( "E_API_ERROR" ) ) && this.errorCode == null && ( fragment != null && fragment.isAdded() ) )
        {
            // Network, unknown and API errors show a dialog only when no error has been recorded
            // yet and the current fragment is added. The retries intent is passed on to the
            // dialog.
            setErrorCode( errorCode );
            fragment.showErrorDialog( retries, errorCode, getResources() );
        }

    }


    public void openHelpFragment( XwModule mail )
    {
        // Adds an AccountsFragment on top of the master container; the module argument is not
        // used.
        AccountsFragment helpFragment = AccountsFragment.newInstance( getNavigator().isTablet );

        String className = helpFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.add(R.id.view_container_master, helpFragment, AccountsFragment.class.getName());

        ft.addToBackStack(className);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    public void openBackupFragment(XwModuleArgs args, XwModule.Permissions permissions)
    {
        // Opens BackupFragment with the module's permissions only; the args are not passed on.
        BackupFragment backupFragment = BackupFragment.newInstance( getNavigator().isTablet, permissions );

        String fragmentClass = backupFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.view_container_master, backupFragment, backupFragment.getClass().getName());
        ft.addToBackStack(fragmentClass);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    public void openCalendarFragment(XwModuleArgs args, XwModule.Permissions permissions)
    {
        // Adds a CalendarFragment with the args and permissions on top of the master container.
        CalendarFragment calendarFragment = CalendarFragment.newInstance( getNavigator().isTablet, args, permissions );

        String fragmentClass = calendarFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.view_container_master, calendarFragment, calendarFragment.getClass().getName());
        ft.addToBackStack(fragmentClass);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    public void openMailFragment( XwModuleArgs args, XwModule.Permissions permissions )
    {
        // Opens the cloud fragment with the given args and permissions. On tablets a gallery
        // fragment fills the detail container in the same transaction, so one Back removes both.
        // Each of them is registered with the transfer receiver when it exists.
        CloudMasterFragment cloudFragment = CloudMasterFragment.newInstance(getNavigator().isTablet, args, permissions );

        if ( backStackHelper != null )
        {
            backStackHelper.addDelegate(cloudFragment);
        }

        String className = cloudFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, cloudFragment, cloudFragment.getClass().getName() );

        if ( getNavigator().isTablet )
        {
            CloudGalleryFragment gridFragment = CloudGalleryFragment.newInstanceForPermissions( getNavigator().isTablet, permissions );

            if ( backStackHelper != null )
            {
                backStackHelper.addDelegate(gridFragment);
            }

            ft.add(R.id.view_container_detail, gridFragment, gridFragment.getClass().getName() );
        }

        ft.addToBackStack( className );
        ft.setReorderingAllowed(true);
        // State loss is allowed, so a deep link that arrives after the state is saved does not
        // throw.
        ft.commitAllowingStateLoss();

    }

    public void openContactsFragment( XwModuleArgs args, XwModule.Permissions permissions )
    {
        // Adds the contact list, and on tablets a contact detail fragment, in a single
        // transaction.
        ContactListFragment contactsFragment = ContactListFragment.newInstance( getNavigator().isTablet, args, permissions );

        String className = contactsFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, contactsFragment, contactsFragment.getClass().getName() );

        if ( getNavigator().isTablet )
        {
            ContactDetailFragment gridFragment = ContactDetailFragment.newInstance( getNavigator().isTablet, permissions );
            ft.add( R.id.view_container_detail, gridFragment, gridFragment.getClass().getName() );
        }

        ft.addToBackStack( className );
        ft.setReorderingAllowed(true);
        ft.commit();
    }


    public final void openHomeFragment( XwModuleArgs entityId )
    {
        NotificationSubscriptionFragment gridFragment;

        // The static flag chooses the dashboard or the module grid, the same choice openModule
        // makes for its tag.
        if ( useAlternateMaster )
        {
            gridFragment = ModuleDashboardFragment.newInstance( getNavigator().isTablet );
        }
        else
        {
            gridFragment = ModuleGridFragment.newInstance( getNavigator().isTablet );
        }

        String fragmentClass = gridFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        // replace takes the home screen's place instead of adding on top. It is still recorded on
        // the back stack. The entityId argument is not used.
        transaction.replace( R.id.view_container_master, gridFragment, gridFragment.getClass().getName() );

        transaction.addToBackStack( fragmentClass );
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public final void openFileFragment( XwModuleArgs args, XwModule.Permissions permissions )
    {
        // Module 1 opens here: the message list goes in the master container and, on tablets, a
        // search detail fragment in the detail container.
        MessageListFragment messagesFragment = MessageListFragment.newInstance( getNavigator().isTablet, args, permissions );

        String className = messagesFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, messagesFragment, messagesFragment.getClass().getName() );

        if ( getNavigator().isTablet )
        {
            MessageDetailFragment gridFragment = MessageDetailFragment.createForSearch( getNavigator().isTablet, permissions );
            ft.add(R.id.view_container_detail, gridFragment, gridFragment.getClass().getName() );
        }

        ft.addToBackStack( className );
        ft.setReorderingAllowed(true);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // 241 is the request code used by startAccountSelection. When picking is
        // cancelled and no account is stored, the activity closes because no session can start.
        if ( requestCode == 241 )
        {
            if ( resultCode == RESULT_OK && data != null )
            {
                // A missing login time falls back to the current time; the same value is passed
                // for both time arguments of saveSession.
                long loginTime = data.getLongExtra( AuthActivity.KEY_TIMESTAMP, System.currentTimeMillis() );
                String accountName = data.getStringExtra( AuthActivity.KEY_USERNAME );
                String accountToken = data.getStringExtra( AuthActivity.KEY_TOKEN );
                String accountType = data.getStringExtra( AuthActivity.KEY_TOKEN_MASTER );

                // The same login time is stored twice, and then the launch runs as a fresh start:
                // home screen, startup check and session start.
                KeyChain.getInstance( this ).saveSession( accountName, accountToken, loginTime, accountType, loginTime );

                handleLaunch( null, true );
            }
            else if ( ! NotificationSettingsFragment.hasStoredAccount( this ) )
            {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Order of Back: an open drawer closes first, both if both are open. Then the activity
        // finishes at the root. Otherwise the current fragment decides.
        if ( leftDrawerToggle == null || ! leftDrawerToggle.isOpen() )
        {
            if ( rightDrawerToggle == null || ! rightDrawerToggle.isOpen() )
            {
                if ( getNavigator().isAtRoot() )
                {
                    finish();
                }
                else
                {
                    BaseDialogFragment current = getNavigator().getCurrentFragment();
                    BaseDialogFragment previous = getNavigator().getPreviousFragment();

                    // A fragment that returns false keeps the press for itself. A missing current
                    // fragment does nothing.
                    if ( current != null && current.onBackPressed() )
                    {
                        if ( previous != null )
                        {
                            // The previous fragment's toolbar is reapplied before the pop. The
                            // fragment on top after super.onBackPressed then refreshes its own
                            // toolbar.
                            previous.reapplyToolbarIfViewExists();
                        }

                        super.onBackPressed();

                        BaseDialogFragment shown = getNavigator().getCurrentFragment();

                        if ( shown != null )
                        {
                            shown.refreshToolbar();
                        }
                    }
                }

                return;
            }
        }

        if ( leftDrawerToggle != null && leftDrawerToggle.isOpen() )
        {
            leftDrawerToggle.close();
        }

        if ( rightDrawerToggle != null && rightDrawerToggle.isOpen() )
        {
            rightDrawerToggle.close();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The theme and layout are set before super.onCreate, so the layout already exists during
        // the base class's creation steps.
        setTheme( R.style.XwTheme );
        setContentView( R.layout.main_activity );

        super.onCreate( savedInstanceState );

        // Forces the first onAccountChanged after creation into the account-changed branch.
        accountChanged = true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Only the left and right Ctrl keys and H are tracked. Every other key goes to the default
        // handling.
        if ( keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT && keyCode != KeyEvent.KEYCODE_H )
        {
            return super.onKeyDown( keyCode, event );
        }

        // track the key so a long press is reported
        event.startTracking();

        // Tracking plus returning true is what Android needs before it delivers onKeyLongPress for
        // this key.
        return true;
    }

    @Override
    public boolean onKeyLongPress( int keyCode, KeyEvent event )
    {
        // Reads the navigator field directly, so getNavigator must already have run.
        BaseDialogFragment fragment = navigator.getCurrentFragment();

        if ( fragment != null )
        {
            try
            {
                return fragment.handleKeyShortcut( keyCode, event );
            }
            catch ( UnsupportedOperationException e )
            {
                // A fragment that throws UnsupportedOperationException does not handle shortcuts,
                // so default handling applies.
                return super.onKeyLongPress( keyCode, event );
            }
        }

        return super.onKeyLongPress( keyCode, event );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // With no user the id is 0, which turns all Ctrl shortcuts off.
        long userId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        // Ctrl shortcuts for switching between modules
        if ( event.isCtrlPressed() && userId > 0L )
        {
            ModuleTable moduleTable = new ModuleTable();

            // Ctrl+Left behaves exactly like Back.
            if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
            {
                onBackPressed();
                return true;
            }

            switch ( keyCode )
            {
                // Ctrl+0 opens the home screen, and Ctrl+7 opens module -1, the settings fragment.
                // Ctrl+1 to Ctrl+6 look up this user's modules by the key strings "1", "6", "2",
                // "4", "15" and "3". A missing module returns false without reaching the fragment.
                case KeyEvent.KEYCODE_0:
                {
                    XwModule module = new XwModule();
                    module.setModuleId( 0 );

                    openModule( module, null, null );
                    return true;
                }
                case KeyEvent.KEYCODE_1:
                {
                    XwModule module = moduleTable.findModule( SessionManager.getWritableDatabase(), String.valueOf( 1 ), userId );
                    if ( module != null )
                    {
                        openModule( module, null, null );
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_2:
                {
                    XwModule module = moduleTable.findModule( SessionManager.getWritableDatabase(), String.valueOf( 6 ), userId );
                    if ( module != null )
                    {
                        openModule( module, null, null );
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_3:
                {
                    XwModule module = moduleTable.findModule( SessionManager.getWritableDatabase(), String.valueOf( 2 ), userId );
                    if ( module != null )
                    {
                        openModule( module, null, null );
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_4:
                {
                    XwModule module = moduleTable.findModule( SessionManager.getWritableDatabase(), String.valueOf( 4 ), userId );
                    if ( module != null )
                    {
                        openModule( module, null, null );
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_5:
                {
                    XwModule module = moduleTable.findModule( SessionManager.getWritableDatabase(), String.valueOf( 15 ), userId );
                    if ( module != null )
                    {
                        openModule( module, null, null );
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_6:
                {
                    XwModule module = moduleTable.findModule( SessionManager.getWritableDatabase(), String.valueOf( 3 ), userId );
                    if ( module != null )
                    {
                        openModule( module, null, null );
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_7:
                {
                    XwModule module = new XwModule();
                    module.setModuleId( -1 );

                    openModule( module, null, null );
                    return true;
                }
                default:
                    break;
            }
        }

        // Keys not used above go to the current fragment, with the same fallback on
        // UnsupportedOperationException.
        BaseDialogFragment fragment = navigator.getCurrentFragment();

        if ( fragment != null )
        {
            try
            {
                return fragment.handleKeyUnsupported( keyCode, event );
            }
            catch ( UnsupportedOperationException e )
            {
                return super.onKeyUp( keyCode, event );
            }
        }

        return super.onKeyUp( keyCode, event );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example after registration failed in onResume. The finally block
            // still unregisters the transfer receiver in that case.
            unregisterReceiver( closeDialogReceiver );
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( backStackHelper != null )
            {
                backStackHelper.unregister( this );
            }
        }
    }

    @Override
    public void onProvideKeyboardShortcuts( List data, Menu menu, int deviceId )
    {
        super.onProvideKeyboardShortcuts( data, menu, deviceId );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Request 30 comes from the shared-file upload and resumes the upload held in
        // SessionManager.pendingIntent; request 40 restarts the document scan. Only the first grant
        // result is checked, and 0 means granted.
        if ( requestCode != 30 )
        {
            if ( requestCode == 40 && grantResults.length > 0 && grantResults[0] == 0 )
            {
                startDocumentScan();
            }
        }
        else
        {
            // The share held in SessionManager.pendingIntent resumes only if it still exists and
            // the first grant succeeded.
            Intent pendingIntent = SessionManager.pendingIntent;

            if ( pendingIntent != null && grantResults.length > 0 && grantResults[0] == 0 )
            {
                handleFileUpload( pendingIntent );
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Not exported, so only system broadcasts reach it. A failed registration is printed,
            // and onPause then catches the failed unregistration.
            ContextCompat.registerReceiver( this, closeDialogReceiver, new IntentFilter( Intent.ACTION_CLOSE_SYSTEM_DIALOGS ), ContextCompat.RECEIVER_NOT_EXPORTED );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // The receiver is created once and reused. It gets fragmentCallbacks as a delegate and is
        // registered again on each resume.
        if ( backStackHelper == null )
        {
            backStackHelper = new CloudTransferReceiver( this );
        }

        backStackHelper.addDelegate( fragmentCallbacks );
        backStackHelper.register( this );

        getSyncCoordinator().bind( this, fileActionListener, backStackHelper );

        // While the overlay is shown, the toolbar refresh and the biometric check are skipped; the
        // overlay is hidden in onStart or on focus.
        if ( overlayVisible )
        {
            return;
        }

        FragmentNavigator fragmentNavigator = getNavigator();
        BaseDialogFragment fragment = fragmentNavigator == null ? null : fragmentNavigator.getCurrentFragment();

        if ( fragment != null && fragment.isAdded() )
        {
            fragment.refreshToolbar();

            Intent intent = getIntent();

            // A true result means the prompt started. The overlay then covers the content until
            // biometricCallback hides it.
            if ( new BiometricPrefs( this ).authenticateIfAllowed( this, intent, biometricCallback ) )
            {
                showOverlay();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Each start removes the overlay left from the last pause.
        hideOverlay();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        // When the activity is not flagged visible and is not the checked brand, gaining focus
        // hides the overlay only if it is showing. Otherwise any gain of focus hides it.
        if ( ! isActivityVisible && ! SessionManager.isBrand( "vodafone" ) )
        {
            if ( overlayVisible && hasFocus )
            {
                hideOverlay();
            }
        }
        else if ( hasFocus )
        {
            hideOverlay();
        }

        super.onWindowFocusChanged( hasFocus );
    }

    public void openSearchFragment( XwModule search )
    {
        // Module -7 opens here: a ProfileFragment for the current user is added on top of the
        // master. The module argument is not used.
        ProfileFragment profileEditFragment = ProfileFragment.newInstance( getNavigator().isTablet, SessionManager.getCurrentUser() );

        String fragmentClass = profileEditFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.view_container_master, profileEditFragment, profileEditFragment.getClass().getName());
        ft.addToBackStack(fragmentClass);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    public void openDetailModule(XwModuleArgs args, XwModule module)
    {
        // Used for module ids 20, 18 and 14. The news grid gets the module's id, key and
        // permissions.
        NewsGridFragment newsGridFragment = NewsGridFragment.newInstance( getNavigator().isTablet, module.getId(), module.getKey(), module.getPermissions() );

        String className = newsGridFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, newsGridFragment, newsGridFragment.getClass().getName() );

        ft.addToBackStack( className );
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    public void openTeamFragment(XwModuleArgs args, XwModule.Permissions permissions)
    {
        // Module 3 opens the note list, and on tablets a note detail fragment in the same
        // transaction.
        NoteListFragment noteListFragment = NoteListFragment.newInstance( getNavigator().isTablet, args, permissions );

        String className = noteListFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, noteListFragment, noteListFragment.getClass().getName() );

        if ( getNavigator().isTablet )
        {
            NoteDetailFragment detailFragment = NoteDetailFragment.newInstanceWithPermissions( getNavigator().isTablet, permissions );
            ft.add( R.id.view_container_detail, detailFragment, detailFragment.getClass().getName() );
        }

        ft.addToBackStack( className );
        ft.setReorderingAllowed( true );
        ft.commit();
    }

    public final void showFolderSelectDialog(String parentId, FolderSelectDialog.Listener callback)
    {
        // The picker starts at parentId, with 6L as its third argument. This activity is set as
        // its owner before it is shown.
        FolderSelectDialog dialog = new FolderSelectDialog( MainActivityBase.this, getResources().getString( R.string.STR_FolderSelect ), 6L, parentId );
        dialog.setListener( callback );

        dialog.attachTo( dialog, null );
        dialog.setOwnerActivity( MainActivityBase.this );
        dialog.show();
    }

    public final void openSyncFragment(XwModuleArgs entityId)
    {
        // Module -1 opens settings with the given args. State loss is allowed on commit.
        SettingsFragment settingsFragment = SettingsFragment.newInstance( getNavigator().isTablet, entityId );

        String fragmentClass = settingsFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.view_container_master, settingsFragment, settingsFragment.getClass().getName());
        ft.addToBackStack(fragmentClass);
        ft.setReorderingAllowed(true);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void openModule(XwModule module, XwModuleArgs args, View sharedView)
    {
        // The tag depends on useAlternateMaster, matching the fragment openHomeFragment adds.
        String tag = useAlternateMaster ? ModuleDashboardFragment.class.getName() : ModuleGridFragment.class.getName();

        try
        {

            if ( module.getId() == 0 )
            {
                // The home module passes resumeFragment, so the ready fragment refreshes its
                // toolbar. Other modules pass null. Failures are printed and the dispatch
                // continues.
                getNavigator().whenReady( MainActivityBase::resumeFragment );
            }
            else
            {
                getNavigator().whenReady( null );

            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        XwUser user = SessionManager.getCurrentUser();

        // No user means nothing opens.
        if (user == null)
        {
            return;
        }

        XwUser moduleUser = resolveUserForModule( user, module, args );

        if (moduleUser != null)
        {
            // The cast selects the IXwAccount overload, which starts the account-switch dialog.
            // The module parked by resolveUserForModule opens once the XwUser overload runs.
            onAccountChanged( (IXwAccount) moduleUser, false );

            return;
        }

        if ( module.getId() == 0 )
        {
            // The existing home fragment is reused by tag, and only a missing one leads to a new
            // replace.
            BaseDialogFragment existingFragment = getNavigator().findFragment( tag );

            if ( existingFragment != null )
            {
                existingFragment.reapplyToolbarIfViewExists();
            }
            else
            {
                openHomeFragment( null );
            }
        }
        else if ( module.getId() == -1 )
        {
            openSyncFragment( args );
        }
        else if ( module.getId() == 1 )
        {
            openFileFragment( args, module.getPermissions() );
        }
        else if ( module.getId() == -4 )
        {
            // The scope is the address and the folder id is the display name. Null args or a null
            // scope open an empty composer. A mailto deep link arrives here with its decoded
            // address.
            String address = args == null ? null : args.getScope();
            String displayName = args == null ? null : args.getFolderId();

            MailComposer mailComposer = new MailComposer( this );

            if ( address == null )
            {
                mailComposer.compose( this, 1, MessageType.EMAIL, null, null );
            }
            else
            {
                XwRecipient recipient = new XwRecipient();
                recipient.setAddress(address);

                if (displayName != null)
                {
                    recipient.setDisplayName(displayName);
                }

                ArrayList<XwRecipient> preselected = new ArrayList<>( Collections.singletonList( recipient ) );

                mailComposer.compose( this, 1, MessageType.EMAIL, null, preselected );
            }

        }
        else if ( module.getId() == 2 )
        {
            openContactsFragment( args, module.getPermissions() );
        }
        else if ( module.getId() == 6 )
        {
            openMailFragment( args, module.getPermissions() );
        }
        else if ( module.getId() == -3 )
        {
            startDocumentScan();
        }
        else if ( module.getId() == 7 )
        {
            openExternalModule( args, module );
        }
        else if ( module.getId() == 3 )
        {
            openTeamFragment( args, module.getPermissions() );
        }
        else if ( module.getId() == 4 )
        {
            openCalendarFragment( args, module.getPermissions() );
        }
        else if ( module.getId() == 15 )
        {
            openTaskListFragment( args, module.getPermissions() );
        }
        else if ( module.getId() == 20 || module.getId() == 18 || module.getId() == 14 )
        {
            openDetailModule( args, module );
        }
        else if ( module.getId() == 13 )
        {
            openWorkFragment( args, module );
        }
        else if ( module.getId() == 101 )
        {
            openBackupFragment( args, module.getPermissions() );

        }
        else if ( module.getId() == -6 )
        {
            openHelpFragment( module );

        }
        else if ( module.getId() == -7 )
        {
            openSearchFragment( module );
        }
        else if ( module.getId() == 102 )
        {
            // Any id not listed in this chain does nothing.
            openPermissionFragment( args, module.getPermissions() );
        }
    }

    public void openTaskListFragment( XwModuleArgs entityId, XwModule.Permissions permissions )
    {
        // Module 15 opens the task list, and on tablets a task detail fragment in the same
        // transaction.
        TaskListFragment taskListFragment = TaskListFragment.newInstance( getNavigator().isTablet, entityId, permissions );

        String className = taskListFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, taskListFragment, taskListFragment.getClass().getName() );

        if ( getNavigator().isTablet )
        {
            TaskDetailFragment gridFragment = TaskDetailFragment.newModuleInstance( getNavigator().isTablet, permissions );

            ft.add( R.id.view_container_detail, gridFragment, gridFragment.getClass().getName() );

        }

        ft.addToBackStack( className );
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    /**
     * Runs {@code data} and, unless {@code immediate} is set or there is no
     * anchor view, shows a snackbar with an undo action that posts
     * {@code undo} to the main thread.
     *
     * @param view      The view used to anchor the snackbar.
     * @param message   The message string resource.
     * @param data      Posted to the main thread right away.
     * @param undo      Posted to the main thread when the user taps "Undo".
     * @param immediate {@code true} to skip the undo snackbar.
     */
    public final void showUndoSnackbar( View view, int message, Runnable data, Runnable undo, boolean immediate )
    {

        Handler handler = new Handler( Looper.getMainLooper() );

        if ( ! immediate && view != null )
        {
            // data is posted before the snackbar, so it runs whether or not undo is tapped; undo
            // posts a separate runnable. A snackbar already on screen is dismissed and replaced,
            // and the new one lasts 3000 ms.
            handler.post(data);

            if ( snackbar != null && snackbar.isShown() )
            {
                snackbar.dismiss();
            }

            snackbar = Snackbar.make( view, message, 3000 );
            snackbar.setAnimationMode( Snackbar.ANIMATION_MODE_SLIDE );

            snackbar.setAction( R.string.actionUndo, v -> postToHandlerFromView( handler, undo, v ) );

            snackbar.addCallback(new Snackbar.Callback()
            {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event)
                {
                    super.onDismissed(transientBottomBar, event);
                }
            });

            snackbar.show();

        }
        else
        {
            handler.post(data);
        }
    }


    public void openWebFragment( String url, String username )
    {
        // replace, with no transition, puts the warning screen in the master container. It stays
        // on the back stack under its class name.
        WarningFragment webFragment = WarningFragment.newInstance(url, username);

        String className = webFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace( R.id.view_container_master, webFragment, WarningFragment.class.getName() );
        transaction.addToBackStack(className);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public void openWorkFragment(XwModuleArgs entityId, XwModule module)
    {
        // Module 13 opens the weather fragment with the module's id, key and permissions.
        WeatherFragment workFragment = WeatherFragment.newInstance( getNavigator().isTablet, module.getId(), module.getKey(), module.getPermissions() );

        String className = workFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        ft.add( R.id.view_container_master, workFragment, workFragment.getClass().getName() );

        ft.addToBackStack( className );
        ft.setReorderingAllowed(true);

        ft.commit();
    }

    @Override
    public void onAccountChanged(IXwAccount account, boolean missingPermission)
    {
        // A missing permission opens the profile (module -7) unless the account is a team room.
        // The method returns in both cases.
        if ( missingPermission )
        {
            if (!( account instanceof XwTeamRoom ) )
            {
                XwModule contactsModule = new XwModule();
                contactsModule.setModuleId( -7 );

                openModule( contactsModule, null, null );
            }

            return;
        }

        // An account with id -3 opens the accounts screen (module -6) instead of switching.
        if (account.getId() == -3)
        {
            XwModule xworksModule = new XwModule();
            xworksModule.setModuleId( -6 );

            openModule( xworksModule, null, null);

            return;
        }

        // If the controller refuses the switch, nothing is shown. Otherwise the progress dialog
        // names the target email before switchAccount runs, and onAccountChanged(XwUser, boolean)
        // dismisses it later.
        if ( getSessionController().canSwitchAccount() )
        {
            changeAccountDialog = new ConfirmProgressDialog( MainActivityBase.this, getResources().getString( R.string.lblActionChangeAccount ), null, getResources().getString( R.string.lblOk ), null );
            changeAccountDialog.setListener( MainActivityBase::ignoreResult );

            changeAccountDialog.attachTo( changeAccountDialog, null );
            changeAccountDialog.showIndeterminate( changeAccountDialog );

            changeAccountDialog.setMessage( changeAccountDialog, String.format( getResources().getString( R.string.lblActionChangeAccountF ), account.getEmail() ) );
            changeAccountDialog.setOwnerActivity( this );
            changeAccountDialog.show();

            getSessionController().switchAccount(account);
        }
    }

    public void openPagerFragment(int appVersion, int versionOffset)
    {
        WhatsNewFragment whatsNewFragment = WhatsNewFragment.newInstance(appVersion, versionOffset);

        String className = whatsNewFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The what's-new pager replaces the master content and gets the two version numbers from
        // checkStartupState.
        transaction.replace(R.id.view_container_master, whatsNewFragment, whatsNewFragment.getClass().getName());

        transaction.addToBackStack(className);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }
}
