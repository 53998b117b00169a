/*
 * Backup settings screen with three sections, chosen from a folder list or a header fragment: an
 * info text, photo backup and video backup. Choosing a section goes through onFolderSelected to
 * onSelectionChanged, which reloads the user's preference set and fills BackupAdapter with a main
 * switch at position 0, dependent rows from position 1 and media source rows from position 4.
 * Toggling a row lands in itemListener, which writes the preference under a numeric key and
 * rebuilds the dependent rows. Clicking a target row opens a folder picker, and updateBackupTarget
 * writes the picked folder back. Source rows load asynchronously through MediaLoader after a
 * storage permission request, and every section rebuild relies on the views and adapter set up in
 * onCreateView and onViewCreated.
 */
package app.backup;

import app.files.SyncItem;
import app.files.MediaLoader;

import android.Manifest;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.backup.XwBackupContext;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.actions.FileAction;
import app.adapter.FileActions;
import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.dialog.ConfirmDialog;
import app.dialog.FolderSelectDialog;
import app.folders2.FolderListFragment;
import app.folders2.FolderSelectionListener;
import app.helper.FileSelectCallback;
import app.ui2.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for section changes from BackupHeaderFragment and for folder picks from
 * the folder list, so both routes end in the same section rebuild.
 */
public class BackupFragment extends BaseDialogFragment implements SelectionListener, FolderSelectionListener {

    private final int spacing = 4;

    private Toolbar toolbar;
    private TextView placeholderView;
    /**
     * Current section index: 1 info, 2 photos, 3 videos. It starts at 0, which loadBackupContext
     * maps to 1.
     */
    private int selectedIndex;
    private XwRecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Loaded in onViewCreated and reloaded on every section rebuild in onSelectionChanged, so rows
     * and toggles read the latest stored values.
     */
    private XwUserPreferenceSet preferenceSet;

    /**
     * Created in onViewCreated; onSelectionChanged, the refresh methods and the source loaders all
     * write rows into it by position.
     */
    private BackupAdapter adapter;

    /**
     * Puts the tablet flag into the fragment arguments under BaseDialogFragment.ARG_IS_TABLET, so
     * it is still there when Android recreates the fragment from its arguments.
     */
    public static BackupFragment newInstance(boolean isTablet, XwModule.Permissions permissions) {
        BackupFragment fragment = new BackupFragment();
        Bundle args = new Bundle();
        args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        fragment.setArguments(args);
        return fragment;
    }

