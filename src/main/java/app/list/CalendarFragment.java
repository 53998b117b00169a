/*
 * Calendar module list (module id 4). When folders change, it seeds the user's calendar selection
 * if there is none, then puts fixed protected view entries and an app-named entry in front of the
 * real calendars. onUserReady restores check marks from the saved calendar ids, saves back the
 * matched calendars and reports them to the module listener. Create and edit go through
 * CalendarCreateDialog. A confirmed delete reports the selected calendar's id to the listener
 * through onModuleSelected.
 */
package app.list;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.util.ArrayList;
import java.util.List;

import app.folders2.FolderListFragment;

import app.dialog.CalendarCreateDialog;
import app.dialog.ConfirmDialog;

import app.module.listener.ModuleCallbacks;

import app.auth2.SessionManager;

import app.ui2.BaseDialogFragment;

import app.util2.ImageUtils;

public class CalendarFragment extends FolderListFragment {
	/**
	 * Creates new CalendarFragment.
	 */
	public static CalendarFragment newInstance(boolean isTablet, String parentUuid) {
		CalendarFragment fragment = new CalendarFragment();
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
		args.putLong(MODULE_ID_ARG, 4);
		args.putString(FOLDER_UUID_ARG, parentUuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void showFolders(IXwFolder... folders) { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onUserReady(XwUser user) {
		// restore last calendar selection and notify listener
		List selectedCalendars = user.getPreferences().getCalendarIds();
		// Only calendars whose ids are in the saved preferences are collected, and every
		// calendar's check mark is set either way.
		List calendars = new ArrayList<>();
		for (int i = 0; i < folders.size(); i++) {
			if (folders.get(i) instanceof XwCalendar) {
				XwCalendar calendar = (XwCalendar) folders.get(i);
				boolean checked = selectedCalendars.contains(calendar.getId());
				if (checked) calendars.add(calendar);
				folderAdapter.setFolderSelected(calendar, checked);
			}
		}
		// Only the matched calendars are written back, so a saved id with no listed calendar is
		// dropped.
		user.getPreferences().setCalendarIds(calendars);
		((ModuleCallbacks) listener).onModulesLoaded(calendars, true, true);
	}

	@Override
	public void onFoldersChanged() {
		Resources resources = context.getResources();
		XwUser currentUser = SessionManager.getCurrentUser();
		// This only applies when a user is logged in, has no saved selection and at least one
		// folder is loaded. It runs before the fixed entries below are inserted.
		if (currentUser != null && currentUser.getPreferences().getCalendarIds().isEmpty() && !folders.isEmpty()) {
			currentUser.getPreferences().setCalendarIds((List) folders);
		}

		// Each fixed entry gets an id counting down from Long.MAX_VALUE: agenda MAX-1, day MAX-2,
		// three days MAX-3, week MAX-4, month MAX-5 and the calendars header MAX-100.
		XwCalendar agenda = new XwCalendar();
		agenda.setCalendarId(Long.MAX_VALUE - 1);
		agenda.setProtected(true);
		agenda.setPosition(17);
		agenda.setCalendarName(resources.getString(R.string.lblCalendarViewAgenda));
		folders.add(0, agenda);

		XwCalendar day = new XwCalendar();
		day.setCalendarId(Long.MAX_VALUE - 2);
		day.setProtected(true);
		day.setPosition(17);
		day.setCalendarName(resources.getString(R.string.lblCalendarViewDay));
		folders.add(1, day);

		// Tablets get the week view and phones the three-day view. Exactly one of them takes index
		// 2.
		if (isTablet) {
			XwCalendar week = new XwCalendar();
			week.setCalendarId(Long.MAX_VALUE - 4);
			week.setProtected(true);
			week.setPosition(17);
			week.setCalendarName(resources.getString(R.string.lblCalendarViewWeek));
			folders.add(2, week);
		} else {
			XwCalendar threeDays = new XwCalendar();
			threeDays.setCalendarId(Long.MAX_VALUE - 3);
			threeDays.setProtected(true);
			threeDays.setPosition(17);
			threeDays.setCalendarName(resources.getString(R.string.lblCalendarView3Days));
			folders.add(2, threeDays);
		}

		XwCalendar month = new XwCalendar();
		month.setCalendarId(Long.MAX_VALUE - 5);
		month.setProtected(true);
		month.setPosition(17);
		month.setCalendarName(resources.getString(R.string.lblCalendarViewMonth));
		folders.add(3, month);

		XwCalendar calendars = new XwCalendar();
		calendars.setCalendarId(Long.MAX_VALUE - 100);
		calendars.setProtected(true);
		calendars.setPosition(20);
		calendars.setCalendarName(resources.getString(R.string.lblCalendars));
		// Index 4 places the calendars header after the four view entries and before the real
		// calendars.
		folders.add(4, calendars);

		XwCalendar xworks = new XwCalendar();
		xworks.setCalendarId(Long.MAX_VALUE);
		xworks.setPosition(21);
		xworks.setCalendarName(resources.getString(R.string.appName));
		xworks.setProtected(true);
		// This entry is inserted last at index 0, which shifts the others down by one. The final
		// order is app entry, agenda, day, week or three days, month, calendars header, then the
		// loaded calendars.
		folders.add(0, xworks);
	}

	@Override
	public void showRenameDialog(String text, String itemId) {
		String title = context.getResources().getString(R.string.lblCalendarEdit);
		// itemId must be numeric; Long.parseLong throws NumberFormatException otherwise. Editing
		// is set false here and true in the create dialog.
		dialog = new CalendarCreateDialog(context, title, moduleId, Long.parseLong(itemId));
		((CalendarCreateDialog) dialog).setEditing(false);
		dialog.attachTo(dialog, this);
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}

	@Override
	public void showDeleteDialog(String... uuids) {
		// The uuids argument is not used. The confirmation acts on selectedFolder, so with none
		// selected no dialog is shown.
		if (selectedFolder == null) return;
		String title = context.getResources().getString(R.string.actionDelete);
		String message = context.getResources().getString(R.string.hintDeleteItem);
		String positiveLabel = context.getResources().getString(R.string.actionDelete);
		String negativeLabel = context.getResources().getString(R.string.actionCancel);
		ConfirmDialog dialog = new ConfirmDialog(context, title, message, positiveLabel, negativeLabel);
		dialog.setListener(this::onDeleteConfirmed);
		dialog.attachTo(dialog, this);
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}

	@Override
	public void showCreateFolderDialog(String parentUuid) {
		String title = context.getResources().getString(R.string.lblCalendarCreate);
		dialog = new CalendarCreateDialog(context, title, moduleId, 0);
		((CalendarCreateDialog) dialog).setEditing(true);
		dialog.attachTo(dialog, this);
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}

	@Override
	public void onMenuShown(LinearLayout menu, long id) {
		super.onMenuShown(menu, id);
		// The move button is hidden for every calendar menu.
		moveButton.setVisibility(View.GONE);
	}

	@Override
	public void onCreateSubfolder(String parentUuid) {
		showCreateFolderDialog(parentUuid);
	}

	@Override
	public void deleteFolder(String uuid) {
		// The id is parsed and handed to the listener; nothing is removed from the list here.
		long calendarId = Long.parseLong(uuid);
		((ModuleCallbacks) listener).onModuleSelected(calendarId);
	}

	@Override
	public void onRenameFolder(String text, String uuid) {
		// The text argument is passed as showRenameDialog's item id, which is parsed as a number
		// there.
		showRenameDialog(null, text);
	}

	@Override
	public void moveFolders(String... uuids) {
		showFolderSelectDialog(uuids);
	}

	@Override
	public void deleteFolders(String... uuids) {
		showDeleteDialog(uuids);
	}

	public void searchCalendars(String url) {
		((ModuleCallbacks) listener).onUrlOpened(url);
	}

	public void selectCalendar(long calendarId) {
		// The id becomes the folder uuid string. The index is looked up after sorting so that it
		// matches the sorted order.
		folderUuid = String.valueOf(calendarId);
		applySortPreference();
		selectedIndex = selectFolderByUuid(folderUuid);
		applyFolderState();
	}

	public void updateCalendar(String calendarName, long calendarId) {
		((ModuleCallbacks) listener).onModuleRenamed(calendarId, calendarName);
	}

	/**
	 * Callback for delete dialog.
	 */
	public final void onDeleteConfirmed(boolean reallyDelete) {
		// Without a network connection the confirmation is dropped with no message.
		if (reallyDelete && ImageUtils.isNetworkAvailable(getActivity())) {
			deleteFolder(selectedFolder.getIdString());
		}
	}
}
