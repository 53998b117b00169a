/*
 * Shows a module's folders in a RecyclerView and tracks which folder is selected, including a move
 * mode for picking a target folder and the dialogs that act on folders. A subclass feeds in
 * folders through setFolders, which copies them into the shared folders list, hands placeholder
 * items to showFolders and then runs reloadFolders. reloadFolders fills in folderUuid from the
 * user's preferences, maps it to selectedIndex, notifies the FolderSelectionListener and ends in
 * applyFolderState, which pushes the list and selection into the adapter and shows the content.
 * selectedIndex holds the browsing selection, while menuIndex and selectedFolder hold the
 * move-mode pick; toggleMoveMode switches between the two and slides the action menu in or out.
 * Move, rename, delete and create throw UnsupportedOperationException here, so subclasses must
 * supply them, and the module id picks preference keys and per-module branches throughout.
 */
package app.folders2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.request.ApiCallback;
import api.request.ApiRequest;
import api.request.ApiRequest2;

import app.ui2.AccountListener;
import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import app.dialog.FolderCreateDialog;
import app.dialog.FolderSelectDialog;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;

import app.util2.ImageUtils;

import app.module.listener.ModuleCallbacks;

import app.settings.CloudSettingsFragment;
import app.settings.MailboxSettingsFragment;

