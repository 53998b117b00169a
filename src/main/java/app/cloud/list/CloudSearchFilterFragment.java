/*
 * Shows cloud file search results inside the shared search screen, narrowed by folder chips, a
 * recursive switch and tag filters chosen on a separate options screen. Each filter change
 * rebuilds selectedFolderFilters or selectedTagFilters and calls runSearch. runSearch passes both
 * lists as arrays to one lazily created CloudSyncManager, and results come back asynchronously
 * through cloudFolderListener into showResults. Tapping a media or PDF result opens a gallery over
 * the other media results; other files are downloaded through FileActions. Selection mode offers
 * delete, which removes files from the local file table, and move, which opens a bottom sheet;
 * both end by searching again with the current filters.
 */
package app.cloud.list;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.actions.FileAction;
import app.adapter.FileActions;
import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.core.CollectionsKt;
import app.core.FileIconHelper;
import app.core.Paginator;
import app.files.preview.CloudGalleryFragment;
import app.filemove.FileMoveBottomSheet;
import app.filemove.FolderActionListener;
import app.receivers.ActivityCallback;
import app.ui2.BaseDialogFragment;
import search.SearchFragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudFolderFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudRecursiveFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwTagFilter;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;

import kotlin.Unit;
import app.util2.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherits context, query, searchInput, adapter, resultsView and the selection list from
 * SearchFragment and uses them without declaring them.
 */
public class CloudSearchFilterFragment extends SearchFragment<XwCloudFile> implements FolderActionListener, ActivityCallback, CloudSearchOptionsFragment.FilterApplyListener {

    /**
     * The argument key is prefixed with the class name; onCreate reads it back into folderUuid.
     */
    public static final String FOLDER_UUID_KEY = CloudSearchFilterFragment.class.getSimpleName() + ".folder_uuid";

    // Menu item ids of the selection mode:
    private static final int MENU_ID_MOVE = 243;
    /**
     * populateMenu adds both ids, prepareMenu hides each one by permission, and onOtherItemClicked
     * dispatches on them, so a change must be made in all three.
     */
    private static final int MENU_ID_DELETE = 244;

    /**
     * Cloud id of the searched folder. It is sent with every search, used as the source folder of
     * a move and as the filter of the current-folder chip.
     */
    private String folderUuid;
    private FileActions fileActionHelper;
    /**
     * Read only through getSearchLoader, which attaches cloudFolderListener when it creates the
     * manager.
     */
    private CloudSyncManager loader;
    /**
     * Holds the checked folder filters plus the recursive filter while the switch is on. It is
     * created in setFilterView and is null before that; runSearch and reloadSearch then pass a
     * null array.
     */
    private List<IXwSearchFilter<?>> selectedFolderFilters;
    /**
     * Replaced as a whole by applyFilters and reduced one filter at a time by onTagChipClosed.
     */
    private List<IXwSearchFilter<?>> selectedTagFilters;

    private final CloudListener cloudFolderListener = new CloudEventAdapter() {
        @Override
        public void onFolderListed(XwCloudFolder aFolder, List aChildren, boolean aDeleted, String aReferenceIdString) {
            // Results can arrive after the fragment is detached, and showing them then would use a
            // fragment that is no longer attached.
            if (isAdded() == false) {
                return;
            }

            showResults(aChildren, aDeleted, aReferenceIdString);
        }
    };

    public static CloudSearchFilterFragment newInstance(boolean aIsTablet, String aFolderUuid) {
        return newInstanceWithArgs(aIsTablet, null, aFolderUuid);
    }

    /**
     * Puts the tablet flag, the optional query and the folder id into the arguments so they
     * survive fragment recreation.
     */
    public static CloudSearchFilterFragment newInstanceWithArgs(boolean aIsTablet, String aQuery, String aFolderUuid) {
        CloudSearchFilterFragment frag = new CloudSearchFilterFragment();
        Bundle args = new Bundle();

        args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, aIsTablet);
        args.putString(SearchFragment.ARG_QUERY, aQuery);
        args.putString(FOLDER_UUID_KEY, aFolderUuid);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Creates the manager once, so every search, status update and move shares one manager and one
     * result path.
     */
    private CloudSyncManager getSearchLoader() {
        if (loader != null) {
            return loader;
        }

        loader = new CloudSyncManager(context);
        loader.setListener(cloudFolderListener);
        return loader;
    }

