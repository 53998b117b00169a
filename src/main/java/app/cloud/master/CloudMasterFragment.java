package app.cloud.master;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.FileAction;
import app.mail.MailComposer;
import app.adapter.FileActions;
import app.adapter.FileActionsSheet;
import app.adapter.SortOrderSheet;
import mail.compose.AnalyticsTracker;
import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cloud.CloudFileAdapter;
import app.cloud.CloudListFragment;
import app.cloud.activity.CloudFileActivityFragment;
import app.cloud.list.CloudSearchFilterFragment;
import app.cloud.share.CloudShareListFragment;
import app.pritara.ui.TagSelectFragment;
import app.core.CollectionsKt;
import app.core.FileIconHelper;
import app.core.NetworkChecker;
import app.core.Paginator;
import app.core.RatingHelper;
import app.db.message.MessageType;
import app.dialog.ConfirmDialog;
import app.dialog.EditTextDialog;
import app.files.preview.CloudGalleryFragment;
import app.filemove.FileMoveBottomSheet;
import app.filemove.FolderActionListener;
import app.folders2.FolderListFragment;
import app.folders2.FolderSelectionListener;
import app.list.CloudFragment;
import app.contacts2.ContactTransition;
import app.contacts2.ContactTransition2;
import app.picker.ActivityResultCallback;
import app.picker.CameraLauncher2;
import app.picker.CameraResult;
import app.picker.DocumentResult;
import app.picker.LauncherBase;
import app.picker.LauncherResult;
import app.picker.ScanResult;
import app.receivers.ActivityCallback;
import app.settings.CloudSettingsFragment;
import app.ui2.BaseDialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;
import de.almelor.project.android.xworks.view.XwGridLayoutManager;
import de.almelor.project.android.xworks.view.XwStackedActionButtonWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
public class CloudMasterFragment extends CloudListFragment implements FolderSelectionListener, FolderActionListener, ActivityCallback
{
	public final static String launchingArgsKey = CloudMasterFragment.class.getName() + ".launching_args";

	public FloatingActionButton addButton;
	public XwStackedActionButtonWidget stackedButton;
	public TextView orderLabel;
	public ImageView orderButton;
	public ImageButton layoutButton;

	// File id from the launching arguments, opened once the listing has been loaded
	public String pendingFileId;

	// Cached file actions member
	public FileActions fileActions;

	// Position of the item whose menu was opened last
	// This is so we can perform the correct action on this item
	public int selectedPosition;

	// Toolbar menu click action
	public final Toolbar.OnMenuItemClickListener toolbarMenuListener = this::onToolbarItem;
	public final View.OnClickListener viewClickListener = this::onViewClick;

	public final View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Toggle add menu visibility
			if (!stackedButton.isExpanded())
			{
				stackedButton.expandWithAnimation(SessionManager.isBrand("topfarmplan"));
			}
			else
			{
				stackedButton.collapseWithAnimation(SessionManager.isBrand("topfarmplan"));
			}

