/*
 * Builds the cloud settings list for the current user and saves the changes made through it.
 * bindItems turns stored preferences into rows: cache size, order by, order direction, scan
 * folder, and a backup section whose Wi-Fi-only row appears only while backup is on. Clicks,
 * switches and context menu picks go through onItemAction, onItemToggle and onContextItemSelected.
 * These open a slider dialog, a folder dialog or the order menu, or write a preference directly.
 * Most saves pass the view's handler and refreshToolbar as the callback. In the base class,
 * refreshToolbar reloads the user in the background and calls bindItems again, so each subtitle
 * shows the new value.
 */
package app.settings;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.List;

import app.adapter.FileActions;
import app.auth2.SessionManager;
import app.backup.db.BackupEntryTable;
import app.dialog.FolderSelectDialog;
import app.dialog.SliderDialog;
import app.ui2.BaseDialogFragment;

public class CloudSettingsFragment extends BaseSettingsFragment
{
    /**
     * Does nothing when the dialog was cancelled. Otherwise it writes the same value, as a string,
     * under every key given. For example, showStorageDialog(2, 517) with a chosen 350 saves "350"
     * under both 2 and 517, and each save gets the same handler and callback.
     */
    public static void setCacheSizes(Integer[] integers, XwUserPreferenceSet preferences, Handler handler, Runnable runnable, int value, boolean cancelled)
    {
        if (cancelled)
            return;

        for (Integer cacheType : integers)
            preferences.savePreference(cacheType, String.valueOf(value), 0, handler, runnable);
    }

    /**
     * Saves only when the chosen folder is an XwCloudFolder, storing its id string under the scan
     * folder key. Any other folder type, including null, saves nothing, and the action argument is
     * ignored.
     */
    public static void applyFolderSelection(XwUserPreferenceSet preferences, Handler handler, Runnable runnable, IXwFolder folder, String action)
    {
        // Store the selected scan folder
        if (folder instanceof XwCloudFolder)
            preferences.savePreference(516, folder.getIdString(), 2, handler, runnable);
    }

    public static CloudSettingsFragment newInstance(boolean isTablet)
    {
        // With null args, onCreate in the base class finds no module args, so moduleId stays 0 and
        // onPrepareOptionsMenu keeps the modules menu item visible.
        return newInstanceWithArgs(isTablet, null);
    }

    public static CloudSettingsFragment newInstanceWithArgs(boolean isTablet, XwModuleArgs args)
    {
        CloudSettingsFragment fragment = new CloudSettingsFragment();

        Bundle argData = new Bundle();
        argData.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        argData.putParcelable(ARGS_KEY, args);
        fragment.setArguments(argData);

        return fragment;
    }

    @Override
    public void onItemContextMenu(View v, XwPreferenceItem item, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the order-by row fills its context menu. Every other row adds nothing, so no menu
        // entries appear for it.
        switch ((int)item.getId())
        {
            case 515: // Order by
                String[] orderBy = context.getResources().getStringArray(R.array.cloudOrder);
                // Each cloudOrder label is added under group 515 with its array index as the item
                // id. For example, the third label gets id 2, which onContextItemSelected later
                // saves as "2".
                for (int i = 0; i < orderBy.length; i++)
                    menu.add(515, i, 0, orderBy[i]);
                return;
        }
    }

