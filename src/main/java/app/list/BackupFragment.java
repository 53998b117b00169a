/*
 * Folder list for module id 101. Whenever the folders change it puts an entry named after the app
 * at the top of the list, and it ignores showFolders calls.
 */
package app.list;

import android.os.Bundle;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.backup.XwBackupContext;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import app.folders2.FolderListFragment;

import app.ui2.BaseDialogFragment;

public class BackupFragment extends FolderListFragment {
	/**
	 * Creates new BackupFragment.
	 */
	public static BackupFragment newInstance(boolean isTablet, String parentUuid) {
		BackupFragment fragment = new BackupFragment();
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(MODULE_ID_ARG, 101);
		args.putString(FOLDER_UUID_ARG, parentUuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onFoldersChanged() {
		// Long.MAX_VALUE is the id that the other module lists here also give their app-named top
		// entry.
		XwBackupContext folder = new XwBackupContext(Long.MAX_VALUE, context.getResources().getString(R.string.appName));
		// Index 0 keeps this entry above every loaded folder.
		folders.add(0, folder);
	}
	@Override public void showFolders(IXwFolder... folders) { }
}
