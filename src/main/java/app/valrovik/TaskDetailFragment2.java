/*
 * Shows one task as an editable list of property rows inside a dialog-style fragment and saves it
 * through a TaskController. onCreate reads the arguments written by newInstanceWithTime.
 * onViewCreated then builds the toolbar and the adapter and calls onRefresh. onRefresh either asks
 * the repository for the existing task or builds a new one locally with id -999. Repository
 * results come back through taskLoadCallback: onListRefreshed feeds setTask, and onStatusChanged
 * ends a save. Label clicks from TaskPropertyAdapter2 open a recurrence dialog, and the chosen
 * rule is written to the task either directly or through a RecurrenceFragment pushed on the back
 * stack.
 */
package app.valrovik;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.calendar.detail.RecurrenceDialog;
import app.core.RatingHelper;
import app.sync.MessageListCallbacks;
import app.sync.TaskController;
import app.ui2.BaseDialogFragment;
import recurrence.RecurrenceRule;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TaskDetailFragment2 extends BaseDialogFragment  implements TaskPropertyAdapter2.TaskPropertyAdapterListener {
	
	/**
	 * Argument keys are prefixed with the class's simple name, for example
	 * "TaskDetailFragment2.task_id", so they stay distinct from other keys in the same Bundle,
	 * such as ARG_IS_TABLET.
	 */
	public static final String KEY_TASK_ID = TaskDetailFragment2.class.getSimpleName() + ".task_id";
	public static final String KEY_CALENDAR_ID = TaskDetailFragment2.class.getSimpleName() + ".calendar_id";
	public static final String KEY_CALENDAR_DAY = TaskDetailFragment2.class.getSimpleName() + ".calendar_day";
	public static final String KEY_CALENDAR_HOUR = TaskDetailFragment2.class.getSimpleName() + ".calendar_hour";
	public static final String KEY_CALENDAR_MINUTE = TaskDetailFragment2.class.getSimpleName() + ".calendar_minute";
	
	public Toolbar toolbar;
	public XwRecyclerView recyclerView;
	public TaskPropertyAdapter2 adapter;
	public View placeholderView;
	
	public TaskDetailListener detailListener;
	
	public XwTask task;
	/**
	 * Both ids stay -1 until onCreate reads the arguments; the menu and load logic treat only
	 * values above zero as a real task list or task.
	 */
	public long calendarId = -1, taskId = -1;
	public XwCalendarModel.Day day;
	public int hour, minute;
	public boolean loading;
	public XwCalendar calendar;
	
	/**
	 * Created lazily by getTaskRepository; go through that getter rather than this field, which
	 * may still be null.
	 */
	public TaskController taskRepository;
	
	
	public TaskDetailFragment2() {
		super();
	}
	
	public static TaskDetailFragment2 newInstance(boolean isTablet, long calendarId, long taskId, XwCalendarModel.Day day) {
		return newInstanceWithTime(isTablet, calendarId, taskId, day, -1, -1);
	}
	
	/**
	 * hour and minute are stored in the arguments and read back in onCreate; newInstance passes -1
	 * for both.
	 */
	public static TaskDetailFragment2 newInstanceWithTime(boolean isTablet, long calendarId, long taskId, XwCalendarModel.Day day, int hour, int minute) {
		// create fragment
		TaskDetailFragment2 fragment = new TaskDetailFragment2();
		
		// add arguments
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_TABLET, isTablet);
		args.putLong(KEY_CALENDAR_ID, calendarId);
		args.putLong(KEY_TASK_ID, taskId);
		args.putParcelable(KEY_CALENDAR_DAY, day);
		args.putInt(KEY_CALENDAR_HOUR, hour);
		args.putInt(KEY_CALENDAR_MINUTE, minute);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Builds the TaskController on first use and reuses it afterwards, so every load and save in
	 * this fragment reports to the same listener, taskLoadCallback.
	 */
	private TaskController getTaskRepository() {
		if (this.taskRepository != null)
			return this.taskRepository;
		
		// create repository and return it
		this.taskRepository = new TaskController(this.context);
		this.taskRepository.setListener(this.taskLoadCallback);
		this.taskRepository.setTimestamp(System.currentTimeMillis());
		return this.taskRepository;
	}
	
	@Override
	public boolean onCreateToolbarMenu(Toolbar toolbar) {
		toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
		// The back arrow goes through the activity's back handling rather than removing this
		// fragment directly.
		toolbar.setNavigationOnClickListener(this::navigateBack);
		return true;
	}
	
	private void navigateBack(View view) {
		requireActivity().onBackPressed();
	}
	
	/**
	 * Reached through menuItemListener; only the save item is handled, and any other id returns
	 * false so the toolbar treats it as unhandled.
	 */
	private boolean onMenuItemSelected(MenuItem item) {
		// check what we have to do
		if (item.getItemId() == R.id.menu_save) {
			// update task
			this.saveTask();
			return true;
		}
		return false;
	}
	
	/**
	 * The sync path runs only when the taskId argument is exactly -999; the id of the task object
	 * is not consulted, so any other value, including the -1 default, goes to saveTaskChanges.
	 * onTaskChanged fires as soon as the request is issued, before onStatusChanged reports success
	 * or an error.
	 */
	private void saveTask() {
		// send new task to taskserver
		if (this.taskId == -999L) {
			// show message
			this.showMessage(this.context.getResources().getString(R.string.actionSave));
			
			// sync task with server
			this.getTaskRepository().syncTask(this.task);
		} else {
			// show message
			this.showMessage(this.context.getResources().getString(R.string.actionSave));
			
			// save changes
			this.getTaskRepository().saveTaskChanges(this.task);
		}
		
		// fire callback
		if (this.detailListener != null)
			this.detailListener.onTaskChanged(this.task);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// restore state
		Bundle args = getArguments();
		// Without arguments the fields keep their defaults, -1 for both ids.
		if (args != null) {
			this.calendarId = args.getLong(KEY_CALENDAR_ID);
			this.taskId = args.getLong(KEY_TASK_ID);
			this.day = args.getParcelable(KEY_CALENDAR_DAY);
			this.hour = args.getInt(KEY_CALENDAR_HOUR);
			this.minute = args.getInt(KEY_CALENDAR_MINUTE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// generate view
		View view = inflater.inflate(R.layout.fragment_calendar_detail, container, false);
		this.toolbar = view.findViewById(R.id.toolbar);
		this.recyclerView = view.findViewById(R.id.recycler_view);
		this.placeholderView = view.findViewById(R.id.view_placeholder);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// inflate toolbar
		this.toolbar.inflateMenu(R.menu.options_menu_calendar);
		this.toolbar.setOnMenuItemClickListener(this.menuItemListener);
		this.onCreateToolbarMenu(this.toolbar);
		if (this.shouldTintToolbar())
			this.toolbar.setBackgroundColor(this.context.getResources().getColor(R.color.colorTasks, this.context.getTheme()));
		
		// set title
		this.toolbar.setTitle((this.taskId == -999L) ? R.string.lblTaskCreate : R.string.lblTaskEdit);
		
		// update menu
		this.onPrepareOptionsMenu(this.toolbar.getMenu());
		
		// setup view
		this.adapter = new TaskPropertyAdapter2(this.context, this);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
		this.recyclerView.addItemDecoration(new DividerDecoration(this.context, this.adapter));
		this.recyclerView.setAdapter(this.adapter);
		
		// load data
		this.onRefresh();
		
		// load task list data
		if (this.calendarId > 0)
			this.getTaskRepository().setCalendarIdAndLoad(true, this.calendarId);
	}
	
	public void setCalendar(XwCalendar calendar) {
		this.calendar = calendar;
	}
	
	@Override
	public boolean allowsSwipeDismiss() {
		return false;
	}
	
	@Override
	public boolean allowsBackNavigation() {
		return false;
	}
	
	@Override
	public long getDefaultUserId() {
		return 15L;
	}
	
	@Override
	public void onPaddingChanged(int padding) {
		// Only horizontal padding changes; top and bottom are forced to 0.
		this.recyclerView.setPadding(padding, 0, padding, 0);
	}
	
	@Override
	public boolean onBackPressed() {
		// hide keyboard
		this.hideKeyboard();
		
		return super.onBackPressed();
	}
	
	@Override
	public void hideKeyboard() {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getActivity().getCurrentFocus();
		if ((imm != null) && (view != null)) {
			try {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}
	
	@Override
	public Toolbar getToolbarView() {
		return this.toolbar;
	}
	
	@Override
	public boolean isPermissionFlowActive() {
		return true;
	}
	
	@Override
	public void onPermissionsChanged(XwModule.Permissions permissions) {
		// Permission changes can show or hide the save item, so the menu is evaluated again.
		this.onPrepareOptionsMenu(this.toolbar.getMenu());
	}
	
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		// get menu items
		MenuItem addMenuItem = menu.findItem(R.id.menu_save);
		
		// saving needs a task list and a title
		menu.setGroupVisible(R.id.menu_calendar_edit, true);
		// Example: calendarId 5 with a task titled "Buy milk" gives true, and the item then shows
		// if the user may create or update; a blank title, a missing task or calendarId -1 hides
		// it.
		boolean hasContent = (this.calendarId > 0) && (this.task != null) && !this.task.getSummary().isEmpty();
		
		// show or hide menu items
		if (addMenuItem != null)
			addMenuItem.setVisible(hasContent && (this.getPermissions().canCreate() || this.getPermissions().canUpdate()));
	}
	
	public void onRefresh() {
		if (this.adapter == null)
			return;

		// An existing task (taskId above zero) is requested from the repository with a fresh
		// timestamp, and setTask runs later from onListRefreshed. Anything else builds a new
		// unsaved task in place and shows it at once.
		if (this.taskId > 0) {
			this.getTaskRepository().setTimestamp(System.currentTimeMillis());
			this.getTaskRepository().setCalendarAndTask(false, this.calendarId, this.taskId, null);
		} else {
			// create new task item
			XwTask task = new XwTask();
			task.setCalendarId(this.calendarId);
			// -999 is the id that saveTask and the toolbar title use to mark a task not yet on the
			// server; here it is set on the object, while those checks read the taskId field.
			task.setId(-999L);
			
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// The start time rounds up to the next half hour with seconds cleared: 10:17 becomes
			// 10:30, and 10:45 becomes 11:00.
			if (cal.get(Calendar.MINUTE) >= 30) {
				cal.add(Calendar.HOUR, 1);
				cal.set(Calendar.MINUTE, 0);
			} else
				cal.set(Calendar.MINUTE, 30);
			
			// preset values for the special task lists
			if (this.calendarId == 9223372036854775796L)
				task.setPriority(1);
			else if (this.calendarId == 9223372036854775795L)
				task.setPrivate(true);
			else if (this.calendarId == 9223372036854775794L) {
				// The due presets use 23:59 on the rounded day here, one day later in the next
				// branch and one day earlier in the branch after. From 23:30 on, the hour added
				// above has already carried cal into the next day, so all three dates land a day
				// later than the current date would give.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				task.setDue(cal.getTimeInMillis());
			} else if (this.calendarId == 9223372036854775793L) {
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.add(Calendar.DATE, 1);
				task.setDue(cal.getTimeInMillis());
			} else if (this.calendarId == 9223372036854775792L) {
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.add(Calendar.DATE, -1);
				task.setDue(cal.getTimeInMillis());
			}
			
			// update UI
			this.setTask(task);
		}
	}
	
	/**
	 * Pushes a RecurrenceFragment over view_container_master in the parent's fragment manager and
	 * records it on the back stack under its class name, so back navigation removes it; the edited
	 * rule returns through propertyEditCallback.
	 */
	private void openPropertyEditor(int type) {
		// allow user to edit the recurrence
		RecurrenceFragment f = RecurrenceFragment.newInstance(this.isTablet, this.calendarId, this.taskId, type);
		f.setListener(this.propertyEditCallback);
		String tag = f.getClass().getName();
		
		// populate fragment and display it
		FragmentTransaction t = this.getParentFragmentManager().beginTransaction();
		t.add(R.id.view_container_master, f, f.getClass().getName());
		t.addToBackStack(tag);
		t.setReorderingAllowed(true);
		t.commit();
	}
	
	public void setLoading(boolean show) {
		this.loading = show;
	}
	
	/**
	 * The single point where a loaded or newly built task becomes current: it clears the loading
	 * flag, rebuilds every adapter row from the task and hides the placeholder.
	 */
	public void setTask(XwTask task) {
		// remove progress UI
		this.setLoading(false);
		
		// set new task
		this.task = task;
		// Sets the rule it just read, for the side effects of the setter. Throws if task is null;
		// onListRefreshed skips this call for an empty result.
		this.task.setRecurrenceRule(this.task.getRecurrenceRule());
		
		// populate data
		this.adapter.setTask(this.task);
		
		// hide placeholder view
		this.placeholderView.setVisibility(View.GONE);
	}
	
	public void setListener(TaskDetailListener listener) {
		this.detailListener = listener;
	}
	
	@Override
	public void onItemLongClick(View listItemView, XwTaskProperty property, int position) {
		// check what to do
		if (property.getType() == 1) {
			// get task list id
			this.calendarId = this.task.getCalendarId();
			
			// load calendar data
			this.getTaskRepository().setCalendarIdAndLoad(true, this.calendarId);
		} else if ((property.getType() == 8) && this.task.hasRecurrenceRules()) {
			// reassign the recurrence rule
			RecurrenceRule rule = this.task.getRecurrenceRule();
			this.task.setRecurrenceRule(rule);
		}
		
		// update the menu
		this.onPrepareOptionsMenu(this.toolbar.getMenu());
	}
	
	@Override
	public void onItemClick(View listItemView, XwTaskProperty property, int position) {
		// get the current recurrence rule
		RecurrenceRule rule = this.task.getRecurrenceRule();

		// set up dialog
		String title = this.context.getResources().getString(R.string.lblCalendarRecurrence);
		String yesText = this.context.getResources().getString(R.string.actionDone);
		String noText = this.context.getResources().getString(R.string.actionCancel);
		RecurrenceDialog dialog = new RecurrenceDialog(this.context, title, yesText, noText);

		// add listener to save modified recurrence rule
		dialog.setListener((result, frequency) -> this.onPropertyEdited(result, frequency));
		
		// show recurrence picker, 99 marks a custom rule
		dialog.setupContent(dialog, this, rule.isCustomized() ? 99 : rule.getFrequency());
		dialog.setOwnerActivity(this.getActivity());
		dialog.show();
	}
	
	public final Toolbar.OnMenuItemClickListener menuItemListener = item -> this.onMenuItemSelected(item);
	
	/**
	 * Receives every repository result for this fragment. Each handler that touches the UI first
	 * checks isAdded, so a result delivered after the fragment was removed changes nothing.
	 */
	public final MessageListCallbacks taskLoadCallback = new MessageListCallbacks() {
		@Override
		public void onListLoaded(List list, boolean currentCalendar, String calendarId) {
			if (!TaskDetailFragment2.this.isAdded())
				return;
			// Only the first list entry is used; an empty list clears the calendar to null.
			XwCalendar calendar = list.isEmpty() ? null : (XwCalendar)list.get(0);
			TaskDetailFragment2.this.setCalendar(calendar);
		}
		
		@Override
		public void onTaskUpdated(XwTask entry, String calendarId) {
		
		}
		
		@Override
		public void onItemRemoved(String id) {
		
		}
		
		@Override
		public void onSelectionChanged(TaskController.TaskSummary summary, boolean currentAccount) {
		
		}
		
		@Override
		public void onListRefreshed(List list, boolean currentCalendar, String calendarId) {
			if (!TaskDetailFragment2.this.isAdded())
				return;
			// An empty result is ignored and keeps the current task, since setTask cannot take
			// null.
			XwTask entry = list.isEmpty() ? null : (XwTask)list.get(0);
			if (entry == null)
				return;
			TaskDetailFragment2.this.setTask(entry);
		}
		
		@Override
		public void onError(String message) {
		
		}
		
		@Override
		public void onStatusChanged(boolean messageSent, String errorMessage) {
			if (!TaskDetailFragment2.this.isAdded())
				return;
			
			// show error or success message
			TaskDetailFragment2.this.dismissMessage();
			if (errorMessage != null)
				Toast.makeText(TaskDetailFragment2.this.context, errorMessage, Toast.LENGTH_LONG).show();
			else {
				// increment todo count
				if (messageSent)
					RatingHelper.incrementTodoCount(TaskDetailFragment2.this.context);
				
				// fire callback
				if (TaskDetailFragment2.this.detailListener != null)
					TaskDetailFragment2.this.detailListener.onTaskSaved(TaskDetailFragment2.this.task, null);
				
				// navigate back
				TaskDetailFragment2.this.getActivity().onBackPressed();
			}
		}
	};
	
	/**
	 * Receives the rule from the RecurrenceFragment opened by openPropertyEditor; the account and
	 * contact ids are not used here.
	 */
	public final RecurrenceFragment.RecurrenceListener propertyEditCallback = new RecurrenceFragment.RecurrenceListener() {
		@Override
		public void onRecurrenceChanged(RecurrenceRule recurrenceRule, long accountId, long contactId) {
			// assign new rrule and update UI
			TaskDetailFragment2.this.task.setRecurrenceRule(recurrenceRule);
			// Only the row at adapter position 2 is redrawn; the other rows keep their bound
			// contents.
			TaskDetailFragment2.this.adapter.notifyItemChanged(2);
			TaskDetailFragment2.this.onPrepareOptionsMenu(TaskDetailFragment2.this.toolbar.getMenu());
		}
	};
	
	/**
	 * A false result means the dialog was cancelled, and nothing changes. Frequency 99 opens the
	 * full editor instead of building a rule. Any other value becomes a new rule; for example,
	 * frequency 2 replaces the task's rule with new RecurrenceRule(2) and redraws row 2.
	 */
	public final void onPropertyEdited(boolean result, int frequency) {
		// check if we need to edit the property and fire callback
		if (result) {
			// check if custom value was selected
			if (frequency == 99) {
				// open the custom recurrence editor
				this.openPropertyEditor(frequency);
			} else {
				// assign new rrule and update UI
				this.task.setRecurrenceRule(new RecurrenceRule(frequency));
				this.adapter.notifyItemChanged(2);
				this.onPrepareOptionsMenu(this.toolbar.getMenu());
			}
		}
	}
	
	
	/**
	 * Implemented by the host: onTaskChanged fires when a save is requested, and onTaskSaved fires
	 * after the repository reports success.
	 */
	public interface TaskDetailListener {
		
		void onTaskSaved(XwTask entry, String errorMessage);
		
		void onTaskChanged(XwTask entry);
		
	}
	
}
