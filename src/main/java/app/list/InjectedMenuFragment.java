/*
 * Folder list for module 7 whose only addition is a virtual entry named after the app, inserted
 * first whenever the folders change; showFolders leaves the folders passed to it untouched.
 */
package app.list;

import android.os.Bundle;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.model.XwInjectedMenuItem;

import app.folders2.FolderListFragment;
import app.ui2.BaseDialogFragment;

public class InjectedMenuFragment extends FolderListFragment {
	
	public static InjectedMenuFragment createMenuFragment(boolean isTablet, String folderUuid) {
		InjectedMenuFragment fragment = new InjectedMenuFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(FolderListFragment.MODULE_ID_ARG, 7);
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
		XwInjectedMenuItem allFiles = new XwInjectedMenuItem(Long.MAX_VALUE, context.getResources().getString(R.string.appName), "");
		// Created with id Long.MAX_VALUE and an empty third argument, and placed at index 0 so it
		// leads the list.
		folders.add(0, allFiles);
	}
	
	@Override
	public void showFolders(IXwFolder... folders) {
		// no implementation
	}
}