			// Run click action
			int actionId = (view.getTag() instanceof Integer) ? (Integer)view.getTag() : view.getId();
			if (actionId == R.id.btn_cloud_add_file)
			{
				// Pick & upload system file
				requestPickFile();
			}
			else if (actionId == R.id.btn_cloud_add_photo)
			{
				// Take photo with camera
				requestTakePhoto();
			}
			else if (actionId == R.id.btn_cloud_add_video)
			{
				// Record video with camera
				requestRecordVideo();
			}
			else if (actionId == R.id.btn_cloud_add_scan)
			{
				// Scan document
				requestScanDocument();
			}
			else if (actionId == R.id.btn_cloud_add_folder)
			{
				// Add new folder
				MainActivityBase base = (MainActivityBase)context;
				FolderListFragment fragment = base.getNavigator().getFolderListFragment();
				if (fragment != null)
				{
					// Subfolders are created inside the folder currently shown.
					fragment.onCreateSubfolder(folderUuid);
				}
			}
		}
	};

	public final XwGridLayoutManager.SpanSizeProvider spanSizeLookup = CloudMasterFragment.this::getSpanSize;

	private boolean onToolbarItem(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_modules)
		{
			if (context instanceof MainActivityBase base)
			{
				base.toggleRightDrawer(false);
			}
			return true;
		}
		else if (item.getItemId() == R.id.action_cloud_item_open_with)
		{
			// Toolbar item actions run through onDataLoaded, so they use the position of the item
			// whose menu was opened last.
			onDataLoaded(new FileAction(1));
			return true;
		}
		else if (item.getItemId() == R.id.action_cloud_item_download)
		{
			onDataLoaded(new FileAction(5));
			return true;
		}
		else if (item.getItemId() == R.id.action_cloud_item_send_link)
		{
			onDataLoaded(new FileAction(3));
			return true;
		}
		else if (item.getItemId() == R.id.action_cloud_item_move)
		{
			onDataLoaded(new FileAction(9));
			return true;
		}
		else if (item.getItemId() == R.id.action_cloud_item_delete)
		{
			onDataLoaded(new FileAction(11));
			return true;
		}
		else if (item.getItemId() == R.id.menu_search)
		{
			// Search filter
			CloudSearchFilterFragment fragment = CloudSearchFilterFragment.newInstance(isTablet, folderUuid);
			String barTag = fragment.getClass().getName();

			FragmentManager childManager = getParentFragmentManager();
			FragmentTransaction transaction = childManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
			transaction.addToBackStack(barTag);
			transaction.setReorderingAllowed(true);
			transaction.commit();
			return true;
		}

		return false;
	}

	private void requestScanDocument()
	{
		requestPermissions(new BaseDialogFragment.PermissionRequest("SCAN_DOCUMENT")
		{
			@Override
			public void onResult(String tag, final String[] granted, final String[] denied)
			{
				if (tag.equals("SCAN_DOCUMENT") && granted != null)
				{
					// Scanning starts only when both camera and write-storage permissions were
					// granted. A partial grant does nothing without any message.
					if (Arrays.asList(granted).contains(Manifest.permission.CAMERA) && Arrays.asList(granted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						MainActivityBase base = (MainActivityBase)requireActivity();
						base.getScanLauncher().launch(base, new ActivityResultCallback()
						{
							@Override
							public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult)
							{
								if (launcherResult.isSuccess())
								{
									ScanResult resultData = (ScanResult)launcherResult.getData();
									File file = resultData.getFile();
									// A successful launcher result can still point to a missing
									// file, so its existence is checked before upload.
									if (!file.exists())
									{
										Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
									}
									else
									{
										// Scans upload as pdf under a generated default name.
										uploadFiles(CloudMasterFragment.this, true, "pdf", file);
									}
								}
								else
								{
									Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		}, R.string.disclosureScanDocument, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void requestPickFile()
	{
		requestPermissions(new BaseDialogFragment.PermissionRequest("CHOOSE_SYSTEM_FILE")
		{
			@Override
			public void onResult(String tag, final String[] granted, final String[] denied)
			{
				if (tag.equals("CHOOSE_SYSTEM_FILE") && granted != null)
				{
					if (Arrays.asList(granted).contains(Manifest.permission.READ_EXTERNAL_STORAGE))
					{
						MainActivityBase base = (MainActivityBase)requireActivity();
						base.getFileResultLauncher().launch(base, new ActivityResultCallback()
						{
							@Override
							public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult)
							{
								if (launcherResult.isSuccess())
								{
									List<File> files = ((DocumentResult)launcherResult.getData()).getFiles();
									String fileType = ((DocumentResult)launcherResult.getData()).getExtension();
									// Dismissing the message here pairs with the prepare message
									// shown in onLaunch, on both success and failure.
									dismissMessage();
									uploadFiles(CloudMasterFragment.this, false, fileType, files.toArray(new File[0]));
								}
								else
								{
									dismissMessage();
									Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onResultFailed(LauncherBase launcher, ActivityResult result)
							{
								// The prepare message stays up from launch until a result arrives.
								showMessage(context.getResources().getString(R.string.lblUploadPrepare));
							}
						});
					}
				}
			}
		}, R.string.disclosurePickFileUpload, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private void requestTakePhoto()
	{
		requestPermissions(new BaseDialogFragment.PermissionRequest("TAKE_PHOTO")
		{
			@Override
			public void onResult(String tag, final String[] granted, final String[] denied)
			{
				if (tag.equals("TAKE_PHOTO") && granted != null)
				{
					if (Arrays.asList(granted).contains(Manifest.permission.CAMERA) && Arrays.asList(granted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						MainActivityBase base = (MainActivityBase)requireActivity();
						base.getSessionListener().processWith(new CameraLauncher2(requireActivity(), CloudMasterFragment.this)).launch(base, new ActivityResultCallback()
						{
							@Override
							public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult)
							{
								if (launcherResult.isSuccess())
								{
									File file = ((CameraResult)launcherResult.getData()).getFile();
									String fileType = ((CameraResult)launcherResult.getData()).getExtension();
									if (!file.exists())
									{
										Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
									}
									else
									{
										uploadFiles(CloudMasterFragment.this, false, fileType, file);
									}
								}
								else
								{
									Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		}, R.string.disclosureScanDocument, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void requestRecordVideo()
	{
		requestPermissions(new BaseDialogFragment.PermissionRequest("RECORD_VIDEO")
		{
			@Override
			public void onResult(String tag, final String[] granted, final String[] denied)
			{
				if (tag.equals("RECORD_VIDEO") && granted != null)
				{
					if (Arrays.asList(granted).contains(Manifest.permission.CAMERA) && Arrays.asList(granted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						MainActivityBase base = (MainActivityBase)requireActivity();
						base.getSyncListener().launch(base, new ActivityResultCallback()
						{
							@Override
							public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult)
							{
								if (launcherResult.isSuccess())
								{
									File file = ((CameraResult)launcherResult.getData()).getFile();
									String fileType = ((CameraResult)launcherResult.getData()).getExtension();
									if (!file.exists())
									{
										Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
									}
									else
									{
										uploadFiles(CloudMasterFragment.this, false, fileType, file);
									}
								}
								else
								{
									Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		}, R.string.disclosureScanDocument, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Create new instance of {@link CloudMasterFragment}
	 * @param isTablet is layout tablet size
	 * @param args module arguments
	 * @param permissions module permissions
	 * @return {@link CloudMasterFragment}
	 */
	public static CloudMasterFragment newInstance(boolean isTablet, XwModuleArgs args, XwModule.Permissions permissions)
	{
		CloudMasterFragment fragment = new CloudMasterFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		arguments.putParcelable(BaseDialogFragment.ARG_PERMISSIONS, permissions);
		// The launching arguments supply the start folder and a file to open in onCreate.
		arguments.putParcelable(launchingArgsKey, args);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Cloud item selection mode callback
	 */
	public class SelectionCallback implements ActionMode.Callback
	{
		/**
		 * Holds selection mode
		 */
		public int selectedMode = 0;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Add select all action
			Context context = CloudMasterFragment.this.context;
			Resources res = context.getResources();
			FileIconHelper iconHelper = new FileIconHelper();
			menu.add(Menu.NONE, 241, 0, null).setIcon(R.drawable.va_ic_select_all_black_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Add more actions
			menu.add(Menu.NONE, 242, 0, null).setIcon(R.drawable.va_ic_more_vert_black_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			List<XwCloudFile> files = (List) adapter.getSelectedItems();
			XwCloudFile itemFile = files.isEmpty() ? null : files.get(0);
			// Action mode stays active only while at least one item is checked.
			return (itemFile != null);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (item.getItemId() == 241)
			{
				// Toggle selection of all items
				selectedMode = adapter.toggleSelectAll();
				// A selected count of 0 means select-all was toggled off, which clears the
				// selection instead of showing a count.
				if (selectedMode == 0)
				{
					CloudMasterFragment.this.clearSelection();
				}
				else
				{
					CloudMasterFragment.this.showSelectionCount(selectedMode);
				}
				return true;
			}
			else if (item.getItemId() == 242)
			{
				// Display more actions
				DialogFragment fileActionsSheet = FileActionsSheet.newInstance(adapter.getSelectedItems().isEmpty() ? null : (XwCloudFile)adapter.getSelectedItems().get(0), adapter.getSelectedCount(), CloudMasterFragment.this.getPermissions());
				fileActionsSheet.show(CloudMasterFragment.this.getChildFragmentManager(), fileActionsSheet.getClass().getName());
				return true;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// When a selection is marked pending, the checked items survive this destroy, and the
			// pending flag is reset for the next one.
			if (!skipFinish)
			{
				adapter.resetSelection();
			}
			else
			{
				skipFinish = false;
			}
			// Clearing the action mode allows startSelection to start a new one.
			actionMode = null;
		}
	}

	public void onEmptyAction() { }

	/**
	 * Run a file action on the item whose menu was opened last
	 * @param action {@link FileAction}
	 */
	@Override public void onDataLoaded(final FileAction action)
	{
		handleAction(action, selectedPosition);
	}

	@Override
	public void onUserSelected(final XwUser user, boolean isNew)
	{
		super.onUserSelected(user, isNew);

		// Reset the folder list to the cloud module
		MainActivityBase base = (MainActivityBase)context;
		FolderListFragment fragment = base.getNavigator().getFolderListFragment();
		if (fragment != null)
		{
			// A user switch marks the listing as not fully loaded, so a pending file waits for a
			// fresh load.
			fullyLoaded = false;
			fragment.setModuleId(6L);
		}
	}

	@Override
	public void onFragmentShown(FragmentManager childManager, int containerId)
	{
		// Replace existing list
		FolderListFragment fragment = CloudFragment.newInstance(isTablet, folderUuid);
		fragment.setListener(this);
		FragmentTransaction transaction = childManager.beginTransaction();
		transaction.replace(containerId, fragment, fragment.getClass().getName());
		transaction.setReorderingAllowed(true);
		transaction.commit();
	}

	@Override
	public void onRenamed(FileMoveBottomSheet sheet, String newFolderId)
	{
		sheet.dismiss();
	}

	@Override public long getDefaultUserId()
	{
		return 6L;
	}

	/**
	 * Handle file action result
	 * @param message message
	 * @param resId resource id
	 * @param isTablet flag passed by the caller
	 */
	@Override
	public void onDialogResult(String message, int resId, boolean isTablet)
	{
		// Run follow-up file action
		if (resId != 0 && message != null)
		{
			FileActions fileActions = new FileActions(context);
			fileActions.performFileAction((BaseActivity)context, resId, message);
		}

		// Quit if fragment is no longer added to activity
		if (!isAdded())
		{
			return;
		}

		// Reload file listing
		getCloudLoader().refreshFolder(false, folderUuid, new Paginator(0, this.pageRequest.getPageSize()));
	}

	@Override
	public void showEmptyPlaceholder(XwCloudFolder folder)
	{
		if (folder != null && stackedButton != null && addButton != null)
		{
			TextView placeholderLabel = (getView() == null) ? null : (TextView)getView().findViewById(R.id.lbl_placeholder);
			if (folder.isReadOnly())
			{
				// Read-only folders do not accept new items
				addButton.setVisibility(View.GONE);
				if (placeholderLabel != null)
				{
					placeholderLabel.setText(R.string.STR_NoFilesReadonly);
				}
			}
			else
			{
				// The add button needs a folder that is not read-only, not offline, and create
				// permission.
				addButton.setVisibility(!isOfflineFolder && getPermissions().canCreate() ? View.VISIBLE : View.GONE);
				if (placeholderLabel != null)
				{
					placeholderLabel.setText(R.string.STR_NoFiles);
				}
			}

			// Close the add menu
			if (stackedButton.isExpanded())
			{
				stackedButton.collapse();
			}
		}
	}

	@Override
	public void setupToolbar(Toolbar toolbar)
	{
		// Setup toolbar menu
		toolbar.inflateMenu(R.menu.options_menu_cloud);
		toolbar.setOnMenuItemClickListener(toolbarMenuListener);

		// Set toolbar color
		if (shouldTintToolbar())
		{
			toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
			View layout = requireView().findViewById(R.id.cloud_header);
			layout.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
		}
	}

	/**
	 * Handle failed download
	 * @param message message
	 * @param resId resource id
	 * @param isTablet flag passed by the caller
	 */
	@Override
	public void onDownloadFailed(String message, int resId, boolean isTablet)
	{
		// Quit if fragment is no longer added to activity
		if (!isAdded())
		{
			return;
		}

		// Reload file listing
		getCloudLoader().refreshFolder(false, folderUuid, new Paginator(0, this.pageRequest.getPageSize()));

		if (!isTablet && message != null)
		{
			Toast.makeText(context, requireContext().getResources().getString(R.string.lblDownloadFailure), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActionFailed(String message, String name, boolean isTablet)
	{
		// Quit if fragment is no longer added to activity
		if (!isAdded())
		{
			return;
		}

		Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
	}

	@Override
	public CloudFileAdapter createAdapter(Context context)
	{
		return new CloudFileAdapter(context, this, CloudFileAdapter.DisplayOptions.create(SessionManager.getCurrentUser()));
	}

	/**
	 * Show file delete confirmation
	 */
	public final void confirmDelete()
	{
		// Only offline folders ask for confirmation. Other folders delete at once and show no
		// message.
		if (isOfflineFolder)
		{
			String title = context.getResources().getString(R.string.actionDelete);
			String message = String.format(Locale.getDefault(), context.getResources().getString(R.string.hintCloudDeleteF), getSelectedFiles().size());
			String positiveLabel = context.getResources().getString(R.string.actionDelete);
			String negativeLabel = context.getResources().getString(R.string.actionCancel);
			ConfirmDialog dialog = new ConfirmDialog(context, title, message, positiveLabel, negativeLabel);
			dialog.setListener(this::onDeleteConfirmed);
			dialog.attachTo(dialog, this);
			dialog.setOwnerActivity(requireActivity());
			dialog.show();
		}
		else
		{
			deleteSelected(false);
		}
	}

	@Override
	public boolean allowsBackNavigation()
	{
		return true;
	}

	/**
	 * Delete selected files
	 */
	public final void deleteSelected(boolean showMessage)
	{
		if (showMessage)
		{
			showMessage(context.getResources().getString(R.string.actionDelete));
		}

		// The deletion takes a copy of getSelectedFiles as built by handleAction or onHeaderClick,
		// so a later action that rebuilds the selection can't change what it deletes.
		getCloudLoader().setFilesStatus(new ArrayList<>(getSelectedFiles()), isOfflineFolder);

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean allowsSwipeDismiss()
	{
		return !isTablet;
	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager(final Context context, CloudFileAdapter.DisplayOptions displayOptions)
	{
		if (displayOptions.isListLayout())
		{
			return super.createLayoutManager(context, displayOptions);
		}

		XwGridLayoutManager layoutManager = new XwGridLayoutManager(context, spanSizeLookup);
		// The grid is given the item size in pixels and derives its span count from it.
		int itemSize = (int)context.getResources().getDimension(R.dimen.cloudGridItemSize);
		layoutManager.setSpanSize(itemSize);
		return layoutManager;
	}

	/**
	 * Refresh if the content view exists on screen
	 */
	public final void refreshIfVisible()
	{
		if (getView() != null)
		{
			onRefresh();
		}
	}

	/**
	 * Delete confirmation callback
	 * @param delete delete if true
	 */
	public final void onDeleteConfirmed(boolean delete)
	{
		if (delete)
		{
			deleteSelected(true);
		}
	}

	/**
	 * Callback for selecting a file to preview
	 * @param view file view
	 * @param file file representation
	 * @param position file position
	 */
	@Override
	public void selectFile(View view, XwCloudFile file, int position)
	{
		openFilePreview(file, position, view);
	}

	@Override
	public void onFileMenuClicked(View view, XwCloudFile file, int position)
	{
		super.onFileMenuClicked(view, file, position);

		// Remember position for action
		selectedPosition = position;

		// Open file menu
		DialogFragment fileActionsSheet = FileActionsSheet.newInstance(file, 1, getPermissions());
		fileActionsSheet.show(getChildFragmentManager(), fileActionsSheet.getClass().getName());
	}

	/**
	 * Handle on-view click
	 * @param view target view
	 */
	public final void onViewClick(View view)
	{
		CloudFileAdapter.DisplayOptions options = adapter.getOptions();
		if (view.getId() == R.id.btn_layout)
		{
			// Toggle layout view
			options.setLayoutMode(options.isListLayout() ? 1 : 0);
			adapter.setOptions(options);

			// Update list layout
			recyclerView.setLayoutManager(createLayoutManager(context, options));
			recyclerView.setAdapter(adapter);
			updateViewControls();
		}
		else if (view.getId() == R.id.lbl_order || view.getId() == R.id.btn_order)
		{
			// Toggle order sorting sheet
			DialogFragment sortOrderSheet = SortOrderSheet.newInstance();
			sortOrderSheet.show(getChildFragmentManager(), sortOrderSheet.getClass().getName());
		}
	}

	@Override
	public void openSubfolder(View view, XwCloudFile file, int position)
	{
		// Remove appbar selection mode
		this.finishActionMode(false);

		// Open the folder in the folder list
		long resourceId = CloudFolderTable.getIdByCloudId(file.getPath(), SessionManager.getCurrentUser().getId(), 6L);
		XwCloudFolder folder = new XwCloudFolder();
		folder.setId(resourceId);
		folder.setName(file.getName());
		MainActivityBase base = (MainActivityBase)context;
		FolderListFragment fragment = base.getNavigator().getFolderListFragment();
		if (fragment instanceof CloudFragment)
		{
			((CloudFragment)fragment).openFolderById(resourceId);
		}
	}

	/**
	 * Return span size for the selected view type
	 * @param position view position
	 */
	public final int getSpanSize(int position)
	{
		int viewType = adapter.getItemViewType(position);

		if (viewType == 0 || viewType == 1)
		{
			// Type 0 and 1 items span the full row in a grid, and a single span otherwise.
			if (recyclerView.getLayoutManager() instanceof XwGridLayoutManager)
			{
				XwGridLayoutManager gridLayoutManager = (XwGridLayoutManager)recyclerView.getLayoutManager();
				return gridLayoutManager.getSpanCount();
			}
			else
			{
				return 1;
			}
		}
		else if (viewType == 2)
		{
			// Half of an odd span count, otherwise two spans
			int spanCount;
			if (recyclerView.getLayoutManager() instanceof XwGridLayoutManager)
			{
				XwGridLayoutManager gridLayoutManager = (XwGridLayoutManager)recyclerView.getLayoutManager();
				spanCount = gridLayoutManager.getSpanCount();
			}
			else
			{
				spanCount = 1;
			}
			// Type 2 items take half of an odd span count, at least one, and exactly two spans for
			// any even count. For 5 spans this gives 2, for 1 span it gives 1, and for 4 or 6
			// spans it gives 2.
			return (spanCount % 2 != 0) ? Math.max(1, spanCount / 2) : 2;
		}

		// Return default span
		return 1;
	}

	@Override
	public void onFolderMenuClicked(View view, XwCloudFile file, int position)
	{
		super.onFolderMenuClicked(view, file, position);

		// Remember position for action
		selectedPosition = position;

		// Open folder menu
		DialogFragment fileActionsSheet = FileActionsSheet.newInstance(file, 1, getPermissions());
		fileActionsSheet.show(getChildFragmentManager(), fileActionsSheet.getClass().getName());
	}

	/**
	 * Callback for renaming a file
	 * @param fileUuid file uuid
	 * @param extension file extension
	 * @param fileName file name
	 * @param cancelled is operation cancelled
	 */
	public final void renameFile(String fileUuid, final String extension, String fileName, boolean cancelled)
	{
		// Abort if operation was cancelled
		if (cancelled)
		{
			return;
		}

		// Rename file
		getCloudLoader().renameFile(fileUuid, "".equals(extension) ? fileName : fileName + "." + extension);
	}

	@Override
	public void onHeaderClick(View view, Object tag, int tagId)
	{
		super.onHeaderClick(view, tag, tagId);

		// Select files and delete them
		getSelectedFiles().clear();
		getSelectedFiles().addAll(adapter.getSelectedFiles());
		confirmDelete();
	}

	/**
	 * Callback for selected share action
	 * @param action {@link XwCloudShare.ShareAction}
	 * @param target target selected for the action
	 * @param cancelled if dialog was cancelled
	 */
	public final void onShareAction(XwCloudShare.ShareAction action, final String target, boolean cancelled)
	{
		if (!cancelled)
		{
			// Attachments collected earlier are dropped before the target kind is checked, even
			// when nothing is sent afterward.
			AnalyticsTracker.getInstance().clear();

			if (action == XwCloudShare.ShareAction.SEND_EXTERNAL)
			{
				// Send link
				String strLinkF = String.format(Locale.getDefault(), context.getResources().getString(R.string.actionShareLinkMailF), target);
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strLinkF);

				context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.actionSendLink)));
			}
			else if (action == XwCloudShare.ShareAction.SEND && target != null)
			{
				// Send link
				XwMessage message = XwMessage.createShareMessage(context.getResources(), target);
				MailComposer mailComposer = new MailComposer(context);
				mailComposer.compose((MainActivityBase)context, 1, MessageType.EMAIL, message, null, null, false);
			}
			else if (action == XwCloudShare.ShareAction.COPY)
			{
				// Copy link to clipboard
				android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clipData = ClipData.newPlainText(null, target);
				clipboardManager.setPrimaryClip(clipData);
			}
			else if (action == XwCloudShare.ShareAction.VIEW)
			{
				// View link
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
					context.startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Callback for saving a single file with the chosen name
	 * @param folder target folder
	 * @param file file to upload
	 * @param type file type
	 * @param fileName file name
	 * @param cancelled is operation cancelled
	 */
	public final void saveFile(XwCloudFolder folder, File file, String type, String fileName, boolean cancelled)
	{
		// Abort if operation was cancelled
		if (cancelled)
		{
			return;
		}

		RatingHelper.incrementUploadCount(context);
		((MainActivityBase)requireActivity()).getSyncCoordinator().uploadToFolder(folder, file, fileName, type);
	}

	@Override
	public void onFilesLoaded(List<XwCloudFile> files)
	{
		// Refresh list layout
		super.onFilesLoaded(files);
		updateViewControls();

		// Check if there was a pending file
		if (pendingFileId != null && fullyLoaded)
		{
			// Load preview for the pending file
			XwCloudFile file = CloudFileTable.loadFileSummary(pendingFileId);

			// Display file preview
			pendingFileId = null;
			if (file != null)
			{
				openFilePreview(file, adapter.indexOfFile(file), null);
			}
		}
		else if (isTablet && adapter.getSelectedPosition() < 0)
		{
			// Preview the default file in the detail pane
			XwCloudFile file = adapter.getFirstSelectedFile();
			if (file != null)
			{
				openFilePreview(file, adapter.indexOfFile(file), null);
			}
			else
			{
				showUploadPicker();
			}
		}
	}

	/**
	 * Move the selected files to specified folder
	 * @param targetFolderId new folder id
	 */
	public void moveFilesTo(List<XwCloudFile> selectedFiles, final String targetFolderId)
	{
		// Move the selected files to a new folder
		String[] uuids = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? selectedFiles.stream().map(XwCloudFile::getUuid).toArray(CloudMasterFragment::newStringArray) : CollectionsKt.map(selectedFiles, XwCloudFile::getUuid).toArray(new String[0]);
		getCloudLoader().moveFiles(targetFolderId, uuids);

		// Reset the adapter items
		adapter.notifyDataSetChanged();
	}

	/**
	 * Callback for a selected target folder
	 *
	 * @param bottomSheetFragment {@link FileMoveBottomSheet}
	 * @param fileId identifier passed by the sheet
	 * @param folder {@link IXwFolder}
	 */
	@Override
	public void onMoved(FileMoveBottomSheet bottomSheetFragment, String fileId, IXwFolder folder)
	{
		bottomSheetFragment.dismiss();

		if (folder instanceof XwCloudFolder)
		{
			String id = folder.getIdString();

			// Get selected files
			moveFilesTo(getSelectedFiles(), id);
		}
	}

	@Override
	public void startSelection(int position)
	{
		// Start selection mode
		if (this.actionMode == null && getActivity() instanceof MainActivityBase)
		{
			actionMode = toolbar.startActionMode(new SelectionCallback(), android.view.ActionMode.TYPE_PRIMARY);
		}
	}

	/**
	 * Show move dialog
	 */
	public void showMoveDialog()
	{
		// Open move dialog
		String[] uuids = (String[]) CollectionsKt.map(getSelectedFiles(), XwCloudFile::getUuid).toArray(new String[0]);
		DialogFragment sheetFragment = FileMoveBottomSheet.newInstance(folderUuid, uuids, getPermissions());
		sheetFragment.show(getChildFragmentManager(), sheetFragment.getClass().getName());
	}

	/**
	 * Show file information
	 * @param file {@link XwCloudFile}
	 */
	public final void showFileInfo(final XwCloudFile file)
	{
		fileActions.downloadFile(file, 4);
	}

	@Override public boolean onBackPressed()
	{
		// Check if options menu is displayed
		if (stackedButton.isExpanded())
		{
			stackedButton.collapseWithAnimation(SessionManager.isBrand("topfarmplan"));
			// Returning false means this fragment has handled back itself.
			return false;
		}

		// Load parent folder if available
		CloudFolderTable db = new CloudFolderTable();
		XwCloudFolder folder = db.getFolderByCloudId(context, SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), folderUuid);
		// A parent id of all zeros marks a root folder. With no parent, or no folder found, back
		// is left for others to handle by returning true.
		if (folder == null || "00000000-0000-0000-0000-000000000000".equals(folder.getParentIdString()))
		{
			// Do not handle event if folder is not found or has no parent
			return true;
		}

		// Open cloud folder first
		MainActivityBase base = (MainActivityBase)context;
		FolderListFragment fragment = base.getNavigator().getFolderListFragment();
		if (fragment instanceof CloudFragment)
		{
			((CloudFragment)fragment).openFolderById(folder.getParentId());
		}
		else
		{
			loadFolder(folder.getParentIdString(), false, false);
		}
		return false;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.fileActions = new FileActions(context);

		// Check if there are any launching arguments
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			XwModuleArgs args = arguments.getParcelable(launchingArgsKey);
			XwUser user = SessionManager.getCurrentUser();
			// Launching arguments are used only when a user is signed in.
			if (args != null && user != null)
			{
				// Keep launching folder and file ids
				folderUuid = args.getFolderId();
				// The message id from the launching arguments is kept as the file to open after
				// loading.
				pendingFileId = args.getMessageId();
			}
		}

		// Configure selection for cloud
		allowMultiple = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_cloud_master, container, false);

		this.toolbar = view.findViewById(R.id.toolbar);
		this.recyclerView = view.findViewById(R.id.recycler_view);
		this.refreshLayout = view.findViewById(R.id.refresh_layout);
		this.progressView = view.findViewById(R.id.progress_layout);
		this.placeholderView = view.findViewById(R.id.view_placeholder);
		this.addButton = view.findViewById(R.id.btn_add);
		this.stackedButton = view.findViewById(R.id.btn_add_stack);
		this.orderLabel = view.findViewById(R.id.lbl_order);
		this.orderButton = view.findViewById(R.id.btn_order);
		this.layoutButton = view.findViewById(R.id.btn_layout);
		return view;
	}

	/**
	 * Prepare inflated options menu
	 */
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Display cloud actions in main menu group
		menu.setGroupVisible(R.id.menu_cloud_master, true);

		// Do not show modules selection for master details view
		MenuItem modulesItem = menu.findItem(R.id.menu_modules);
		if (this.isTablet && modulesItem != null)
		{
			modulesItem.setVisible(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Setup toolbar actions first
		onPrepareOptionsMenu(toolbar.getMenu());

		// Main add button will be used as a base for stacked button
		addButton.setOnClickListener(addClickListener);

		// Setup quick option widget
		this.stackedButton.addButton(R.id.btn_cloud_add_file, R.drawable.va_ic_drafts_black_32dp, getResources().getString(R.string.STR_FileChoose));
		// Photo, video and scan entries are added only when the device has a camera.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			this.stackedButton.addButton(R.id.btn_cloud_add_photo, R.drawable.va_ic_camera_black_32dp, getResources().getString(R.string.STR_ImageTake));
			this.stackedButton.addButton(R.id.btn_cloud_add_video, R.drawable.va_ic_camcorder_black_32dp, getResources().getString(R.string.STR_RecordVideo));
			this.stackedButton.addButton(R.id.btn_cloud_add_scan, R.drawable.va_ic_scanner_black_32dp, getResources().getString(R.string.STR_ScanDocument));
		}
		// The folder entry is added last and attaches the whole stack above the add button.
		stackedButton.addButton(R.id.btn_cloud_add_folder, R.drawable.va_ic_create_new_folder_black_32dp, getResources().getString(R.string.STR_CreateFolder)).initialize(addButton, XwStackedActionButtonWidget.Direction.UP, addClickListener);

		// Set on click listeners for display options
		this.orderLabel.setOnClickListener(viewClickListener);
		this.orderButton.setOnClickListener(viewClickListener);
		this.layoutButton.setOnClickListener(viewClickListener);

		// Detach the add button from the coordinator behavior for this product
		if (SessionManager.isBrand("topfarmplan"))
		{
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)addButton.getLayoutParams();
			lp.setBehavior(null);
			addButton.setLayoutParams(lp);
		}

		// Refresh display control
		updateViewControls();

		// Sync folder and enqueue offline files
		{
			FileActions fileActions = new FileActions(context);
			fileActions.syncFolder();

			try
			{
				// An offline-queue failure is only logged, so view setup finishes regardless.
				fileActions.enqueueOffline(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isPermissionFlowActive()
	{
		return false;
	}

	/**
	 * Reload file listing
	 */
	public void reloadListing()
	{
		adapter.notifyDataSetChanged();
		getCloudLoader().refreshFolder(false, folderUuid, new Paginator(0, pageRequest.getPageSize()));
	}

	@Override
	public void refreshToolbar()
	{
		super.refreshToolbar();

		placeholderView.setVisibility(View.GONE);

		// Reload file listing
		getCloudLoader().refreshFolder(false, folderUuid, new Paginator(0, pageRequest.getPageSize()));
	}

	/**
	 * Handle file action
	 * @param action file action
	 * @param position position
	 */
	public void handleAction(FileAction action, int position)
	{
		XwUser user = SessionManager.getCurrentUser();
		XwCloudFile file;
		if (adapter == null || position < 0 || user == null)
		{
			return;
		}

		// See if there was a change to file view mode
		if (action.getItem() == null && user.getPreferences() != null)
		{
			// Ids 33 to 38 select a combination of two preferences. Preference 515 takes 0, 1 or 2
			// and preference 514 takes 0 or 1, so six ids cover all six combinations.
			if (action.getActionId() >= 33 && action.getActionId() <= 38)
			{
				XwUserPreferenceSet prefSet = user.getPreferences();
				switch (action.getActionId())
				{
					case 33:
						prefSet.setPreference(515, String.valueOf(0), 0);
						prefSet.setPreference(514, String.valueOf(0), 0);
						break;
					case 34:
						prefSet.setPreference(515, String.valueOf(0), 0);
						prefSet.setPreference(514, String.valueOf(1), 0);
						break;
					case 35:
						prefSet.setPreference(515, String.valueOf(1), 0);
						prefSet.setPreference(514, String.valueOf(0), 0);
						break;
					case 36:
						prefSet.setPreference(515, String.valueOf(1), 0);
						prefSet.setPreference(514, String.valueOf(1), 0);
						break;
					case 37:
						prefSet.setPreference(515, String.valueOf(2), 0);
						prefSet.setPreference(514, String.valueOf(0), 0);
						break;
					case 38:
						prefSet.setPreference(515, String.valueOf(2), 0);
						prefSet.setPreference(514, String.valueOf(1), 0);
						break;
				}

				// Update cloud listing
				getCloudLoader().refreshFolder(false, folderUuid, new Paginator(0, pageRequest.getPageSize()));
			}
			// An action without an item is never treated as a file action. This holds even when
			// its id is outside 33 to 38 or no preferences exist.
			return;
		}

		// The shared selection is rebuilt for every action. Dialogs opened below, such as the
		// delete confirmation and the move sheet, read getSelectedFiles later, so they act on this
		// set.
		getSelectedFiles().clear();

		// Add current item or selected item(s)
		if (actionMode != null)
		{
			final List<XwCloudFile> files = (List) adapter.getSelectedItems();
			file = files.isEmpty() ? null : files.get(0);
			getSelectedFiles().addAll(files);

			// Clear selection
			clearSelection();
		}
		else
		{
			file = action.getItem();
			if (file == null)
			{
				// An action without an item of its own takes the item at the position.
				file = (XwCloudFile)adapter.getItem(position);
			}
			if (file != null)
			{
				getSelectedFiles().add(file);
			}
		}

		if (file == null || getSelectedFiles().isEmpty())
		{
			return;
		}

		// Collect the ids of the selected items
		final String[] fileUuids = new String[getSelectedFiles().size()];
		for (int i = 0; i < getSelectedFiles().size(); i++)
		{
			XwCloudFile selectedFile = (XwCloudFile) getSelectedFiles().get(i);
			// Folders are identified by their path and files by their uuid. Later folder actions
			// and sharing therefore receive paths for directories.
			fileUuids[i] = selectedFile.isDirectory() ? selectedFile.getPath() : selectedFile.getUuid();
		}

		// Check network connection
		if (!new NetworkChecker(context).isConnected())
		{
			return;
		}

		// Handle file action
		XwCloudFile finalFile = file;
		switch (action.getActionId())
		{
			case 1:
				fileActions.downloadFile(finalFile, action.getActionId());
				break;
			case 2:
			case 5:
				// Directories are not downloaded by ids 2 and 5. Files are downloaded only after
				// the write-storage permission is granted.
				if (!finalFile.isDirectory())
					requestPermissions(new BaseDialogFragment.PermissionRequest("CLOUD_DOWNLOAD")
					{
						@Override
						public void onResult(String tag, final String[] granted, final String[] denied)
						{
							if (tag.equals("CLOUD_DOWNLOAD") && granted != null)
							{
								if (Arrays.asList(granted).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
								{
									fileActions.downloadFile(finalFile, action.getActionId());
								}
							}
						}
					}, R.string.disclosureFileDownload, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case 3:
				// A name is passed only when a single item is selected. With several items it is
				// null, yet only the first item's id is shared.
				String itemName = getSelectedFiles().size() > 1 ? null : ((XwCloudFile) getSelectedFiles().get(0)).getName();
				if (finalFile.isDirectory())
				{
					showShareDialog(itemName, new String[] { finalFile.getPath() }, XwCloudShare.CloudItemKind.FOLDER);
				}
				else
				{
					showShareDialog(itemName, new String[] { finalFile.getUuid() }, XwCloudShare.CloudItemKind.FILE);
				}
				break;
			case 4:
				showFileInfo(file);
				break;
			case 6:
				MainActivityBase base = (MainActivityBase) context;
				FolderListFragment fragment = base.getNavigator().getFolderListFragment();
				if (fragment instanceof CloudFragment && file.isDirectory())
				{
					fragment.onRenameFolder(file.getPath(), file.getPath());
				}
				break;
			case 7:
				MainActivityBase iBase = (MainActivityBase) context;
				FolderListFragment iFragment = iBase.getNavigator().getFolderListFragment();
				if (iFragment instanceof CloudFragment)
				{
					((CloudFragment)iFragment).uploadFiles(!file.isOffline(), fileUuids);
				}
				break;
			case 8:
				MainActivityBase mBase = (MainActivityBase) context;
				FolderListFragment mFragment = mBase.getNavigator().getFolderListFragment();
				if (mFragment instanceof CloudFragment && file.isDirectory())
				{
					mFragment.moveFolders(fileUuids);
				}
				break;
			case 9:
				if (!file.isDirectory())
				{
					showMoveDialog();
				}
				break;
			case 10:
				MainActivityBase mBase2 = (MainActivityBase) context;
				FolderListFragment mFragment2 = mBase2.getNavigator().getFolderListFragment();
				if (mFragment2 instanceof CloudFragment && file.isDirectory())
				{
					mFragment2.deleteFolders(fileUuids);
				}
				break;
			case 11:
				if (!file.isDirectory())
				{
					confirmDelete();
				}
				break;
			case 12:
				if (!file.isDirectory())
				{
					// The name is split at the last dot, if any. The rename callback adds the dot
					// and the same extension back, so only the title part can be edited.
					int index = file.getName().lastIndexOf(".");
					final String itemTitle = index < 0 ? file.getName() : file.getName().substring(0, index);
					final String itemExtension = index < 0 ? "" : file.getName().substring(index + 1);
					final String itemId = file.getUuid();
					String title = context.getResources().getString(R.string.actionRename);
					EditTextDialog dialog = new EditTextDialog(context, itemTitle, title);
					// The dialog's second callback value is passed in the cancelled position, so
					// renameFile returns early when it is true.
					dialog.setListener((String newName, boolean isTablet) -> renameFile(itemId, itemExtension, newName, isTablet));
					dialog.attachTo(dialog, this);
					dialog.setOwnerActivity(requireActivity());
					dialog.show();
				}
				break;
			case 14:
			case 15:
				// File properties
				showFileProperties(file, selectedPosition);
				break;
			case 16:
				getCloudLoader().setFilesOffline(new ArrayList<>(getSelectedFiles()), !finalFile.isPinned());
				break;
			case 17:
				// Pin and offline toggles take the opposite of the first item's state and apply it
				// to the whole selection.
				final boolean markPinned = !file.isPinned();
				getCloudLoader().setFilesFavorite(new ArrayList<>(getSelectedFiles()), markPinned);
				break;
			case 18:
				fileActions.downloadFile(file, 18);
				break;
			case 39:
				final boolean markOffline = !file.isOffline();
				getCloudLoader().setFileFavorite(markOffline, fileUuids);
				break;
			case 40:
				TagSelectFragment tagSelectFragment = TagSelectFragment.newInstance(isTablet, TagSelectFragment.TagMode.MANAGE, (XwCloudFile[]) getSelectedFiles().toArray(new XwCloudFile[0]));
				String barTag = tagSelectFragment.getClass().getName();
				FragmentManager childManager = getParentFragmentManager();
				FragmentTransaction transaction = childManager.beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.add(R.id.view_container_master, tagSelectFragment, tagSelectFragment.getClass().getName());
				transaction.addToBackStack(barTag);
				transaction.setReorderingAllowed(true);
				transaction.commit();
				break;
			default:
				break;
		}
	}

	/**
	 * Show share options for the given items
	 * @param itemName item name
	 * @param itemUuid item uuid
	 */
	public void showShareDialog(String itemName, String[] itemUuid, XwCloudShare.CloudItemKind shareType)
	{

		if (getView() == null)
		{
			return;
		}

		// Initialize share fragment
		CloudShareListFragment fragment = CloudShareListFragment.newInstance(isTablet, itemName, itemUuid, shareType);
		fragment.setActionListener(this::onShareAction);
		String barTag = fragment.getClass().getName();
		FragmentManager childManager = getParentFragmentManager();
		FragmentTransaction transaction = childManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
		transaction.addToBackStack(barTag);
		transaction.setReorderingAllowed(true);
		transaction.commit();
	}

	@Override
	public void onFolderSelected(IXwFolder folder, boolean selected, boolean reload)
	{
		super.onFolderSelected(folder, selected, reload);
	}

	/**
	 * Reset the {@link CloudGalleryFragment} shown in the detail pane
	 */
	public final void showUploadPicker()
	{
		String galleryTag = CloudGalleryFragment.class.getName();
		CloudGalleryFragment gallery = (CloudGalleryFragment)getParentFragmentManager().findFragmentByTag(galleryTag);
		if (gallery == null)
		{
			return;
		}
		// The gallery is emptied and reset to the first position, with this fragment as its host.
		gallery.setFileUuids(new String[0]);
		gallery.setSelectedPosition(0);
		gallery.setHost(this);
		gallery.updateTitle();
	}

	/**
	 * Shows {@link CloudGalleryFragment} for browsing files
	 * @param file {@link XwCloudFile}
	 * @param position position of item
	 */
	public final void openFilePreview(XwCloudFile file, final int position, View view)
	{
		// A negative position means the file is not in the adapter, so no preview opens.
		if (position < 0)
		{
			return;
		}

		// Open file preview
		String mainType = file.getMainType();
		String subType = file.getSubType();

		if (!mainType.equals("image") && !mainType.equals("video") && !mainType.equals("audio") && mainType.equals("application"))
		{
			subType.equals("pdf");
		}

		// Prepare file uuids
		String[] uuids = adapter.getSelectedNames();
		// The adapter lists folders ahead of files, and getSelectedNames returns file ids only, so the
		// difference between the two counts is the number of folders. For example, 10 items with 7
		// file ids gives 3 folders.
		int folderCount = adapter.getItemCount() - uuids.length;
		// This turns the list position into an index into the file id array. In the 3-folder
		// example, list position 5 becomes gallery index 2. A position that falls on a folder
		// clamps to 0.
		final int selectedPosition = Math.max(0, position - folderCount);

		// Tablets update the gallery that already sits in the detail pane. If no gallery exists,
		// nothing is shown.
		if (isTablet)
		{
			String barTag = CloudGalleryFragment.class.getName();
			CloudGalleryFragment gallery = (CloudGalleryFragment)getParentFragmentManager().findFragmentByTag(barTag);
			if (gallery == null)
			{
				return;
			}

			gallery.setFileUuids(uuids);
			gallery.setSelectedPosition(selectedPosition);
			gallery.setFolderCount(folderCount);
			gallery.setFolderId(folderUuid);
			refreshItem(position);
			gallery.setHost(this);
			gallery.updateTitle();
		}
		else
		{
			// On phones, the selection mode is ended before the preview is pushed as a new
			// back-stack entry.
			this.finishActionMode(true);

			CloudGalleryFragment fragment = CloudGalleryFragment.newInstanceFromList(isTablet, selectedPosition, file.getUuid(), folderCount, folderUuid, uuids, mainType, subType, getPermissions());
			fragment.setHost(this);
			if (view != null)
			{
				fragment.setSharedElementEnterTransition(new ContactTransition(view));
				fragment.setSharedElementReturnTransition(new ContactTransition2(view));
			}
			String barTag = fragment.getClass().getName();
			FragmentManager fm = getParentFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);

			// Share the thumbnail with the preview
			if (view != null)
			{
				View thumbnailView = view.findViewById(R.id.thumbnail_view);
				transaction.addSharedElement(thumbnailView, thumbnailView.getTransitionName());
			}
			transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
			transaction.addToBackStack(barTag);
			transaction.setReorderingAllowed(true);
			transaction.commit();
		}
	}

	/**
	 * Shows {@link CloudFileActivityFragment} for browsing activity information for the selected file
	 * @param file target file
	 * @param position position of item
	 */
	public void showFileProperties(XwCloudFile file, int position)
	{
		CloudFileActivityFragment fragment = CloudFileActivityFragment.newInstance(isTablet, file);
		String barTag = fragment.getClass().getName();
		FragmentManager childManager = getParentFragmentManager();
		FragmentTransaction transaction = childManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
		transaction.addToBackStack(barTag);
		transaction.setReorderingAllowed(true);
		transaction.commit();
	}

	@Override
	public void onCheckModeChanged(boolean checkMode)
	{
		getCloudLoader().setFolderFavoriteFlag(checkMode, null);
	}

	/**
	 * Open the settings fragment
	 */
	public void openSettings()
	{
		// The settings screen is opened with module arguments built from this URI.
		CloudSettingsFragment fragment = CloudSettingsFragment.newInstanceWithArgs(isTablet, XwModuleArgs.fromUri(Uri.parse("xworks://app/settings/0/0/6")));
		String barTag = fragment.getClass().getName();
		FragmentManager childManager = getParentFragmentManager();
		FragmentTransaction transaction = childManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
		transaction.addToBackStack(barTag);
		transaction.setReorderingAllowed(true);
		transaction.commit();
	}

	@Override
	public void onAccountChanged(IXwAccount source, boolean isActive)
	{
	}

	@Override
	public void onPermissionsChanged(XwModule.Permissions permissions)
	{
		// Check for read permission
		if (!permissions.canRead())
		{
			requireActivity().onBackPressed();
		}

		updateSelectionState();
		onPrepareOptionsMenu(toolbar.getMenu());
		// Unlike showEmptyPlaceholder, this check ignores the read-only and offline states.
		addButton.setVisibility(getPermissions().canCreate() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Upload files to the current folder
	 * @param defName use the default file name
	 * @param type selected type
	 * @param file files to upload
	 */
	public final void saveFiles(boolean defName, final String type, File... file)
	{
		// Make sure we have a valid upload source
		final XwUser user = SessionManager.getCurrentUser();
		// An empty or null file list, or no signed-in user, reports an error instead of uploading.
		if (file == null || file.length < 1 || user == null)
		{
			Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
			return;
		}

		long userId = user.getId();
		CloudFolderTable db = new CloudFolderTable();
		// The target is the current folder's cache record. It is looked up once and shared by
		// every file in the batch.
		final XwCloudFolder folder = db.getFolderByCloudId(context, SessionManager.getReadableDatabase(), userId, folderUuid);
		// Several files are uploaded at once without a name prompt, each titled by its name up to
		// the last dot and keeping the extension after it. The upload count is incremented once
		// per batch.
		if (file.length > 1)
		{
			// Upload the files directly
			for (File newFile : file)
			{
				int index = newFile.getName().lastIndexOf(".");
				final String title = index < 0 ? newFile.getName() : newFile.getName().substring(0, index);

				// Upload the file
				((MainActivityBase)requireActivity()).getSyncCoordinator().uploadToFolder(folder, newFile, title, index < 0 ? type : newFile.getName().substring(index + 1));
			}

			// Track upload milestone
			RatingHelper.incrementUploadCount(context);
		}
		else
		{
			final File targetFile = file[0];

			// Ask the user to confirm the file name
			String title = context.getResources().getString(R.string.actionSaveAs);
			// With defName set, a generated name is used. The scan flow passes true, while pick,
			// photo and video keep the file's own title.
			String defaultName = defName ? MailComposer.generateFileName() : targetFile.getName().lastIndexOf(".") < 0 ? targetFile.getName() : targetFile.getName().substring(0, targetFile.getName().lastIndexOf("."));
			EditTextDialog dialog = new EditTextDialog(context, defaultName, title);
			dialog.setListener((String fileName, boolean isTablet) ->
			{
				saveFile(folder, targetFile, type, fileName, isTablet);
			});
			dialog.attachTo(dialog, this);
			dialog.setOwnerActivity(requireActivity());
			dialog.show();
		}
	}

	public static void uploadFiles(CloudMasterFragment x, boolean y, String z, File... w)
	{
		x.saveFiles(y, z, w);
	}

	@Override
	public void onTransferDone(String folderId, String folderName, String message, boolean canceled)
	{
		// Quit if fragment is no longer added to activity
		if (!isAdded())
		{
			return;
		}

		// Reload file listing after 500ms
		Handler handler = new Handler(Looper.getMainLooper());
		// The reload waits 500 ms and is skipped if the view is gone by then.
		handler.postDelayed(this::refreshIfVisible, 500L);
	}

	/**
	 * Update list display controls
	 */
	public final void updateViewControls()
	{
		Resources res = context.getResources();
		CloudFileAdapter.DisplayOptions options = adapter.getOptions();

		// Update order label
		switch (options.getSortMode())
		{
			// Sort mode 0 is creation date and 1 is modified date. Any other value shows the name
			// label.
			case 0:
				orderLabel.setText(res.getString(R.string.lblCloudCreatedOrder));
				break;
			case 1:
				orderLabel.setText(res.getString(R.string.lblCloudModifiedOrder));
				break;
			default:
				orderLabel.setText(res.getString(R.string.lblCloudNameOrderField));
				break;
		}

		// Update order button
		if (options.isDetailsShown())
		{
			orderButton.setImageResource(R.drawable.va_ic_sort_asc_black_32dp);
		}
		else
		{
			orderButton.setImageResource(R.drawable.va_ic_sort_desc_black_32dp);
		}

		// Update layout button
		if (options.isListLayout())
		{
			layoutButton.setImageResource(R.drawable.va_ic_grid_black_32dp);
		}
		else
		{
			layoutButton.setImageResource(R.drawable.va_ic_list_black_32dp);
		}
	}

	public static String[] newStringArray(int x)
	{
		return new String[x];
	}

}
