/*
 * Delete, create and rename open dialogs instead of sending requests, and a confirmed delete goes
 * to the listener as onModuleSelected with the selected list id. onFoldersChanged prepends eight
 * virtual entries with fixed ids near Long.MAX_VALUE ahead of the real lists. Every entry in
 * folders must be an XwCalendar and listener must be a ModuleCallbacks, or the casts throw
 * ClassCastException.
 */
package app.list;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.dialog.CalendarCreateDialog;
import app.dialog.ConfirmDialog;
import app.folders2.FolderListFragment;
import app.module.listener.ModuleCallbacks;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.util.List;

/**
 * Task-list view for module 15. Lists are XwCalendar entries, and the actions go to the
 * ModuleCallbacks attached as listener.
 */
public class TaskListFragment extends FolderListFragment {
	
	/**
	 * Runs when the delete dialog reports back: only a true result with network available goes on
	 * through deleteFolder to the listener; showDeleteDialog checks that selectedFolder is set
	 * before opening.
	 */
	private void reloadOnVisible(boolean visible) {
		if (visible) {
			if (ImageUtils.isNetworkAvailable(getActivity())) {
				deleteFolder(selectedFolder.getIdString());
			}
		}
	}
	
	public static TaskListFragment createTaskListFragment(boolean isTablet, String folderUuid) {
		TaskListFragment fragment = new TaskListFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(FolderListFragment.MODULE_ID_ARG, 15);
		args.putString(FolderListFragment.FOLDER_UUID_ARG, folderUuid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void showCreateFolderDialog(String name) {
		String dialogTitle = context.getResources().getString(R.string.lblTaskCreateList);
		// Opens with list id 0, unlike the rename dialog, which passes the parsed list id; the
		// name argument is ignored, and editing is true here but false for rename.
		CalendarCreateDialog createDialog = new CalendarCreateDialog(context, dialogTitle, moduleId, 0);
		this.dialog = createDialog;
        createDialog.setEditing(true);
		dialog.attachTo(dialog, this);
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}
	
	@Override
	public void showDeleteDialog(String... items) {
		// Nothing happens without a selected list; the items passed in are not used, and the
		// dialog acts on selectedFolder.
		if (selectedFolder == null)
			return;
		
        String title = context.getResources().getString(R.string.actionDelete);
        String message = context.getResources().getString(R.string.hintDeleteItem);
        String deleteText = context.getResources().getString(R.string.actionDelete);
        String cancelText = context.getResources().getString(R.string.actionCancel);
                
        ConfirmDialog dialog = new ConfirmDialog(context, title, message, deleteText, cancelText);
        // The dialog's boolean result goes to reloadOnVisible, which forwards the delete only when
        // it is true.
        dialog.setListener(reload -> {
			reloadOnVisible(reload);
		});
		dialog.attachTo(dialog, this);
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}
	
	@Override
	public void showRenameDialog(String name, String pathIds) {
		String dialogTitle = context.getResources().getString(R.string.lblTaskEditList);
		// pathIds must be a single numeric id or parseLong throws; name is ignored.
		CalendarCreateDialog editDialog = new CalendarCreateDialog(context, dialogTitle, moduleId, Long.parseLong(pathIds));
		this.dialog = editDialog;
        editDialog.setEditing(false);
		dialog.attachTo(dialog, this);
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}
	
	/**
	 * The listener must be a ModuleCallbacks, otherwise the cast throws ClassCastException.
	 */
	public void searchItems(String query) {
		((ModuleCallbacks)listener).onUrlOpened(query);
	}
	
	/**
	 * Passes the folder id first and the name second, the reverse of this method's order; listener
	 * must be a ModuleCallbacks.
	 */
	public void renameItem(String name, long folderId) {
		((ModuleCallbacks)listener).onModuleRenamed(folderId, name);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onFoldersChanged() {
		// Every real list's position is reset to 0 first, so the virtual entries, with positions
		// 17, 20 and 21, are the only ones with a non-zero position.
		Resources res = context.getResources();
		
        // clear position from all folders
        for (IXwFolder folder : folders)
        	((XwCalendar)folder).setPosition(0);
        
        // add some virtual favorites here
        XwCalendar specialViewAll = new XwCalendar();
        // Six views go in at indexes 0 to 5 with ids Long.MAX_VALUE - 10 down to Long.MAX_VALUE -
        // 15 and position 17, then the custom view at index 6 with id Long.MAX_VALUE - 100 and
        // position 20.
        specialViewAll.setCalendarId(Long.MAX_VALUE - 10);
        specialViewAll.setProtected(true);
        specialViewAll.setPosition(17);
        specialViewAll.setCalendarName(res.getString(R.string.lblTasksViewAll));
        folders.add(0, specialViewAll);
          
        // add some virtual favorites here
        XwCalendar specialViewHigh = new XwCalendar();
        specialViewHigh.setCalendarId(Long.MAX_VALUE - 11);
        specialViewHigh.setProtected(true);
        specialViewHigh.setPosition(17);
        specialViewHigh.setCalendarName(res.getString(R.string.lblTasksViewPriority));
        folders.add(1, specialViewHigh);
        
        // add some virtual favorites here
        XwCalendar specialViewPrivate = new XwCalendar();
        specialViewPrivate.setCalendarId(Long.MAX_VALUE - 12);
        specialViewPrivate.setProtected(true);
        specialViewPrivate.setPosition(17);
        specialViewPrivate.setCalendarName(res.getString(R.string.lblTasksViewPrivate));
        folders.add(2, specialViewPrivate);
        
        // add some virtual favorites here
        XwCalendar specialViewToday = new XwCalendar();
        specialViewToday.setCalendarId(Long.MAX_VALUE - 13);
        specialViewToday.setProtected(true);
        specialViewToday.setPosition(17);
        specialViewToday.setCalendarName(res.getString(R.string.lblTasksViewToday));
        folders.add(3, specialViewToday);
        
        // add some virtual favorites here
        XwCalendar specialViewDue = new XwCalendar();
        specialViewDue.setCalendarId(Long.MAX_VALUE - 14);
        specialViewDue.setProtected(true);
        specialViewDue.setPosition(17);
        specialViewDue.setCalendarName(res.getString(R.string.lblTasksViewDue));
        folders.add(4, specialViewDue);
        
        // add some virtual favorites here
        XwCalendar specialViewLate = new XwCalendar();
        specialViewLate.setCalendarId(Long.MAX_VALUE - 15);
        specialViewLate.setProtected(true);
        specialViewLate.setPosition(17);
        specialViewLate.setCalendarName(res.getString(R.string.lblTasksViewLate));
        folders.add(5, specialViewLate);
        
        // add some virtual favorites here
        XwCalendar specialViewCustom = new XwCalendar();
        specialViewCustom.setCalendarId(Long.MAX_VALUE - 100);
        specialViewCustom.setProtected(true);
        specialViewCustom.setPosition(20);
        specialViewCustom.setCalendarName(res.getString(R.string.lblTasksCustom));
        folders.add(6, specialViewCustom);
        
		// add some virtual folders here
		XwCalendar allFiles = new XwCalendar();
		allFiles.setCalendarId(Long.MAX_VALUE);
		allFiles.setPosition(21);
		allFiles.setCalendarName(res.getString(R.string.appName));
		allFiles.setProtected(true);
		// Added last at index 0, this shifts the seven entries above down by one, giving the app
		// entry first, then the lblTasksViewAll through lblTasksCustom entries in insertion order,
		// then the real lists.
		folders.add(0, allFiles);
	}
	
	@Override
	public void onMenuShown(LinearLayout layout, long folderId) {
		super.onMenuShown(layout, folderId);
		// The move button is hidden after the base call, so lists cannot be moved from this menu.
		moveButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreateSubfolder(String selectedFolder) {
		showCreateFolderDialog(selectedFolder);
	}
	
	@Override
	public void deleteFolder(String selectedFolder) {
		// Not a delete: the id is parsed, throwing NumberFormatException if it is not numeric, and
		// passed to the listener as onModuleSelected.
		long folderId = Long.parseLong(selectedFolder);
		((ModuleCallbacks)listener).onModuleSelected(folderId);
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
		showRenameDialog(null, selectedFolder);
	}
	
	@Override
	public void showFolders(IXwFolder... folders) {
		// no implementation
	}
}
