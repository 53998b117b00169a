/*
 * Shows a swipeable pager of cloud files, one page per uuid, for a folder listing or for search
 * results, and runs the toolbar actions on the file of the current page. The static factories pack
 * arguments that onCreate unpacks into fileUuids and selectedPosition. onViewCreated then builds
 * the toolbar and calls updateTitle, which creates the FilePagerAdapter through setupAdapter. Menu
 * actions resolve the current page's file and then open a sub-fragment, start a FileActions
 * download or call the shared CloudSyncManager, whose results come back through cloudListener to
 * update the page, the menu and the host listing. fileUuids is read by the pager bounds checks,
 * the menu and the delete flow, so it must stay in step with the adapter's list.
 */
package app.files.preview;

import app.db.message.MessageType;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.adapter.FileActions;
import app.adapter.Refreshable;
import mail.compose.AnalyticsTracker;
import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cloud.activity.CloudFileActivityFragment;
import app.cloud.master.CloudMasterFragment;
import app.cloud.share.CloudShareListFragment;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.pritara.ui.TagSelectFragment;
import app.core.CollectionsKt;
import app.dialog.ConfirmDialog;
import app.filemove.FileMoveBottomSheet;
import app.filemove.FolderActionListener;
import app.files.FileShareHelper;
import app.actions.FileAction;
import app.mail.MailComposer;
import app.receivers.ActivityCallback;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;
import de.almelor.project.android.xworks.view.XwsViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pager showing the cloud files of a folder or of search results.
 */
public class CloudGalleryFragment extends BaseDialogFragment implements FolderActionListener, Refreshable, ActivityCallback {

    /**
     * The view Pager.
     */
    public XwsViewPager viewPager;
    /**
     * App bar that toggleAppBars slides and hides over the pager.
     */
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;
    /**
     * The File uuids.
     */
    public List fileUuids;
    /**
     * The Page position.
     */
    public int pagePosition;
    /**
     * Page the pager jumps to when the adapter is created or reset. It comes from the arguments,
     * from searchItemIndex in search mode, or is recomputed after a page is removed.
     */
    public int selectedPosition;

    /**
     * Count of folders ahead of files in the host listing, added to a page index to get the host
     * row. For example, 3 folders and page 2 give host item 5.
     */
    public int folderCount;
    /**
     * Folder the shown files belong to. It is the source folder for moves and is checked for the
     * cloud root on delete.
     */
    public String folderId;
    /**
     * Created once in setupAdapter and reused afterwards; it stays null until the view exists and
     * a user is logged in.
     */
    public FilePagerAdapter pagerAdapter;
    /**
     * Files for the pending delete or move. The list is created in onViewCreated, and
     * deleteSelected and moveFile refill it with one file each.
     */
    public ArrayList<XwCloudFile> selectedItems;
    /**
     * Created on demand by getCloudManager; go through that getter so the listener is attached.
     */
    public CloudSyncManager cloudController;

    /**
     * Local file that onSubActivityResult copies to the destination the user picked; it is cleared
     * after a successful copy.
     */
    public File pendingSaveFile;
    /**
     * Created in onCreate; the menu and click handlers use it to download the current file with a
     * numeric action code.
     */
    public FileActions actionHelper;

    /**
     * The search mode.
     */
    public boolean searchMode;
    /**
     * The search item index.
     */
    public int searchItemIndex;

    /**
     * Master fragment listing the folder; it may be null, so every use is guarded.
     */
    public CloudMasterFragment host;

