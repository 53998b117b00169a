/*
 * Folder list for module 3 that turns list actions into server requests. Create, rename, move and
 * delete each build an ApiRequest, mostly with a JSON body, and pass it to getSheet().execute
 * after showProgress. They do nothing when no network is reported, and a failure while building a
 * body shows a toast. onFoldersChanged puts a virtual entry named after the app at the top of the
 * list.
 */
package app.list;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import api.request.ApiRequest;

import app.auth2.SessionManager;
import app.folder.FolderTable;
import app.folders2.FolderListFragment;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;
import app.jalrerex.WidgetTable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;

import org.json.JSONObject;

public class FolderFragment extends FolderListFragment {
	
	/**
	 * Module id is fixed at 3; the folder UUID and tablet flag go into the arguments bundle.
	 */
	public static FolderFragment createFolderFragment(boolean isTablet, String folderUuid) {
		FolderFragment fragment = new FolderFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(FolderListFragment.MODULE_ID_ARG, 3);
		args.putString(FolderListFragment.FOLDER_UUID_ARG, folderUuid);
		fragment.setArguments(args);
		return fragment;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onFoldersChanged() {
		// add some virtual folders here
		XwFolder allFiles = new XwFolder();
		// Inserted at index 0 with id Long.MAX_VALUE and parent -1, so it heads the list above the
		// real folders.
		allFiles.setId(Long.MAX_VALUE);
		allFiles.setExpanded(true);
		allFiles.setParentId(-1);
		allFiles.setType(21);
		allFiles.setPosition(0);
		allFiles.setName(context.getResources().getString(R.string.appName));
		folders.add(0, allFiles);
	}
	
	@Override
	public void onCreateSubfolder(String selectedFolder) {
		showCreateFolderDialog(selectedFolder);
	}
	
	@Override
	public void onMoveSelected(String selectedFolder, String parentId, int position) {
		// create a folder
        if (ImageUtils.isNetworkAvailable(context)) {
	        // This sends a create-folder request: selectedFolder is the new folder's name and
	        // parentId its parent.
	        showProgress(false);
	        // make request
	        ApiRequest request = ApiRequest.createFolderRequest((int)moduleId);
	        JSONObject body = new JSONObject();
	        try {
	        	body.put("name", selectedFolder);
		        body.put("parentId", parentId);
		        body.put("moduleId", moduleId);
		        // send request
		        request.setBody(body);
		        getSheet().execute(request);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	Toast.makeText(context, context.getResources().getString(R.string.STR_CreationFailed), Toast.LENGTH_SHORT).show();
	        }
        }
	}
	
	@Override
	public void deleteFolder(String selectedFolder) {
		long ownerId;
    	if (SessionManager.getCurrentUser() == null) {
    		// With no current user the name and widget lookups use owner 0.
    		ownerId = 0;
    	} else {
    		ownerId = SessionManager.getCurrentUser().getId();
    	}
    	
		// A delete is requested only when the name check passes and no widget refers to the folder
		// id; selectedFolder must parse as a long, or NumberFormatException escapes. Otherwise the
		// not-empty toast is shown, and a disconnected tracker returns silently before any
		// progress is shown.
		if (FolderTable.isNameAvailable(SessionManager.getWritableDatabase(), ownerId, moduleId, selectedFolder) &&
				(WidgetTable.countWidgets(Long.parseLong(selectedFolder), ownerId) < 1)) {
			if (!getTracker().isConnected()) return;
			showProgress(false);
			ApiRequest request = ApiRequest.deleteFolderRequest(selectedFolder, (int)moduleId);
	        getSheet().execute(request);
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.STR_FolderNotEmtpy), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void deleteFolders(String... ids) {
		showDeleteDialog(ids);
	}
	
	@Override
	public void moveFolders(String... ids) {
		showFolderSelectDialog(ids);
	}
	
	@Override
	public void onRenameFolder(String selectedFolder, String name) {
		// The new name is not used; only the folder id reaches the rename dialog.
		showRenameDialog(null, selectedFolder);
	}
	
	@Override
	public void onFolderMoved(String name, String selectedFolder) {
        if (ImageUtils.isNetworkAvailable(context)) {
	        // Sends the rename request: name is the new name and selectedFolder the numeric folder
	        // id.
	        showProgress(false);
	    	// make request
	        ApiRequest request = ApiRequest.renameFolderRequest((int)moduleId);
            JSONObject body = new JSONObject();
            try {
            	body.put("name", name);
                body.put("folderId", Long.parseLong(selectedFolder));
                request.setBody(body);
    	        getSheet().execute(request);
            } catch (Exception e) {
            	e.printStackTrace();
            	Toast.makeText(context, context.getResources().getString(R.string.STR_RenamingFailed), Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	@Override
	public void moveFolderTo(String parentId, String... ids) {
        if (ImageUtils.isNetworkAvailable(getActivity())) {
        	// A target of 888888 is ignored entirely.
        	if (!parentId.equals(Integer.toString(888888))) {
		        showProgress(false);
		    	// send one request per folder, so every selected folder is moved
	            try {
	            	// One request per id; a non-numeric id stops the loop with the failure toast
	            	// after the earlier requests were already sent.
	            	for (String id : ids) {
	            		ApiRequest request = ApiRequest.moveFolderRequest((int)moduleId);
	            		JSONObject body = new JSONObject();
	            		body.put("folderId", Long.parseLong(id));
	            		body.put("destFolderId", Long.parseLong(parentId));
	            		request.setBody(body);
	            		getSheet().execute(request);
	            	}
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	Toast.makeText(context, context.getResources().getString(R.string.STR_MovingFailed), Toast.LENGTH_SHORT).show();
	            }
        	}
        }
	}

	
	@Override
	public void showFolders(IXwFolder... folders) {
		// set unique IDs for these folders
		int index = 0;
		// Gives each XwFolder an id counting up from Long.MAX_VALUE - 100, so the third gets
		// Long.MAX_VALUE - 98; other types keep their ids and do not advance the counter. The
		// 101st XwFolder would get Long.MAX_VALUE, the root entry's id.
		for (IXwFolder folder : folders) {
			if (folder instanceof XwFolder) {
				((XwFolder)folder).setId(Long.MAX_VALUE - 100 + index++);
			}
		}
	}
}
