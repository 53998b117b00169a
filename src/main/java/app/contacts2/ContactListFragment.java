/*
 * Shows a paged, refreshable list of contacts for one folder and offers multi-select delete and
 * move, plus ways to create, search and open contacts. Folder changes arrive through
 * onFolderSelected and reloadFolder, which empty the adapter and call onRefresh. onRefresh,
 * loadContacts and requestPage each pass a Paginator range to one lazily created ContactListView,
 * whose contactsCallback feeds results back into showContacts. For folders -97 and -98, each load
 * first goes through a READ_CONTACTS permission request. The adapter's selection drives an
 * ActionMode through updateActionMode, and the suppressDone flag links finishActionMode to
 * ActionCallback.onDestroyActionMode.
 */
package app.contacts2;

import android.Manifest;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.Paginator;
import app.contact.ContactDetailFragment;
import app.contact.ContactEditFragment;
import app.contacts.ContactListView;
import app.contacts.ContactsLoaderCallbacks;
import app.contacts.ContactsLoaderListener;
import app.dialog.ConfirmDialog;
import app.dialog.FolderSelectDialog;
import app.actions.FileAction;
import app.folder.FolderTable;
import app.folders2.FolderSelectionListener;
import app.folders2.FolderListFragment;
import app.folders3.FolderSync;
import app.folders3.SyncResultListener;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.list.ContactsFragment;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own refresh listener, adapter selection listener, pagination delegate and folder
 * selection listener, so list, swipe and folder events all land in methods of this class.
 */
