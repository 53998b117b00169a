/*
 * Cloud storage module list (module id 6). It sends folder operations to a CloudSyncManager that
 * is created on first use. The manager's listener updates the storage quota text and bar, and
 * reloads the list after share, batch and failure events. Deleting a single folder is confirmed
 * only when local tables show the folder is empty; several folders are confirmed without that
 * check. Request error 52 starts a FolderSyncTask.
 */
package app.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.folders2.FolderListFragment;

import app.ui2.BaseDialogFragment;

import app.auth2.SessionManager;

import app.cloud.sync.CloudSyncManager;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudEventAdapter;

import app.dialog.ConfirmDialog;

import app.cloud.sync2.FolderSyncTask;

import app.util2.ImageUtils;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;

public class CloudFragment extends FolderListFragment {
	/**
	 * Set by getCloudService; other code reaches the manager through that getter.
	 */
	public CloudSyncManager cloudService;

	/**
	 * Listener for cloud storage events.
	 */
	public final CloudListener storageListener = new CloudEventAdapter() {
		@Override
		public void onStateChanged(CloudSyncManager.StorageQuota quota, boolean isOwner) {
			// don't do anything if the fragment is not currently added
			if (!isAdded()) {
				return;
			}

			// The quota views may be null, and each one is updated only when present.
			if (memoryInfo != null) {
				String usedSpace = quota.getUsedSpaceText(context.getResources());
				String diskSpace = quota.getDiskSpaceText(context.getResources());
				String template = context.getResources()
						.getString(R.string.lblDashboardStorageCapacityUsedF);
				memoryInfo.setText(String.format(Locale.getDefault(), template, usedSpace, diskSpace));
			}

			if (memoryProgress != null) {
				memoryProgress.setMax(100);
				// The usage value is treated as a fraction. For example, 0.425 times 100 is 42.5,
				// which the cast truncates to 42 on the 0..100 bar.
				memoryProgress.setProgress((int) (quota.getUsagePercent() * 100));
			}
		}

		@Override
		public void onItemsShared(List accounts, String message) {
			// don't do anything if the fragment is not currently added
			if (!isAdded()) {
				return;
			}

			refreshState(true, true);
		}

		@Override
		public void onBatchDone(List uuids, CloudSyncManager.ChangeKind kind, boolean success, String message) {
			// don't do anything if the fragment is not currently added
			if (!isAdded()) {
				return;
			}

			// reload the folder list
			refreshState(true, false);
		}

		@Override
		public void onFolderFailed(XwCloudFolder folder, String message) {
			// don't do anything if the fragment is not currently added
			if (!isAdded()) {
				return;
			}

			// reload the folder list
			refreshState(true, true);
		}
	};