    /**
     * Acts on the selection that onOtherItemClicked just copied from the adapter.
     */
    private void cacheCurrentFiles() {
        cacheFilesAndSearch(getSelectedItems());
    }

    /**
     * Deletes the given files from the local file table and skips any file whose path equals the
     * account's root cloud id, then searches again. It stops early when the view is gone, the host
     * is not a MainActivityBase or no root id is stored; account 0 is used when no user is signed
     * in. Example: of files with paths root, A and B, only A and B are deleted and, when online,
     * passed to setFilesStatus with false.
     */
    private void cacheFilesAndSearch(List<XwCloudFile> aFiles) {
        if (getView() == null) {
            return;
        }

        if (context instanceof MainActivityBase == false) {
            return;
        }

        long accountId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        CloudFolderTable tableFolder = new CloudFolderTable();
        String rootCloudId = tableFolder.getRootCloudId(SessionManager.getReadableDatabase(), accountId);
        if (rootCloudId == null) {
            return;
        }

        List<XwCloudFile> files = new ArrayList<>();
        // Streams need API 24; older devices use the CollectionsKt helper with the same predicate,
        // and its Kotlin lambda must return Unit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            aFiles.stream().filter(f -> rootCloudId.equals(f.getPath()) == false).forEach(files::add);
        } else {
            CollectionsKt.forEachFiltered(aFiles, f -> !rootCloudId.equals(f.getPath()), f -> {
                files.add(f);
                return Unit.INSTANCE;
            });
        }

        CloudFileTable table = new CloudFileTable();
        table.deleteFiles(context, SessionManager.getWritableDatabase(), files, true);