import app.core.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class FolderListFragment extends BaseDialogFragment implements FolderListAdapter.FolderItemListener {
    /**
     * Bundle key read in onCreate; it always resolves to "FolderListFragment.module_id" because it
     * uses the simple name of this class, so every subclass shares the same key.
     */
    public static final String MODULE_ID_ARG = FolderListFragment.class
            .getSimpleName() + ".module_id";
    /**
     * Key for the starting folderUuid, built the same way; if it is missing, folderUuid stays null
     * and reloadFolders falls back to preferences.
     */
    public static final String FOLDER_UUID_ARG = FolderListFragment.class
            .getSimpleName() + ".folder_uuid";
    public LinearLayout memoryContainer;
    public TextView memoryInfo;
    public ProgressBar memoryProgress;
    public FolderListAdapter folderAdapter;
    /**
     * Index in folders of the folder being browsed; reloadFolders sets it from selectFolderByUuid,
     * which returns at least 1.
     */
    public int selectedIndex;
    /**
     * Index of the item marked in move mode; outside move mode it follows selectedIndex, and
     * toggleMoveMode starts its search for a non-expanded item here.
     */
    public int menuIndex;
    /**
     * Folder that the menu buttons act on: trash, move, edit and add do nothing while it is null,
     * and leaving move mode clears it.
     */
    public IXwFolder selectedFolder;
    public XwRecyclerView folderRecycler;
    public SwipeRefreshLayout refreshLayout;
    public LinearLayout menuLayout;
    public ImageButton moveButton;
    public ImageButton trashButton;
    public ImageButton editButton;
    public ImageButton addButton;
    /**
     * Id string of the chosen folder; reloadFolders parses it as a long, so a null value or one of
     * 0 and below triggers a lookup in the user preferences.
     */
    public String folderUuid;
    /**
     * True while the action menu is shown and taps pick a target instead of opening a folder;
     * toggleMoveMode is the only method here that changes it.
     */
    public boolean moveMode;
    /**
     * Holds the last create, rename or folder-select dialog; the delete dialog is kept in a local
     * instead.
     */
    public BaseDialog dialog;
    /**
     * Comes from the arguments or from setModuleId; it is cast to int in the switches and chooses
     * the preference key, the selection branch and the settings screen.
     */
    public long moduleId;
    /**
     * Cleared by setModuleId so that, for module 1, the first setFolders call afterwards also runs
     * onUserRefresh once.
     */
    public boolean initialLoadDone;
    /**
     * List owned by this fragment that setFolders clears and refills; selectedIndex and menuIndex
     * are indexes into it.
     */
    public final List<IXwFolder> folders = new ArrayList<>();

    /**
     * Set as the JSON listener of the request in fetchFolders; each call goes to
     * onFolderRequestError, which is empty unless a subclass overrides it.
     */
    public final ApiRequest2.JsonListener requestListener = new ApiRequest2.JsonListener() {
        @Override
        public void onResponse(int method, final String requestId, final JSONObject response) {
            onFolderRequestError(method, requestId, response);
        }
    };

    /**
     * Result listener for the same request; it forwards to onFolderResponse, another empty hook.
     */
    public final ApiRequest2.ResultListener responseListener = (requestId, parentFolderId, data2) -> {
        onFolderResponse(requestId, parentFolderId, data2);
    };

    public void onFolderRequestError(final int method, final String requestId, final JSONObject response) {
        // to override
    }

    public void onFolderResponse(int requestId, String parentFolderId, ApiCallback data2) {
        // to override
    }

    /**
     * Stores folderUuid in the user's preferences under the key for the current module, with 2 as
     * the third argument; it returns early when no user is signed in and writes nothing for
     * modules outside the switch, such as 7 or 101.
     */
    public void applySortPreference() {
        XwUser user = SessionManager.getCurrentUser();
        if (user == null)
            return;
        XwUserPreferenceSet preferences = user.getPreferences();

        switch ((int) this.moduleId) {
            case 1: {
                preferences.setPreference(1025, folderUuid, 2);
                break;
            }
            case 2: {
                preferences.setPreference(769, folderUuid, 2);
                break;
            }
            case 3: {
                preferences.setPreference(1281, folderUuid, 2);
                break;
            }
            case 4: {
                preferences.setPreference(2049, folderUuid, 2);
                break;
            }
            case 6: {
                preferences.setPreference(513, folderUuid, 2);
                break;
            }
            case 8: {
                preferences.setPreference(1537, folderUuid, 2);
                break;
            }
            case 15: {
                preferences.setPreference(2305, folderUuid, 2);
                break;
            }
        }
    }

    /**
     * On leaving, the adapter ends up selecting selectedIndex, even in move mode. The first
     * setSelectedPosition call only matters while onUserReady and showContent run. If moveMode was
     * true when this was called, it is turned off at the end, so move mode never survives a
     * refresh.
     */
    public void applyFolderState() {
        // Position shown while the content is prepared: the browsing index, or the move-mode
        // index, raised to at least 1; for example, selectedIndex 0 gives 1.
        int position;
        if (!moveMode) {
            position = Math.max(1, selectedIndex);
        } else {
            position = Math.max(1, menuIndex);

            // When the position is past the end of the list, selectedFolder keeps its previous
            // value.
            if(position < folders.size()) {
                selectedFolder = folders.get(position);
            }
        }

        // prepare adapter
        folderAdapter.setCheckMode(moveMode, true);
        folderAdapter.setFolders(folders);

        folderAdapter.setSelectedPosition(position);
        // Subclasses get onUserReady while the adapter still shows the temporary position; the
        // user passed in may be null.
        onUserReady(SessionManager.getCurrentUser());

        showContent();

        // In move mode, the toggle below sets the adapter position again, to selectedIndex.
        folderAdapter.setSelectedPosition(this.selectedIndex);
        if (moveMode) {
            toggleMoveMode();
        }
    }

    /**
     * Hook called from applyFolderState with the current user, which may be null; it is empty
     * here.
     */
    public void onUserReady(XwUser user) {
        // to override
    }

    /**
     * Makes position both the browsing and the move-mode index and folderId the current folder,
     * then highlights it; position 0 skips applySortPreference.
     */
    public final void selectFolder(int position, final String folderId) {
        this.selectedIndex = position;
        this.menuIndex = position;
        this.folderUuid = folderId;

        this.folderAdapter.setSelectedPosition(position);

        if (position > 0) {
            applySortPreference();
        }
    }

    /**
     * Opens a create dialog for a new folder under parentFolderId; the editing flag is true here
     * and false in showRenameDialog, which otherwise builds the same dialog class.
     */
    public void showCreateFolderDialog(final String parentFolderId) {
        String titleText = context.getResources().getString(R.string.STR_CreateFolder);
        dialog = new FolderCreateDialog(context, titleText, moduleId, parentFolderId, null);

        ((FolderCreateDialog) dialog).setEditing(true);
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    /**
     * Asks for confirmation and passes the answer to onDeleteDialogResult; this dialog stays in a
     * local and does not replace the dialog field.
     */
    public void showDeleteDialog(final String... selectionUids) {
        final String titleText = context.getResources().getString(R.string.actionDelete);
        final String description = context.getResources().getString(R.string.hintDeleteItem);
        final String confirmText = context.getResources().getString(R.string.actionDelete);
        final String cancelText = context.getResources().getString(R.string.actionCancel);
        ConfirmDialog dialog = new ConfirmDialog(context, titleText, description, confirmText, cancelText);

        dialog.setListener(result -> onDeleteDialogResult(result));
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    public void showRenameDialog(final String folderId, final String folderName) {
        String titleText = context.getResources().getString(R.string.STR_Rename);
        dialog = new FolderCreateDialog(context, titleText, moduleId, folderId, folderName);

        ((FolderCreateDialog) dialog).setEditing(false);
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    /**
     * Opens a folder picker for moduleId and the current folderUuid, with selectionUids as its
     * selection; the chosen folder and the same uids go to onFolderSelectResult.
     */
    public void showFolderSelectDialog(final String... selectionUids) {
        String titleText = context.getResources().getString(R.string.STR_FolderSelect);
        dialog = new FolderSelectDialog(context, titleText, true, moduleId, folderUuid, selectionUids);

        ((FolderSelectDialog) dialog).setListener((folder, folderName) -> {
            onFolderSelectResult(selectionUids, folder, folderName);
        });
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    /**
     * Handles a row tap in a fixed order: a drawer toggle for ordinary taps, then the settings
     * shortcut and the move-mode button, which both return early, then either a move-mode pick or
     * an ordinary selection.
     */
    @Override
    public void onItemClicked(View view, IXwFolder item, int position) {
        // The drawer is toggled only outside move mode, for rows whose type is neither 20 nor 22,
        // and not for taps on a row's buttons; the cast requires context to be a MainActivityBase
        // here.
        if (item.getType() != 20 &&
                item.getType() != 22 &&
                !(view instanceof Button) &&
                !(view instanceof ImageButton) &&
                !isMoveMode()) {
            ((MainActivityBase) context).toggleLeftDrawer(true);
        }

        // settings shortcut click
        if (position == 0 && item.getId() == Long.MAX_VALUE) {
            // A plain tap opens the module with id 0 through the activity, while the row's image
            // button opens this module's settings.
            if (!(view instanceof ImageButton)) {
                if (context instanceof MainActivityBase) {
                    XwModule module = new XwModule();
                    module.setModuleId(0L);
                    ((MainActivityBase) context).openModule(module, null, null);
                }
            } else {
                openModuleSettings();
            }
            return;
        }

        // button click toggles move mode
        if (view instanceof Button) {
            toggleMoveMode();
            return;
        }

        // only select folders for module 6
        if (moveMode && moduleId == 6L && (item instanceof XwCloudFolder) && !item.isExpanded()) {
            selectedFolder = item;
            menuIndex = position;
        }

        // only select calendars for module 4
        else if (moveMode && moduleId == 4L && (item instanceof XwCalendar)
                && !item.isExpanded()) {
            selectedFolder = item;
            menuIndex = position;
            // Only module 4 also sets the adapter's checked position here; the other move-mode
            // branches just record the pick.
            folderAdapter.setCheckedPosition(position);
        }

        // only select calendars for module 15
        else if (moveMode && moduleId == 15L && (item instanceof XwCalendar)
                && !item.isExpanded()) {
            selectedFolder = item;
            menuIndex = position;
        }
        // only select folders without children
        else if (moveMode && (item instanceof XwFolder) && !item.isExpanded()) {
            selectedFolder = item;
            menuIndex = position;
        }
        // only select folders without children
        else if (moveMode && (item instanceof XwMessageFolder) && !item.isExpanded()) {
            selectedFolder = item;
            menuIndex = position;
        } else if (item.getType() != 22) {
            // Reached outside move mode, and also in move mode when no pick rule matched, for
            // example for an expanded item.
            this.selectedIndex = position;
            this.menuIndex = position;

            final AccountListener listener = this.listener;
            if (listener != null && listener instanceof FolderSelectionListener) {
                ((FolderSelectionListener) listener).onFolderSelected(item, true, true);
                // selectFolder repeats the index writes and also stores the preference, but it
                // runs only when a FolderSelectionListener is attached; folderUuid below is
                // updated either way.
                selectFolder(position, item.getIdString());
            }

            folderUuid = item.getIdString();
        }

        // Highlights every tapped row except type 22, move-mode picks included.
        if (item.getType() != 22) {
            folderAdapter.setSelectedPosition(position);
        }
    }

    /**
     * For module 4 with a ModuleCallbacks listener, rebuilds the list of checked calendars after
     * each change, saves it when a user is signed in and reports it to the listener even with no
     * user; every selected item must be an XwCalendar for the cast, and other modules do nothing.
     */
    @Override
    public void onItemSelectionChanged(View view, IXwFolder item, int position, boolean selected) {
        // fill calendar ids
        if (moduleId == 4L && this.listener != null && (this.listener instanceof ModuleCallbacks)) {
            List<XwCalendar> calendars = new ArrayList<>();

            for (IXwFolder folder : (List<IXwFolder>) (List) folderAdapter.getSelectedItems()) {
                calendars.add((XwCalendar) folder);
            }

            XwUser user = SessionManager.getCurrentUser();

            if (user != null) {
                // store calendar ids
                user.getPreferences().setCalendarIds(calendars);
            }

            ((ModuleCallbacks) this.listener).onModulesLoaded(calendars, true, true);
        }
    }

    /**
     * Does nothing before the view exists; the list is hidden only when the progress layout is
     * found, but the four buttons are disabled either way.
     */
    public final void showProgress(boolean hideList) {
        View fragmentView = getView();
        if (fragmentView == null)
            return;

        View progressLayout = fragmentView.findViewById(R.id.progress_layout);

        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);

            if (folderRecycler != null && hideList)
                folderRecycler.setVisibility(View.GONE);
        }

        if (trashButton != null) trashButton.setEnabled(false);
        if (addButton != null) addButton.setEnabled(false);
        if (editButton != null) editButton.setEnabled(false);
        if (moveButton != null) moveButton.setEnabled(false);
    }

    /**
     * Undoes showProgress and also stops the swipe-refresh spinner; refreshLayout is used without
     * a null check, so onCreateView must have run, while the other steps skip views that are
     * absent.
     */
    public final void showContent() {
        View fragmentView = getView();
        if (fragmentView == null)
            return;

        View progressLayout = fragmentView.findViewById(R.id.progress_layout);

        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);

            if (folderRecycler != null)
                folderRecycler.setVisibility(View.VISIBLE);
        }

        this.refreshLayout.setRefreshing(false);

        if (trashButton != null) trashButton.setEnabled(true);
        if (addButton != null) addButton.setEnabled(true);
        if (editButton != null) editButton.setEnabled(true);
        if (moveButton != null) moveButton.setEnabled(true);
    }

    /**
     * Acts only when a FolderSelectionListener is attached: reload shows progress without hiding
     * the list, and the listener is told the check mode in both cases.
     */
    public final void refreshState(boolean reload, boolean checkMode) {
        if (this.listener instanceof FolderSelectionListener) {
            if (reload) {
                // reload state
                showProgress(false);
            }

            ((FolderSelectionListener) this.listener).onCheckModeChanged(checkMode);
        }
    }

    /**
     * Switches move mode and moves the adapter to the matching index: leaving restores
     * selectedIndex and clears the pick, while entering marks menuIndex or the first non-expanded
     * item after it.
     */
    public void toggleMoveMode() {
        int position;

        if (moveMode) {
            moveMode = false;

            // -1 clears the checked row.
            folderAdapter.setCheckedPosition(-1);

            if (this.moduleId == 6L && memoryContainer != null) {
                memoryContainer.setVisibility(View.VISIBLE);
            }

            position = this.selectedIndex;
            this.menuIndex = position;

            // slide out the menu for move mode
            Animation fadeSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_menu_top_to_bottom);

            // The menu is set to GONE only when the slide-out ends, so the animation stays visible
            // while it runs.
            fadeSlideUp.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    menuLayout.setVisibility(View.GONE);
                }
            });

            menuLayout.startAnimation(fadeSlideUp);

            selectedFolder = null;
        } else {
            // slide in the menu for check mode
            moveMode = true;

            if (this.moduleId == 6L && memoryContainer != null) {
                memoryContainer.setVisibility(View.GONE);
            }

            // Entering needs menuIndex to be a valid index into folders. Example: with [A
            // expanded, B expanded, C] and menuIndex 0, the search returns C and menuIndex becomes
            // 2; if no such item exists, the expanded item stays picked.
            selectedFolder = this.folders.get(this.menuIndex);

            // dont allow to select parent folders
            if (selectedFolder.isExpanded()) {
                // select next child
                if ((selectedFolder = findNextVisibleFolder(this.menuIndex)) == null) {
                    selectedFolder = this.folders.get(this.menuIndex);
                } else {
                    // select child
                    this.menuIndex = this.folders.indexOf(selectedFolder);
                }
            }

            position = this.menuIndex;
            folderAdapter.setCheckedPosition(position);

            Animation fadeSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_menu_bottom_to_top);

            // notify subclasses before the menu is shown
            this.onMenuShown(this.menuLayout, moduleId);

            // Here visibility is set after the animation starts, whereas the leaving path hides
            // the menu in the listener.
            menuLayout.startAnimation(fadeSlideUp);
            menuLayout.setVisibility(View.VISIBLE);
        }

        // Runs in both directions, so the adapter's check mode always matches moveMode afterwards.
        folderAdapter.setCheckMode(moveMode, true);
        folderAdapter.setSelectedPosition(position);
    }

    /**
     * Returns the first non-expanded item at or after position, including position itself, or null
     * when position is out of range or every item from there on is expanded.
     */
    public IXwFolder findNextVisibleFolder(int position) {
        IXwFolder folder;

        if (position >= 0 && position < this.folders.size()) {
            for (int i = position; i < this.folders.size(); i++) {
                folder = this.folders.get(i);

                if (!folder.isExpanded()) {
                    return folder;
                }
            }
        }

        return null;
    }

    @Override
    public final Context getContext() {
        return super.getContext();
    }

    public final boolean isMoveMode() {
        return moveMode;
    }

    /**
     * Items with an id of 0 or less are passed to showFolders. Nothing is called when there are
     * none. The check on SDK version picks streams on API 24 and above and CollectionsKt below that;
     * both give the same result.
     */
    public final void removePlaceholderFolders(final List<IXwFolder> folders) {
        IXwFolder[] unsavedFolders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unsavedFolders = folders.stream().filter(folder -> folder.getId() <= 0).toArray(IXwFolder[]::new);

            if (unsavedFolders.length == 0)
                return;
        } else {
            unsavedFolders = CollectionsKt.filter(folders, folder -> folder.getId() <= 0).
                    toArray(new IXwFolder[0]);
            if (unsavedFolders.length == 0)
                return;
        }
        showFolders(unsavedFolders);
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    /**
     * When the user confirms, selectedFolder must not be null, since its id is read without a
     * check.
     */
    public final void onDeleteDialogResult(boolean result) {
        // The delete runs on selectedFolder at confirm time, not on the uids given when the dialog
        // opened. It also needs a network connection.
        if (result && ImageUtils.isNetworkAvailable(context)) {
            deleteFolder(selectedFolder.getIdString());
        }
    }

    /**
     * Moves the given uids, or the current folderUuid when none were given, under the chosen
     * folder; for example, showFolderSelectDialog() with no arguments gives uids {folderUuid}, and
     * a null folder does nothing.
     */
    public final void onFolderSelectResult(String[] selectionUids, IXwFolder folder, String name) {
        String[] uids = selectionUids != null && selectionUids.length > 0 ? selectionUids : new String[]{folderUuid};

        if (folder != null)
            moveFolderTo(folder.getIdString(), uids);
    }

    /**
     * Renames the picked folder and passes its parent id along; nothing happens without a pick.
     */
    public final void onEditClicked(View v) {
        if (selectedFolder != null) {
            onRenameFolder(selectedFolder.getIdString(), selectedFolder.getParentIdString());
        }
    }

    /**
     * Creates a subfolder under the picked folder; nothing happens without a pick.
     */
    public final void onAddClicked(View v) {
        if (selectedFolder != null) {
            onCreateSubfolder(selectedFolder.getIdString());
        }
    }

    /**
     * Swipe-refresh handler; the current user may be null and is passed on as it is.
     */
    public final void onRefresh() {
        onUserRefresh(SessionManager.getCurrentUser());
    }

    /**
     * By default this only rebuilds the selection from the current list, with the reload flag off;
     * subclasses can override it.
     */
    public void onUserRefresh(XwUser user) {
        reloadFolders(false);
    }

    /**
     * In move mode, a back press only leaves move mode and returns false instead of asking the
     * superclass.
     */
    @Override
    public boolean onBackPressed() {
        if (moveMode) {
            toggleMoveMode();
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, moduleId stays 0 and folderUuid stays null; a missing module id also
        // reads as 0.
        final Bundle args = getArguments();

        if (args != null) {
            moduleId = args.getLong(MODULE_ID_ARG, 0);
            folderUuid = args.getString(FOLDER_UUID_ARG, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here, so every method that touches them needs onCreateView to have
        // run first; the four buttons are found inside menuLayout.
        View view = inflater.inflate(R.layout.fragment_folder_list, container, false);

        // folder recycler
        this.folderRecycler = view.findViewById(R.id.menu_folderlist);
        this.refreshLayout = view.findViewById(R.id.refresh_layout);
        this.menuLayout = view.findViewById(R.id.menu_folderlist_menu);

        // memory information
        this.memoryContainer = view.findViewById(R.id.menu_memory_container);
        this.memoryInfo = view.findViewById(R.id.menu_memory_information);
        this.memoryProgress = view.findViewById(R.id.menu_memory_progressbar);

        // init menu buttons
        this.moveButton = menuLayout.findViewById(R.id.menu_btn_move);
        this.trashButton = menuLayout.findViewById(R.id.menu_btn_trash);
        this.editButton = menuLayout.findViewById(R.id.menu_btn_edit);
        this.addButton = menuLayout.findViewById(R.id.menu_btn_add);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created once the views exist and gets moduleId as it is at this point.
        this.folderAdapter = new FolderListAdapter(context, this, moduleId);
        this.folderRecycler.setLayoutManager(new LinearLayoutManager(context));
        this.folderRecycler.addItemDecoration(new DividerItemDecoration2(context));
        this.folderRecycler.setAdapter(folderAdapter);

        Drawable ic_add_black_32dp = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.va_ic_delete_black_32dp, context.getTheme());

        if (ic_add_black_32dp != null) {
            // mutate gives this drawable its own state so that the tint does not reach other users
            // of the same resource; the one local variable holds each of the four icons in turn.
            ic_add_black_32dp.mutate();

            ic_add_black_32dp.setColorFilter(context.getResources().getColor(R.color.colorTextPrimary, context.getTheme()),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            this.trashButton.setImageDrawable(ic_add_black_32dp);
        }
        // The base deleteFolders and moveFolders throw UnsupportedOperationException, so these
        // buttons depend on a subclass override.
        this.trashButton.setOnClickListener(v -> {
            if (selectedFolder != null) {
                deleteFolders(selectedFolder.getIdString());
            }
        });

        ic_add_black_32dp = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.va_ic_folder_list_item, context.getTheme());

        if (ic_add_black_32dp != null) {
            ic_add_black_32dp.mutate();

            ic_add_black_32dp.setColorFilter(context.getResources().getColor(R.color.colorTextPrimary, context.getTheme()),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            this.moveButton.setImageDrawable(ic_add_black_32dp);
        }
        this.moveButton.setOnClickListener(v -> {
            if (selectedFolder != null) {
                moveFolders(selectedFolder.getIdString());
            }
        });

        ic_add_black_32dp = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.va_ic_edit_black_32dp, context.getTheme());

        if (ic_add_black_32dp != null) {
            ic_add_black_32dp.mutate();

            ic_add_black_32dp.setColorFilter(context.getResources().getColor(R.color.colorTextPrimary, context.getTheme()),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            this.editButton.setImageDrawable(ic_add_black_32dp);
        }
        this.editButton.setOnClickListener(this::onEditClicked);

        ic_add_black_32dp = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.va_ic_add_black_32dp, context.getTheme());

        if (ic_add_black_32dp != null) {
            ic_add_black_32dp.mutate();

            ic_add_black_32dp.setColorFilter(context.getResources().getColor(R.color.colorTextPrimary, context.getTheme()),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            this.addButton.setImageDrawable(ic_add_black_32dp);
        }
        this.addButton.setOnClickListener(this::onAddClicked);

        // set module type
        if (moduleId > 0) {
            // A module id of 0 skips setModuleId, so no memory panel change, fetch or refreshState
            // happens until a caller sets one.
            setModuleId(moduleId);
        }

        this.refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * Resets initialLoadDone. Modules 6 and 101 show the memory panel and fetch folder info for
     * folderUuid, and other modules hide the panel; before onCreateView both are skipped. Every
     * path ends in refreshState with progress shown and check mode on.
     */
    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
        this.initialLoadDone = false;

        if (memoryContainer != null) {
            switch ((int) moduleId) {
                case 6:
                case 101: {
                    memoryContainer.setVisibility(View.VISIBLE);

                    this.fetchFolders();
                    break;
                }
                default: {
                    memoryContainer.setVisibility(View.GONE);
                    break;
                }
            }
        }

        refreshState(true, true);
    }

    /**
     * Copies the list, lets the subclass react, hands placeholders to showFolders and then
     * recomputes the selection; selectFirst is passed to reloadFolders as its reload flag.
     */
    public final void setFolders(List<? extends IXwFolder> folders, boolean selectFirst) {
        this.folders.clear();
        this.folders.addAll(folders);

        this.onFoldersChanged();

        // pass folders without id to the subclass
        this.removePlaceholderFolders(this.folders);

        // refresh folder content
        reloadFolders(selectFirst);

        // For module 1, the first list after setModuleId also runs onUserRefresh, which by default
        // calls reloadFolders(false) a second time.
        if (!initialLoadDone && moduleId == 1L) {
            onUserRefresh(SessionManager.getCurrentUser());
            initialLoadDone = true;
        }
    }

    /**
     * Called after the list is replaced and before any selection work.
     */
    public abstract void onFoldersChanged();

    public abstract void showFolders(IXwFolder... folders);

    /**
     * Each of these operations throws UnsupportedOperationException until a subclass overrides it;
     * the menu buttons, onEditClicked, onAddClicked and the dialog results call several of them.
     */
    public void onMoveSelected(String folderId, String targetId, int command) {
        throw new UnsupportedOperationException();
    }

    public void onFolderMoved(String name, String folderId) {
        throw new UnsupportedOperationException();
    }

    public void moveFolders(String... folderIds) {
        throw new UnsupportedOperationException();
    }

    public void moveFolderTo(String parentFolderId, String... sourceFolderIds) {
        throw new UnsupportedOperationException();
    }

    public void onRenameFolder(String folderId, String parentFolderId) {
        throw new UnsupportedOperationException();
    }

    public void deleteFolder(String folderId) {
        throw new UnsupportedOperationException();
    }

    public void deleteFolders(final String... folderIds) {
        throw new UnsupportedOperationException();
    }

    public void onCreateSubfolder(String parentFolderId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Empty hook run just before the menu slides in.
     */
    public void onMenuShown(LinearLayout menuLayout, long moduleId) {
    }

    /**
     * Sends an async folder-info request for folderUuid, which may be null, with the default
     * token; replies arrive on requestListener and responseListener.
     */
    public void fetchFolders() {
        ApiRequest2.newBuilder(context).getFolderInfo(folderUuid).enableLogging().
                withJsonListener(requestListener).
                withResultListener(responseListener).withDefaultToken().build().executeAsync();
    }

    @Override
    public final long getDefaultUserId() {
        return this.moduleId;
    }

    /**
     * Stores the listener in the shared listener field, which the selection and refresh code
     * checks with instanceof.
     */
    public final void setListener(FolderSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * With a match, the last matching row wins, because the loop does not break. Without a match,
     * the first row whose type (or position for calendars) is neither 20 nor 21 is chosen, and
     * folderUuid is overwritten with that row's id. Only modules 4 and 15 test calendars; the
     * other modules test every item.
     */
    public int selectFolderByUuid(String folderUuid) {
        // Example for modules other than 4 and 15: with [a type-20 row, A "5", B "7"], folderUuid
        // "7" gives selectedIndex 2, while folderUuid "9" gives index 1 and sets folderUuid to
        // "5".
        boolean found = false;

        if ((moduleId == 4L || moduleId == 15L)) {
            XwCalendar item;

            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i) instanceof XwCalendar) {
                    item = (XwCalendar) folders.get(i);

                    if ((folderUuid != null && folderUuid.equals(item.getIdString()) &&
                            item.getPosition() != 20 &&
                            item.getPosition() != 21)) {
                        this.selectedIndex = i;
                        found = true;
                    }
                }
            }

            // For modules 4 and 15, an empty list leaves selectedIndex unchanged, while the other
            // modules set it to -1.
            if (!found && !folders.isEmpty()) {
                for (int i = 0; i < folders.size(); i++) {
                    if (folders.get(i) instanceof XwCalendar) {
                        item = (XwCalendar) folders.get(i);

                        if (item.getPosition() != 20 &&
                                item.getPosition() != 21) {
                            this.folderUuid = item.getIdString();
                            this.selectedIndex = i;
                            break;
                        }
                    }
                }
            }
        } else if (!folders.isEmpty()) {
            IXwFolder item;

            for (int i = 0; i < folders.size(); i++) {
                item = folders.get(i);

                if ((folderUuid != null && folderUuid.equals(item.getIdString()) &&
                        item.getType() != 20 &&
                        item.getType() != 21)) {
                    this.selectedIndex = i;
                    found = true;
                }
            }

            if (!found && !folders.isEmpty()) {
                for (int i = 0; i < folders.size(); i++) {
                    item = folders.get(i);

                    if (item.getType() != 20 &&
                            item.getType() != 21) {
                        this.folderUuid = item.getIdString();
                        this.selectedIndex = i;
                        break;
                    }
                }
            }
        } else {
            this.selectedIndex = -1;
        }

        // The result is never below 1, so an empty list or a match at index 0 still returns 1.
        return Math.max(1, this.selectedIndex);
    }

    /**
     * Fills in folderUuid, turns it into an index, picks selectedFolder, notifies the listener,
     * stores the choice and applies it to the adapter; the reload flag reaches the listener only
     * for module 6.
     */
    public final void reloadFolders(boolean reload) {
        XwUser user = SessionManager.getCurrentUser();

        try {
            // load selected folder uuid from user preferences
            // only if no valid uuid is set yet
            if (user != null && (folderUuid == null || Long.parseLong(folderUuid) <= 0)) {
                folderUuid = loadSelectedFolderUuid(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // select folder by uuid
        selectedIndex = selectFolderByUuid(folderUuid);
        // Both indexes are equal and at least 1 after this, so each branch below depends only on
        // the module and on the index being inside the list.
        menuIndex = selectedIndex;

        // apply selected index to listener
        if (selectedIndex > 0 && moduleId == 6L && folders.size() > selectedIndex) {
            if ((selectedFolder = folders.get(selectedIndex)) != null && listener != null && listener instanceof FolderSelectionListener) {
                ((FolderSelectionListener) listener).onFolderSelected(selectedFolder, false, reload);
            }
        }
        else if (selectedIndex > 0 && moduleId == 101L && folders.size() > selectedIndex) {

            if ((selectedFolder = folders.get(selectedIndex)) != null && listener != null && listener instanceof FolderSelectionListener) {
                ((FolderSelectionListener) listener).onFolderSelected(selectedFolder, false, false);
            }
        }
        else if (selectedIndex > 0 && moduleId == 7L && folders.size() > selectedIndex) {
            // For module 7, selectedFolder is set but no listener is notified.
            if ((selectedFolder = folders.get(selectedIndex)) != null && listener != null && listener instanceof FolderSelectionListener) {
                // no selection callback for this module
            }
        } else if (selectedIndex > 0 && moduleId == 4L && folders.size() > selectedIndex) {
            // select default calendar
            selectedFolder = folders.get(selectedIndex);

            if (selectedFolder != null && listener != null && listener instanceof FolderSelectionListener) {
                ((FolderSelectionListener) listener).onFolderSelected(selectedFolder, false, false);
            }
        } else if (selectedIndex > 0 && moduleId == 15L && folders.size() > selectedIndex) {
            selectedFolder = folders.get(selectedIndex);

            if (selectedFolder != null && listener != null && listener instanceof FolderSelectionListener) {
                ((FolderSelectionListener) listener).onFolderSelected(selectedFolder, false, false);
            }
        } else if (selectedIndex > 0 && folders.size() > selectedIndex) {
            // select folder
            selectedFolder = folders.get(selectedIndex);

            if (selectedFolder != null && listener != null && listener instanceof FolderSelectionListener) {
                ((FolderSelectionListener) listener).onFolderSelected(selectedFolder, false, false);
            }
        }

        // selectFolderByUuid returns at least 1, so this runs on every reload.
        if (selectedIndex > 0) {
            // store selected folder uuid
            applySortPreference();
        }

        // Runs last so that the adapter and the visible content show the new selection.
        applyFolderState();
    }

    /**
     * Returns folderUuid unchanged when the user has no preferences or when it already parses to a
     * positive id; otherwise it reads the module's stored value and also writes it into
     * folderUuid.
     */
    public final String loadSelectedFolderUuid(XwUser user) {
        try {
            if (user.getPreferences() == null) {
                return folderUuid;
            } else if (folderUuid != null && Long.parseLong(folderUuid) > 0) {
                return folderUuid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get default values
        try {
            // Modules outside the switch keep folderUuid, module 101 always gets "1", and module 4
            // falls back to a fixed id string instead of null.
            switch ((int) moduleId) {
                case 1: {
                    folderUuid = (String) user.getPreferences().getOrDefault(1025, null);
                    break;
                }
                case 2: {
                    folderUuid = (String) user.getPreferences().getOrDefault(769, null);
                    break;
                }
                case 3: {
                    folderUuid = (String) user.getPreferences().getOrDefault(1281, null);
                    break;
                }
                case 4: {
                    folderUuid = user.getPreferences().getOrDefault(2049, String.valueOf(9223372036854775806L));
                    break;
                }
                case 6: {
                    folderUuid = (String) user.getPreferences().getOrDefault(513, null);
                    break;
                }
                case 8: {
                    folderUuid = (String) user.getPreferences().getOrDefault(1537, null);
                    break;
                }
                case 15: {
                    // Module 15 keeps folderUuid when it equals either fixed id string and reads
                    // the preferences otherwise.
                    if (folderUuid != null && (folderUuid.equals(String.valueOf(9223372036854775794L)) ||
                            folderUuid.equals(String.valueOf(9223372036854775793L)))) {
                        // initial values
                        return folderUuid;
                    } else {
                        folderUuid = (String) user.getPreferences().getOrDefault(2305, null);
                    }
                    break;
                }
                case 101: {
                    folderUuid = String.valueOf(1);
                    break;
                }
            }
        } catch (Exception e) {
            // A failed lookup or cast is caught, and folderUuid keeps its previous value.
            e.printStackTrace();
        }

        return folderUuid;
    }

    /**
     * Hides each button whose permission is denied using INVISIBLE, which keeps its space in the
     * layout.
     */
    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        addButton.setVisibility(permissions.canCreate() ? View.VISIBLE : View.INVISIBLE);
        editButton.setVisibility(permissions.canUpdate() ? View.VISIBLE : View.INVISIBLE);
        moveButton.setVisibility(permissions.canMove() ? View.VISIBLE : View.INVISIBLE);
        trashButton.setVisibility(permissions.canDelete() ? View.VISIBLE : View.INVISIBLE);
    }

    public void openModuleSettings() {
        // The URI ends with the module id and is parsed into the settings fragment's arguments;
        // only modules 1 and 6 open a screen, and other modules do nothing.
        String uri = "xworks://app/settings/0/0/" + moduleId;
        long id = moduleId;

        if (id == 1L) {
            MailboxSettingsFragment fragment = MailboxSettingsFragment.newInstanceWithArgs(this.isTablet,
                    XwModuleArgs.fromUri(Uri.parse(uri)));
            String name = fragment.getClass().getName();
            // Adds the screen on top of the master container and onto the back stack under the
            // class name, so a back press returns here.
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.view_container_master, fragment, MailboxSettingsFragment.class.getName());
            transaction.addToBackStack(name);
            transaction.setReorderingAllowed(true);
            transaction.commit();
        } else if (id == 6L) {
            CloudSettingsFragment fragment = CloudSettingsFragment.newInstanceWithArgs(this.isTablet,
                    XwModuleArgs.fromUri(Uri.parse(uri)));
            String name = fragment.getClass().getName();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
            transaction.addToBackStack(name);
            transaction.setReorderingAllowed(true);
            transaction.commit();
        }
    }

    /**
     * Request methods 5 to 8 show progress again and put the listener in check mode; other methods
     * only reach the superclass.
     */
    @Override
    public void onSuccess(ApiRequest request, final JSONObject response) {
        super.onSuccess(request, response);

        switch (request.getMethod()) {
            case 5:
            case 6:
            case 7:
            case 8:
                refreshState(true, true);
                break;
        }
    }

    /**
     * On failure the progress is hidden and the buttons are enabled again, so the list can be
     * used.
     */
    @Override
    public void onFailure(ApiRequest request, final JSONObject response, final String message) {
        super.onFailure(request, response, message);
        showContent();
    }
}