	/**
	 * Creates new CloudFragment.
	 */
	public static CloudFragment newInstance(boolean isTablet, String parentUuid) {
		CloudFragment fragment = new CloudFragment();
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(MODULE_ID_ARG, 6);
		args.putString(FOLDER_UUID_ARG, parentUuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate, and this first getCloudService call creates the manager
		// from context.
		getCloudService().startSearch(false, String.valueOf(moduleId));
	}

	@Override
	public void onFoldersChanged() {
		// The synthetic root has id Long.MAX_VALUE, parent -1, level 0 and sort order -1. It is
		// read-only and always inserted at the top.
		XwCloudFolder folder = new XwCloudFolder();
		folder.setId(Long.MAX_VALUE);
		folder.setType(21);
		folder.setParentId(-1);
		folder.setName(context.getResources().getString(R.string.appName));
		folder.setReadOnly(true);
		folder.setLevel(0);
		folder.setSortOrder(-1);
		folder.setPath(null);
		folder.setSubtitle(null);
		folder.setCategory(-1);
		folders.add(0, folder);
	}

	@Override
	public void onCreateSubfolder(String parentUuid) {
		showCreateFolderDialog(parentUuid);
	}

	@Override
	public void deleteFolder(String objectId) {
		getCloudService().deleteFolder(objectId);
	}

	@Override
	public void onFolderMoved(String parentUuid, String objectId) {
		// The rename dialog passes the new name first and the folder id second.
		getCloudService().renameFolder(objectId, parentUuid);
	}

	@Override
	public void onMoveSelected(String destUuid, String objectId, int alwaysComplete) {
		// The move selection is forwarded as a share-permission change, with objectId first and
		// destUuid second.
		getCloudService().setSharePermission(objectId, destUuid, alwaysComplete);
	}

	@Override
	public void onRenameFolder(String text, String uuid) {
		// The text argument is passed on as the rename dialog's item id.
		showRenameDialog(null, text);
	}

	@Override
	public void moveFolders(String... uuids) {
		showFolderSelectDialog(uuids);
	}

	/**
	 * Sets the sort order of a folder.
	 */
	public void renameCloudFolder(int sortOrder, String uuid) {
		// The arguments are reordered: the manager takes the uuid first.
		getCloudService().setSortOrder(uuid, sortOrder);
	}

	/**
	 * Marks the given folders as favorite or not.
	 */
	public void uploadFiles(boolean setFavorite, String... uuids) {
		getCloudService().setFolderFavorite(setFavorite, uuids);
	}

	/**
	 * Opens the folder with the given id, if it is listed.
	 */
	public void openFolderById(long folderId) {
		IXwFolder folder = folderAdapter.findFolderById(folderId);
		if (folder != null) {
			// The position comes from the adapter's item list. A folder that is not found is
			// ignored, and onItemClicked receives a null view.
			int index = folderAdapter.getItems().indexOf(folder);
			onItemClicked(null, folder, index);
		}
	}

	@Override
	public void showDeleteDialog(String... uuids) {
		// With no logged-in user the account id is 0.
		long accountId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
		// Two or more uuids get a confirmation without the emptiness checks, exactly one is
		// checked first, and an empty array does nothing.
		if (uuids.length > 1) {
			String title = context.getResources().getString(R.string.actionDelete);
			String message = context.getResources().getString(R.string.hintDeleteItem);
			String positiveLabel = context.getResources().getString(R.string.actionDelete);
			String negativeLabel = context.getResources().getString(R.string.actionCancel);
			final ConfirmDialog dialog = new ConfirmDialog(context, title, message, positiveLabel, negativeLabel);
			dialog.setListener(value -> confirmDeleteAll(uuids, value));
			dialog.attachTo(dialog, this);
			dialog.setOwnerActivity(requireActivity());
			dialog.show();
		} else if (uuids.length > 0) {
			String uuid = uuids[0];
			// If the count throws, it stays 0, so a failed count does not block the dialog.
			int childCount = 0;
			try {
				childCount = new CloudFileTable().countFilesInFolder(SessionManager.getWritableDatabase(), uuid, accountId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The dialog is shown only when the name check passes and the folder has no files.
			// Otherwise the user sees the not-empty toast.
			if (CloudFolderTable.isNameAvailable(SessionManager.getWritableDatabase(), accountId, moduleId, uuid) && childCount < 1) {
				String title = context.getResources().getString(R.string.actionDelete);
				String message = context.getResources().getString(R.string.hintDeleteItem);
				String positiveLabel = context.getResources().getString(R.string.actionDelete);
				String negativeLabel = context.getResources().getString(R.string.actionCancel);
				final ConfirmDialog dialog = new ConfirmDialog(context, title, message, positiveLabel, negativeLabel);
				dialog.setListener(value -> confirmDelete(uuid, value));
				dialog.attachTo(dialog, this);
				dialog.setOwnerActivity(requireActivity());
				dialog.show();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.STR_FolderNotEmtpy), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void deleteFolders(String... uuids) {
		showDeleteDialog(uuids);
	}

	@Override
	public void moveFolderTo(String parentUuid, String... uuids) {
		// A destination equal to the string 888888 is ignored and nothing is moved.
		if (parentUuid.equals(Integer.toString(888888))) {
			return;
		}
		getCloudService().moveFolders(parentUuid, uuids);
	}

	@Override
	public void showFolders(IXwFolder... folders) {
		// Cloud folders get consecutive ids starting at Long.MAX_VALUE - 100; other entries are
		// skipped and do not advance the counter. For example, three cloud folders get MAX-100,
		// MAX-99 and MAX-98.
		int i = 0;
		for (IXwFolder folder : folders) {
			if (folder instanceof XwCloudFolder) {
				((XwCloudFolder) folder).setId(Long.MAX_VALUE - 100 + i);
				i++;
			}
		}
	}

	/**
	 * Returns the cloud sync manager, creating it on first use.
	 */
	public CloudSyncManager getCloudService() {
		// The listener is attached only when the manager is created, so every later caller shares
		// the same listener.
		if (this.cloudService != null) {
			return cloudService;
		}

		this.cloudService = new CloudSyncManager(context);
		cloudService.setListener(storageListener);
		return cloudService;
	}

	/**
	 * Callback for delete all dialog.
	 */
	public final void confirmDeleteAll(String[] values, boolean reallyDelete) {
		// The network is checked once before the loop. When offline, nothing is deleted and no
		// message is shown.
		if (reallyDelete && ImageUtils.isNetworkAvailable(context)) {
			for (String entry : values) {
				deleteFolder(entry);
			}
		}
	}

	/**
	 * Callback for delete dialog.
	 */
	public final void confirmDelete(String value, boolean reallyDelete) {
		if (reallyDelete && ImageUtils.isNetworkAvailable(context)) {
			deleteFolder(value);
		}
	}

	@Override
	public void onFolderRequestError(int requestId, String message, JSONObject json) {
		// The base handler runs first for every request id.
		super.onFolderRequestError(requestId, message, json);

		// Only request id 52 starts a FolderSyncTask; it runs on the serial executor so tasks run one
		// after another.
		if (requestId == 52) {
			FolderSyncTask task = new FolderSyncTask(this, json, requestId, moduleId, folderUuid);
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}
}