        // The loader status is only updated while a network is available, but the local delete and
        // the new search happen in either case.
        if (ImageUtils.isNetworkAvailable(context)) {
            getSearchLoader().setFilesStatus(files, false);
        }
        reloadSearch();
    }

    @Override
    public void configureToolbar(@NonNull Toolbar aToolbar) {
        aToolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud));
    }

    @Override
    public boolean canShowFilter() {
        return true;
    }

    @NonNull
    @Override
    public SelectionCallback createSelectionCallback() {
        return new FilterActionCallback();
    }

    @Override
    public void onDataLoaded(@NonNull FileAction aAction) {

    }

    protected void onItemAction(@NonNull View aView, @NonNull XwCloudFile aFile, int aPosition, int aAction) {

    }

    /**
     * A media scan changes nothing the cloud search shows.
     */
    @Override
    public void onRefresh() {
    }

    protected void onEmptyAction() {

    }

    @Override
    public void dispatchItemAction(@NonNull View aView, IXwSearchable aItem, int aPosition, int aAction) {
        // A result that is not an XwCloudFile would throw ClassCastException here.
        onItemAction(aView, (XwCloudFile) aItem, aPosition, aAction);
    }

    /**
     * Builds the filter bar: one checkable current-folder chip tagged with its folder filter, plus
     * listeners on the chip group and the recursive switch. It also creates both filter lists,
     * which the chip, switch and tag handlers rely on.
     */
    @Override
    public void setFilterView(@NonNull View aView) {
        ChipGroup chipGroup = aView.findViewById(R.id.chip_group);

        long accountId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        // Add current folder chip:
        CloudFolderTable tableFolder = new CloudFolderTable();
        XwCloudFolder currentFolder = tableFolder.getFolderByCloudId(context, SessionManager.getReadableDatabase(), accountId, folderUuid);
        // When the folder is not cached locally, the chip falls back to a generic folder label.
        String folderTitle = currentFolder == null ? context.getResources().getString(R.string.lblFolder) : currentFolder.getName();

        // Build a ColorStateList from 3 colors:
        int[][] states = new int[][] {
                // Checkbox matrix:
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_enabled,  android.R.attr.state_checked }, // checked
                new int[] { -android.R.attr.state_enabled }, // disabled
        };

        FileIconHelper iconHelper = new FileIconHelper();

        // The colours follow the state order above: unchecked and disabled use the secondary
        // background, and checked uses the cloud colour at 0.33 alpha.
        int[] colors = new int[] {
                ResourcesCompat.getColor(context.getResources(), R.color.colorBackgroundSecondary, context.getTheme()),
                iconHelper.withAlpha(ResourcesCompat.getColor(context.getResources(), R.color.colorCloud, context.getTheme()), 0.33f),
                ResourcesCompat.getColor(context.getResources(), R.color.colorBackgroundSecondary, context.getTheme())
        };


        // Create a chip to filter the current folder only:
        ColorStateList csl = new ColorStateList(states, colors);
        View currentFolderFilterChip = createChip(
                folderTitle,
                R.drawable.va_ic_folder_black_32dp,
                true,
                csl);
        // onFolderChipsChecked reads this tag back to rebuild selectedFolderFilters.
        currentFolderFilterChip.setTag(new XwCloudFolderFilter(folderUuid));
        chipGroup.addView(currentFolderFilterChip);

        selectedFolderFilters = new ArrayList<>();
        selectedTagFilters = new ArrayList<>();

        MaterialSwitch switchView = aView.findViewById(R.id.toggle_switch);

        chipGroup.setOnCheckedStateChangeListener((aGroup, aCheckedIds) -> onFolderChipsChecked(switchView, aGroup, aCheckedIds));

        // Handle checks for switches:
        switchView.setOnCheckedChangeListener((aButtonView, aIsChecked) -> onRecursiveToggled(aButtonView, aIsChecked));
    }

    /**
     * Rebuilds the folder filters from the checked chips and keeps the recursive filter while the
     * switch is on. If the current-folder chip is unchecked while the switch is off,
     * the switch is turned on and its listener runs the search. Otherwise the search runs here, so
     * one change starts exactly one search.
     */
    private void onFolderChipsChecked(@NonNull MaterialSwitch aSwitch, @NonNull ChipGroup aChipGroup, @IdRes List<Integer> aCheck) {
        // The list is rebuilt from scratch on each change, so chips unchecked since the last call
        // drop out.
        selectedFolderFilters.clear();
        String query = searchInput.getText().toString().trim();

        for (int id : aCheck) {
            Chip chip = aChipGroup.findViewById(id);
            // Ids that no longer resolve to a Chip, and chips not tagged with a folder filter, add
            // nothing.
            if (chip == null) {
                continue;
            }
            Object tag = chip.getTag();
            if (tag instanceof XwCloudFolderFilter == false) {
                continue;
            }

            selectedFolderFilters.add((XwCloudFolderFilter) tag);
        }

        // The clear above also removed the recursive filter, so it is added again while the switch
        // is on.
        if (aSwitch.isChecked()) {
            selectedFolderFilters.add(new XwCloudRecursiveFilter(1L, false));
        }

        // Without the current folder filter the switch is turned on:
        if (selectedFolderFilters.contains(new XwCloudFolderFilter(folderUuid)) == false && !aSwitch.isChecked()){
            // The change of the checked state triggers loading:
            aSwitch.setChecked(true);
        } else {
            // Example: unchecking the only chip while the switch is off leaves the list empty, so
            // the switch is turned on and onRecursiveToggled searches with the recursive filter
            // alone. With the switch already on, the same uncheck searches here instead.
            beginSearch();
            runSearch(query);
        }
    }

    /**
     * Adds or removes the recursive filter and searches with the inherited query field. The
     * removal matches a newly built filter, so it only finds the stored one if
     * XwCloudRecursiveFilter compares by value.
     */
    private void onRecursiveToggled(@NonNull CompoundButton aButtonView, boolean aIsChecked) {
        XwCloudRecursiveFilter filter = new XwCloudRecursiveFilter(1L, false);
        if (aIsChecked) {
            selectedFolderFilters.add(filter);
        } else {
            selectedFolderFilters.remove(filter);
        }
        beginSearch();
        runSearch(query);
    }

    @Override
    public int getFilterLayoutRes() {
        return R.layout.fragment_search_filter_container_cloud;
    }


    /**
     * Image, video, audio and PDF files open in a gallery; any other file is downloaded through
     * openFileActions.
     */
    @Override
    public void handleItemClick(@NonNull List aItems, @NonNull View aView, @NonNull XwCloudFile aFile, int aPosition) {
        hideKeyboard();

        // Collects the ids of every media result in aItems, in list order, as the set the gallery
        // pages through.
        List<String> mediaFileUuids = new ArrayList<>();

        String[] filter = new String[aItems.size()];

        for (int i=0; i<aItems.size(); i++) {
            XwCloudFile file = (XwCloudFile) aItems.get(i);
            String mainType = file.getMainType();
            String subType = file.getSubType();

            if (mainType.equals("image") ||
                    mainType.equals("video") ||
                    mainType.equals("audio") ||
                    (mainType.equals("application") && subType.equals("pdf"))) {
                mediaFileUuids.add(file.getUuid());
            }
        }

        String mainType = aFile.getMainType();
        String subType = aFile.getSubType();

        if (mainType.equals("image") ||
                mainType.equals("video") ||
                mainType.equals("audio") ||
                (mainType.equals("application") && subType.equals("pdf"))) {
            // Example: for results [photo, doc, video], tapping video passes ids [photo, video]
            // and start index 1.
            CloudGalleryFragment gallery = CloudGalleryFragment.newSearchInstance(mediaFileUuids.toArray(new String[0]), aFile, mediaFileUuids.indexOf(aFile.getUuid()), mainType, subType);
            // The back stack entry gets a search-specific name, while the fragment tag is the
            // plain class name.
            String fragTag = gallery.getClass().getName() + ".search";
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.add(R.id.view_container_master, gallery, gallery.getClass().getName());
            ft.addToBackStack(fragTag);
            ft.setReorderingAllowed(true);
            ft.commit();
        } else {
            openFileActions(aFile);
        }
    }

    @Override
    public void onDialogResult(String aDialogTag, int aMenuId, boolean aChecked) {
        // A zero menu id or a null tag returns without running any action.
        if (aMenuId == 0 || aDialogTag == null) {
            return;
        }

        FileActions helper = new FileActions(context);
        // The host must be a BaseActivity; any other context throws ClassCastException.
        helper.performFileAction((BaseActivity) context, aMenuId, aDialogTag);
    }

    @Override
    public void onDownloadFailed(String aDialogTag, int aChoice, boolean aChecked) {

    }

    @Override
    public void onActionFailed(String aDialogTag, String aInput, boolean aChecked) {

    }

    /**
     * Searches folderUuid for aQuery with the current folder and tag filters and builds a new
     * Paginator(0, 32) on each call. The results arrive later through cloudFolderListener.
     */
    @Override
    public void runSearch(String aQuery) {

        Paginator paginator = new Paginator(0, 32);
        IXwSearchFilter[] folderFilteres = selectedFolderFilters == null ? null : selectedFolderFilters.toArray(new IXwSearchFilter[0]);
        IXwSearchFilter[] tagFilters = selectedTagFilters == null ? null : selectedTagFilters.toArray(new IXwSearchFilter[0]);
        getSearchLoader().search(folderUuid, aQuery, paginator, true, folderFilteres, tagFilters);
    }

    /**
     * Runs the same search as runSearch, but with the inherited query field, after deletes and
     * moves.
     */
    private void reloadSearch() {
        Paginator paginator = new Paginator(0, 32);
        IXwSearchFilter[] folderFilters = selectedFolderFilters == null ? null : selectedFolderFilters.toArray(new IXwSearchFilter[0]);
        IXwSearchFilter[] tagFilters = selectedTagFilters == null ? null : selectedTagFilters.toArray(new IXwSearchFilter[0]);
        getSearchLoader().search(folderUuid, query, paginator, true, folderFilters, tagFilters);
    }

    @Override
    public void onFilterClicked() {
        hideKeyboard();
        CloudSearchOptionsFragment optionsFragment = CloudSearchOptionsFragment.create(isTablet, selectedTagFilters);
        optionsFragment.setFilterApplyListener(this);
        String fragTag = CloudSearchOptionsFragment.class.getName();
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.view_container_master, optionsFragment, CloudSearchOptionsFragment.class.getName());
        ft.addToBackStack(fragTag);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    @Override
    public void applyFilters(List<IXwSearchFilter<?>> aSelectedFilters) {
        selectedTagFilters.clear();
        selectedTagFilters.addAll(aSelectedFilters);

        View view = getView();
        if (view != null) {
            ChipGroup chipGroup = view.findViewById(R.id.chip_group);

            // Clear all previous chips:
            for (int i = 1; i < chipGroup.getChildCount(); ) {
                chipGroup.removeViewAt(i);
            }

            // Add the new chip:
            XwTagFilter[] tagFilters;
            // Only filters whose item is an XwTag become chips; other filters stay in
            // selectedTagFilters and still reach the search.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tagFilters = selectedTagFilters.stream().filter(CloudSearchFilterFragment::isTagFilter).toArray(XwTagFilter[]::new);
            } else {
                // After the addAll above, aSelectedFilters holds the same elements as
                // selectedTagFilters.
                tagFilters = CollectionsKt.filter(aSelectedFilters, f -> (Boolean) (f.getItem() instanceof XwTag)).toArray(new XwTagFilter[0]);
            }
            for (int i=0; i < tagFilters.length; i++) {
                XwTag tag = tagFilters[i].getItem();
                if (tag == null) {
                    continue;
                }

                // Stored in a final local so the close-icon lambda captures this filter.
                final XwTagFilter tagFilter = tagFilters[i];
                // The tag's colour (its title) is passed to Color.parseColor, which throws
                // IllegalArgumentException on a malformed color string. The background is drawn at
                // alpha 128 of 255.
                Chip filterChip = createFilterChip(tag.getName(), tagFilters[i].isExcluded(), ColorStateList.valueOf(Color.parseColor(tag.getTitle())).withAlpha(128));

                filterChip.setOnCloseIconClickListener(aChip -> onTagChipClosed(tagFilter, chipGroup, aChip));
                chipGroup.addView(filterChip);
            }
        }

        beginSearch();
        runSearch(query);
    }

    /**
     * Used as the stream predicate in applyFilters.
     */
    private static boolean isTagFilter(IXwSearchFilter f) {
        return f.getItem() instanceof XwTag;
    }

    /**
     * Removes the filter and its chip together, then searches with the remaining filters and the
     * query field.
     */
    private void onTagChipClosed(@NonNull IXwSearchFilter aFilter, @NonNull ChipGroup aChipGroup, @NonNull View aChip) {
        selectedTagFilters.remove(aFilter);
        aChipGroup.removeView(aChip);

        beginSearch();
        runSearch(query);
    }

    @Override
    public void setupRecycler() {
        // Installs CloudFileAdapter with a vertical linear list.
        adapter = new CloudFileAdapter(context, this);
        resultsView.setLayoutManager(new LinearLayoutManager(context));
        resultsView.setAdapter(adapter);
    }

    /**
     * Builds a closable, non-checkable chip without icons. When aFilterLabel is true the text is
     * struck through, which applyFilters uses for excluded tags.
     */
    private @NonNull Chip createFilterChip(@NonNull String aText, boolean aFilterLabel, @Nullable ColorStateList aColors) {
        Chip chip = new Chip(context);

        chip.setCheckedIcon(null);
        chip.setChipIcon(null);
        chip.setText(aText);
        if (aFilterLabel) {
            chip.setPaintFlags(chip.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        chip.setCheckable(false);
        chip.setCloseIconVisible(true);
        chip.setChipBackgroundColor(aColors);
        return chip;
    }

    public void showMoveDialog() {
        // Collects the uuids of the current selection, which onOtherItemClicked refreshed from the
        // adapter.
        String[] itemsToMove = (String[]) CollectionsKt.map(getSelectedItems(), XwCloudFile::getUuid).toArray(new String[0]);

        // The sheet is shown in the child fragment manager with folderUuid as the source folder
        // and the current permissions.
        DialogFragment bottomSheetDialog = FileMoveBottomSheet.newInstance(folderUuid, itemsToMove, getPermissions());
        String tag = bottomSheetDialog.getClass().getName();
        bottomSheetDialog.show(getChildFragmentManager(), tag);
    }

    @Override
    public void onRenamed(@NonNull FileMoveBottomSheet aSheet, @NonNull String aFileUuid) {
        // A rename only closes the sheet and starts no new search.
        aSheet.dismiss();
    }

    @Override
    public void onMoved(@NonNull FileMoveBottomSheet aSheet, @NonNull String aFileUuid, IXwFolder aDestination) {
        aSheet.dismiss();

        // Only cloud folders are used as destinations; any other destination just closes the
        // sheet.
        if (aDestination instanceof XwCloudFolder == false) {
            return;
        }

        String targetCloudId = aDestination.getIdString();
        // Moves the whole current selection, not only aFileUuid.
        moveFilesToFolder(getSelectedItems(), targetCloudId);
    }

    @NonNull
    private static String[] newStringArray(int i) {
        return new String[i];
    }

    /**
     * Moves the files to the target folder through the loader, leaves out files whose path already
     * equals the target id, then searches again. It does nothing without a view or when the host
     * is not a MainActivityBase. Example: moving files with paths T, A and B to T sends only the
     * uuids of A and B.
     */
    private void moveFilesToFolder(List<XwCloudFile> aItems, String aTargetFolderUuid){
        if (getView() == null) {
            return;
        }

        // Keep only the files that are not in the target folder:
        if (context instanceof MainActivityBase == false) {
            return;
        }

        List<XwCloudFile> filteredFiles = new ArrayList<>();
        String[] filteredUuids;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           aItems.stream().filter(f -> aTargetFolderUuid.equals(f.getPath()) == false).forEach(filteredFiles::add);
           filteredUuids = filteredFiles.stream().map(XwCloudFile::getUuid).toArray(CloudSearchFilterFragment::newStringArray);
        } else {
            CollectionsKt.forEachFiltered(aItems, f -> !aTargetFolderUuid.equals(f.getPath()), f -> {
                filteredFiles.add(f);
                return Unit.INSTANCE;
            });

            filteredUuids = CollectionsKt.map(filteredFiles, XwCloudFile::getUuid).toArray(new String[0]);
        }

        getSearchLoader().moveFiles(aTargetFolderUuid, filteredUuids);
        reloadSearch();
    }

    private void openFileActions(XwCloudFile file) {
        // One FileActions is created on first use and kept for later downloads.
        if (fileActionHelper == null) {
            fileActionHelper = new FileActions(context);
        }
        fileActionHelper.downloadFile(file, 4);
    }

    @Override
    public void onTransferDone(@NonNull String aFileUuid, @NonNull String aFileName, @NonNull String aRefFolderIdString, boolean aIsInsert) {

    }

    @Override
    public void onAccountChanged(IXwAccount aPrevAccount, boolean aFullSync) {

    }

    /**
     * Adds move and delete to selection mode and handles their clicks.
     */
    private class FilterActionCallback extends SelectionCallback {

        @Override
        public void prepareMenu(@NonNull ActionMode aActionMode, @NonNull Menu aMenu, @NonNull Resources aResources, List aSelectedItems, IXwSearchable aFile) {
            // findItem can return null, and a null item is skipped.
            MenuItem item = aMenu.findItem(MENU_ID_MOVE);
            if (item != null) {
                item.setVisible(getPermissions().canMove());
            }

            item = aMenu.findItem(MENU_ID_DELETE);
            if (item != null) {
                item.setVisible(getPermissions().canDelete());
            }
        }

        @Override
        public void populateMenu(@NonNull ActionMode aActionMode, @NonNull Menu aMenu, @NonNull Resources aResources) {
            // Delete stays in the action bar with an icon; move appears only in the overflow menu.
            MenuItem item = aMenu.add(0, MENU_ID_DELETE, 0, aResources.getString(R.string.actionDelete));
            item.setIcon(R.drawable.va_ic_delete_black_32dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = aMenu.add(0, MENU_ID_MOVE, 0, aResources.getString(R.string.actionMove));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        @Override
        public void onOtherItemClicked(@NonNull ActionMode aActionMode, @NonNull MenuItem aMenuItem) {
            switch (aMenuItem.getItemId()) {
                case MENU_ID_MOVE -> {
                    // The adapter's selection is copied first, because showMoveDialog, onMoved and
                    // cacheCurrentFiles all read getSelectedItems.
                    getSelectedItems().clear();
                    getSelectedItems().addAll(adapter.getSelectedItems());
                    showMoveDialog();
                }
                case MENU_ID_DELETE -> {
                    getSelectedItems().clear();
                    getSelectedItems().addAll(adapter.getSelectedItems());
                    cacheCurrentFiles();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, folderUuid stays null and is sent that way with every search.
            this.folderUuid = arguments.getString(FOLDER_UUID_KEY, null);
        }
    }
}