public class ContactListFragment extends BaseDialogFragment
    implements SwipeRefreshLayout.OnRefreshListener, ContactListAdapter.SelectionListener,
    XwPageRecyclerView.PaginationDelegate, FolderSelectionListener {

  /**
   * Bundle key for the XwModuleArgs stored by newInstance; onCreate reads the initial folderId and
   * pendingFolderId from it.
   */
  public static final String LAUNCHING_ARGS_KEY = ContactListFragment.class.getSimpleName() + ".launching_args";

  // ids of the action mode menu items
  private static final int MI_ACTION_SELECT_ALL = 241;
  private static final int MI_ACTION_MOVE = 242;
  private static final int MI_ACTION_DELETE = 243;

  public SwipeRefreshLayout refreshLayout;

  public View placeholderView;

  public ExtendedFloatingActionButton createButton;
  public Toolbar toolbar;

  public ContactListAdapter adapter;
  public ContactListView contactsLoader;

  public ActionMode actionMode;
  /**
   * When true, the next onDestroyActionMode keeps the adapter selection and sets this flag back to
   * false; otherwise the selection is reset.
   */
  public boolean suppressDone;
  /**
   * Set by moveSelectedContacts, and by deleteContacts only when finishMode is true; a callback
   * with a null error message reloads the list only while this is set.
   */
  public boolean loading;

  /**
   * Set to true after a load is issued; showContacts sets it to false before reading it, so the
   * placeholder there depends only on whether the list is empty.
   */
  public boolean keepPlaceholder;

  /**
   * folderId stays -1 until launching args or a folder selection set it; showContacts sets a
   * positive pendingFolderId back to 0 once needsReload is set.
   */
  public long folderId = -1L, pendingFolderId;
  public String query;

  /**
   * Created lazily by getSelectedContacts; holds a copy of the contacts chosen for a move or
   * delete, so the copy outlives the adapter's selection reset.
   */
  public List selectedContacts;

  /**
   * Range of the most recent page request; onRefresh and requestPage replace it, and loadContacts
   * reads it.
   */
  public Paginator pageRange = new Paginator();

  public FolderSync moveHelper;

  public List contacts = new ArrayList();

  public XwPageRecyclerView recyclerView;

  /**
   * Read by reloadFolder and showContacts; onUserSelected sets it to false when a folder list
   * fragment exists.
   */
  public boolean needsReload;

  /**
   * Puts the tablet flag, permissions and launching args into the fragment arguments, so they are
   * available again when the fragment is recreated. ARG_IS_TABLET and ARG_PERMISSIONS are
   * inherited keys.
   */
  public static ContactListFragment newInstance(
      boolean isTablet, XwModuleArgs launchingArgs, XwModule.Permissions permissions) {

    ContactListFragment fragment = new ContactListFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_TABLET, isTablet);
    args.putParcelable(ARG_PERMISSIONS, permissions);
    args.putParcelable(LAUNCHING_ARGS_KEY, launchingArgs);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    XwModuleArgs launchingArgs = args == null ? null :
        (XwModuleArgs) args.getParcelable(LAUNCHING_ARGS_KEY);

    // Without launching args, folderId stays -1 and pendingFolderId stays 0.
    if (launchingArgs != null) {
      folderId = launchingArgs.getFolderIdValue();
      pendingFolderId = launchingArgs.getMessageIdValue();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.options_menu_contact, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The master group is always shown. On tablets the modules item is hidden; the null check
    // covers menus that lack that item.
    menu.setGroupVisible(R.id.menu_contact_master, true);

    MenuItem modulesItem = menu.findItem(R.id.menu_modules);
    if (isTablet && modulesItem != null) {
      modulesItem.setVisible(false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_contact_list, null);

    toolbar = view.findViewById(R.id.toolbar);

    recyclerView = view.findViewById(R.id.recycler_view);

    refreshLayout = view.findViewById(R.id.refresh_layout);

    placeholderView = view.findViewById(R.id.view_placeholder);

    createButton = view.findViewById(R.id.btn_create);

    return view;
  }

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);

    // The toolbar inflates its own copy of the options menu, and onPrepareOptionsMenu is called on
    // it directly so the tablet rule applies to it as well.
    toolbar.inflateMenu(R.menu.options_menu_contact);
    toolbar.setOnMenuItemClickListener(menuItemListener);

    if (shouldTintToolbar()) {
      toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorContacts));
    }

    onPrepareOptionsMenu(toolbar.getMenu());

    adapter = new ContactListAdapter(context, this);

    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    // The divider decoration is added only for one brand checked through SessionManager.
    if (SessionManager.isBrand("topfarmplan")) {
      recyclerView.addItemDecoration(new DividerDecoration(context));
    }
    recyclerView.setAdapter(adapter);

    refreshLayout.setOnRefreshListener(this);

    recyclerView.setPaginationDelegate(this);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Scrolling down (dy > 0) shrinks the extended button, and scrolling up extends it again.
        // The isExtended checks make each change fire only when the scroll direction flips, not on
        // every scroll event.
        if (dy > 0 && createButton.isExtended()) {
          createButton.shrink();
        } else if (dy < 0 && !createButton.isExtended()) {
          createButton.extend();
        }
      }
    });

    createButton.extend();
    // Tapping the button calls openFolderPicker with the current folderId, which pushes a
    // ContactEditFragment.
    createButton.setOnClickListener(v -> openFolderPicker(folderId));
  }

  /**
   * Created on first use and reused after that; its results go to moveCallback and from there to
   * forwardToContactsFragment.
   */
  public final FolderSync getMoveHelper() {
    if (moveHelper != null) return moveHelper;

    moveHelper = new FolderSync(context);
    moveHelper.setResultListener(moveCallback);
    return moveHelper;
  }

  @Override
  public void onAccountChanged(IXwAccount account, boolean isNew) {
  }

  @Override
  public void refreshToolbar() {
    super.refreshToolbar();

    onRefresh();
  }

  /**
   * Passes the folders and isNew flag from each FolderSync result on to the folder list fragment.
   */
  public final SyncResultListener moveCallback = this::forwardToContactsFragment;

  public List getSelectedContacts() {
    if (selectedContacts == null) {
      selectedContacts = new ArrayList();
    }

    return selectedContacts;
  }

  @Override
  public Toolbar getToolbarView() {
    return toolbar;
  }

  @Override
  public void onFolderSelected(IXwFolder folder, boolean isNew, boolean isRefresh) {
    // Folder events can arrive while the fragment is detached, and the toolbar and button views
    // are used below.
    if (!isAdded()) {
      return;
    }

    toolbar.setTitle(folder.getName());

    reloadFolder(folder.getId(), isNew, isRefresh);

    // The create button is hidden for folder -97, and whenever the permissions deny creating.
    createButton.setVisibility(folder.getId() == -97L ||
            !getPermissions().canCreate() ? View.GONE : View.VISIBLE);
  }

  public final void onFolderPicked(IXwFolder folder, String value) {
    // Folders that are not XwFolder instances are ignored, so no move starts for them.
    if (folder instanceof XwFolder) {
      moveSelectedContacts(folder.getId());
    }
  }

  /**
   * Returns true for handled ids so the toolbar consumes the click, and false otherwise.
   */
  private boolean onToolbarItemClick(MenuItem item) {
    MainActivityBase mainActivity;

    switch (item.getItemId()) {
      case R.id.menu_modules:
        if (context instanceof MainActivityBase) {
          mainActivity = ((MainActivityBase) context);
          mainActivity.toggleRightDrawer(false);
        }
        return true;

      // The search list is added on top of this fragment in the same container and put on the back
      // stack, so Back returns to this list.
      case R.id.menu_search:
        app.contacts3.ContactListFragment searchFragment = app.contacts3.ContactListFragment.newInstance(isTablet);
        String backStateName = searchFragment.getClass().getName();

        FragmentManager manager = getParentFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.view_container_master, searchFragment, searchFragment.getClass().getName());
        ft.addToBackStack(backStateName);
        ft.setReorderingAllowed(true);
        ft.commit();
        return true;
    }

    return false;
  }

  @Override
  public void onRefresh() {
    // Syncs the action mode with the current selection before the list reloads.
    updateActionMode();

    if (adapter == null) return;

    int itemCount = adapter.getItemCount();
    // The first page covers at least every row already shown. With N rows where N >
    // DEFAULT_PAGE_SIZE, the range is (0, N); with fewer rows it is (0, DEFAULT_PAGE_SIZE). The
    // local copy keeps the permission callback on this range even if pageRange changes before the
    // callback runs.
    Paginator range = pageRange = new Paginator(0, Math.max(itemCount, Paginator.DEFAULT_PAGE_SIZE));

    getOrCreateContactsLoader().setTimestamp(System.currentTimeMillis());
    // folders -97 and -98 are loaded only after the contacts permission request
    if (folderId == -97L || folderId == -98L) {
      requestPermissions(new PermissionRequest("CONTACT_LIST") {
        @Override
        public void onResult(String groupId, String[] perms, String[] grants) {
          // Results from other permission groups share this callback and are ignored.
          if (!groupId.equals("CONTACT_LIST")) return;

          // Since && binds tighter than ||, folder -98 always loads, while folder -97 loads only
          // when READ_CONTACTS is listed in perms.
          if (perms != null && Arrays.asList(perms).contains(Manifest.permission.READ_CONTACTS)
              || folderId == -98L) {
            getOrCreateContactsLoader().
                load(ContactListFragment.this, true, folderId,
                    range, query);
          } else if (folderId == -97L) {
            // For folder -97 without the permission, an empty list is shown, which also stops the
            // refresh spinner.
            showContacts(new ArrayList());
          }
        }
      }, R.string.disclosureAccessContacts, Manifest.permission.READ_CONTACTS);
    } else {
      getOrCreateContactsLoader().load(this, true, folderId, range, query);
    }
    setKeepPlaceholder(true);
  }

  /**
   * One loader serves every load, delete and move request. Its listener is contactsCallback, so
   * all results pass through the isAdded checks there.
   */
  private ContactListView getOrCreateContactsLoader() {
    if (contactsLoader != null) return contactsLoader;

    contactsLoader = new ContactListView(context, this);
    contactsLoader.setListener(contactsCallback);
    contactsLoader.setTimestamp(System.currentTimeMillis());
    return contactsLoader;
  }

  public void showContacts(List contacts) {
    setKeepPlaceholder(false);
    refreshLayout.setRefreshing(false);

    // A null list is handled as empty, so both the adapter and the placeholder see zero rows.
    adapter.updateItems(contacts != null ? contacts : new ArrayList(), recyclerView);
    placeholderView.setVisibility(
        (contacts == null || contacts.isEmpty()) && !keepPlaceholder ? View.VISIBLE : View.GONE);

    // The row count may change after a reload, so an open action mode gets its title or state
    // updated.
    if (actionMode != null) updateActionMode();

    if (pendingFolderId > 0 && needsReload) {
      pendingFolderId = 0;
    }
  }

  private void updateActionMode() {
    if (adapter == null) return;

    int selectedCount = adapter.getSelectedCount();
    if (selectedCount == 0) {
      // With no selection, the action mode ends without suppressDone, so onDestroyActionMode
      // resets the adapter selection.
      clearSelection();
    } else {
      showSelectionCount(selectedCount);
    }
  }

  /**
   * Works like onRefresh but passes false as the second load argument and reads pageRange when the
   * callback runs. Here a denied -97 request shows nothing, rather than an empty list.
   */
  public void loadContacts() {
    if (folderId == -97L || folderId == -98L) {
      requestPermissions(new PermissionRequest("CONTACT_LIST") {
        @Override
        public void onResult(String groupId, String[] perms, String[] grants) {
          if (!groupId.equals("CONTACT_LIST")) return;

          if (perms != null && Arrays.asList(perms).contains(Manifest.permission.READ_CONTACTS)
              || folderId == -98L) {
            getOrCreateContactsLoader().
                load(ContactListFragment.this, false, folderId,
                    pageRange, query);
          }
        }
      }, R.string.disclosureAccessContacts, Manifest.permission.READ_CONTACTS);
    } else {
      getOrCreateContactsLoader().
          load(this, false, folderId, pageRange, query);
    }
  }

  public final void forwardToContactsFragment(List folders, boolean isNew) {
    if (!isAdded()) return;

    // Assumes the context is a MainActivityBase; the cast throws otherwise.
    FolderListFragment contactsFragment =
        ((MainActivityBase) context).getNavigator().getFolderListFragment();
    if (contactsFragment != null) {
      contactsFragment.setFolders(folders, isNew);
    }
  }

  public static ExtendedFloatingActionButton getCreateButton(ContactListFragment contactListFragment) {
    return contactListFragment.createButton;
  }

  public void setKeepPlaceholder(boolean keepPlaceholder) {
    this.keepPlaceholder = keepPlaceholder;
  }

  public void selectItem(int position) {
    adapter.setSelectedPosition(position);
  }

  public final void openContact(XwContact contact, int position, View sourceView) {
    // On tablets the detail pane already exists and is updated in place; if no fragment holds that
    // tag, nothing happens.
    if (isTablet) {
      ContactDetailFragment detailFragment = (ContactDetailFragment) getParentFragmentManager().
          findFragmentByTag(ContactDetailFragment.class.getName());
      if (detailFragment == null) return;

      selectItem(position);

      detailFragment.setDetailListener(this);
      detailFragment.updateFromContact(contact);
    } else {
      FragmentManager fragmentManager;
      FragmentTransaction ft;

      // Passing true sets suppressDone, so the selection survives while the detail screen is open.
      finishActionMode(true);

      Fragment detailFragment = ContactDetailFragment.newInstance(isTablet,
          contact.getFolderId(), contact.getId(), position, contact.isFavorite(),
          getPermissions());

      // Shared element transitions are set only when a source view is given; otherwise the custom
      // animations alone apply.
      if (sourceView != null) {
        detailFragment.setSharedElementEnterTransition(new ContactTransition(sourceView));
        detailFragment.setSharedElementReturnTransition(new ContactTransition2(sourceView));
      }

      String backStateName = detailFragment.getClass().getName();

      fragmentManager = getParentFragmentManager();
      ft = fragmentManager.beginTransaction();
      ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
          R.anim.fragment_enter, R.anim.fragment_exit);

      ft.add(R.id.view_container_master, detailFragment, detailFragment.getClass().getName());
      ft.addToBackStack(backStateName);
      ft.setReorderingAllowed(true);
      ft.commit();
    }
  }

  @Override
  public void onSelectionChanged(View view, XwContact contact, int position, boolean selected) {
    updateActionMode();
  }

  @Override
  public void onItemLongPressed(View view, XwContact contact, int position) {
    // A long press opens the contact instead of changing the selection.
    openContact(contact, position, view);
  }

  @Override
  public void onDataLoaded(FileAction fileAction) {
  }

  @Override
  public void onUserSelected(XwUser user, boolean isFirstLogin) {
    super.onUserSelected(user, isFirstLogin);

    // Switches the folder list to module 2 for the new user; needsReload is cleared only when that
    // list exists.
    FolderListFragment contactsFragment =
        ((MainActivityBase) context).getNavigator().getFolderListFragment();
    if (contactsFragment != null) {
      needsReload = false;
      contactsFragment.setModuleId(2L);
    }
  }

  @Override
  public void onFragmentShown(FragmentManager fm, int containerId) {
    // Puts a folder list for the current folder into the given container, with this fragment as
    // its listener, so its choices reach onFolderSelected.
    FolderListFragment folderFragment = ContactsFragment.newInstance(isTablet, String.valueOf(folderId));
    folderFragment.setListener(this);

    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(containerId, folderFragment, folderFragment.getClass().getName());
    ft.setReorderingAllowed(true);
    ft.commit();
  }

  @Override
  public long getDefaultUserId() {
    return 2L;
  }

  @Override
  public boolean allowsBackNavigation() {
    return true;
  }

  @Override
  public boolean allowsSwipeDismiss() {
    return !isTablet;
  }

  @Override
  public void requestPage(Paginator range) {
    this.pageRange = range;

    // Only positive folder ids and folders -97 and -98 load pages. For any other id the range is
    // still stored, but no request is made.
    if (folderId > 0 ||
        (folderId == -97L || folderId == -98L)) {
      if (folderId == -97L || folderId == -98L) {
        requestPermissions(new PermissionRequest("CONTACT_LIST") {
          @Override
          public void onResult(String groupId, String[] perms, String[] grants) {
            if (!groupId.equals("CONTACT_LIST")) return;

            if (perms != null && Arrays.asList(perms).contains(Manifest.permission.READ_CONTACTS)
                || folderId == -98L) {
              getOrCreateContactsLoader().
                  load(ContactListFragment.this, true, folderId,
                      range, query);
            }
          }
        }, R.string.disclosureAccessContacts, Manifest.permission.READ_CONTACTS);
      } else {
        getOrCreateContactsLoader().load(this, true, folderId, range, query);
      }

      setKeepPlaceholder(true);
    }
  }

  public void openFolderPicker(long folderId) {
    // boxId is 0 when no user is signed in, and then the root folder lookup is skipped.
    long boxId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();

    // A non-positive folder id is replaced by the root folder of module 2 for the current user,
    // when one exists; otherwise the editor gets the id as passed.
    if (folderId <= 0 && boxId > 0) {
      FolderTable folderTable = new FolderTable();
      XwFolder rootFolder = folderTable.getRootFolder(context,
          SessionManager.getWritableDatabase(), boxId, 2L);
      if (rootFolder != null) {
        folderId = rootFolder.getId();
      }
    }

    ContactEditFragment contactFragment = ContactEditFragment.newInstance(isTablet,
        folderId, -999L, null);
    String backStateName = contactFragment.getClass().getName();

    FragmentManager manager = getFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    ft.add(R.id.view_container_master, contactFragment, contactFragment.getClass().getName());
    ft.addToBackStack(backStateName);
    ft.setReorderingAllowed(true);
    ft.commit();
  }

  public void deleteContacts(boolean finishMode, List contacts) {
    // With no network the delete is dropped without notice, so the list and loading flag stay
    // unchanged.
    if (!ImageUtils.isNetworkAvailable(context)) return;

    // loading is set only when finishMode is true, so the success callback calls loadContactList
    // only in that case.
    loading = finishMode;
    if (finishMode) refreshLayout.setRefreshing(true);

    getOrCreateContactsLoader().deleteContacts(contacts, folderId);
  }

  public void showSelectionCount(int count) {
    // The action mode is started only once; later calls just update its title with the count.
    if (actionMode == null) {
      actionMode = toolbar.startActionMode(new ActionCallback(), ActionMode.TYPE_PRIMARY);
    }

    actionMode.setTitle(String.valueOf(count));
  }

  public void clearSelection() {
    finishActionMode(false);
  }

  private void reloadFolder(long folderId, boolean isNew, boolean isRefresh) {
    // A reload happens when the fragment is added and at least one of these is true: the folder
    // changed, isRefresh is set, needsReload is false, or isNew is set. For example, the same
    // folder with isRefresh false, needsReload true and isNew false leaves the list as it is.
    if ((isAdded() && (folderId != this.folderId || isRefresh)) ||
        (isAdded() && (!needsReload || isNew))) {
      placeholderView.setVisibility(View.GONE);
      this.folderId = folderId;
      // The old contacts are cleared before onRefresh. onRefresh sizes its first page from
      // adapter.getItemCount(), so the new folder starts at DEFAULT_PAGE_SIZE. The list is told of
      // the removed rows, so it does not lay out rows the adapter no longer holds.
      this.adapter.updateItems(new ArrayList(), recyclerView);
      this.adapter.setContactId(folderId);
      onRefresh();
    }
  }

  public void finishActionMode(boolean fireDone) {
    if (actionMode == null) return;

    // The flag tells onDestroyActionMode whether to skip resetSelection. finish() calls that
    // callback, so the flag must be set before finish().
    suppressDone = fireDone;
    actionMode.finish();
    // onDestroyActionMode also clears this field, so either path leaves no stale mode.
    actionMode = null;
  }

  @Override
  public void onCheckModeChanged(boolean enable) {
    // Passes the check mode state to the move helper for module 2, creating the helper if needed.
    getMoveHelper().refresh(enable, 2L);
  }

  @Override
  public void onPermissionsChanged(XwModule.Permissions permissions) {
    if (!permissions.canRead()) {
      // Without read permission the screen is left, but the updates below still run on the
      // existing views.
      requireActivity().onBackPressed();
    }

    updateActionMode();
    onPrepareOptionsMenu(toolbar.getMenu());

    createButton.setVisibility(getPermissions().canCreate() ? View.VISIBLE : View.GONE);
  }

  public void moveSelectedContacts(long folderId) {
    // With no network the move is dropped, so loading and the spinner are not set.
    if (!ImageUtils.isNetworkAvailable(context)) return;

    loading = true;
    refreshLayout.setRefreshing(true);

    // Moves the copied selection from the current folder to the picked one; a null-message
    // callback then reloads the list.
    getOrCreateContactsLoader().moveContacts(getSelectedContacts(), this.folderId, folderId);
  }

  public void showMoveDialog(boolean update, List contacts) {
    // The selection is copied before the dialog opens, because onActionItemClicked then calls
    // clearSelection, which resets the adapter selection.
    getSelectedContacts().clear();
    getSelectedContacts().addAll(contacts);

    FolderSelectDialog moveDialog = new FolderSelectDialog(context, context.getResources().getString(R.string.actionMove),
        2L, String.valueOf(folderId));
    moveDialog.setListener(this::onFolderPicked);
    moveDialog.attachTo(moveDialog, this);
    moveDialog.setOwnerActivity(getActivity());
    moveDialog.show();
  }

  public final Toolbar.OnMenuItemClickListener menuItemListener = this::onToolbarItemClick;

  /**
   * Each callback returns early once the fragment is detached, because it touches views and the
   * context.
   */
  public final ContactsLoaderListener contactsCallback = new ContactsLoaderCallbacks() {
    @Override
    public void onContactsLoaded(List contacts, boolean isMore) {
      if (!isAdded()) return;

      showContacts(contacts);
    }

    @Override
    public void onRemoteError(String errorMessage) {
      if (!isAdded()) return;

      // A null message is the success case; the list is reloaded only for operations that set
      // loading.
      if (errorMessage == null) {
        // loadContactList is only called for operations that set loading, which clears the flag
        // afterwards.
        if (loading) {
          getOrCreateContactsLoader().loadContactList(false, ContactListFragment.this);
          loading = false;
        }
      } else {
        // The server message is put into a localized template and shown as a long toast; loading
        // stays set in this case.
        Toast.makeText(context, String.format(Locale.getDefault(), context.getResources().getString(R.string.lblActionErrorF), errorMessage), Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onDeleteError(String errorMessage) {
      if (!isAdded()) return;

      if (errorMessage == null) {
        if (loading) {
          getOrCreateContactsLoader().loadContactList(false, ContactListFragment.this);
          loading = false;
        }
      } else {
        Toast.makeText(context, String.format(Locale.getDefault(), context.getResources().getString(R.string.lblActionErrorF), errorMessage), Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Builds and handles the contextual menu shown while contacts are selected; it relies on the
   * outer adapter, permissions and suppressDone.
   */
  public class ActionCallback implements ActionMode.Callback {
    public int pendingCount = 0;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      Resources resources = context.getResources();

      // Select all and delete are always shown as icons, while move stays in the overflow menu.
      menu.add(Menu.NONE, MI_ACTION_SELECT_ALL, Menu.NONE, resources.getString(R.string.actionSelectAll)).
          setIcon(R.drawable.va_ic_select_all_black_32dp).
          setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      menu.add(Menu.NONE, MI_ACTION_DELETE, Menu.NONE, resources.getString(R.string.actionDelete)).
          setIcon(R.drawable.va_ic_delete_black_32dp).
          setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      menu.add(Menu.NONE, MI_ACTION_MOVE, Menu.NONE, resources.getString(R.string.actionMove)).
          setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      MenuItem item;
      XwContact contact = null;
      // Item visibility is decided by the first selected contact only; with no selection, false is
      // returned and the menu is left unchanged.
      List selected = adapter.getSelectedItems();

      if (!selected.isEmpty()) {
        contact = (XwContact) selected.get(0);
      }

      if (contact == null) return false;

      Resources resources = context.getResources();

      item = menu.findItem(MI_ACTION_DELETE);
      if (item != null) {
        // Favorites cannot be deleted or moved from this menu, whatever the permissions allow.
        item.setVisible(!contact.isFavorite() &&
            getPermissions().canDelete());
      }

      item = menu.findItem(MI_ACTION_MOVE);
      if (item != null) {
        item.setVisible(!contact.isFavorite() &&
            getPermissions().canMove());
      }

      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case MI_ACTION_SELECT_ALL: {
          // Returns early, skipping clearSelection below, so the mode stays open with the new
          // count or closes when the toggle leaves nothing selected.
          int selectedCount = adapter.toggleSelectAll();
          if (selectedCount == 0) {
            clearSelection();
          } else {
            showSelectionCount(selectedCount);
          }
          return true;
        }

        case MI_ACTION_MOVE:
          showMoveDialog(true, adapter.getSelectedItems());
          break;

        // Favorites are left out of the delete list, even though they can be selected.
        case MI_ACTION_DELETE:
          getSelectedContacts().clear();
          for (XwContact contact : (List<XwContact>) (List) adapter.getSelectedItems()) {
            if (!contact.isFavorite()) {
              getSelectedContacts().add(contact);
            }
          }

          Resources resources = context.getResources();

          ConfirmDialog deleteDialog = new ConfirmDialog(context, resources.getString(R.string.actionDelete),
              resources.getString(R.string.hintDeleteItem), resources.getString(R.string.actionDelete),
              resources.getString(R.string.actionCancel));
          deleteDialog.setListener(confirm -> {
            // On confirm, deleteContacts runs with finishMode true, so the spinner starts and the
            // list reloads after success.
            if (confirm) deleteContacts(true, getSelectedContacts());
            else contacts.clear();
          });
          deleteDialog.attachTo(deleteDialog, ContactListFragment.this);
          deleteDialog.setOwnerActivity(getActivity());
          deleteDialog.show();
          break;

        default:
          break;
      }

      // Ends the action mode after move, delete or an unknown item; the selected contacts were
      // already copied into getSelectedContacts.
      clearSelection();

      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The flag is read once and then reset, so it affects only the mode ended by
      // finishActionMode(true).
      if (!suppressDone) {
        adapter.resetSelection();
      } else {
        suppressDone = false;
      }

      actionMode = null;
    }
  }
}