    /**
     * New instance from list.
     *
     * @param isTablett      the is tablett
     * @param position       the position
     * @param selectedId     the selected id
     * @param folderCount    the folder count
     * @param folderId       the folder id
     * @param itemUuids      the item uuids
     * @param contentType    the content type
     * @param contentSubtype the content subtype
     * @param permissions    the permissions
     * @return the cloud gallery fragment
     */
    public static CloudGalleryFragment newInstanceFromList(boolean isTablett, int position, String selectedId, int folderCount,
                                                           String folderId, String[] itemUuids, String contentType, String contentSubtype, XwModule.Permissions permissions) {
        // Every key stored here is read back in onCreate. The search keys are absent, so
        // searchMode ends up false.
        CloudGalleryFragment cloudGalleryFragment = new CloudGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablett);
        args.putParcelable(ARG_PERMISSIONS, permissions);
        args.putInt("selectedPosition", position);
        args.putString("file_uuid", selectedId);
        args.putInt("folder_count", folderCount);
        args.putString("folderId", folderId);
        args.putString("contentType", contentType);
        args.putString("contentSubType", contentSubtype);
        args.putStringArray("cloudFileItemList", itemUuids);
        cloudGalleryFragment.setArguments(args);
        return cloudGalleryFragment;
    }

    /**
     * New instance for permissions cloud gallery fragment.
     *
     * @param isTablett   the is tablett
     * @param permissions the permissions
     * @return the cloud gallery fragment
     */
    public static CloudGalleryFragment newInstanceForPermissions(boolean isTablett, XwModule.Permissions permissions) {
        // Passes no uuids and position 0, so the gallery starts with no files and only the tablet
        // flag and permissions carry meaning.
        return newInstanceFromList(isTablett, 0, null, 0, null, new String[]{},
                null, null, permissions);
    }

    /**
     * New search Instance cloud gallery fragment.
     *
     * @param searchResults  the search results
     * @param selectedItem   the selected item
     * @param itemIdx        the item idx
     * @param contentType    the content type
     * @param contentSubtype the content subtype
     * @return the cloud gallery fragment
     */
    public static CloudGalleryFragment newSearchInstance(String[] searchResults, XwCloudFile selectedItem, int itemIdx,
                                                         String contentType, String contentSubtype) {
        // A search gallery never uses tablet mode and opens at the given item index instead of a
        // position. The plain file list is null, so the search results fill fileUuids.
        CloudGalleryFragment cloudGalleryFragment = new CloudGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, false);
        args.putInt("selectedPosition", 0);
        args.putString("contentType", contentType);
        args.putString("contentSubType", contentSubtype);
        args.putStringArray("cloudFileItemList", null);
        // A non-null array under this key switches onCreate into search mode; passing null leaves
        // searchMode false and the list empty.
        args.putStringArray(".search_results", searchResults);
        args.putParcelable(".search_item", selectedItem);
        args.putInt(".search_item_index", itemIdx);
        cloudGalleryFragment.setArguments(args);
        return cloudGalleryFragment;
    }

    /**
     * Sets file uuids.
     *
     * @param uuids the uuids
     */
    public void setFileUuids(final String[] uuids) {
        // Keeps the same list object, which setupAdapter hands to a newly created adapter, instead
        // of replacing it.
        if (fileUuids == null) {
            fileUuids = new ArrayList();
        } else {
            fileUuids.clear();
        }

        XwUser user = SessionManager.getCurrentUser();
        XwUserPreferenceSet preferences = user == null ? null : user.getPreferences();

        // Null or empty input, or a user without preferences, leaves the list empty and asks for
        // the placeholder. Before the view exists, setPlaceholderVisible returns without doing
        // anything.
        if (uuids == null || uuids.length == 0 || preferences == null) {
            setPlaceholderVisible(true);
            return;
        }
        fileUuids.addAll(Arrays.asList(uuids));
        setPlaceholderVisible(fileUuids.isEmpty());
    }


    /**
     * Sets folder count.
     *
     * @param folderCount the folder count
     */
    public void setFolderCount(int folderCount) {
        this.folderCount = folderCount;
    }

    /**
     * Sets folder id.
     *
     * @param folderId the folder id
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Sets host.
     *
     * @param host the host
     */
    public void setHost(CloudMasterFragment host) {
        this.host = host;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Send link.
     *
     * @param name       the item name
     * @param itemUuids  the item uuids
     * @param cloudKind  the cloud kind
     */
    public void sendLink(String name, String[] itemUuids, XwCloudShare.CloudItemKind cloudKind) {
        // Returns when there is no view, because the share list is added to the master container
        // through the parent fragment manager.
        if (getView() == null) return;

        CloudShareListFragment cloudShareFragment = CloudShareListFragment.newInstance(isTablet, name, itemUuids, cloudKind);
        // The share list reports the user's choice to onShareOptionSelected.
        cloudShareFragment.setActionListener(this::onShareOptionSelected);
        String shareFragmentTag = cloudShareFragment.getClass().getName();
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(R.id.view_container_master, cloudShareFragment, cloudShareFragment.getClass().getName());
        // The back stack entry lets Back close the share list and return to the gallery.
        fragmentTransaction.addToBackStack(shareFragmentTag);
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.commit();
    }

    /**
     * A media scan changes nothing the gallery shows.
     */
    @Override
    public void onRefresh() {
    }

    public void onEmptyAction() {

    }

    /**
     * Swaps between the placeholder view and the pager. Showing the placeholder also clears the
     * title and reruns onPrepareOptionsMenu, which hides the file actions while no file resolves.
     */
    public void setPlaceholderVisible(boolean visible) {
        View root = getView();
        if (root == null) return;
        if (visible) {
            toolbar.setTitle(null);
            onPrepareOptionsMenu(toolbar.getMenu());
        }
        root.findViewById(R.id.view_placeholder).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void showProgress() {
        View root = getView();
        if (root == null) return;

        // Looks up the master progress bar inside this fragment's view; the null check covers a
        // layout without it.
        ProgressBar progressBar = root.findViewById(R.id.progress_bar_master);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        View root = getView();
        if (root == null) return;

        ProgressBar progressBar = root.findViewById(R.id.progress_bar_master);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataLoaded(FileAction fileAction) {

    }

    /**
     * Update offline.
     *
     * @param cloudFile the file
     * @param pin       the pin
     */
    public final void updateOffline(XwCloudFile cloudFile, boolean pin) {
        // Without a view and a list the call does nothing.
        if (viewPager == null || fileUuids == null) {
            return;
        }

        CloudSyncManager controller = getCloudManager();
        // The sync manager reports back through cloudListener, which getCloudManager attached.
        controller.setFilesOffline(ListUtils.asList(cloudFile), pin);
    }

    /**
     * Update fragment state.
     *
     * @param fragment                 the fragment
     * @param positionOfPagerFragment1 the position of pager fragment 1
     */
    public void updateFragmentState(BasePageFragment fragment, int positionOfPagerFragment1) {
        // Every page first shows its placeholder. Then the current page starts loading and its
        // direct neighbours are told their content is hidden. With current item 4, page 4 loads,
        // pages 3 and 5 are hidden and page 7 only keeps its placeholder.
        int position2 = viewPager.getCurrentItem();
        fragment.loadPlaceholder();
        if (positionOfPagerFragment1 == position2) {
            fragment.startLoading();
        }
        if (positionOfPagerFragment1 == position2 - 1) {
            fragment.onContentHidden();
        }
        if (positionOfPagerFragment1 == position2 + 1) {
            fragment.onContentHidden();
        }
    }

    @Override
    public void refresh() {
        // Toggles the app bars only while the fragment has a view and is attached.
        View root = getView();
        if (root == null) {
            return;
        }

        if (isAdded()) {
            toggleAppBars();
        }
    }

    /**
     * One manager per fragment, created on first use and bound to cloudListener, so every sync
     * call from this gallery reports back to the same listener.
     */
    public CloudSyncManager getCloudManager() {
        if (cloudController != null) {
            return cloudController;
        }
        cloudController = new CloudSyncManager(context);
        cloudController.setListener(cloudListener);
        return cloudController;
    }


    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    /**
     * Each callback returns early once the fragment is detached, because each one touches the
     * pager, the toolbar or the activity.
     */
    public final CloudListener cloudListener = new CloudEventAdapter() {


        @Override
        public void onItemsMoved(List<XwCloudFile> items, boolean success, String msg) {
            if (!isAdded()) {
                return;
            }

            // The current page is dropped whatever the success flag or message says.
            removeCurrentAndReload();
        }

        @Override
        public void onActionDone(List<XwCloudFile> items, CloudSyncManager.ChangeKind changeKind, boolean success, String message) {
            if (!isAdded()) {
                return;
            }

            // A non-null message or an empty list stops here, so the page keeps its old file.
            if (message != null || items.isEmpty()) {
                return;
            }

            int position = viewPager.getCurrentItem();
            // Puts the first returned file on the current page, so the menu refresh below reads
            // its updated pinned and favorite flags.
            pagerAdapter.replaceFile(position, items.get(0));

            onPrepareOptionsMenu(toolbar.getMenu());

            // For an offline change, FileActions queues every returned file using the pinned flag
            // of the first one. Failures are only logged.
            if (changeKind == CloudSyncManager.ChangeKind.FILE_OFFLINE) {
                FileActions task = new FileActions(context);
                try {
                    task.enqueueOffline(items.get(0).isPinned(), items.toArray(new XwCloudFile[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Host rows count folders first, so the page index is offset by folderCount before the
            // listing reloads.
            if (host != null) {
                host.refreshItem(folderCount + position);
                host.reloadListing();
            }
        }
    };

    /**
     * On phones, rebuilds the uuid list without the entry at pagePosition, which deleteSelected
     * recorded, and resets the pager. If nothing would remain or no user is logged in, Back closes
     * the gallery instead. On tablets it only asks the host to reload its listing.
     */
    public final void removeCurrentAndReload() {
        //reset state
        if (!isTablet) {
            List<String> uuids = new ArrayList<>();
            int identifier = 0;
            for (String item : (List<String>) fileUuids) {
                // identifier counts every entry, including the skipped one, so exactly the entry
                // at index pagePosition is left out.
                if (identifier++ == pagePosition) continue;
                uuids.add(item);
            }
            boolean modified = !uuids.isEmpty();

            if (modified && SessionManager.getCurrentUser() != null) {
                // Keeps the same index unless it fell off the end. With 3 files and pagePosition
                // 2, two remain and min(1, 2) selects index 1, the new last page.
                selectedPosition = Math.min(uuids.size() - 1, pagePosition);
                // Passing true copies the shortened list into fileUuids, so the size checks match
                // the adapter.
                setupAdapter(SessionManager.getCurrentUser(), uuids, true);
            } else {
                requireActivity().onBackPressed();
            }
        } else {
            closeGallery();
        }
    }

    public void closeGallery() {
        if (host != null) {
            host.reloadListing();
        }
    }

    /**
     * Passes the file to the host fragment.
     *
     * @param cloudFile the cloud file
     */
    public final void showFileInHost(XwCloudFile cloudFile) {
        if (host == null) {
            return;
        }
        host.showFileInfo(cloudFile);
    }

    /**
     * Resolves the file on the current page and dispatches on the item id. When no file resolves,
     * every item, settings and the details drawer included, returns false.
     */
    public final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            int position = viewPager.getCurrentItem();
            XwCloudFile cloudFile = fileUuids == null || fileUuids.isEmpty() ? null : pagerAdapter.getFile(position);
            if (cloudFile == null) return false;

            if (menuItem.getItemId() == R.id.menu_modules_detail) {
                // Closes the right drawer when the context is a MainActivityBase; the click is
                // consumed either way.
                if (context instanceof MainActivityBase) {
                    ((MainActivityBase) context).toggleRightDrawer(false);
                }
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_assign_tag) {
                // Tag management fades in over the master container and sits on the back stack, so
                // Back returns to the gallery.
                Fragment subFragment = TagSelectFragment.newInstance(isTablet, TagSelectFragment.TagMode.MANAGE, cloudFile);
                String tag = subFragment.getClass().getName();
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.add(R.id.view_container_master, subFragment, subFragment.getClass().getName());
                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.setReorderingAllowed(true);
                fragmentTransaction.commit();
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_offline) {
                // Negates the current pinned flag, so one item serves for both enabling and
                // disabling offline; onPrepareOptionsMenu titles it to match.
                boolean pin = !cloudFile.isPinned();
                setFileOffline(CloudGalleryFragment.this, cloudFile, pin);
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_delete) {
                // deleteSelected reads the current page itself and asks for confirmation before
                // anything changes.
                deleteSelected();
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_move) {
                moveFileStatic(CloudGalleryFragment.this, cloudFile);
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_send_link) {
                sendLink(cloudFile.getName(), new String[]{cloudFile.getUuid()}, XwCloudShare.CloudItemKind.FILE);
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_open_with) {
                // Uses the same download action code as a tap on a page through
                // openWithClickListener.
                actionHelper.downloadFile(cloudFile, 1);
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_download) {
                // Copy of the file for use inside the anonymous permission callback.
                XwCloudFile finalCloudFile = cloudFile;
                requestPermissions(new PermissionRequest("CLOUD_DOWNLOAD") {
                    @Override
                    public void onResult(String requestKey, String[] permissions, String[] grants) {
                        // Results for other request keys can reach this callback and are ignored.
                        if (!requestKey.equals("CLOUD_DOWNLOAD")) return;

                        // The download starts when the returned permissions array contains
                        // WRITE_EXTERNAL_STORAGE.
                        boolean persistent = permissions != null && Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (persistent) {
                            actionHelper.downloadFile(finalCloudFile, 5);
                        }
                    }
                }, R.string.disclosureFileDownload, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return true;
            }


            if (menuItem.getItemId() == R.id.action_cloud_item_send_attachment) {
                actionHelper.downloadFile(cloudFile, 2);
                return true;
            }
            if (menuItem.getItemId() == R.id.action_cloud_item_rename) {
                renameFileStatic(CloudGalleryFragment.this, cloudFile);
                return true;
            }
            if (menuItem.getItemId() == R.id.action_cloud_item_favorite) {
                toggleFavoriteStatic(CloudGalleryFragment.this, cloudFile);
                return true;
            }
            if (menuItem.getItemId() == R.id.action_cloud_item_details) {
                Fragment subFragment = CloudFileActivityFragment.newInstance(isTablet, cloudFile);
                String tag = subFragment.getClass().getName();
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(R.id.view_container_master, subFragment, subFragment.getClass().getName());
                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.setReorderingAllowed(true);
                fragmentTransaction.commit();
                return true;
            }
            if (menuItem.getItemId() == R.id.action_cloud_item_print) {
                // Print also runs through a download, with its own action code;
                // onPrepareOptionsMenu offers it for images and PDFs.
                actionHelper.downloadFile(cloudFile, 18);
                return true;
            }

            if (menuItem.getItemId() == R.id.action_cloud_item_settings) {
                // Without a host the click is consumed and does nothing.
                if (host != null) {
                    host.openSettings();
                }
                return true;
            }

            // Unknown ids return false so other handlers can take them.
            return false;
        }
    };

    /**
     * Sends the negation of the file's isOffline flag as the new favorite value.
     * onPrepareOptionsMenu reads the same flag for the favorite title, so the two agree.
     */
    public final void toggleFavorite(XwCloudFile cloudFile) {
        if (viewPager == null || fileUuids == null) {
            return;
        }

        CloudSyncManager controller = getCloudManager();
        controller.setFileFavorite(!cloudFile.isOffline(), cloudFile.getUuid());
    }

    /**
     * On tablets this also toggles the activity's split panes. Enabling CHANGING transitions lets
     * the pager's resize animate. Setting its layout params again at the end requests a new layout
     * after the app bar's visibility changes.
     */
    public void toggleAppBars() {
        if (isTablet) {
            if (context instanceof MainActivityBase) {
                ((MainActivityBase)context).toggleSplitPanes();
            }
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        viewPager.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        if (isAppBarShown()) {
            appBarLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
            appBarLayout.setVisibility(View.VISIBLE);
        } else {
            // Moving up by getBottom carries the bar's whole bottom edge above the top before the
            // view is set GONE.
            appBarLayout.animate().translationY(-appBarLayout.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            appBarLayout.setVisibility(View.GONE);
        }

        viewPager.setLayoutParams(layoutParams);
    }

    public boolean isAppBarShown() {
        return appBarLayout.getTranslationY() < 0;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        // On tablets outside search mode no navigation icon is installed and false is returned.
        if (isTablet && !searchMode) return false;

        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        return true;
    }

    @Override
    public void onRenamed(FileMoveBottomSheet sheet, String preselected) {
        // Only closes the sheet; nothing is renamed here.
        sheet.dismiss();
    }

    @Override
    public long getDefaultUserId() {
        return 6L;
    }

    @Override
    public void onDownloadFailed(String fileUuid, int action, boolean requireUserAction) {
        // A non-zero action is still carried out through FileActions, with the context cast to
        // BaseActivity. The failure toast appears only when no user action is required.
        if (action != 0 && fileUuid != null) {
            FileActions task = new FileActions(context);
            task.performFileAction((BaseActivity) context, action, fileUuid);
        }
        if (!requireUserAction && fileUuid != null) {
            Resources res = requireContext().getResources();
            String message = res.getString(R.string.lblDownloadFailure);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSubActivityResult(int subActivityRequestCode, int resultCode, Intent data) {
        super.onSubActivityResult(subActivityRequestCode, resultCode, data);
        if (ImageUtils.isActivityAlive(getActivity())) {
            // Only a successful result for request code 3000 copies pendingSaveFile to the path
            // resolved from the returned Uri and extras.
            if (resultCode == Activity.RESULT_OK && subActivityRequestCode == 3000) {
                FileShareHelper loader = new FileShareHelper(context);
                try {
                    Uri mainUri = data.getData();
                    FileInputStream input = new FileInputStream(pendingSaveFile);
                    FileOutputStream output = new FileOutputStream(loader.getPathFromUri(mainUri, data.getExtras()));
                    // Copies in 2048-byte chunks until read returns 0 or -1. A 5000-byte file, for
                    // example, takes reads of 2048, 2048 and 904 bytes.
                    byte[] buf = new byte[2048];
                    int read;
                    while ((read = input.read(buf)) > 0) {
                        output.write(buf, 0, read);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // Clearing the pending file marks the save as done.
                    pendingSaveFile = null;
                    Toast.makeText(getActivity(), R.string.STR_SaveDownloadSuccess,
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.STR_SaveDownloadError,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActionFailed(String linkUuid, String url, boolean cancelled) {

    }

    @Override
    public void onDialogResult(String itemUuid, int action, boolean isSyncAction) {

    }

    @Override
    public boolean isReloadAllowed() {
        return isTabletMode();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The first call builds the adapter on the fileUuids field and shows selectedPosition. Later
     * calls swap in the given list and jump to that position.
     */
    public final void setupAdapter(XwUser user, List<String> fileUuids, boolean forceRefresh) {
        if (pagerAdapter == null) {
            // The adapter gets the field this.fileUuids, not the parameter.
            pagerAdapter = new FilePagerAdapter(getChildFragmentManager(), this.fileUuids, context, user, isTablet);
            pagerAdapter.setActionListener(this);
            pagerAdapter.setClickListener(openWithClickListener);

            // Keeps one page alive on each side, matching the neighbours that onPageSelected and
            // updateFragmentState mark as hidden.
            viewPager.setOffscreenPageLimit(1);
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(selectedPosition, false);

            onPrepareOptionsMenu(toolbar.getMenu());
        } else if (fileUuids != null) {
            pagerAdapter.setFiles(fileUuids);
            pagerAdapter.notifyDataSetChanged();

            // Setting the current index again fires no page-selected event, so the listener is
            // called directly to refresh the title, the menu and the loading state.
            if (viewPager.getCurrentItem() == selectedPosition) {
                pageChangeListener.onPageSelected(selectedPosition);
            } else {
                viewPager.setCurrentItem(selectedPosition, false);
            }

            // rebuildAdapter passes the field itself with false; clearing a list and then copying
            // it into itself would empty it.
            if (forceRefresh) {
                this.fileUuids.clear();
                this.fileUuids.addAll(fileUuids);
            }
        }
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // On tablets the host refreshes the matching listing row, offset by folderCount.
            if (host != null && isTablet) {
                host.refreshItem(folderCount + position);
            }
            // A position at or past the end of fileUuids yields no file and stops here.
            XwCloudFile cloudFile = fileUuids.size() <= position ? null : pagerAdapter.getFile(position);
            if (cloudFile == null) return;

            toolbar.setTitle(cloudFile.getName());
            onPrepareOptionsMenu(toolbar.getMenu());

            // The current page loads, and both neighbours get onContentHidden. At the ends a
            // neighbour may not exist, and the instanceof checks also skip nulls.
            Fragment fragment = pagerAdapter.getFragment(position);
            if (fragment instanceof BasePageFragment) {
                ((BasePageFragment) fragment).startLoading();
            }
            Fragment fragment2 = pagerAdapter.getFragment(position + 1);
            if (fragment2 instanceof BasePageFragment) {
                ((BasePageFragment) fragment2).onContentHidden();
            }
            Fragment fragment3 = pagerAdapter.getFragment(position - 1);
            if (fragment3 instanceof BasePageFragment) {
                ((BasePageFragment) fragment3).onContentHidden();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        actionHelper = new FileActions(context);
        fileUuids = new ArrayList<>();

        Bundle args = getArguments();
        if (args != null) {
            selectedPosition = args.getInt("selectedPosition", 0);
            String selectedUuid = args.getString("file_uuid", null);
            folderCount = args.getInt("folder_count", 0);
            folderId = args.getString("folderId", null);
            String contentType = args.getString("contentType");
            String contentSubType = args.getString("contentSubType");

            // No view exists yet, so this only fills the list; the placeholder call inside does
            // nothing.
            setFileUuids(args.getStringArray("cloudFileItemList"));
            String[] searchResults = args.getStringArray(".search_results");
            XwCloudFile cloudFile = args.getParcelable(".search_item");
            searchItemIndex = args.getInt(".search_item_index", 0);
            // Search mode follows from the presence of a results array, even an empty one.
            searchMode = searchResults != null;

            if (searchMode) {
                // Search results replace any plain file list.
                setFileUuids(searchResults);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and binds the three views; menu and adapter setup wait for
        // onViewCreated.
        View root = inflater.inflate(R.layout.fragment_cloud_gallery, container, false);
        appBarLayout = root.findViewById(R.id.app_bar_layout);
        toolbar = root.findViewById(R.id.toolbar);
        viewPager = root.findViewById(R.id.view_pager);
        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_cloud_detail, true);

        // With no user, the group stays visible and each item keeps whatever visibility it had.
        XwUser user = SessionManager.getCurrentUser();
        if (user == null) {
            return;
        }

        // There is no file when the adapter is missing or the list is empty, which hides every
        // file action below.
        XwCloudFile cloudFile = pagerAdapter == null || fileUuids == null || fileUuids.isEmpty()
                ? null : pagerAdapter.getFile(viewPager.getCurrentItem());

        MenuItem detailsItem = menu.findItem(R.id.menu_modules_detail);
        if (detailsItem != null) {
            // The right-drawer details item appears only on tablets.
            detailsItem.setVisible(isTablet);
        }

        MenuItem openWith = menu.findItem(R.id.action_cloud_item_open_with);
        if (openWith != null) {
            openWith.setVisible(cloudFile != null && getPermissions().canRead());
        }

        MenuItem sendLink = menu.findItem(R.id.action_cloud_item_send_link);
        if (sendLink != null) {
            // Link sharing needs user.isMatch to accept the value "1" as well as share permission;
            // sending as an attachment below uses the same test.
            sendLink.setVisible(cloudFile != null && user.isMatch(String.valueOf(1)) && getPermissions().canShare());
        }

        MenuItem sendAttachment = menu.findItem(R.id.action_cloud_item_send_attachment);
        if (sendAttachment != null) {
            sendAttachment.setVisible(cloudFile != null && user.isMatch(String.valueOf(1)) && getPermissions().canShare());
        }

        MenuItem assignTag = menu.findItem(R.id.action_cloud_item_assign_tag);
        if (assignTag != null) {
            assignTag.setVisible(cloudFile != null && getPermissions().canUpdate());
        }

        MenuItem offline = menu.findItem(R.id.action_cloud_item_offline);
        if (offline != null) {
            boolean enabled = cloudFile != null;
            offline.setVisible(enabled && getPermissions().canUpdate());
            if (enabled) {
                // The title mirrors the click handler's toggle: a pinned file offers the disable
                // action.
                offline.setTitle(cloudFile.isPinned() ? R.string.actionDisableOffline : R.string.actionEnableOffline);
            }
        }

        MenuItem details = menu.findItem(R.id.action_cloud_item_details);
        if (details != null) {
            details.setVisible(cloudFile != null && getPermissions().canRead());
        }

        MenuItem rename = menu.findItem(R.id.action_cloud_item_rename);
        if (rename != null) {
            // Rename stays hidden whatever the file or the permissions.
            rename.setVisible(false);
        }

        MenuItem fav = menu.findItem(R.id.action_cloud_item_favorite);
        if (fav != null) {
            boolean enabled = cloudFile != null;
            fav.setVisible(enabled && getPermissions().canUpdate());
            if (enabled) {
                // The favorite title follows isOffline, the same flag that toggleFavorite negates.
                fav.setTitle(cloudFile.isOffline() ? R.string.actionMailboxMarkNotFavorite : R.string.actionMailboxMarkFavorite);
            }
        }

        MenuItem print = menu.findItem(R.id.action_cloud_item_print);
        if (print != null) {
            // Print needs read permission and either an image main type or exactly
            // application/pdf. For example, image/png and application/pdf pass but application/zip
            // does not.
            print.setVisible(cloudFile != null && (cloudFile.getMainType().equals("image") ||
                    (cloudFile.getMainType().equals("application") && cloudFile.getSubType().equals("pdf"))
            ) && getPermissions().canRead());
        }

        MenuItem move = menu.findItem(R.id.action_cloud_item_move);
        if (move != null) {
            move.setVisible(cloudFile != null && getPermissions().canMove());
        }

        MenuItem delete = menu.findItem(R.id.action_cloud_item_delete);
        if (delete != null) {
            delete.setVisible(cloudFile != null && getPermissions().canDelete());
        }

        MenuItem settings = menu.findItem(R.id.action_cloud_item_settings);
        if (settings != null) {
            // Settings is shown whether or not a file is present.
            settings.setVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is inflated before onCreateToolbarMenu and onPrepareOptionsMenu, which look its
        // items up by id.
        toolbar.inflateMenu(R.menu.options_menu_cloud);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        onCreateToolbarMenu(toolbar);
        if (shouldTintToolbar()) {
            int colorResource = R.color.colorCloud;
            toolbar.setBackgroundColor(context.getResources().getColor(colorResource, context.getTheme()));
        }

        hideProgress();
        // Runs before the adapter exists, so the file actions start hidden until updateTitle
        // builds it.
        onPrepareOptionsMenu(toolbar.getMenu());
        // Tablets start with the placeholder showing; phones show the pager.
        setPlaceholderVisible(isTablet);
        // Must exist before deleteSelected or moveFile, which clear it.
        selectedItems = new ArrayList<>();

        updateTitle();
    }

    /**
     * In search mode, moves selectedPosition to the search index before the adapter is built, so
     * the pager opens there. The title is then taken from the file at selectedPosition.
     */
    public void updateTitle() {
        if (getView() == null) {
            return;
        }

        if (searchMode) {
            selectedPosition = searchItemIndex;
        }
        if (SessionManager.getCurrentUser() != null) {
            rebuildAdapter(SessionManager.getCurrentUser());
        }
        XwCloudFile item = fileUuids.size() <= selectedPosition ? null : pagerAdapter.getFile(selectedPosition);
        if (item == null) return;

        toolbar.setTitle(item.getName());
    }


    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        if (pagerAdapter != null) {
            // Makes the pager rebuild its pages after the toolbar refresh.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the field list itself; false keeps setupAdapter from clearing it.
     */
    public final void rebuildAdapter(XwUser user) {
        setupAdapter(user, fileUuids, false);
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        // A permission change only affects which menu items are shown.
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    public void onTransferDone(String mask, String subject, String message, boolean lowStorage) {

    }

    @Override
    public void onAccountChanged(IXwAccount account, boolean active) {

    }

    /**
     * Rename file static.
     *
     * @param cloudFile the cloud file
     */
    public static void renameFileStatic(CloudGalleryFragment handler, XwCloudFile cloudFile) {
        handler.renameFile(cloudFile);
    }

    public final void renameFile(XwCloudFile cloudFile) {
    }

    /**
     * Records the current page in pagePosition for removeCurrentAndReload and puts that page's
     * file into selectedItems. It then shows a confirmation dialog whose answer goes to
     * deleteConfirmed.
     */
    private void deleteSelected() {
        if (viewPager == null || fileUuids == null) {
            return;
        }
        pagePosition = viewPager.getCurrentItem();
        selectedItems.clear();
        selectedItems.add(pagerAdapter.getFile(pagePosition));
        String dialogTitle = context.getResources().getString(R.string.actionDelete);
        String dialogMessage = context.getResources().getString(R.string.hintDeleteItem);
        String okButtonTitle = context.getResources().getString(R.string.actionDelete);
        String cancelButtonTitle = context.getResources().getString(R.string.actionCancel);
        ConfirmDialog verifyDeletionDialog = new ConfirmDialog(context, dialogTitle, dialogMessage, okButtonTitle, cancelButtonTitle);
        verifyDeletionDialog.setListener(this::deleteConfirmed);
        verifyDeletionDialog.attachTo(verifyDeletionDialog, this);
        verifyDeletionDialog.setOwnerActivity(getActivity());
        verifyDeletionDialog.show();
    }

    public final void deleteConfirmed(boolean confirmed) {
        if (confirmed) {
            // A declined dialog changes nothing. On confirm, the status change covers
            // selectedItems and tells the manager whether folderId is the cloud root.
            getCloudManager().setFilesStatus(selectedItems, CloudFolderTable.isCloudRoot(folderId));
        }
    }

    /**
     * Sets file offline.
     *
     * @param cloudFile the file
     * @param enabled   the enabled
     */
    public static void setFileOffline(CloudGalleryFragment handler, XwCloudFile cloudFile, boolean enabled) {
        handler.updateOffline(cloudFile, enabled);
    }

    /**
     * Move file static.
     *
     * @param cloudFile the cloud file
     */
    public static void moveFileStatic(CloudGalleryFragment handler, XwCloudFile cloudFile) {
        handler.moveFile(cloudFile);
    }

    /**
     * Selects just this file and opens the move sheet in the child fragment manager with the
     * current folder and permissions; the chosen target comes back through onMoved.
     */
    public final void moveFile(XwCloudFile cloudFile) {
        selectedItems.clear();
        selectedItems.add(cloudFile);
        List<String> uuids = CollectionsKt.map(selectedItems, XwCloudFile::getUuid);
        FileMoveBottomSheet bottomSheet = FileMoveBottomSheet.newInstance(folderId, uuids.toArray(new String[]{}), getPermissions());
        bottomSheet.show(getChildFragmentManager(), bottomSheet.getClass().getName());
    }

    @Override
    public void onMoved(FileMoveBottomSheet sheet, String preselected, IXwFolder folder) {
        sheet.dismiss();

        // A target that is not a cloud folder is ignored once the sheet has closed.
        if (folder instanceof XwCloudFolder) {
            String folderId = folder.getIdString();
            // selectedItems still holds the file that moveFile chose.
            moveFilesToFolder(selectedItems, folderId);
        }
    }

    /**
     * Move files to folder.
     *
     * @param items  the files
     * @param folder the folder
     */
    public void moveFilesToFolder(List<XwCloudFile> items, String folder) {
        if (viewPager == null || fileUuids == null) {
            return;
        }

        // Streams require API level 24. Older devices use CollectionsKt, which gives the same
        // uuid array.
        String[] itemUuids = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? items.stream().map(XwCloudFile::getUuid).toArray(String[]::new) :
                CollectionsKt.map(items, XwCloudFile::getUuid).toArray(new String[0]);

        CloudSyncManager controller = getCloudManager();
        controller.moveFiles(folder, itemUuids);
    }

    /**
     * Toggle favorite.
     *
     * @param cloudFile the file
     */
    public static void toggleFavoriteStatic(CloudGalleryFragment handler, XwCloudFile cloudFile) {
        handler.toggleFavorite(cloudFile);
    }

    /**
     * A cancelled choice does nothing. Otherwise the analytics tracker is cleared and the share
     * action is carried out.
     */
    public final void onShareOptionSelected(XwCloudShare.ShareAction action, String url, boolean cancelled) {
        if (!cancelled) {
            AnalyticsTracker.getInstance().clear();
            if (action == XwCloudShare.ShareAction.SEND_EXTERNAL) {
                // Inserts the url into the localized template; a null url is formatted as the text
                // "null".
                String message = String.format(Locale.getDefault(), context.getResources().getString(R.string.actionShareLinkMailF), url);
                Intent share = new Intent();
                // Limits the send intent to the package name that SessionManager returns.
                share.setPackage(SessionManager.getAppPackageName());
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                context.startActivity(Intent.createChooser(share, getResources().getString(R.string.actionSendLink)));
            } else if (action == XwCloudShare.ShareAction.SEND && url != null) {
                XwMessage shareMessage = XwMessage.createShareMessage(context.getResources(), url);
                MailComposer composer = new MailComposer(context);
                composer.compose((MainActivityBase) context, 1, MessageType.EMAIL, shareMessage, null, null, false);
            } else if (action == XwCloudShare.ShareAction.COPY) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, url);
                clipboard.setPrimaryClip(clip);
            } else if (action == XwCloudShare.ShareAction.VIEW) {
                // Failures, such as no app to handle the Uri, are only logged.
                try {
                    Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(openBrowserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void onNavigationClick(View v) {
        requireActivity().onBackPressed();
    }

    /**
     * Set on the adapter for taps on a page. It opens the current page's file with the same action
     * code as the open-with menu item and does nothing when no file resolves.
     */
    public final View.OnClickListener openWithClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = viewPager.getCurrentItem();
            final XwCloudFile cloudFile = pagerAdapter.getFile(position);
            if (cloudFile == null) return;

            actionHelper.downloadFile(cloudFile, 1);
        }
    };

    /**
     * Gets view pager of.
     *
     * @return the view pager of
     */
    public static XwsViewPager getViewPagerOf(CloudGalleryFragment handler) {
        return handler.viewPager;
    }
}
