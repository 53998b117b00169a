/*
 * Builds the app's main settings list and reacts to taps, toggles and the context menu on its
 * rows. bindItems assembles a flat list of preference items whose numeric ids are later matched in
 * onItemAction to pick the screen or action for each tap. Section headers use negative ids and are
 * never dispatched. Sub-screens are pushed onto the parent FragmentManager's back stack. The
 * start-module choice is split between onItemContextMenu, which fills a menu from the module
 * table, and onContextItemSelected, which reloads that table to map the chosen index back to a
 * module.
 */
package app.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.compose2.RecipientResolver;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import app.passwordreset.BiometricPrefs;
import app.passwordreset.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import app.ui2.BaseDialogFragment;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.auth2.BaseActivity;

import app.mail.MailComposer;
import app.ui.LegalPage;
import app.db.message.MessageType;
import app.core.RatingStore;

/**
 * Einstellungsansicht.
 *
 * Der Einstieg erfolgt ueber {@link SettingsFragment#newInstance(boolean, XwModuleArgs)}.
 */
public class SettingsFragment extends BaseSettingsFragment {

    /**
     * Creates the fragment with its arguments in a Bundle so they survive recreation. The tablet
     * flag goes under BaseDialogFragment.ARG_IS_TABLET and the module args under
     * BaseSettingsFragment.ARGS_KEY.
     */
    public static SettingsFragment newInstance(boolean isTablet, XwModuleArgs args){

        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        fragmentArguments.putParcelable(BaseSettingsFragment.ARGS_KEY, args);
        settingsFragment.setArguments(fragmentArguments);

        return settingsFragment;
    }

    @Override
    public void onItemContextMenu(View view, XwPreferenceItem item, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {

        // Uses the session's current user rather than the bound user, so it assumes a user is
        // logged in when the menu opens.
        final XwUserPreferenceSet preferences = SessionManager.getCurrentUser().getPreferences();
        // 3 = Startmodul
        if ((int) item.getId() == 3) {
            // Each module becomes a menu entry in group 3 with its list index as the item id.
            // onContextItemSelected relies on that index to find the module again. An empty module
            // list yields an empty menu.
            final List<XwModule> modules = new ModuleTable().getAllModules(context, SessionManager.getWritableDatabase(), preferences.getAccountId());
            for (int i = 0; i < modules.size(); i++) {
                menu.add(3, i, 0, modules.get(i).getName());
            }
        }
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.lblSettings);
    }

    @Override
    public void onItemToggle(View view, XwPreferenceItem item, int position, boolean checked) {

        final XwUserPreferenceSet preferences = SessionManager.getCurrentUser().getPreferences();
        // Only id 1 is handled. The checked state is stored as the string "1" or "0" under
        // preference key 1, with 0 passed as the third argument. Any other id is ignored.
        switch((int) item.getId()){
            case 1:
                preferences.setPreference(1, checked ? "1" : "0", 0);
                break;
        }
    }