    // on fragment shown: instantiate the folder list fragment in the given container
    @Override
    public void onFragmentShown(FragmentManager fm, int containerId) {
        // Passes the current section index as a string so the new folder list can mark that
        // section, and registers this fragment so picks come back through onFolderSelected.
        FolderListFragment folderListFragment = app.list.BackupFragment.newInstance(isTablet, String.valueOf(selectedIndex));
        folderListFragment.setListener(this);
        FragmentTransaction ft = fm.beginTransaction();
        // Tagging with the class name lets a later lookup by that tag find this instance; replace
        // drops any fragment already in the container.
        ft.replace(containerId, folderListFragment, folderListFragment.getClass().getName());
        // Lets the FragmentManager reorder and merge operations of this transaction with others
        // when it runs them.
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    /**
     * Requests storage read access, then selects a section right away without waiting for the
     * permission result. A selectedIndex of 0 or below becomes 1. For example, on first resume
     * selectedIndex is 0, so context id 1 is passed and the info section is built. Going through
     * onFolderSelected forces a rebuild even when the index is unchanged.
     */
    public void loadBackupContext() {
        requestPermissions(
                new PermissionRequest("BACKUP") {
                    @Override
                    public void onResult(String requestCode, String[] permissions, String[] grantResults) {
                        // Handles only answers for the "BACKUP" request code that carry a
                        // permission array; a null array ends the callback.
                        if (requestCode.equals("BACKUP") && permissions != null) {
                            List<String> permissionList = Arrays.asList(permissions);
                            boolean permissionGranted = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    }
                },
                R.string.disclosurePickFileUpload,
                Manifest.permission.READ_EXTERNAL_STORAGE
        );
        // select the current backup context
        onFolderSelected(new XwBackupContext(selectedIndex <= 0 ? 1 : selectedIndex, "NAME"), false, false);
    }

    /**
     * Returns the toolbar bound in onCreateView; it is null until that method has run.
     */
    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        // Always true: the base dialog may be dismissed by swiping.
        return true;
    }

    @Override
    public boolean allowsBackNavigation() {
        // Always true: back navigation is allowed while this screen is shown.
        return true;
    }

    /**
     * A single listener instance, bound to handleMenuItem, is set on the toolbar in onViewCreated.
     */
    private final Toolbar.OnMenuItemClickListener menuListener = this::handleMenuItem;

    /**
     * Only menu_modules is handled, and it returns true to consume the click. Any other id returns
     * false so the click goes on to other handlers.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_modules: {
                // The cast is guarded, so in any other host the click is still consumed but
                // nothing happens.
                if (context instanceof MainActivityBase) {
                    ((MainActivityBase) context).toggleRightDrawer(false);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public boolean isPermissionFlowActive() {
        // Always true, telling the base class that a permission flow is running on this screen.
        return true;
    }

    private LinearLayoutManager createLayoutManager() {
        // A default LinearLayoutManager, which gives a single vertical list of setting rows.
        return new LinearLayoutManager(context);
    }

    /**
     * Receives switch toggles and row clicks from BackupAdapter. Toggles are routed by the item's
     * summary string, and clicks are routed by the item's id.
     */
    private final BackupAdapter.ItemListener itemListener = new BackupAdapter.ItemListener() {
        @Override
        public void onItemToggled(BackupItem keyModel, int index, boolean isChecked, CompoundButton view) {
            // A null item or an item without a summary has no routing key and is ignored; the
            // sources header rows (ids 4 and 20) are built without a summary.
            String key = (keyModel == null ? null : keyModel.getSummary());
            if (key == null) {
                return;
            }
            try {
                // A write happens only when the switch state differs from the stored preference,
                // so a rebind that reports the same state changes nothing.
                if (key.equals("backup_photos") && isChecked != preferenceSet.isPhotoBackupEnabled()) {
                    // Stores the photo backup switch as "1" or "0" under key 1795.
                    preferenceSet.setPreference(
                            1795,
                            String.valueOf(isChecked ? 1 : 0),
                            0
                    );
                    // Turning photo backup off also clears key 1797, the key the photo source list
                    // is written under below.
                    if (!isChecked) {
                        preferenceSet.setPreference(1797, null, 2);
                    }
                    // Adds or removes the dependent photo rows to match the new switch state.
                    refreshPhotoItems(isChecked);
                } else if (key.equals("backup_photos_sync") && isChecked != preferenceSet.isPhotoSyncEnabled()) {
                    // Stores the photo sync switch as "1" or "0" under key 1796; no rows are
                    // rebuilt for this change.
                    preferenceSet.setPreference(
                            1796,
                            String.valueOf(isChecked ? 1 : 0),
                            0
                    );

                } else if (key.equals("backup_photos_sources")) {
                    // Source rows are the SyncItems delivered by loadPhotoSources, so the cast
                    // holds for this key. Sources can be edited only while getGreetingText, the
                    // value shown on the photo target row (id 3), is non-null.
                    SyncItem syncItem = (SyncItem) keyModel;
                    // update the selected photo sources
                    if (preferenceSet.getGreetingText() != null) {
                        try {
                            JSONArray senders = preferenceSet.getBlockedSenders();
                            // A negative index means the source is not stored yet.
                            int index2 = preferenceSet.indexOfSender(syncItem.getId());
                            if (isChecked && index2 < 0) {
                                // Appends an entry only when the source is checked and absent. For
                                // example, bucket id 42 checked with index -1 adds
                                // {"id":42,"type":"IMAGE"}, using the enum name of the media type.
                                senders.put(new JSONObject().put("id", syncItem.getId()).put("type", syncItem.getMediaType().name()));
                            } else if (index2 >= 0 && !isChecked) {
                                // Removes the entry only when the source is unchecked and present.
                                // A repeated check or uncheck leaves the array unchanged.
                                senders.remove(index2);
                            }
                            // The whole array is rewritten under key 1797 with mode 3 even when
                            // nothing changed.
                            preferenceSet.setPreference(
                                    1797,
                                    senders.toString(),
                                    3
                            );
                        } catch (Exception ex) {
                            // A JSON or preference failure is only logged, and the item state is
                            // still updated below.
                            ex.printStackTrace();
                        }
                    } else if (isChecked) {
                        // no target folder yet: reset the switch and ask for one
                        new Handler().postDelayed(() -> { view.setChecked(false); view.requestLayout(); ((SyncItem) keyModel).setChecked(false); }, 500);
                        // Reached when a source is checked before any target folder exists. The
                        // posted task turns the switch and its model back off 500 ms later, after
                        // this toggle has returned. The user is then asked to choose a folder. The
                        // early return skips the permission request below. Unchecking in the same
                        // state just falls through.
                        showChooseFolderDialog(BackupItem.MediaType.IMAGE);
                        return;
                    }
                    // store the new state on the item
                    if (isChecked != ((Boolean) keyModel.getValue()).booleanValue()) {
                        // Mirrors the new state onto the row model only when it differs. A value
                        // that is not a Boolean throws ClassCastException, which the outer catch
                        // logs.
                        syncItem.setChecked(isChecked);
                        // Only switching a source on asks again for storage read access.
                        if (isChecked) {
                            MainActivityBase MainActivity = (MainActivityBase) getActivity();
                            requestPermissions(
                                    new PermissionRequest("BACKUP") {
                                        @Override
                                        public void onResult(String requestCode, String[] permissions, String[] grantResults) {
                                            if (requestCode.equals("BACKUP") && permissions != null) {
                                                List<String> permissionList = Arrays.asList(permissions);
                                                boolean permissionGranted = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);

                                            }
                                        }
                                    },
                                    R.string.disclosurePickFileUpload,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            );
                        }
                    }
                } else if (key.equals("backup_videos") && isChecked != preferenceSet.isVideoBackupEnabled()) {
                    // Stores the video backup switch as "1" or "0" under key 1799.
                    preferenceSet.setPreference(
                            1799,
                            String.valueOf(isChecked ? 1 : 0),
                            0
                    );
                    // Turning video backup off also clears key 1801, the key the video source list
                    // is written under below.
                    if (!isChecked) {
                        preferenceSet.setPreference(1801, null, 2);
                    }
                    // Adds or removes the dependent video rows to match the new switch state.
                    refreshVideoItems(isChecked);
                } else if (key.equals("backup_videos_sync") && isChecked != preferenceSet.isVideoSyncEnabled()) {
                    // Stores the video sync switch as "1" or "0" under key 1800.
                    preferenceSet.setPreference(
                            1800,
                            String.valueOf(isChecked ? 1 : 0),
                            0
                    );
                } else if (key.equals("backup_videos_sources")) {
                    // Same flow as the photo sources, but the gate is getRecipientFilter (the
                    // video target row, id 19), and the list comes from getRecipientList and
                    // indexOfRecipient and is written under key 1801.
                    SyncItem syncItem = (SyncItem) keyModel;
                    // update the selected video sources
                    if (preferenceSet.getRecipientFilter() != null) {
                        try {
                            JSONArray recipients = preferenceSet.getRecipientList();
                            int index2 = preferenceSet.indexOfRecipient(syncItem.getId());
                            if (isChecked && index2 < 0) {
                                // Appends {"id":…, "type":"VIDEO"} only when the source is checked
                                // and not yet stored.
                                recipients.put(new JSONObject().put("id", syncItem.getId()).put("type", syncItem.getMediaType().name()));
                            } else if (index2 >= 0 && !isChecked) {
                                recipients.remove(index2);
                            }
                            preferenceSet.setPreference(
                                    1801,
                                    recipients.toString(),
                                    3
                            );
                        } catch (Exception ex) {
                            // The failure is only logged, and the item state is still updated
                            // below.
                            ex.printStackTrace();
                        }
                    } else if (isChecked) {
                        // no target folder yet: reset the switch and ask for one
                        new Handler().postDelayed(() -> { view.setChecked(false); view.requestLayout(); ((SyncItem) keyModel).setChecked(false); }, 500);
                        // Turns the switch back off after 500 ms and asks for a video target
                        // folder. The early return skips the permission request.
                        showChooseFolderDialog(BackupItem.MediaType.VIDEO);
                        return;
                    }
                    // store the new state on the item
                    if (isChecked != ((Boolean) keyModel.getValue()).booleanValue()) {
                        // Mirrors the new state onto the row model. Switching on asks again for
                        // storage read access.
                        syncItem.setChecked(isChecked);
                        if (isChecked) {
                            MainActivityBase MainActivity = (MainActivityBase) getActivity();
                            requestPermissions(
                                    new PermissionRequest("BACKUP") {
                                        @Override
                                        public void onResult(String requestCode, String[] permissions, String[] grantResults) {
                                            if (requestCode.equals("BACKUP") && permissions != null) {
                                                List<String> permissionList = Arrays.asList(permissions);
                                                boolean permissionGranted = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);

                                            }
                                        }
                                    },
                                    R.string.disclosurePickFileUpload,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            );
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a bad cast on the row value, is logged, so a single
                // toggle never takes down the screen.
                ex.printStackTrace();
            }
        }

        // Only the two target rows react to a click: id 3 for photos and id 19 for videos. Every
        // other id does nothing.
        @Override
        public void onItemClicked(BackupItem keyModel, int index) {
            long id = keyModel.getId();
            // A null current user would throw here, before any id check.
            long userId = SessionManager.getCurrentUser().getId();
            CloudFolderTable cloudFolderTable = new CloudFolderTable();
            if (id == 3L) {
                // Looks up the cached cloud folder whose cloud id equals the stored photo target
                // value.
                XwCloudFolder cloudFolder = cloudFolderTable.getFolderByCloudId(
                        context,
                        SessionManager.getWritableDatabase(),
                        SessionManager.getCurrentUser().getId(),
                        preferenceSet.getGreetingText()
                );
                if (cloudFolder == null) {
                    // When the stored value matches no cached folder, the picker starts from the
                    // user's root folder instead. If that is null too, no folder is preselected.
                    cloudFolder = cloudFolderTable.getRootFolder(userId);
                }
                // Opens the picker for images. The result comes back through onFolderChosen.
                showFolderSelect(cloudFolder != null ? cloudFolder.getIdString() : null, BackupItem.MediaType.IMAGE);
            } else if (id == 19L) {
                // Same lookup for the video target value from getRecipientFilter.
                XwCloudFolder cloudFolder = cloudFolderTable.getFolderByCloudId(
                        context,
                        SessionManager.getWritableDatabase(),
                        SessionManager.getCurrentUser().getId(),
                        preferenceSet.getRecipientFilter()
                );
                if (cloudFolder == null) {
                    // Falls back to the user's root folder when the video target is not in the
                    // cache.
                    cloudFolder = cloudFolderTable.getRootFolder(userId);
                }
                showFolderSelect(cloudFolder != null ? cloudFolder.getIdString() : null, BackupItem.MediaType.VIDEO);
            }

        }
    };

    /**
     * The folder id doubles as the section index. For example, XwBackupContext id 2 forces the
     * photo section to be rebuilt.
     */
    @Override
    public void onFolderSelected(IXwFolder folder, boolean isSystemFolder, boolean isDefaultFolder) {
        // Skipped when the fragment is detached or the id is 0 or below, so no rebuild touches
        // views that are not there.
        if (isAdded() && folder.getId() > 0) {
            onSelectionChanged((int) folder.getId(), true);
            // Finds the header fragment by the class-name tag it was added under in onViewCreated,
            // and moves its step marker to the same section.
            Fragment headerFragment = getChildFragmentManager().findFragmentByTag(BackupHeaderFragment.class.getName());
            if (headerFragment instanceof BackupHeaderFragment) {
                ((BackupHeaderFragment) headerFragment).onStepSelected((int) folder.getId());
            }
        }
    }

    /**
     * Replaces the navigator's folder list with three fixed entries, whose ids 1 to 3 match the
     * section indexes handled by onSelectionChanged. The context must be a MainActivityBase,
     * because the cast is not guarded.
     */
    @Override
    public void onCheckModeChanged(boolean allowMultiSelect) {
        FolderListFragment folderListFragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if (folderListFragment != null) {
            Resources resources = context.getResources();
            folderListFragment.setFolders(Arrays.asList(new IXwFolder[]{
                    new XwBackupContext(1L, resources.getString(R.string.lblBackupInfo)),
                    new XwBackupContext(2L, resources.getString(R.string.lblBackupPhotos)),
                    new XwBackupContext(3L, resources.getString(R.string.lblBackupVideos))}), false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the base class setup.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the current section is rebuilt from freshly loaded preferences
        // each time the screen comes back.
        loadBackupContext();
    }

    /**
     * Intentionally empty; onViewCreated calls it with the toolbar's menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views that later methods use through fields. The recycler view is configured
        // only in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_backup, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.activity_indicator);
        placeholderView = view.findViewById(R.id.lbl_placeholder);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is inflated onto this fragment's own toolbar, and clicks go to menuListener
        // rather than the activity's options menu.
        toolbar.inflateMenu(R.menu.options_menu_backup);
        toolbar.setOnMenuItemClickListener(menuListener);
        // shouldTintToolbar comes from the base class; when it returns true, the toolbar gets the
        // backup colour.
        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorBackup));
        }
        // prepare the toolbar menu
        onPrepareOptionsMenu(toolbar.getMenu());

        // load the user preference set from the active session
        XwUser user = SessionManager.loadCurrentUser(true);
        // With no current user or no preferences, setup stops here, leaving no header fragment and
        // no adapter.
        preferenceSet = (user == null ? null : user.getPreferences());
        if (preferenceSet == null) {
            return;
        }
        // instatiate backup header fragment
        BackupHeaderFragment backupHeader = BackupHeaderFragment.newInstance();
        backupHeader.setListener(this);
        // replace fragment header container
        getChildFragmentManager().beginTransaction().replace(R.id.headerContainer, backupHeader, backupHeader.getClass().getName()).commit();
        // setup layout and adapter
        LinearLayoutManager linearLayoutManager = createLayoutManager();
        // The adapter reports toggles and clicks to itemListener.
        adapter = new BackupAdapter(context, itemListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Rows are added and removed as switches change, so the list size is not fixed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(context));
        recyclerView.setAdapter(adapter);
        // check folder cache
        if (CloudFolderTable.countRootFolders(6L, user.getId()) == 0) {
            // When the user has no cached root folder for type 6 (the same value passed to
            // FolderSelectDialog), a sync is started to fill the cache. Otherwise storage access
            // is requested.
            FileActions fileActions = new FileActions(context);
            fileActions.sync();
        } else {
            requestPermissions(
                    new PermissionRequest("BACKUP") {
                        @Override
                        public void onResult(String requestCode, String[] permissions, String[] grantResults) {
                            if (requestCode.equals("BACKUP") && permissions != null) {
                                List<String> permissionList = Arrays.asList(permissions);
                                boolean permissionGranted = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);

                            }
                        }
                    },
                    R.string.disclosurePickFileUpload,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Rebuilds the rows for a section only when the index changes or force is set. An index other
     * than 1, 2 or 3 just updates selectedIndex and hides the progress bar.
     */
    @Override
    public void onSelectionChanged(int index, boolean force) {
        // Read before the index check; the context must be a MainActivityBase.
        FolderListFragment folderListFragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if (selectedIndex != index || force) {
            selectedIndex = index;
            progressBar.setVisibility(View.GONE);
            // Reloads preferences on each rebuild. A null current user would throw here.
            preferenceSet = SessionManager.loadCurrentUser(true).getPreferences();
            switch (index) {
                case 1: {
                    // The info section shows a text instead of rows and puts an empty list at
                    // position 0.
                    placeholderView.setVisibility(View.VISIBLE);
                    // If BackupObserver says syncing is possible, the text shows whether an upload
                    // is running; otherwise it shows the offline text.
                    if (BackupObserver.getInstance().canSync(context, preferenceSet)) {
                        placeholderView.setText(BackupObserver.getInstance().isUploading() ?
                                R.string.lblBackupInfoActive : R.string.lblBackupInfoInactive
                        );
                    } else {
                        placeholderView.setText(R.string.lblBackupInfoOffline);
                    }
                    // load empty item list
                    adapter.replaceItems(0, new ArrayList<>());

                    if (folderListFragment != null) {
                        // Keeps the folder list marking in step with the section shown.
                        folderListFragment.selectFolder(1, String.valueOf(index));
                    }
                }
                break;
                case 2: {
                    // The photo section hides the placeholder and puts the main photo switch (id
                    // 1, summary "backup_photos") at position 0.
                    placeholderView.setVisibility(View.GONE);
                    Resources resources = getResources();
                    List<BackupItem> keyFilterList = new ArrayList<>();
                    ValueBackupItem backupKeyPhotos = new ImageEntry(
                            resources.getString(R.string.lblSettingsBackupPhotos),
                            resources.getString(R.string.lblSettingsBackupPhotosInfo)
                    );
                    backupKeyPhotos.setId(1L);
                    backupKeyPhotos.setSummary("backup_photos");
                    // The switch starts from the stored preference, so dependent rows appear only
                    // when backup is already on.
                    backupKeyPhotos.setValue(preferenceSet.isPhotoBackupEnabled());
                    keyFilterList.add(backupKeyPhotos);
                    // load photo backup options
                    adapter.replaceItems(0, keyFilterList);
                    // Builds the dependent rows from the switch value just set.
                    refreshPhotoItems((Boolean) backupKeyPhotos.getValue());

                    if (folderListFragment != null) {
                        folderListFragment.selectFolder(2, String.valueOf(index));
                    }
                }
                break;
                case 3: {
                    // The video section works like the photo one, with switch id 17 and summary
                    // "backup_videos".
                    placeholderView.setVisibility(View.GONE);
                    Resources resources = getResources();
                    List<BackupItem> keyFilterList = new ArrayList<>();
                    ValueBackupItem backupKeyVideos = new ImageEntry(
                            resources.getString(R.string.lblSettingsBackupVideos),
                            resources.getString(R.string.lblSettingsBackupVideosInfo)
                    );
                    backupKeyVideos.setId(17L);
                    backupKeyVideos.setSummary("backup_videos");
                    backupKeyVideos.setValue(preferenceSet.isVideoBackupEnabled());
                    keyFilterList.add(backupKeyVideos);
                    // load video backup options
                    adapter.replaceItems(0, keyFilterList);
                    // Builds the dependent video rows from the stored video backup state.
                    refreshVideoItems((Boolean) backupKeyVideos.getValue());

                    if (folderListFragment != null) {
                        folderListFragment.selectFolder(3, String.valueOf(index));
                    }
                }
                break;
            }
        }
    }

    /**
     * With showAll set, builds three rows at position 1: sync switch id 2, target row id 3 holding
     * getGreetingText, and a sources header id 4 with no summary. Without it, an empty list goes
     * to position 1. Source rows start at position 4, that is 1 + 3, which is where
     * loadPhotoSources puts them.
     */
    private void refreshPhotoItems(boolean showAll) {
        Resources resources = getResources();
        List<BackupItem> keyFilterList = new ArrayList<>();
        if (showAll) {
            ValueBackupItem backupKeyPhotosSync = new ImageEntry(
                    resources.getString(R.string.lblSettingsBackupPhotosSync),
                    resources.getString(R.string.lblSettingsBackupPhotosSyncInfo)
            );
            backupKeyPhotosSync.setId(2L);
            backupKeyPhotosSync.setSummary("backup_photos_sync");
            backupKeyPhotosSync.setValue(preferenceSet.isPhotoSyncEnabled());
            keyFilterList.add(backupKeyPhotosSync);
            ValueBackupItem backupKeyPhotosTarget = new VideoEntry(
                    resources.getString(R.string.lblSettingsBackupPhotosTarget),
                    resources.getString(R.string.lblSettingsBackupPhotosTargetInfo)
            );
            backupKeyPhotosTarget.setId(3L);
            // This value is what onItemClicked looks up, and what gates editing of photo sources.
            backupKeyPhotosTarget.setValue(preferenceSet.getGreetingText());
            keyFilterList.add(backupKeyPhotosTarget);
            ValueBackupItem backupKeyPhotosSources = new ValueBackupItem(
                    resources.getString(R.string.lblSettingsBackupPhotosSources),
                    null
            );
            backupKeyPhotosSources.setId(4L);
            keyFilterList.add(backupKeyPhotosSources);
        }
        // The target row sits at position 2 (switch 0, sync 1), which updateBackupTarget relies
        // on.
        adapter.replaceItems(1, keyFilterList);
        if (showAll) {
            // Source rows load only while photo backup is shown as on.
            loadPhotoSources((BaseActivity) getActivity());
        }
    }

    /**
     * Same layout as the photo rows, with ids 18 (sync), 19 (target, from getRecipientFilter) and
     * 20 (sources header). Source rows again start at position 4.
     */
    private void refreshVideoItems(boolean showAll) {
        Resources resources = getResources();
        List<BackupItem> keyFilterList = new ArrayList<>();
        if (showAll) {
            ValueBackupItem backupKeyVideosSync = new ImageEntry(
                    resources.getString(R.string.lblSettingsBackupVideosSync),
                    resources.getString(R.string.lblSettingsBackupVideosSyncInfo)
            );
            backupKeyVideosSync.setId(18L);
            backupKeyVideosSync.setSummary("backup_videos_sync");
            backupKeyVideosSync.setValue(preferenceSet.isVideoSyncEnabled());
            keyFilterList.add(backupKeyVideosSync);
            ValueBackupItem backupKeyVideosTarget = new VideoEntry(
                    resources.getString(R.string.lblSettingsBackupVideosTarget),
                    resources.getString(R.string.lblSettingsBackupVideosTargetInfo)
            );
            backupKeyVideosTarget.setId(19L);
            backupKeyVideosTarget.setValue(preferenceSet.getRecipientFilter());
            keyFilterList.add(backupKeyVideosTarget);
            ValueBackupItem backupKeyVideosSources = new ValueBackupItem(
                    resources.getString(R.string.lblSettingsBackupVideosSources),
                    null
            );
            backupKeyVideosSources.setId(20L);
            keyFilterList.add(backupKeyVideosSources);
        }
        // Puts the video rows, or an empty list, at position 1 below the main switch.
        adapter.replaceItems(1, keyFilterList);
        if (showAll) {
            loadVideoSources((BaseActivity) getActivity());
        }
    }

    /**
     * Shows the progress bar, then waits for the "BACKUP_PHOTOS" permission answer. Image buckets
     * load only when the returned permission array names READ_EXTERNAL_STORAGE.
     */
    private void loadPhotoSources(BaseActivity activity) {
        MediaLoader mediaLoader = new MediaLoader(context);
        progressBar.setVisibility(View.VISIBLE);
        requestPermissions(
                new PermissionRequest("BACKUP_PHOTOS") {
                    @Override
                    public void onResult(String requestCode, String[] permissions, String[] grantResults) {
                        if (requestCode.equals("BACKUP_PHOTOS") && permissions != null) {
                            List<String> permissionList = Arrays.asList(permissions);
                            boolean permissionGranted = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionGranted) {
                                mediaLoader.loadBuckets(BackupItem.MediaType.IMAGE, new FileSelectCallback() {
                                    @Override
                                    public void onLoaded(List syncItems) {
                                        try {
                                            // The callback delivers a raw List, cast to SyncItems
                                            // here. Each item is tagged with the photo sources key
                                            // and marked checked when indexOfSender finds its id.
                                            for (SyncItem syncItem : (List<SyncItem>) syncItems) {
                                                syncItem.setSubtitle("backup_photos_sources");
                                                syncItem.setChecked(preferenceSet.indexOfSender(syncItem.getId()) >= 0);
                                            }
                                            // Source rows go to position 4, after the main switch
                                            // and the three dependent rows.
                                            adapter.replaceItems(
                                                    4,
                                                    syncItems
                                            );
                                            // The progress bar is hidden only after the rows are
                                            // placed. A JSON failure is logged and leaves the bar
                                            // visible.
                                            progressBar.setVisibility(View.GONE);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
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
     * Same flow as loadPhotoSources with request code "BACKUP_VIDEOS". It loads video buckets and
     * marks a row checked when indexOfRecipient finds its id.
     */
    private void loadVideoSources(BaseActivity activity) {
        MediaLoader mediaLoader = new MediaLoader(context);
        progressBar.setVisibility(View.VISIBLE);
        requestPermissions(
                new PermissionRequest("BACKUP_VIDEOS") {
                    @Override
                    public void onResult(String requestCode, String[] permissions, String[] grantResults) {
                        if (requestCode.equals("BACKUP_VIDEOS") && permissions != null) {
                            List<String> permissionList = Arrays.asList(permissions);
                            boolean permissionGranted = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionGranted) {
                                mediaLoader.loadBuckets(BackupItem.MediaType.VIDEO, new FileSelectCallback() {
                                    @Override
                                    public void onLoaded(List syncItems) {
                                        try {
                                            for (SyncItem syncItem : (List<SyncItem>) syncItems) {
                                                // Tags each video source row with the video sources
                                                // key.
                                                syncItem.setSubtitle("backup_videos_sources");
                                                syncItem.setChecked(preferenceSet.indexOfRecipient(syncItem.getId()) >= 0);
                                            }
                                            // Video source rows take position 4, just as photo
                                            // source rows do.
                                            adapter.replaceItems(
                                                    4,
                                                    syncItems
                                            );
                                            progressBar.setVisibility(View.GONE);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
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
     * Only a confirmed dialog opens the picker, with no folder preselected. Cancelling leaves the
     * source switch off.
     */
    private void onChooseFolderResult(BackupItem.MediaType mediaType, boolean positiveResult) {
        if (positiveResult) {
            showFolderSelect(null, mediaType);
        }
    }

    /**
     * Tells the user that a target folder is missing, and offers to choose one or to cancel. The
     * answer goes to onChooseFolderResult together with the media type captured here.
     */
    private void showChooseFolderDialog(BackupItem.MediaType mediaType) {
        String title = context.getResources().getString(R.string.lblHint);
        String message = context.getResources().getString(R.string.lblHintMissingFolder);
        String positiveButton = context.getResources().getString(R.string.lblChooseFolder);
        String negativeButton = context.getResources().getString(R.string.actionCancel);

        ConfirmDialog dialog = new ConfirmDialog(context, title, message, positiveButton, negativeButton);
        dialog.setListener(positiveResult -> { onChooseFolderResult(mediaType, positiveResult); });
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    /**
     * Opens the folder picker for type 6, preselecting folderId when it is not null. The result
     * goes to onFolderChosen together with the media type.
     */
    private void showFolderSelect(String folderId, BackupItem.MediaType mediaType) {
        String title = context.getResources().getString(R.string.STR_FolderSelect);
        FolderSelectDialog dialog = new FolderSelectDialog(context, title, 6L, folderId);
        dialog.setListener((folder, select) -> { onFolderChosen(mediaType, folder, select); });
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    /**
     * Cloud folders pass their id string, and local XwFolder objects pass their numeric id as a
     * decimal string; for example, id 57 becomes "57". Any other folder type is ignored.
     */
    private void onFolderChosen(BackupItem.MediaType mediaType, IXwFolder folder, String action) {
        if (folder instanceof XwCloudFolder) {
            updateBackupTarget(((XwCloudFolder) folder).getIdString(), action, mediaType);
        } else if (folder instanceof XwFolder) {
            updateBackupTarget(Long.toString(((XwFolder) folder).getId()), action, mediaType);
        }
    }

    /**
     * Stores the chosen folder under key 1798 for images or 1802 for videos, with mode 2. Other
     * media types store nothing.
     */
    private void updateBackupTarget(String value, String action, BackupItem.MediaType mediaType) {
        try {
            switch (mediaType) {
                case IMAGE: {
                    preferenceSet.setPreference(1798, value, 2);
                    break;
                }
                case VIDEO: {
                    preferenceSet.setPreference(1802, value, 2);
                    break;
                }
            }
            String successMessage = action;
            if (successMessage != null) {
                MainActivityBase mainActivity = (MainActivityBase) getActivity();
            }
        } catch (Exception ex) {
            // A failed write is only logged; the finally block still runs.
            ex.printStackTrace();
        } finally {
            // Always rebuilds the target row at position 2 from the preference getter, even after
            // a failed write, so the row shows what is actually stored.
            Resources resources = context.getResources();
            switch (mediaType) {
                case IMAGE: {
                    ValueBackupItem backupKeyPhotosTarget = new VideoEntry(
                            resources.getString(R.string.lblSettingsBackupPhotosTarget),
                            resources.getString(R.string.lblSettingsBackupPhotosTargetInfo)
                    );
                    backupKeyPhotosTarget.setId(3L);
                    backupKeyPhotosTarget.setValue(preferenceSet.getGreetingText());
                    // Replaces the photo target row (id 3), keeping the id that onItemClicked
                    // matches.
                    adapter.replaceItem(2, backupKeyPhotosTarget);
                    break;
                }
                case VIDEO: {
                    ValueBackupItem backupKeyVideosTarget = new VideoEntry(
                            resources.getString(R.string.lblSettingsBackupVideosTarget),
                            resources.getString(R.string.lblSettingsBackupVideosTargetInfo)
                    );
                    backupKeyVideosTarget.setId(19L);
                    backupKeyVideosTarget.setValue(preferenceSet.getRecipientFilter());
                    // Replaces the video target row (id 19) at the same position 2.
                    adapter.replaceItem(2, backupKeyVideosTarget);
                    break;
                }
            }
        }
    }

    /**
     * No reaction to finished file actions on this screen.
     */
    @Override
    public void onDataLoaded(FileAction action) {

    }

    /**
     * Account changes are ignored here.
     */
    @Override
    public void onAccountChanged(IXwAccount account, boolean isDefault) {

    }

    @Override
    public void onUserSelected(XwUser user, boolean isDefault) {
        // Delegates to openDefaultModule whatever the isDefault flag is.
        openDefaultModule();
    }
}
