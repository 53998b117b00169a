/*
 * Shows the notes of one folder as a list, reading rows from a local table on a background task
 * and, when the network is up, asking the server for fresh data through a
 * WidgetManager.WidgetActions helper. A folder pick arrives through onFolderSelected, which calls
 * openFolder and then onRefresh; onRefresh starts the server request and also reloads the local
 * rows, and onWidgetsLoaded hands those rows to the adapter and shows or hides the placeholder.
 * Selecting rows starts a toolbar action mode whose items select all, delete after confirmation,
 * or move to a picked folder. Both batch actions first copy the adapter's selection into
 * selectedItems, and successful responses to request methods 31 and 34 delete those rows locally
 * and refresh. Tapping a note opens NoteDetailFragment: on tablets in a detail pane that already
 * exists, otherwise pushed onto the back stack.
 */
package app.notes;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.request.ApiRequest;
import api.request.RequestManager;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.dialog.ConfirmDialog;
import app.dialog.FolderSelectDialog;
import app.actions.FileAction;
import app.list.FolderFragment;
import app.folders2.FolderListFragment;
import app.folders2.FolderSelectionListener;
import app.folders3.FolderSync;
import app.folders3.SyncResultListener;
import app.core.Paginator;
import app.sync2.LoadWidgetsTask;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;
import app.jalrerex.WidgetTable;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.notes.cache.XwWidget;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoteListFragment extends BaseDialogFragment implements RequestManager.ResponseListener, FolderSelectionListener, SwipeRefreshLayout.OnRefreshListener, NoteListAdapter.AdapterListener, XwPageRecyclerView.PaginationDelegate, WidgetCallback {
	/**
	 * Bundle key under which newInstance stores the module args; onCreate reads the folder id and
	 * launch target id from them.
	 */
	public static final String ARG_LAUNCHING_ARGS = NoteListFragment.class.getSimpleName() + ".launching_args";
	/**
	 * Folder currently listed; openFolder compares against it to skip reopening the same folder,
	 * and onRefresh loads nothing while it is zero or below.
	 */
	public long folderId;
	/**
	 * Set from the module args' message id; onWidgetsLoaded resets it to zero after a load, but
	 * only while awaitingSync is set.
	 */
	public long launchTargetId;
	/**
	 * Snapshot of the rows a batch delete or move acts on, taken before a dialog opens because
	 * ending the action mode clears the adapter's own selection; created lazily by
	 * getSelectedItems.
	 */
	public List selectedItems;
	/**
	 * True while a server load is running; onWidgetsLoaded keeps the placeholder hidden for an
	 * empty list as long as it is set.
	 */
	public boolean refreshing;
	public boolean awaitingSync;
	/**
	 * Read once by onDestroyActionMode: true keeps the adapter's selection when the mode ends,
	 * after which it is set back to false.
	 */
	public boolean keepSelection;
	/**
	 * Rebuilt on every onRefresh from offset 0; its size is the larger of the item count and
	 * DEFAULT_PAGE_SIZE, so if that default were 20 and the adapter held 35 items, the page size
	 * would be 35.
	 */
	public Paginator paging;
	public Toolbar toolbar;
	public XwPageRecyclerView recyclerView;
	public NoteListAdapter adapter;
	public SwipeRefreshLayout refreshLayout;
	public View placeholderView;
	public ExtendedFloatingActionButton createButton;
	/**
	 * Created in onViewCreated, so it is null before the view exists; performDelete and
	 * moveSelectedTo assume it is set.
	 */
	public WidgetManager.WidgetActions widgetActions;
	public FolderSync selectionController;
	/**
	 * Non-null only while the selection action mode is shown; showSelectionCount starts it, and
	 * finishActionMode and onDestroyActionMode set it back to null.
	 */
	public ActionMode actionMode;
	public boolean fetching;
	public final Toolbar.OnMenuItemClickListener menuClickListener = item -> onMenuItemClicked(item);
	/**
	 * Receives folder lists from FolderSync and forwards them to onMoveResult.
	 */
	public final SyncResultListener selectionListener = (list, value) -> onMoveResult(list, value);

	public NoteListFragment() {

	}

	/**
	 * Builds the FolderSync on first use and attaches the result listener, so every later call
	 * shares one instance and one listener.
	 */
	private FolderSync getSelectionController() {
		if(selectionController != null) {
			return selectionController;
		}
		selectionController = new FolderSync(context);
		selectionController.setResultListener(selectionListener);
		return selectionController;
	}

	/**
	 * Keeps the action mode in step with the adapter: no selected rows ends the mode and clears
	 * the selection, any other count starts the mode if needed and shows the count.
	 */
	private void updateActionMode() {
		if(adapter == null) {
			return;
		}
		int count = adapter.getSelectedCount();
		if(count == 0) {
			clearSelection();
		} else {
			showSelectionCount(count);
		}
	}

	/**
	 * Returning false for other items lets the toolbar's default handling run.
	 */
	private boolean onMenuItemClicked(MenuItem item) {
		if(item.getItemId() == R.id.menu_modules) {
			if(context instanceof MainActivityBase) {
				((MainActivityBase) context).toggleRightDrawer(false);
			}
			return true;
		} else if(item.getItemId() == R.id.menu_search) {
			// Search opens over the list in the master container with a back stack entry, so Back
			// returns to this list.
			NoteSearchFragment fragment = NoteSearchFragment.newInstance(isTablet);
			String backTag = fragment.getClass().getName();
			String tag = fragment.getClass().getName();

			FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.add(R.id.view_container_master, fragment, tag);
			ft.addToBackStack(backTag);
			ft.setReorderingAllowed(true);
			ft.commit();
			return true;
		}
		return false;
	}

	public static NoteListFragment newInstance(boolean isTablet, XwModuleArgs moduleArgs, XwModule.Permissions permissions) {
		NoteListFragment fragment = new NoteListFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_TABLET, isTablet);
		args.putParcelable(ARG_LAUNCHING_ARGS, moduleArgs);
		args.putParcelable(ARG_PERMISSIONS, permissions);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDataLoaded(FileAction action) {
	}

	/**
	 * Assumes the host context is a MainActivityBase, as the cast fails otherwise; without a
	 * folder list fragment, nothing beyond the base handling happens.
	 */
	@Override
	public void onUserSelected(XwUser user, boolean isCustodian) {
		super.onUserSelected(user, isCustodian);
		MainActivityBase main = (MainActivityBase) context;
		FolderListFragment folderListFragment = main.getNavigator().getFolderListFragment();
		if(folderListFragment != null) {
			awaitingSync = false;
			folderListFragment.setModuleId(3L);
		}
	}

	/**
	 * Fills the given container with a folder list fragment for the current folderId and registers
	 * this fragment as its listener.
	 */
	@Override
	public void onFragmentShown(FragmentManager fm, int containerId) {
		FolderListFragment fragment = FolderFragment.createFolderFragment(isTablet, String.valueOf(folderId));
		fragment.setListener(this);

		final FragmentTransaction ft = fm.beginTransaction();
		ft.replace(containerId, fragment, fragment.getClass().getName());
		ft.setReorderingAllowed(true);
		ft.commit();
	}

	/**
	 * Only these request methods get extra handling; every response first goes through the base
	 * class.
	 */
	@Override
	public void onSuccess(ApiRequest request, JSONObject response) {
		super.onSuccess(request, response);
		switch(request.getMethod()) {
			case 29: {
				if(widgetActions != null) {
					widgetActions.removeJson(response);
				}
				break;
			}
			case 31:
			// Deletes the snapshot in selectedItems, not the adapter's selection, which was
			// already cleared when the action mode ended.
			case 34: {
				WidgetTable.deleteWidgets(getSelectedItems());
				onRefresh();
				break;
			}
		}
	}

	@Override
	public long getDefaultUserId() {
		return 3L;
	}

	@Override
	public void onItemClick(View view, XwWidget widget, int position) {
		onWidgetClicked(widget, position);
	}

	@Override
	public boolean allowsBackNavigation() {
		return true;
	}

	public final void createNewWidget() {
		// A new note is opened in the current folder with the fixed id -999; the "_new" suffix
		// keeps this back stack entry apart from entries for notes opened from the list.
		NoteDetailFragment fragment = NoteDetailFragment.newInstance(isTablet, folderId, -999L, getPermissions());
		String backTag = fragment.getClass().getName() + "_new";
		String tag = fragment.getClass().getName();

		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(R.id.view_container_master, fragment, tag);
		ft.addToBackStack(backTag);
		ft.setReorderingAllowed(true);
		ft.commit();
	}

	@Override
	public boolean allowsSwipeDismiss() {
		// Swipe dismissal is allowed only on phones.
		return !isTablet;
	}

	/**
	 * Without network it returns quietly and nothing is deleted; the boolean is not read, and the
	 * only caller passes true.
	 */
	public void performDelete(boolean result, List items) {
		if(!ImageUtils.isNetworkAvailable(getActivity())) {
			return;
		}
		widgetActions.deleteWidgets(items);

	}

	@Override
	public void onFailure(ApiRequest request, JSONObject response, String message) {
		super.onFailure(request, response, message);
		switch(request.getMethod()) {
			case 29: {
				// Zero when nobody is signed in, which skips the local delete below.
				long userId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();
				// Only for a signed-in user and this exact error text are that user's locally
				// stored widgets removed; every method 29 failure still reloads the list through
				// onJsonRemoved.
				if(userId > 0L && "E_INSUFFICIENT_PERMISSIONS".equals(message)) {
					WidgetTable.deleteForUser(userId);
				}
				onJsonRemoved();
				break;
			}
		}
	}

	/**
	 * Only the first call starts the mode on the toolbar; later calls just replace the title with
	 * the count, e.g. "3".
	 */
	public void showSelectionCount(int count) {
		if(actionMode == null) {
			actionMode = toolbar.startActionMode(new NoteActionModeCallback(), ActionMode.TYPE_PRIMARY);
		}
		actionMode.setTitle(String.valueOf(count));
	}

	@Override
	public void requestPage(Paginator paging) {

	}

	public void clearSelection() {
		finishActionMode(false);
	}

	/**
	 * keepSelection must be set before finish, because finish ends in onDestroyActionMode, which
	 * reads the flag.
	 */
	public void finishActionMode(boolean keepSelection) {
		if(actionMode != null) {
			this.keepSelection = keepSelection;
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Always returns the same list once created; callers clear and refill it rather than replace
	 * it.
	 */
	public List getSelectedItems() {
		if(selectedItems == null) {
			selectedItems = new ArrayList();
		}
		return selectedItems;
	}

	@Override
	public Toolbar getToolbarView() {
		return toolbar;
	}

	/**
	 * Only XwFolder instances are moved to; any other IXwFolder is ignored.
	 */
	public final void onFolderPicked(IXwFolder folder, String title) {
		if(folder instanceof XwFolder) {
			moveSelectedTo(((XwFolder) folder).getId());
		}
	}

	/**
	 * Skipped once the fragment is detached, since the host context can no longer be used.
	 */
	public final void onMoveResult(List list, boolean result) {
		if(!isAdded()) {
			return;
		}
		MainActivityBase main = (MainActivityBase) context;
		FolderListFragment folderListFragment = main.getNavigator().getFolderListFragment();
		if(folderListFragment != null) {
			folderListFragment.setFolders(list, result);
		}
	}

	public void openFolder(long folderId, boolean force, boolean repeat) {
		// Acts only while added, and then when the folder differs, repeat is set, or force is set.
		// For example, with folder 12 shown, openFolder(12, false, false) does nothing, while
		// openFolder(12, true, false) clears the selection and reloads.
		if((isAdded() && (folderId != this.folderId || repeat)) || (isAdded() && force)) {
			// The placeholder is hidden up front; onWidgetsLoaded shows it again if the new folder
			// turns out empty.
			placeholderView.setVisibility(View.GONE);

			this.folderId = folderId;
			adapter.resetSelection();
			adapter.setListId(folderId);
			onRefresh();
		}
	}

	public void showMoveDialog(boolean confirm, List selectedItems) {
		// Copied now because the action mode, and with it the adapter's selection, ends right
		// after this dialog opens.
		getSelectedItems().clear();
		getSelectedItems().addAll(selectedItems);

		FolderSelectDialog folderSelectDialog = new FolderSelectDialog(context, context.getResources().getString(R.string.actionMove), 3L, String.valueOf(folderId));
		folderSelectDialog.setListener((folder, title) -> onFolderPicked(folder, title));
		folderSelectDialog.attachTo(folderSelectDialog, this);
		folderSelectDialog.setOwnerActivity(getActivity());
		folderSelectDialog.show();
	}

	/**
	 * Without network it returns; otherwise the refresh spinner stays on until onWidgetsLoaded
	 * turns it off.
	 */
	public void moveSelectedTo(long destinationId) {
		if(!ImageUtils.isNetworkAvailable(getActivity())) {
			return;
		}
		fetching = true;
		refreshLayout.setRefreshing(true);
		widgetActions.moveWidgets(getSelectedItems(), destinationId);
	}

	@Override
	public void onJsonSubmitted() {
	}

	/**
	 * Called when widgets have been loaded; hands them to the adapter.
	 *
	 * @param list List of loaded widgets.
	 */
	public void onWidgetsLoaded(List list) {
		setLoadingState(false);
		refreshLayout.setRefreshing(false);
		// A null result is replaced with an empty list, so the adapter always receives a list.
		adapter.updateItems(list == null ? new ArrayList() : list, recyclerView);
		boolean isEmpty = list == null || list.isEmpty();
		// The placeholder is shown only for an empty result while no server load is pending; an
		// empty list with refreshing true keeps it hidden.
		placeholderView.setVisibility(!isEmpty || refreshing ? View.GONE : View.VISIBLE);

		// New rows can change what is selected, so the count is checked again, ending the mode or
		// updating its title.
		if(actionMode != null) {
			updateActionMode();
		}

		if(launchTargetId > 0L && awaitingSync) {
			launchTargetId = 0L;
		}
	}

	public void loadNotes() {
		// Runs on the thread pool, so it can overlap other tasks; results come back through
		// NoteListLoadTask.deliverResult.
		new NoteListLoadTask(folderId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			XwModuleArgs moduleArgs = args.getParcelable(ARG_LAUNCHING_ARGS);
			if(moduleArgs != null) {
				folderId = moduleArgs.getFolderIdValue();
				launchTargetId = moduleArgs.getMessageIdValue();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_note_list, container, false);
		toolbar = parentView.findViewById(R.id.toolbar);
		recyclerView = parentView.findViewById(R.id.recycler_view);
		refreshLayout = parentView.findViewById(R.id.refresh_layout);
		placeholderView = parentView.findViewById(R.id.view_placeholder);
		createButton = parentView.findViewById(R.id.btn_create);
		return parentView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The notes menu group is always shown; the modules item is hidden on tablets.
		menu.setGroupVisible(R.id.menu_notes_master, true);
		MenuItem modulesItem = menu.findItem(R.id.menu_modules);
		if(isTablet && modulesItem != null) {
			modulesItem.setVisible(false);
		}
	}

	@Override
	public void onRefresh() {
		// Runs before the adapter check, and updateActionMode itself returns early when there is
		// no adapter yet.
		updateActionMode();
		if(adapter == null) {
			return;
		}

		int count = adapter.getItemCount();
		paging = new Paginator(0, Math.max(count, Paginator.DEFAULT_PAGE_SIZE));
		// With no valid folder, neither the server nor the local table is asked.
		if(folderId > 0L) {
			if(ImageUtils.isNetworkAvailable(context)) {
				if(widgetActions != null) {
					setLoadingState(true);
					widgetActions.loadConfig(folderId, 4);
				}
			}
			// The local load runs with or without network, so cached notes still appear offline.
			loadNotes();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolbar.inflateMenu(R.menu.options_menu_notes);
		toolbar.setOnMenuItemClickListener(menuClickListener);
		if(shouldTintToolbar()) {
			toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorDashboard));
		}
		onPrepareOptionsMenu(toolbar.getMenu());

		// The helper and adapter are created here, so onRefresh and loading only work once the
		// view exists.
		widgetActions = new WidgetManager.WidgetActions(getSheet(), context);
		widgetActions.setListener(this);
		adapter = new NoteListAdapter(context, this);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Item dividers are added only for one brand checked through SessionManager.
		if(SessionManager.isBrand("topfarmplan")) {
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
				// Scrolling down shrinks the create button and scrolling up extends it; a dy of 0
				// leaves it as it is.
				if(dy > 0) {
					if(createButton.isExtended()) {
						createButton.shrink();
					}
				} else if(dy < 0) {
					if(!createButton.isExtended()) {
						createButton.extend();
					}
				}
			}
		});

		createButton.extend();
		createButton.setOnClickListener(v -> createNewWidget());
	}

	/**
	 * Only sets the flag that onWidgetsLoaded reads when choosing placeholder visibility.
	 */
	public void setLoadingState(boolean isLoading) {
		refreshing = isLoading;
	}

	@Override
	public void refreshToolbar() {
		super.refreshToolbar();
		onRefresh();
	}

	public void toggleSelection(int position) {
		adapter.toggleSelection(position);
	}

	@Override
	public void onAccountChanged(IXwAccount account, boolean changed) {
	}

	@Override
	public void onItemSelectionChanged(View view, XwWidget item, int position, boolean selected) {
		updateActionMode();
	}

	public final void onWidgetClicked(XwWidget widget, int position) {
		// On tablets nothing happens unless a detail fragment is already present; the row's
		// selection is toggled and the note opens in that pane.
		if(isTablet) {
			NoteDetailFragment fragment = (NoteDetailFragment) getParentFragmentManager().findFragmentByTag(NoteDetailFragment.class.getName());
			if(fragment == null) {
				return;
			}
			toggleSelection(position);
			fragment.setListener(this);
			fragment.openWidget(widget);
		} else {
			// Ends the action mode but keeps the selection, so it is still there when the user
			// comes back from the detail screen.
			finishActionMode(true);
			NoteDetailFragment fragment = NoteDetailFragment.newInstance(isTablet, widget.getVersion(), widget.getId(), getPermissions());
			String backTag = fragment.getClass().getName();
			String tag = fragment.getClass().getName();

			FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.add(R.id.view_container_master, fragment, tag);
			ft.addToBackStack(backTag);
			ft.setReorderingAllowed(true);
			ft.commit();
		}
	}

	@Override
	public void onFolderSelected(IXwFolder folder, boolean selected, boolean repeat) {
		// Folder callbacks are ignored while detached; selected is passed to openFolder as force.
		if(!isAdded()) {
			return;
		}
		toolbar.setTitle(folder.getName());
		openFolder(folder.getId(), selected, repeat);
	}

	@Override
	public void onJsonRemoved() {
		loadNotes();
	}

	@Override
	public void onCheckModeChanged(boolean checkMode) {
		// Check mode changes are forwarded to the shared FolderSync with module id 3.
		getSelectionController().refresh(checkMode, 3L);
	}

	@Override
	public void onPermissionsChanged(XwModule.Permissions permissions) {
		// Losing read access triggers Back, yet the action mode, menu and create button are still
		// updated afterward.
		if(!permissions.canRead()) {
			requireActivity().onBackPressed();
		}
		updateActionMode();
		onPrepareOptionsMenu(toolbar.getMenu());
		createButton.setVisibility(getPermissions().canCreate() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Inner class so the finished load can reach this fragment; results are dropped if it has been
	 * detached by then.
	 */
	public class NoteListLoadTask extends LoadWidgetsTask {
		public NoteListLoadTask(long folderId) {
			super(folderId, 4);
		}

		public void deliverResult(List list) {
			if(!isAdded()) {
				return;
			}
			onWidgetsLoaded(list);
		}

		@Override
		public void onPostExecute(List<XwWidget> result) {
			deliverResult(result);
		}
	}

	/**
	 * Action mode for batch actions
	 */
	public class NoteActionModeCallback implements ActionMode.Callback {
		NoteActionModeCallback() {
		}

		/**
		 * Deletes only when the confirm dialog reports true, using the snapshot taken before the
		 * dialog opened.
		 */
		public final void onSelectionToggled(boolean result) {
			if(result) {
				performDelete(true, getSelectedItems());
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
				case 241: {
					NoteListAdapter adapter = NoteListFragment.this.adapter;
					// toggleSelectAll returns the new selection count; zero ends the mode,
					// otherwise the title shows the count, and this branch returns before the
					// clearSelection below.
					int count = adapter.toggleSelectAll();
					if(count == 0) {
						clearSelection();
					} else {
						showSelectionCount(count);
					}
					return true;
				}
				case 243: {
					// Snapshot taken before the dialog opens, because clearSelection below wipes
					// the adapter's selection.
					getSelectedItems().clear();
					getSelectedItems().addAll(adapter.getSelectedItems());
					String title = context.getResources().getString(R.string.actionDelete);
					String hint = context.getResources().getString(R.string.hintDeleteItem);
					String okLabel = context.getResources().getString(R.string.actionDelete);
					String cancelLabel = context.getResources().getString(R.string.actionCancel);
					ConfirmDialog confirmDialog = new ConfirmDialog(context, title, hint, okLabel, cancelLabel);
					confirmDialog.setListener(result -> onSelectionToggled(result));
					confirmDialog.attachTo(confirmDialog, NoteListFragment.this);
					confirmDialog.setOwnerActivity(getActivity());
					confirmDialog.show();
					break;
				}
				case 242: {
					showMoveDialog(true, adapter.getSelectedItems());
					break;
				}
			}
			// Delete, move and any other item all end the mode here with keepSelection false,
			// which clears the adapter's selection.
			clearSelection();
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Context context = NoteListFragment.this.context;
			Resources res = context.getResources();

			MenuItem selectAllItem = menu.add(0, 241, 0, res.getString(R.string.actionSelectAll));
			selectAllItem.setIcon(R.drawable.va_ic_select_all_black_32dp);
			selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// delete
			MenuItem deleteItem = menu.add(0, 243, 0, res.getString(R.string.actionDelete));
			deleteItem.setIcon(R.drawable.va_ic_delete_black_32dp);
			deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// move to folder
			MenuItem moveItem = menu.add(0, 242, 0, res.getString(R.string.actionMove));
			moveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			NoteListAdapter adapter = NoteListFragment.this.adapter;
			// The keepSelection flag is used once, then reset, so later modes clear the selection
			// again unless asked otherwise.
			if(!keepSelection) {
				adapter.clearSelections();
			} else {
				keepSelection = false;
			}
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			NoteListAdapter adapter = NoteListFragment.this.adapter;
			List list = adapter.getSelectedItems();
			XwWidget widget = list.isEmpty() ? null : (XwWidget) list.get(0);
			if(widget == null) {
				return false;
			}
			MenuItem deleteItem = menu.findItem(243);
			if(deleteItem != null) {
				deleteItem.setVisible(getPermissions().canDelete());
			}
			MenuItem moveItem = menu.findItem(242);
			if(moveItem != null) {
				moveItem.setVisible(getPermissions().canMove());
			}
			return true;
		}
	}
}