    @Override
    public void bindItems(XwUser user) {

        // Rebuilds the whole list on every call. Items appear in the order they are added, and
        // each item's position value selects its row layout, as the comment below describes.
        final Resources res = context.getResources();
        final XwUserPreferenceSet preferences = user.getPreferences();
        final ModuleTable moduleTable = new ModuleTable();

        final List<XwPreferenceItem> settings = new ArrayList<>();

        // Built before the security section because the device check also decides whether the
        // stored biometric setting is reset.
        final BiometricPrefs biometricPrefs = new BiometricPrefs(context);

        // View-Typen: 1 = Abschnittstitel, 2 = Eintrag mit Beschreibung, 3 = einfacher Eintrag
        final XwPreferenceItem notificationTitle = new XwPreferenceItem(-1L, user.getId(), null);
        notificationTitle.setPosition(1);
        notificationTitle.setTitle(res.getString(R.string.lblNotificationSettings));
        settings.add(notificationTitle);

        // The subtitle lists the modules that have notifications. buildNotificationSummary also
        // returns fixed labels for the single-module and empty cases.
        final XwPreferenceItem notificationEntry = new XwPreferenceItem(256L, user.getId(), null);
        notificationEntry.setPosition(2);
        notificationEntry.setTitle(res.getString(R.string.lblNotificationSettingsPush));
        notificationEntry.setSubtitle(buildNotificationSummary(user, res));
        settings.add(notificationEntry);

        // The security section appears only while the device reports a secure lock.
        if (biometricPrefs.isDeviceSecure()) {
            final XwPreferenceItem securityTitle = new XwPreferenceItem(-2L, user.getId(), null);
            securityTitle.setPosition(1);
            securityTitle.setTitle(res.getString(R.string.lblSecuritySettings));
            settings.add(securityTitle);

            final XwPreferenceItem securityEntry = new XwPreferenceItem(16L, user.getId(), null);
            securityEntry.setPosition(2);
            securityEntry.setTitle(res.getString(R.string.lblSecuritySettingBiometricUnlock));
            securityEntry.setSubtitle(getBiometricSummary(preferences, res));
            settings.add(securityEntry);
        } else {
            // Turns biometric unlock off whenever the device is not secure, so the stored setting
            // cannot stay enabled while its row is hidden. This write happens on every bind.
            biometricPrefs.setBiometricEnabled(false);
        }

        final XwPreferenceItem moduleTitle = new XwPreferenceItem(-3L, user.getId(), null);
        moduleTitle.setPosition(1);
        moduleTitle.setTitle(res.getString(R.string.lblModuleSettings));
        settings.add(moduleTitle);

        final XwPreferenceItem mailboxEntry = new XwPreferenceItem(1024L, user.getId(), null);
        mailboxEntry.setPosition(2);
        mailboxEntry.setTitle(res.getString(R.string.lblModuleMailbox));
        mailboxEntry.setSubtitle(res.getString(R.string.lblMailboxSettingsDescription));
        settings.add(mailboxEntry);

        // The cloud row is only added when isMatch accepts the string "6". onItemAction id 512 is
        // otherwise unreachable.
        if (user.isMatch(String.valueOf(6))) {
            final XwPreferenceItem cloudEntry = new XwPreferenceItem(512L, user.getId(), null);
            cloudEntry.setPosition(2);
            cloudEntry.setTitle(res.getString(R.string.lblModuleCloud));
            cloudEntry.setSubtitle(res.getString(R.string.lblCloudSettingsDescription));
            settings.add(cloudEntry);
        }

        final XwPreferenceItem generalTitle = new XwPreferenceItem(-7L, user.getId(), null);
        generalTitle.setPosition(1);
        generalTitle.setTitle(res.getString(R.string.lblGeneralSettings));
        settings.add(generalTitle);

        final XwPreferenceItem versionEntry = new XwPreferenceItem(0L, user.getId(), null);
        versionEntry.setPosition(2);
        versionEntry.setTitle(res.getString(R.string.STR_SettingVersion));
        versionEntry.setSubtitle("6.2.2.9");
        settings.add(versionEntry);

        // The stored value of preference 3 is attached to the item. The subtitle is resolved
        // separately from the module table, with the home-screen label as the lookup default.
        final XwPreferenceItem moduleDefaultEntry = new XwPreferenceItem(3L, user.getId(), preferences.getPreference(3));
        moduleDefaultEntry.setPosition(2);
        moduleDefaultEntry.setTitle(res.getString(R.string.lblSettingsInitialModule));
        final XwModule defaultModule = moduleTable.findModule(SessionManager.getWritableDatabase(), preferences.getOrDefault(3, res.getString(R.string.STR_HomescreenName)), preferences.getAccountId());
        // Falls back to the home-screen label when no module matches the stored key. This covers a
        // key that no longer exists for this account.
        moduleDefaultEntry.setSubtitle(defaultModule == null ? res.getString(R.string.STR_HomescreenName) : defaultModule.getName());
        settings.add(moduleDefaultEntry);

        // The rows from here to the licenses row use position 3, the simple row type without a
        // subtitle.
        final XwPreferenceItem systemEntry = new XwPreferenceItem(26L, user.getId(), null);
        systemEntry.setPosition(3);
        systemEntry.setTitle(res.getString(R.string.lblSettingsSystem));
        settings.add(systemEntry);

        final XwPreferenceItem cacheEntry = new XwPreferenceItem(23L, user.getId(), null);
        cacheEntry.setPosition(3);
        cacheEntry.setTitle(res.getString(R.string.lblSettingsClearCache));
        settings.add(cacheEntry);

        final XwPreferenceItem shareEntry = new XwPreferenceItem(32L, user.getId(), null);
        shareEntry.setPosition(3);
        shareEntry.setTitle(res.getString(R.string.lblSettingsShareApp));
        settings.add(shareEntry);

        final XwPreferenceItem contactEntry = new XwPreferenceItem(18L, user.getId(), null);
        contactEntry.setPosition(3);
        contactEntry.setTitle(res.getString(R.string.STR_SettingContact));
        settings.add(contactEntry);

        final XwPreferenceItem eulaEntry = new XwPreferenceItem(21L, user.getId(), null);
        eulaEntry.setPosition(3);
        eulaEntry.setTitle(res.getString(R.string.lblSettingsEula));
        settings.add(eulaEntry);

        final XwPreferenceItem privacyEntry = new XwPreferenceItem(20L, user.getId(), null);
        privacyEntry.setPosition(3);
        privacyEntry.setTitle(res.getString(R.string.lblSettingsPrivacy));
        settings.add(privacyEntry);

        final XwPreferenceItem imprintEntry = new XwPreferenceItem(19L, user.getId(), null);
        imprintEntry.setPosition(3);
        imprintEntry.setTitle(res.getString(R.string.lblSettingsImprint));
        settings.add(imprintEntry);

        final XwPreferenceItem licensesEntry = new XwPreferenceItem(22L, user.getId(), null);
        licensesEntry.setPosition(3);
        licensesEntry.setTitle(res.getString(R.string.lblSettingsLicenses));
        settings.add(licensesEntry);

        // The developer row is added only when isSupported() returns false.
        if (!isSupported()) {
            final XwPreferenceItem developerEntry = new XwPreferenceItem(2560L, user.getId(), null);
            developerEntry.setPosition(3);
            developerEntry.setTitle(res.getString(R.string.lblDeveloperSettings));
            settings.add(developerEntry);
        }

        // getResources().getIdentifier returns 0 when the string is absent. The account section
        // and its delete row therefore appear only in builds that define urlDeleteAccount.
        if (getDeleteAccountUrlId(res) > 0) {
            final XwPreferenceItem accountTitle = new XwPreferenceItem(-8L, user.getId(), null);
            accountTitle.setPosition(1);
            accountTitle.setTitle(res.getString(R.string.lblAccountSettings));
            settings.add(accountTitle);

            final XwPreferenceItem deleteEntry = new XwPreferenceItem(24L, user.getId(), null);
            deleteEntry.setPosition(3);
            deleteEntry.setTitle(res.getString(R.string.lblDeleteAccount));
            settings.add(deleteEntry);
        }

        final XwPreferenceItem userTitle = new XwPreferenceItem(-9L, user.getId(), null);
        userTitle.setPosition(1);
        userTitle.setTitle(res.getString(R.string.lblUserSettings));
        settings.add(userTitle);

        final XwPreferenceItem logoutEntry = new XwPreferenceItem(25L, user.getId(), null);
        logoutEntry.setPosition(3);
        logoutEntry.setTitle(res.getString(R.string.actionLogout));
        settings.add(logoutEntry);


        // Passes false as the third argument. The new list replaces the adapter's items through
        // the shared recyclerView.
        adapter.updateItemsWithScroll(settings, recyclerView, false);
    }

