/*
 * Lists one cloud folder in a paged recycler view, opens subfolders on tap and, inside a picker
 * activity, lets the user pick one file or several, storing them in selectedFiles before finishing
 * the activity. A single CloudSyncManager, created lazily by getCloudLoader, reports listings and
 * action results to cloudListener, which feeds new rows through onFilesLoaded or triggers reloads.
 * Folder changes go through onFolderSelected and loadFolder, which look the folder up in the local
 * CloudFolderTable, set the toolbar title and parentUuid, then either force a refresh through
 * onRefresh or re-fetch the range already loaded. Multi-selection lives in the adapter and is
 * mirrored by an ActionMode on the toolbar. loadFolder uses toolbar, adapter and the placeholder
 * and progress views, so it must not run before onViewCreated has bound them.
 */
package app.cloud;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.FileActions;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cloud.master.CloudMasterFragment;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.core.Paginator;
import app.folders2.FolderListFragment;
import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.list.XwCloudPickerActivity;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CloudListFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, CloudFileAdapter.SelectionListener, XwPageRecyclerView.PaginationDelegate{

	/**
	 * Argument keys carry the class name as prefix so they cannot clash with other keys in the
	 * same arguments bundle; both are read back in onCreate.
	 */
	public static final String KEY_FOLDER_UUID   = CloudListFragment.class.getName()+".folder_uuid";
	public static final String KEY_ALLOW_MULTIPLE   = CloudListFragment.class.getName()+".allow_multiple";

	//Views
	public Toolbar toolbar;
	/**
	 * The view fields are bound in onCreateView and stay null until then.
	 */
	public XwPageRecyclerView recyclerView;
	public CloudFileAdapter adapter;
	public SwipeRefreshLayout refreshLayout;
	public View placeholderView;
	public View progressView;

	/**
	 * Non-null only while a selection action mode is shown; finishActionMode and
	 * onDestroyActionMode both set it back to null.
	 */
	public ActionMode actionMode;

	//Vars
	public boolean allowMultiple;
	public boolean isOfflineFolder;
	/**
	 * Raw list of picked XwCloudFile items, created on first use by getSelectedFiles and filled by
	 * selectFile and by the commit action.
	 */
	public List selectedFiles;
	public CloudSyncManager loader;
	public String folderUuid;
	public String parentUuid;
	public boolean refreshing;
	/**
	 * Set when a forced listing arrives; while it is true, loadFolder skips a request for the same
	 * folder that is neither forced nor a refresh.
	 */
	public boolean fullyLoaded;
	/**
	 * Set by finishActionMode(true) so that onDestroyActionMode keeps the adapter selection once,
	 * then reset there.
	 */
	public boolean skipFinish;

	public final CloudListener cloudListener = new CloudEventAdapter(){

		@Override
		public void onFolderListed(XwCloudFolder folder, List<XwCloudFile> xfiles, boolean forced, String error){
			// Callbacks can arrive after the fragment is detached, and every handler touches views
			// or the context, so each one returns early when not added.
			if(!isAdded()) return;
			progressView.setVisibility(View.GONE);
			// A listing is accepted only for the current folder, compared ignoring case, so "A1"
			// matches "a1"; a null folder is treated as a match, and nothing is accepted while
			// folderUuid is null.
			if(folderUuid != null && (folder == null || folderUuid.equalsIgnoreCase(folder.getIdString()))){
				if(forced) { fullyLoaded = true; }
				onFilesLoaded(xfiles);
			}
		}
		
		@Override
		public void onItemsEnabled(List<XwCloudFolder> disabled, boolean succeeded){
			if(!isAdded()) return;
			// In the main activity the current folder is reloaded without forcing and the
			// navigator's folder list gets the change; elsewhere, and only for a non-master
			// fragment with no folder yet, the user's root folder is looked up and force-loaded.
			if(context instanceof MainActivityBase){
				//Refresh list again
				loadFolder(folderUuid, true, false);
				//Update the folder list fragment as well.
				FolderListFragment folderListFragment = ((MainActivityBase) context).getNavigator().getFolderListFragment();
				if(folderListFragment != null) folderListFragment.setFolders(disabled, succeeded);
			}
			else{
				if(!(CloudListFragment.this instanceof CloudMasterFragment))
				if(folderUuid == null){
					CloudFolderTable folderTable = new CloudFolderTable();
					XwCloudFolder rootFolder = folderTable.getRootFolder(SessionManager.getCurrentUser().getId());
					// If no root folder is stored the key stays null, which loadFolder still
					// accepts because a null key always passes its check.
					folderUuid = (rootFolder == null) ? null : rootFolder.getIdString();
					loadFolder(folderUuid, true, true);
				}
			}
		}
		
		@Override
		public void onItemsShared(List<XwCloudFolder> items, String error){
			if(!isAdded()) return;
			// Only failures are reported here, as a short toast; success needs no action.
			if(error != null){
				Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onItemsMoved(List<XwCloudFile> items, boolean succeeded, String error){
			if(!isAdded()) return;
			//Refresh currently loaded items in list
			getCloudLoader().refreshFolder(false, folderUuid, new Paginator(0, pageRequest.getEndIndex()));
			if(succeeded){
				dismissMessage();
			}
		}

		@Override
		public void onActionDone(List<XwCloudFile> items, CloudSyncManager.ChangeKind kind, boolean succeeded, String error){
			if(!isAdded()) return;
			// An empty item list ends the handler early, which also keeps items.get(0) below from
			// failing.
			if (items.isEmpty()) return;

			if(context instanceof MainActivityBase){
				//Refresh list again
				loadFolder(folderUuid, true, false);
			}
			// The pin state of the first item decides the offline action for the whole batch, and
			// any exception from enqueueing is printed and swallowed.
			if(kind == CloudSyncManager.ChangeKind.FILE_OFFLINE){
				FileActions actions = new FileActions(context);
				try{
					actions.enqueueOffline(items.get(0).isPinned(), items.toArray(new XwCloudFile[0]));
				}
				catch(Exception e){ e.printStackTrace(); }
			}
		}
		
		@Override
		public void onBatchDone(List<XwCloudFolder> items, CloudSyncManager.ChangeKind kind, boolean succeeded, String error){
			if(!isAdded()) return;
			if (items.isEmpty()) return;
			
			if(context instanceof MainActivityBase){
				//Refresh list again
				loadFolder(folderUuid, true, false);
			}
			if(kind == CloudSyncManager.ChangeKind.FOLDER_OFFLINE){
				FileActions actions = new FileActions(context);
				try{
					actions.enqueueOffline(items.get(0).isPinned(), items.toArray(new XwCloudFolder[0]));
				}
				catch(Exception e){ e.printStackTrace(); }
			}
		}
	};

	/**
	 * Last page range requested; replaced by requestPage, onRefresh and loadFolder, and its end
	 * index bounds later reloads.
	 */
	public Paginator pageRequest = new Paginator();

	/**
	 * folderUuid may be null, in which case onViewCreated starts no initial load.
	 */
	public static CloudListFragment newInstance(boolean tablet, boolean multiple, String folderUuid){
		CloudListFragment fragment = new CloudListFragment();
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, tablet);
		args.putBoolean(KEY_ALLOW_MULTIPLE, multiple);
		args.putString(KEY_FOLDER_UUID, folderUuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null){
			folderUuid = args.getString(KEY_FOLDER_UUID, null);
			allowMultiple = args.getBoolean(KEY_ALLOW_MULTIPLE, false);
		}
	}

	// subclasses can customize item clicks
	@Override
	public void onFileClick(View view, XwCloudFile item, int position){
		//Try to open folder on click
		if("directory".equals(item.getMainType())){
			// The row and its menu button share this handler and are told apart by the clicked
			// view's id.
			if(view.getId() == R.id.btn_cloud_menu){
				onFolderMenuClicked(view, item, position);
			}else{
				openSubfolder(view, item, position);
			}
		}else{
			if(view.getId() == R.id.btn_cloud_menu){
				onFileMenuClicked(view, item, position);
			}else{
				selectFile(view, item, position);
			}
		}
	}

	@Override
	public void onItemSelectionChanged(View view, XwCloudFile item, int position, boolean selected){
		updateSelectionState();
	}

	/**
	 * Only the placeholder text is set here; its visibility is decided in onFilesLoaded. A null
	 * folder or a missing view leaves the text unchanged.
	 */
	public void showEmptyPlaceholder(XwCloudFolder folder){
		if(folder == null) return;
		TextView lblMessage2 = (getView() == null) ? null : (TextView)getView().findViewById(R.id.lbl_placeholder);
		if(folder.isHidden()){
			if(lblMessage2 != null){
				lblMessage2.setText(R.string.STR_NoFilesReadonly);
			}
		}
		else if(lblMessage2 != null) lblMessage2.setText(R.string.STR_NoFiles);
	}
	public void selectFile(View view, XwCloudFile entry, int position){
		// A plain tap picks a file only while no multi-selection is active, adding it to
		// selectedFiles and finishing the activity; during an action mode the tap does nothing
		// here.
		if(actionMode == null){
			this.getSelectedFiles().add(entry);
			requireActivity().finish();
		}
	}

	/**
	 * Empty hooks that subclasses can override to show item menus.
	 */
	public void onFolderMenuClicked(View view, XwCloudFile entry, int position){
	}

	public void onFileMenuClicked(View view, XwCloudFile item, int position){
	}

	public void openSubfolder(View view, XwCloudFile entry, int position){
		//Forces finishing of any action modes on each item click event.
		finishActionMode(false);
		//Try to open folder on click
		XwCloudFolder childFolder = new XwCloudFolder();
		childFolder.setPath(entry.getPath());
		childFolder.setName(entry.getName());
		onFolderSelected(childFolder, true, true);
	}

	@Override
	public void onHeaderClick(View view, Object item, int position){}

	public void setupToolbar(Toolbar mToolbar){
		onCreateToolbarMenu(mToolbar);

		// The cloud colour is applied only when shouldTintToolbar allows it.
		if(shouldTintToolbar()){
			int tintColorCloud = context.getResources().getColor(R.color.colorCloud, context.getTheme());
			mToolbar.setBackgroundColor(tintColorCloud);
		}
	}

	private void onNavigateUpClicked(View view){
		requireActivity().onBackPressed();
	}

	@Override
	public boolean onCreateToolbarMenu(Toolbar mToolbar){
		mToolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
		mToolbar.setNavigationOnClickListener(view -> onNavigateUpClicked(view));
		return true;
	}

	@Override
	public Toolbar getToolbarView(){
		return toolbar;
	}

	/**
	 * The title shows the number of selected items.
	 */
	public void showSelectionCount(int selected){
		startSelection(selected);
		actionMode.setTitle(String.valueOf(selected));
	}

	public void clearSelection(){
		finishActionMode(false);
	}

	public void finishActionMode(boolean fromAdapter){
		if (actionMode == null) return;
		// With fromAdapter true, onDestroyActionMode keeps the adapter selection instead of
		// resetting it.
		skipFinish = fromAdapter;
		actionMode.finish();
		actionMode = null;
	}

	@Override
	public boolean isSelectable(){return allowMultiple;}

	//Create basic mode adapter in here.
	public CloudFileAdapter createAdapter(Context context){
		// Display mode 0 for the current user; subclasses override this to change the adapter.
		return new CloudFileAdapter(context, this, CloudFileAdapter.DisplayOptions.createWithMode(SessionManager.getCurrentUser(), 0));
	}

	public RecyclerView.LayoutManager createLayoutManager(Context context, CloudFileAdapter.DisplayOptions displayOptions){
		return new LinearLayoutManager(context);
	}

	@Override
	public boolean allowsBackNavigation(){return false;}

	@Override
	public boolean allowsSwipeDismiss(){return false;}

	@Override
	public boolean onBackPressed(){
		// Returns true when there is no parent to move to, that is when the folder is not in the
		// local table or its parent id is the constant zero uuid; otherwise it loads the parent
		// without forcing and returns false.
		boolean handled = false;
		// Go up to the parent folder, if folder is not already top root folder.
		CloudFolderTable folderTable = new CloudFolderTable();
		XwCloudFolder folderB2 = folderTable.getFolderByCloudId(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), folderUuid);
		if(folderB2 != null && !"00000000-0000-0000-0000-000000000000".equals(folderB2.getParentIdString())){
			loadFolder(folderB2.getParentIdString(), false, false);
			handled = false;
		}else{
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean isPermissionFlowActive(){return true;}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_cloud_list, container, false);
		this.toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
		this.recyclerView = (XwPageRecyclerView)rootView.findViewById(R.id.recycler_view);
		this.refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_layout);
		this.progressView = rootView.findViewById(R.id.progress_layout);
		this.placeholderView = rootView.findViewById(R.id.view_placeholder);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		//Toolbar Menu items
		setupToolbar(toolbar);
		//Recycler view and adapter
		this.adapter = createAdapter(context);
		// The layout manager receives the adapter's display options so subclasses can choose a
		// layout from them.
		this.recyclerView.setLayoutManager(createLayoutManager(context, this.adapter.getOptions()));
		this.recyclerView.addItemDecoration(new DividerDecoration(context));
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setItemViewCacheSize(32);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.recyclerView.setAdapter(this.adapter);
		//Refresh layout
		this.refreshLayout.setOnRefreshListener(this);
		this.recyclerView.setPaginationDelegate(this);
		this.placeholderView.setVisibility(View.GONE);
		//Load cloud folder
		if(!(this instanceof CloudMasterFragment)){
			getCloudLoader().setFolderFavoriteFlag(true, null);
			if(folderUuid != null) loadFolder(folderUuid, true, true);
		}
	}

	//Callback for requesting the next page.
	@Override
	public void requestPage(Paginator pageRequest2){
		// The range is stored so that later reloads re-fetch everything up to this page.
		this.pageRequest = pageRequest2;
		getCloudLoader().refreshFolder(true, folderUuid, pageRequest2);
	}

	@Override
	public void onRefresh(){
		//refresh and refetch the List items.
		updateSelectionState();
		if(adapter == null) return;
		int len = adapter.getItemCount();
		// Re-fetches at least one default page, or every row already shown if that is more: with
		// 45 rows and a smaller default size the request covers 0 to 45.
		this.pageRequest = new Paginator(0, Math.max(len, Paginator.DEFAULT_PAGE_SIZE));
		this.getCloudLoader().refreshFolder(true, folderUuid, this.pageRequest);
	}

	public void updateSelectionState() {
		if (adapter == null) return;
		//Get selected item count.
		int selected = this.adapter.getSelectedCount();
		// A count of zero ends the action mode, which also resets the adapter selection.
		if(selected == 0) clearSelection();
		else{
			showSelectionCount(selected);
		}
	}

	/**
	 * The sync manager is created once and reused, and cloudListener is attached at creation, so
	 * every load reports back to this fragment.
	 */
	public CloudSyncManager getCloudLoader(){
		// Created once and reused, so every load reports to the same cloudListener.
		if(this.loader != null) return this.loader;
		loader = new CloudSyncManager(context);
		loader.setListener(cloudListener);
		return loader;
	}

	//Loads the given folder into the list.
	public void loadFolder(String key, boolean refresh, boolean force){
		// Runs while attached when the key is null, differs from the current folder, is forced,
		// the folder is not fully loaded, or a refresh is asked for; only a same-folder, unforced,
		// non-refresh request on a fully loaded folder is skipped.
		if(isAdded() && ((key == null || !key.equals(folderUuid) || force) || (isAdded() && (!fullyLoaded || refresh)))){
			//Get current parent uuid
			CloudFolderTable folderTable = new CloudFolderTable();
			XwCloudFolder folderObj = folderTable.getFolderByCloudId(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), key);
			if(folderObj != null){
				showEmptyPlaceholder(folderObj);
				this.toolbar.setTitle(folderObj.getName());
			}
			// An unknown folder gets the constant zero uuid as its parent.
			this.parentUuid = (folderObj == null) ? "00000000-0000-0000-0000-000000000000" : folderObj.getParentIdString();
			//Show Progress
			this.placeholderView.setVisibility(View.GONE);
			// The spinner is shown only for a forced load into an empty list, so existing rows are
			// not covered.
			if(force && adapter.getItemCount() == 0) this.progressView.setVisibility(View.VISIBLE);
			// folderUuid changes before the request goes out, so the arriving listing passes the
			// id check in onFolderListed.
			this.folderUuid = key;
			// Old selections are dropped because their positions belong to the previous listing.
			this.adapter.resetSelection();
			//Load cloud folder
			if(force) onRefresh();
			else{
				//Reload the currently loaded range
				int len2 = adapter.getItemCount();
				this.pageRequest = new Paginator(0, Math.max(len2, Paginator.DEFAULT_PAGE_SIZE));
				// With 30 rows shown and a larger default page size, pageRequest spans 0 to the
				// default size and the unforced request covers that same range.
				getCloudLoader().refreshFolder(false, key, new Paginator(0, pageRequest.getEndIndex()));
			}
		}
	}

	public void onFolderSelected(IXwFolder folder, boolean refresh, boolean force){
		if(!isAdded()) return;
		this.toolbar.setTitle(folder.getName());
		this.isOfflineFolder = (folder.getType() == 10);
		this.loadFolder(folder.getIdString(), refresh, force);
	}

	public void onFilesLoaded(List<XwCloudFile> fileList){
		//Clear fields
		setRefreshing(false);
		this.refreshLayout.setRefreshing(false);
		this.adapter.getOptions().updateFrom(SessionManager.getCurrentUser());
		// A null list is handed to the adapter as an empty list.
		this.adapter.updateItems((fileList == null) ? new ArrayList<>() : fileList, this.recyclerView);
		//Check if adapter is empty
		boolean isEmpty = true;
		if(fileList != null && !fileList.isEmpty()){
			isEmpty = false;
		}
		// The placeholder shows only for an empty result while not refreshing.
		this.placeholderView.setVisibility((!isEmpty || refreshing) ? View.GONE : View.VISIBLE);
		//Notify in case of multiselect etc...
		if(actionMode != null) updateSelectionState();
	}

	public void setRefreshing(boolean refreshing){
		this.refreshing = refreshing;
	}

	public void refreshItem(int pos){
		adapter.notifyItemChanged(pos);
	}

	public List getSelectedFiles(){
		if (selectedFiles == null){
			selectedFiles = new ArrayList<>();
		}
		return selectedFiles;
	}

	public void startSelection(int pos){
		// The action mode is started only inside the picker activity and only if none is open.
		if (actionMode == null && (getActivity() instanceof XwCloudPickerActivity)){
			actionMode = toolbar.startActionMode(new SelectionCallback(), ActionMode.TYPE_PRIMARY);
		}
	}

	//Handle selection events.
	public class SelectionCallback implements ActionMode.Callback{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu){
			Resources res = context.getResources();
			// Menu ids 241 and 242 are matched again in onActionItemClicked.
			int num = 241;
			menu.add(Menu.NONE, num, 0, res.getString(R.string.actionSelectAll)).setIcon(R.drawable.va_ic_select_all_black_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			num = 242;
			menu.add(Menu.NONE, num, 0, res.getString(R.string.lblActionSelect)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu){
			// Copies the adapter selection into selectedFiles and returns false when nothing is
			// selected.
			getSelectedFiles().clear();
			getSelectedFiles().addAll(adapter.getSelectedItems());
			XwCloudFile file = getSelectedFiles().isEmpty() ? null : (XwCloudFile)getSelectedFiles().get(0);
			return file != null;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item){
			switch(item.getItemId()){
			case 241:
				//select all, keeping action mode alive.
				int selected2 = adapter.toggleSelectAll();
				if(selected2 == 0) clearSelection();
				else{
					showSelectionCount(selected2);
				}
				break;
			case 242:
				//Commit selection and close the picker.
				getSelectedFiles().clear();
				getSelectedFiles().addAll(adapter.getSelectedItems());
				requireActivity().finish();
			// Any other item id ends the action mode.
			default:
				clearSelection();
			}
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode){
			//Clear selections, if mode is not finished by adapter auto-selection.
			if(!skipFinish) adapter.resetSelection();
			else skipFinish = false;
			actionMode = null;
			// A selection left this way is no pick; a tap or another selection starts anew.
			getSelectedFiles().clear();
		}
	}
}