    @Override
    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.lblCloudSettings);
    }

    @Override
    public void onItemAction(View v, XwPreferenceItem item, int position)
    {
        switch ((int)item.getId())
        {
            case 2:   // Cache
            case 517: // Offline cache
                // Both cache rows open one slider. It starts from the value stored under key 2 and
                // saves the result to both keys.
                showStorageDialog(2, 517);
                return;
            case 515: // Order by
                // On API 24 and later the menu is shown at a point a tenth of the view's width
                // past its left edge, at the pivot Y. Older versions use the call without
                // coordinates.
                if (Build.VERSION.SDK_INT >= 24)
                    v.showContextMenu(v.getLeft()+(v.getWidth()*0.1f), v.getPivotY());
                else
                    v.showContextMenu();
                return;
            case 516: // Scan folder
                // Passes the stored folder id, which may be null. showFolderDialog then falls back
                // to the root folder.
                showFolderDialog((String)SessionManager.getCurrentUser().getPreferences().getOrDefault(516, null));
                return;
        }
    }

    @Override
    public void onItemToggle(View v, XwPreferenceItem item, int position, boolean isChecked)
    {
        // Get user and preferences
        XwUser user = SessionManager.getCurrentUser();
        XwUserPreferenceSet preferenceSet = user.getPreferences();

        switch ((int)item.getId())
        {
            // Order direction and Wi-Fi-only use setPreference, with no handler or callback, so
            // the list is not rebuilt. The backup toggle uses savePreference with refreshToolbar,
            // because rebinding is what adds or removes the Wi-Fi-only row.
            case 514: // Order direction
                preferenceSet.setPreference(514, isChecked ? "1" : "0", 0);
                break;
            case 1793: // Allow backup
                preferenceSet.savePreference(1793, isChecked ? "1" : "0", 0, getView() == null ? null : getView().getHandler(), this::refreshToolbar);

                // Clear the backup entries when backup is disabled
                if (!isChecked)
                    BackupEntryTable.deleteByUser(user.getId());
                break;
            case 1794: // Allow backup on Wi-Fi only
                preferenceSet.setPreference(1794, isChecked ? "1" : "0", 0);
                break;
        }
    }

    @Override
    public void bindItems(XwUser user)
    {
        // Declare defaults
        final Integer defaultSizeInMb = 200;
        // Fallbacks used only for subtitles and the order label index when the user has no stored
        // value.
        final Integer defaultOrderBy = 1;

        // Get resources and preferences
        Resources resources = context.getResources();
        XwUserPreferenceSet preferences = user.getPreferences();

        // Create items
        List<XwPreferenceItem> items = new ArrayList<>();

        XwPreferenceItem cacheItem = new XwPreferenceItem(2L, user.getId(), preferences.getPreference(2));
        cacheItem.setPosition(2);
        cacheItem.setTitle(resources.getString(R.string.STR_CloudSettingsCache));
        cacheItem.setSubtitle(String.format(resources.getString(R.string.STR_CloudSettingsCacheSizeText), preferences.getOrDefault(2, defaultSizeInMb)));
        items.add(cacheItem);

        XwPreferenceItem cacheDiscSpaceItem = new XwPreferenceItem(517L, user.getId(), preferences.getPreference(517));
        cacheDiscSpaceItem.setPosition(2);
        cacheDiscSpaceItem.setTitle(resources.getString(R.string.STR_CloudSettingsCacheOfflineFiles));
        cacheDiscSpaceItem.setSubtitle(String.format(resources.getString(R.string.STR_CloudSettingsCacheSizeText), preferences.getOrDefault(517, defaultSizeInMb)));

        XwPreferenceItem orderBy = new XwPreferenceItem(515L, user.getId(), preferences.getPreference(515));
        orderBy.setPosition(2);
        orderBy.setTitle(resources.getString(R.string.lblCloudOrder));

        String temp[] = resources.getStringArray(R.array.cloudOrder);
        // Uses the stored order value, or 1 if none is stored, as an index into cloudOrder. If the
        // index is past the end, the subtitle is "-". For example, a stored 4 with four labels
        // shows "-".
        orderBy.setSubtitle((temp != null && temp.length > preferences.getOrDefault(515, defaultOrderBy) ? temp[preferences.getOrDefault(515, defaultOrderBy)] : "-"));
        items.add(orderBy);

        XwPreferenceItem orderByDirection = new XwPreferenceItem(514L, user.getId(), preferences.getPreference(514));
        orderByDirection.setPosition(5);
        orderByDirection.setTitle(resources.getString(R.string.lblCloudOrderDirection));
        items.add(orderByDirection);

        XwPreferenceItem directBoxFolder = new XwPreferenceItem(516L, user.getId(), preferences.getPreference(516));
        directBoxFolder.setPosition(2);
        directBoxFolder.setTitle(resources.getString(R.string.lblCloudSettingsScanFolder));
        FileActions fileActions = new FileActions(context);
        // Looks up the stored scan folder id. The subtitle is "-" when no id is stored or no
        // folder matches it.
        XwCloudFolder folder = fileActions.findFolder((String) preferences.getOrDefault(516, null));
        directBoxFolder.setSubtitle(folder == null ? "-" : folder.getName());
        items.add(directBoxFolder);

        // Backup section
        XwPreferenceItem backupSection = new XwPreferenceItem(-5L, user.getId(), null);
        backupSection.setPosition(1);
        backupSection.setTitle(resources.getString(R.string.lblSettingsBackup));
        items.add(backupSection);

        XwPreferenceItem backupItem = new XwPreferenceItem(1793L, user.getId(), preferences.getPreference(1793));
        backupItem.setPosition(5);
        backupItem.setTitle(resources.getString(R.string.lblSettingsBackupEnabled));
        items.add(backupItem);

        // The Wi-Fi-only row is shown only while backup is on, meaning a stored value greater than
        // 0.
        if (preferences.getOrDefault(1793, 0) > 0)
        {
            XwPreferenceItem wifiOnly = new XwPreferenceItem(1794L, user.getId(), preferences.getPreference(1794));
            wifiOnly.setPosition(5);
            wifiOnly.setTitle(resources.getString(R.string.lblSettingsBackupWifiOnly));
            items.add(wifiOnly);
        }

        // Update list
        adapter.updateItemsWithScroll(items, recyclerView, false);
    }

    public final void showStorageDialog(Integer... cacheTypes)
    {
        final XwUserPreferenceSet preferences = SessionManager.getCurrentUser().getPreferences();

        String title = context.getResources().getString(R.string.lblDashboardStorage);
        // The slider starts from the first key's stored size, or 200 MB if none is stored.
        int value = preferences.getOrDefault(cacheTypes[0], 200);

        // Create dialog
        final Handler handler = getView() == null ? null : getView().getHandler();
        SliderDialog dialog = new SliderDialog(context, title, "MB", value);
        dialog.setListener((int newValue, boolean cancelled) -> setCacheSizes(cacheTypes, preferences, handler, this::refreshToolbar, newValue, cancelled));

        // Show dialog
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    public final void showFolderDialog(String directBoxFolderId)
    {
        // Find current user
        XwUser user = SessionManager.getCurrentUser();
        // Does nothing when no user is signed in.
        if (user == null)
            return;

        // If directBoxFolder is null - fallback to root
        if (directBoxFolderId == null)
        {
            // With no stored folder, the dialog starts at the user's root folder. If there is no
            // root folder either, it starts with an empty id.
            XwCloudFolder rootFolder = new CloudFolderTable().getRootFolder(user.getId());
            if (rootFolder == null)
                directBoxFolderId = "";
            else
                directBoxFolderId = rootFolder.getIdString();
        }

        // Finally show the folder selection dialog
        final XwUserPreferenceSet preferences = user.getPreferences();
        final Handler handler = getView() == null ? null : getView().getHandler();

        FolderSelectDialog dialog = new FolderSelectDialog(context, context.getResources().getString(R.string.STR_FolderSelect), 6L, directBoxFolderId);
        dialog.setListener((IXwFolder folder, String action) -> applyFolderSelection(preferences, handler, this::refreshToolbar, folder, action));
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final XwUserPreferenceSet preferenceSet = SessionManager.getCurrentUser().getPreferences();
        final Handler handler = getView() == null ? null : getView().getHandler();

        // Group 515 holds the order-by entries from onItemContextMenu, and the item id is the
        // label index, saved as a string. Any other group goes to the base class, which returns
        // false.
        switch (item.getGroupId())
        {
            case 515: // Order by
                preferenceSet.savePreference(515, String.valueOf(item.getItemId()), 0, handler, this::refreshToolbar);
                return true;
        }

        return super.onContextItemSelected(item);
    }
}