    /*
     * Einzelne Handler
     */

    @Override
    public void onItemAction(View view, XwPreferenceItem item, int position) {

        // Dispatches on the ids assigned in bindItems. Negative header ids and unknown ids fall
        // through and do nothing.
        switch ((int) item.getId()){
            case 0:
                showVersionInfo();
                break;
            case 3:
                // API 24 and later accept an anchor point. The menu is placed at 10% of the row's
                // width past its left edge and at its pivot Y, so a 400 px wide row with left 0
                // gives x = 40. Older versions use the default placement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.showContextMenu(view.getLeft() + (view.getWidth() * 0.10f), view.getPivotY());
                } else {
                    view.showContextMenu();
                }
                break;
            case 26:
                // Opens the device's system settings screen, not an in-app screen.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
            case 23:
                clearCache();
                break;
            case 32:
                shareApp();
                break;
            case 18:
                sendContactEmail();
                break;
            case 16:
                openSecuritySettings();
                break;
            case 256:
                openPushSettings();
                break;
            case 1024:
                openMailboxSettings();
                break;
            case 512:
                openCloudSettings();
                break;
            case 21:
                pushScreen(LegalPage.EULA);
                break;
            case 20:
                pushScreen(LegalPage.PRIVACY);
                break;
            case 19:
                pushScreen(LegalPage.IMPRINT);
                break;
            case 22:
                pushScreen(LegalPage.OPEN_SOURCE);
                break;
            case 2560:
                openDeveloperSettings();
                break;
            case 24:

                // The resource id is looked up again at tap time. The row only exists when that id
                // was positive during bindItems.
                final Resources res = context.getResources();

                final Intent deleteAccount = new Intent(Intent.ACTION_VIEW);
                deleteAccount.setData(Uri.parse(res.getString(getDeleteAccountUrlId(res))));
                context.startActivity(deleteAccount);

                break;
            case 25:

                // setPackage limits the broadcast to receivers inside the app's own package. The
                // logout itself is carried out by whatever receiver handles the action.
                final Intent intent = new Intent("A_USER_LOGOUT");
                intent.setPackage(SessionManager.getAppPackageName());
                context.sendBroadcast(intent);

                break;
        }
    }

    /**
     * The summary depends only on the flag stored in BiometricPrefs, which is created fresh on
     * every call.
     */
    public final String getBiometricSummary(XwUserPreferenceSet preferences, Resources res) {

        final BiometricPrefs biometricPrefs = new BiometricPrefs(context);
        if (biometricPrefs.isBiometricEnabled()) {
            return res.getString(R.string.lblSecuritySettingBiometricEnabled);
        } else {
            return res.getString(R.string.lblSecuritySettingBiometricDisabled);
        }
        
    }

    public final String buildNotificationSummary(XwUser user, Resources res) {
        StringBuilder text = new StringBuilder();
        // Copies the available modules into a new list before iterating. Names are compared
        // case-insensitively, and names that match none of the four known modules add nothing to
        // the text.
        List<String> modules = new ArrayList<>(user.getPreferences().getAvailableModules(user));
        // Labels are joined with ", " in the list's order. For example, modules ["Mailbox", "x",
        // "CALENDAR"] produce "<mailbox label>, <calendar label>".
        for (final String module : modules) {
            if ("mailbox".equalsIgnoreCase(module)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(res.getString(R.string.lblModuleMailbox));
                continue;
            }
            if ("cloud".equalsIgnoreCase(module)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(res.getString(R.string.lblModuleCloud));
                continue;
            }
            if ("calendar".equalsIgnoreCase(module)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(res.getString(R.string.lblNotificationSettingsPushCalendar));
                continue;
            }
            if ("system".equalsIgnoreCase(module)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(res.getString(R.string.lblNotificationSettingsPushSystem));
            }
        }

        // With exactly one module and the feature flag off, the generic enabled label replaces any
        // built text. A single unknown module therefore still reads as enabled in that case.
        if (modules.size() == 1 && !FeatureFlags.isEnabled()) {
            return res.getString(R.string.lblNotificationSettingsEnabled);
        }

        // Reached when no known module was found, including an empty list or one unknown module
        // while the flag is on.
        if (text.length() == 0) {
            text.append(res.getString(R.string.lblNotificationSettingsDisabled));
        }
        return text.toString();
    }

    /**
     * Shows the clear-cache label as a progress message first. SessionManager.clearCache receives
     * a Handler on the main looper and dismissMessage as its finish callback, so the message is
     * closed from that callback.
     */
    public final void clearCache() {

        final Resources res = context.getResources();
        showMessage(res.getString(R.string.lblSettingsClearCache));

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable finishHandler = this::dismissMessage;
        SessionManager.clearCache(context, 0L, false, mainHandler, finishHandler);

    }

    /**
     * Returns 0 when the string resource does not exist in the app package. Callers treat only a
     * positive id as present.
     */
    public final int getDeleteAccountUrlId(Resources res) {

        return res.getIdentifier("urlDeleteAccount", "string", SessionManager.getAppPackageName());
    }

    public final void shareApp() {
        final Resources res = context.getResources();
        
        // The Play Store details link is built from the running app's package name, so each build
        // shares its own listing.
        Uri storeUrl = Uri.parse("https://play.google.com/store/apps/details?id=" + SessionManager.getAppPackageName());

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, storeUrl.toString());
        shareIntent.setType("text/plain");
        // The chooser is titled with the app name, and the link is sent as the plain-text body.
        startActivity(Intent.createChooser(shareIntent, res.getString(R.string.appName)));

    }

    /**
     * Adds the cloud screen on top of this one rather than replacing it. The class name serves as
     * both the fragment tag and the back-stack entry name, so Back pops it.
     */
    public final void openCloudSettings() {

        final CloudSettingsFragment settingsFragment = CloudSettingsFragment.newInstance(isTablet);
        final String backStackStateName = settingsFragment.getClass().getName();

        final FragmentManager manager = getParentFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        // The same enter and exit animations are used for both the push and the pop.
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.add(R.id.view_container_master, settingsFragment, settingsFragment.getClass().getName());
        transaction.addToBackStack(backStackStateName);
        transaction.setReorderingAllowed(true);
        transaction.commit();
        
    }

    public final void openDeveloperSettings() {

        // Follows the same add-to-back-stack pattern as the other sub-screens, with the developer
        // screen.
        final DeveloperSettingsFragment settingsFragment = DeveloperSettingsFragment.newInstance(isTablet);
        final String backStackStateName = settingsFragment.getClass().getName();

        final FragmentManager manager = getParentFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.add(R.id.view_container_master, settingsFragment, settingsFragment.getClass().getName());
        transaction.addToBackStack(backStackStateName);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public final void sendContactEmail() {
        
        // The recipients come from treating the feedback template as a message to answer, with
        // both flags passed as false.
        final RecipientResolver resolver = new RecipientResolver();
        final XwMessage msgTemplate = XwMessage.createFeedbackMessage(context.getResources());
        final ArrayList recipients = new ArrayList<>(resolver.answerAll(msgTemplate, false, false));

        // requireActivity throws if the fragment is detached. The cast assumes the host activity
        // is a BaseActivity.
        new MailComposer(context).compose((BaseActivity) requireActivity(), 1, MessageType.EMAIL, msgTemplate, recipients);
    }

    public final void openMailboxSettings() {
        // The tag here is taken from the class literal, which gives the same string as
        // getClass().getName() on this instance.
        MailboxSettingsFragment mailboxSettingsFragment = MailboxSettingsFragment.newInstance(isTablet);
        final String backStackStateName = mailboxSettingsFragment.getClass().getName();

        final FragmentManager manager = getParentFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.add(R.id.view_container_master, mailboxSettingsFragment, MailboxSettingsFragment.class.getName());
        transaction.addToBackStack(backStackStateName);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public final void openPushSettings() {
        // Opens the per-module notification screen that the summary row describes.
        final NotificationSettingsFragment notificationSettingsFragment = NotificationSettingsFragment.newInstance(isTablet);
        final String backStackStateName = notificationSettingsFragment.getClass().getName();

        final FragmentManager manager = getParentFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.add(R.id.view_container_master, notificationSettingsFragment, notificationSettingsFragment.getClass().getName());
        transaction.addToBackStack(backStackStateName);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public final void openSecuritySettings() {

        // Backs the security row, which only exists on a secure device.
        final BiometricFragment securityFragment = BiometricFragment.newInstance(isTablet);
        final String backStackStateName = securityFragment.getClass().getName();

        final FragmentManager manager = getParentFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.add(R.id.view_container_master, securityFragment, securityFragment.getClass().getName());
        transaction.addToBackStack(backStackStateName);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public final void showVersionInfo() {

        // Does nothing unless the context is a MainActivityBase. The install version code from
        // RatingStore is passed along to the pager fragment.
        if (context instanceof MainActivityBase) {
            RatingStore ratingStore = new RatingStore(context);
            ((MainActivityBase) context).openPagerFragment(62000209, ratingStore.getInstallVersionCode());
        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final XwUserPreferenceSet preferences = SessionManager.getCurrentUser().getPreferences();
        // The handler is null once the view is gone. savePreference then receives null for it.
        final Handler handler = getView() == null ? null : getView().getHandler();
        final Runnable finishHandler = this::refreshToolbar;

        // Context menu item ids are indexes into the module list built in onItemContextMenu.
        // The list is loaded again here, so both calls must return the modules in the same order,
        // or the wrong module is saved; an index past the end throws.
        if (item.getGroupId() == 3) {

            final ModuleTable moduleTable = new ModuleTable();
            List<XwModule> modules = moduleTable.getAllModules(context, SessionManager.getWritableDatabase(), preferences.getAccountId());
            // Stores the module's key, not its display name, as preference 3, with 2 as the third
            // argument. refreshToolbar is passed as the finish callback.
            preferences.savePreference(3, modules.get(item.getItemId()).getKey(), 2, handler, finishHandler);
            return true;
        }

        // Groups other than 3 are left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opens a sub-screen from moduleId only on first creation. After recreation the
        // FragmentManager restores its back stack itself, and the value 0 matches no case. Module
        // ids 1 and 6 lead to the mailbox and cloud screens, and any other value leaves the main
        // list showing.
        switch (savedInstanceState == null ? (int) moduleId : 0) {
            case 1:
                openMailboxSettings();
                break;
            case 6:
                openCloudSettings();
                break;
        }
    }
}
