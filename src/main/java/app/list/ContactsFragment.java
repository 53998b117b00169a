/*
 * Contacts module list (module id 2). It puts three virtual entries (all, device and app contacts,
 * ids -98 to -96) and an app-named root in front of the real folders. Create, rename, move and
 * delete are sent to the server as ApiRequest objects through getSheet(), and each shows progress
 * before the request is sent.
 */
package app.list;

import android.os.Bundle;
import android.widget.Toast;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;

import contacts.db.ContactTable;

import org.json.JSONObject;

import api.request.ApiRequest;

import app.folders2.FolderListFragment;

import app.ui2.BaseDialogFragment;

import app.folder.FolderTable;

import app.auth2.SessionManager;

import app.util2.ImageUtils;

public class ContactsFragment extends FolderListFragment {
	/**
	 * Creates new ContactsFragment.
	 */
	public static ContactsFragment newInstance(boolean isTablet, String parentUuid) {
		ContactsFragment fragment = new ContactsFragment();
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(MODULE_ID_ARG, 2);
		args.putString(FOLDER_UUID_ARG, parentUuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void showFolders(IXwFolder... folders) {
		int index = 0;
		for (IXwFolder f : folders) {
			// Only the three virtual ids are excluded, so any other XwFolder passed in is
			// renumbered from Long.MAX_VALUE - 100 upward, including the Long.MAX_VALUE root.
			if (f.getId() != -98 && f.getId() != -97 && f.getId() != -96 && f instanceof XwFolder) {
				((XwFolder) f).setId(Long.MAX_VALUE - 100 + index);
				index++;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onFoldersChanged() {
		XwFolder folder = new XwFolder();
		folder.setId(-98);
		folder.setExpanded(true);
		folder.setType(1);
		folder.setPosition(0);
		folder.setName(context.getResources().getString(R.string.lblContactsAll));
		// The virtual entries take indexes 0, 1 and 2. The root is inserted last at index 0,
		// giving the order root, all, device, app, then the real folders.
		folders.add(0, folder);

		folder = new XwFolder();
		folder.setId(-97);
		folder.setExpanded(true);
		folder.setType(1);
		folder.setPosition(0);
		folder.setName(context.getResources().getString(R.string.lblContactsDevice));
		folders.add(1, folder);

		folder = new XwFolder();
		folder.setId(-96);
		folder.setExpanded(true);
		folder.setType(1);
		folder.setPosition(0);
		folder.setName(context.getResources().getString(R.string.lblContactsApp));
		folders.add(2, folder);

		folder = new XwFolder();
		folder.setId(Long.MAX_VALUE);
		folder.setExpanded(true);
		folder.setParentId(-1);
		folder.setType(21);
		folder.setPosition(0);
		folder.setName(context.getResources().getString(R.string.appName));
		folders.add(0, folder);
	}

	@Override
	public void onCreateSubfolder(String parentUuid) {
		showCreateFolderDialog(parentUuid);
	}

	@Override
	public void deleteFolder(String objectId) {
		// With no logged-in user the account id is 0.
		long accountId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
		// Checks the name of objectId while counting contacts in objectId; deletes only when
		// there are no contacts.
		if (FolderTable.isNameAvailable(SessionManager.getWritableDatabase(), accountId, moduleId, objectId)
				&& ContactTable.countInFolder(Long.parseLong(objectId), accountId) < 1) {
			// When the tracker is not connected, an empty folder is left alone with no message.
			if (!getTracker().isConnected()) {
				return;
			}
			showProgress(false);
			ApiRequest request = ApiRequest.deleteFolderRequest(objectId, (int) moduleId);
			getSheet().execute(request);
		} else {
			// The toast is shown when either the name check fails or the folder still holds
			// contacts.
			Toast.makeText(context, context.getResources().getString(R.string.STR_FolderNotEmtpy), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void deleteFolders(String... uuids) {
		showDeleteDialog(uuids);
	}

	@Override
	public void onRenameFolder(String text, String uuid) {
		showRenameDialog(null, text);
	}

	@Override
	public void onFolderMoved(String parentUuid, String objectId) {
		if (ImageUtils.isNetworkAvailable(context)) {
			showProgress(false);
			ApiRequest request = ApiRequest.renameFolderRequest((int) moduleId);
			JSONObject body = new JSONObject();
			try {
				// The new name arrives in parentUuid. A non-numeric objectId throws inside the try
				// and ends in the renaming-failed toast.
				body.put("name", parentUuid);
				body.put("folderId", Long.parseLong(objectId));
				request.setBody(body);
				getSheet().execute(request);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, context.getResources().getString(R.string.STR_RenamingFailed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onMoveSelected(String destUuid, String objectId, int alwaysComplete) {
		if (ImageUtils.isNetworkAvailable(context)) {
			showProgress(false);
			ApiRequest request = ApiRequest.createFolderRequest((int) moduleId);
			JSONObject body = new JSONObject();
			try {
				// The selection becomes a create request: destUuid is the new folder's name and
				// objectId its parent id, sent as a string.
				body.put("name", destUuid);
				body.put("parentId", objectId);
				body.put("moduleId", moduleId);
				request.setBody(body);
				getSheet().execute(request);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, context.getResources().getString(R.string.STR_CreationFailed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void moveFolders(String... uuids) {
		showFolderSelectDialog(uuids);
	}

	@Override
	public void moveFolderTo(String parentUuid, String... uuids) {
		// When offline, the method returns before showing progress or building requests.
		if (!ImageUtils.isNetworkAvailable(getActivity())) return;
		if (parentUuid.equals(Integer.toString(888888))) {
			return;
		}

		showProgress(false);
		try {
			// One request is sent per uuid, so every selected folder is moved.
			for (String uuid : uuids) {
				ApiRequest request = ApiRequest.moveFolderRequest((int) moduleId);
				JSONObject body = new JSONObject();
				body.put("folderId", Long.parseLong(uuid));
				body.put("destFolderId", Long.parseLong(parentUuid));
				request.setBody(body);
				getSheet().execute(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getResources().getString(R.string.STR_MovingFailed), Toast.LENGTH_SHORT).show();
		}
	}
}
