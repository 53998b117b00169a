/*
 * Shows a single task's properties in a list and lets the user edit, delete, complete or
 * prioritise it. onCreate reads the ids from the arguments or from a search item, and
 * onViewCreated sets up the toolbar and adapter. onRefresh then asks the task controller to load;
 * its onListRefreshed callback hands the first result to applyTask, which rebinds the adapter,
 * shows or hides the placeholder and refreshes the menu. Row toggles write the change through the
 * controller and the local task table, then, on tablets, reload the task list attached with
 * setTaskListener. The taskId, calendarId and taskInstanceId fields hold the current task's
 * identity and are updated by selectTask, onTaskSaved and applyTask.
 */
package app.valrovik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.dialog.ConfirmDialog;
import app.sync.BaseTaskListener;
import app.sync.MessageListCallbacks;
import app.sync.TaskController;
import app.tasks.list.TaskListFragment;
import app.ui2.BaseDialogFragment;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailFragment extends BaseDialogFragment implements TaskDetailAdapter.TaskDetailListener, TaskDetailFragment2.TaskDetailListener {
    /**
     * Argument keys are prefixed with the class's simple name; the search keys read in onCreate
     * are not.
     */
    private static final String ARG_TASK_ID             = TaskDetailFragment.class.getSimpleName() + ".task_id";
    private static final String ARG_TASK_INSTANCE_ID    = TaskDetailFragment.class.getSimpleName() + ".task_instance_id";
    private static final String ARG_CALENDAR_ID         = TaskDetailFragment.class.getSimpleName() + ".calendar_id";
    private static final String ARG_POSITION            = TaskDetailFragment.class.getSimpleName() + ".position";

    private final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemSelected;

    /**
     * Receives the controller's results; it is registered only in getTaskLoader, so no callback
     * can arrive before the controller is first requested.
     */
    private final MessageListCallbacks loadCallback =  new BaseTaskListener() {
        @Override
        public void onItemRemoved(String reason) {
            // Results can arrive after the fragment is detached, when requireActivity would throw.
            if (!isAdded()) {
                return;
            }
            dismissMessage();
            // With a reason, the message is shown, the screen stays open and the local row is
            // kept.
            if (reason != null) {
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show();

            } else if (isTablet) {
                // A removed task is also deleted from the local table; on tablets the list is
                // reloaded, on phones the screen is closed and the list shown again reloads.
                new TaskTable().deleteById(context, SessionManager.getWritableDatabase(), taskInstanceId);
                notifyTaskChanged(false, null);

            } else {
                new TaskTable().deleteById(context, SessionManager.getWritableDatabase(), taskInstanceId);
                requireActivity().onBackPressed();
            }
        }

        @Override
        public void onTaskUpdated(XwTask task, String reason) {
            // Only recurring tasks on tablets make the list reload, with force set and the updated
            // task passed along.
            if (isAdded() && task.hasRecurrenceRules() && isTablet) {
                notifyTaskChanged(true, task);
            }
        }

        @Override
        public void onListRefreshed(List<XwTask> data, boolean event, String reason) {
            // Only the first loaded task is shown; an empty result clears the view and shows the
            // placeholder.
            XwTask task = data.isEmpty() ? null : data.get(0);
            applyTask(task);
        }
    };
    private TaskController             taskLoader;
    private TaskDetailAdapter          adapter;
    private View                       placeholderView;
    private Toolbar                    toolbar;
    private XwRecyclerView             recyclerView;
    private TaskListFragment           taskList;
    private XwTask                     task;
    private boolean                    loading;
    private boolean                    fromSearch;
    private ArrayList<XwCalendarEvent> searchResults;
    private int                        searchIndex;
    private XwCalendarEvent            searchItem;
    /**
     * A calendarId of zero or less keeps the editor from opening, and a taskId of zero or less
     * hides edit and delete.
     */
    private long                       calendarId   = -1;
    private long                       taskId       = -1;
    private String                     taskInstanceId;
    private int                        position;

    private boolean onMenuItemSelected(MenuItem item) {
        // When no task is loaded a blank one is used; either way its id is set to taskId, so a
        // delete targets the id this screen currently holds.
        XwTask contact = task != null ? task : new XwTask();
        contact.setId(taskId);

        if (item.getItemId() == R.id.menu_modules_detail) {
            // The modules action toggles the drawer only when the host is a MainActivityBase, but
            // it is consumed either way.
            if (context instanceof MainActivityBase) {
                ((MainActivityBase) context).toggleRightDrawer(false);
            }
            return true;

        } else if (item.getItemId() == R.id.menu_edit) {
            openEditor(calendarId, taskId);
            return true;

        } else if (item.getItemId() == R.id.menu_delete) {
            String title = context.getResources().getString(R.string.actionDelete);
            String message = context.getResources().getString(R.string.hintDeleteItem);
            String okLabel = context.getResources().getString(R.string.actionDelete);
            String cancelLabel = context.getResources().getString(R.string.actionCancel);

            ConfirmDialog dlg = new ConfirmDialog(context, title, message, okLabel, cancelLabel);
            // The dialog reports whether the user confirmed; deleteTask does nothing on cancel.
            dlg.setListener(on -> deleteTask(contact, on));
            dlg.attachTo(dlg, this);
            dlg.setOwnerActivity(requireActivity());
            dlg.show();
            return true;
        }
        return false;
    }

    public static TaskDetailFragment newInstance(boolean isTablet, long calendarId, long taskId, String taskInstanceId, int position, XwModule.Permissions permissions) {
        TaskDetailFragment fragment = new TaskDetailFragment();

        // All inputs travel in the arguments bundle, so they survive recreation and are read back
        // in onCreate.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_TABLET, isTablet);
        bundle.putParcelable(ARG_PERMISSIONS, permissions);
        bundle.putLong(ARG_CALENDAR_ID, calendarId);
        bundle.putLong(ARG_TASK_ID, taskId);
        bundle.putString(ARG_TASK_INSTANCE_ID, taskInstanceId);
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static TaskDetailFragment newModuleInstance(boolean isTablet, XwModule.Permissions permissions) {
        // Zero ids mean nothing loads and the editor stays closed until selectTask supplies a
        // task.
        return newInstance(isTablet, 0, 0, null, 0, permissions);
    }

    private void onNavigateUpClicked(View anchor) {
        requireActivity().onBackPressed();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // On tablets, unless the screen was opened from search, no back arrow is set and false is
        // returned.
        if (isTablet && !fromSearch) {
            return false;
        }
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked);
        return true;
    }

    @Override
    public long getDefaultUserId() {
        return 15L;
    }

    public void openEditor(long calendarId, long taskId) {
        if (calendarId <= 0) {
            return;
        }

        // The editor is added over the master container and pushed on the back stack, so back
        // returns here; its saves come back through onTaskSaved.
        TaskDetailFragment2 fragment = TaskDetailFragment2.newInstance(isTablet, calendarId, taskId, null);
        fragment.setListener(this);
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
        transaction.addToBackStack(tag);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    public final TaskController getTaskLoader() {
        // Created lazily and reused, so the callback is registered and the timestamp set only once
        // here; onRefresh sets a fresh timestamp on each load.
        if (taskLoader != null) {
            return taskLoader;
        }
        taskLoader = new TaskController(context);
        taskLoader.setListener(loadCallback);
        taskLoader.setTimestamp(System.currentTimeMillis());
        return taskLoader;
    }

    @Nullable
    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    public final void deleteTask(final XwTask contact, boolean confirmed) {
        // Only a confirmed delete shows the progress message and passes the task to
        // rescheduleTask; onItemRemoved is where that message is dismissed.
        if (confirmed) {
            showMessage(context.getResources().getString(R.string.actionDelete));
            getTaskLoader().rescheduleTask(contact);
        }
    }

    @Override
    public void onItemClick(View view, XwTaskProperty item, int position) {

    }

    @Override
    public void onItemStatusChanged(View view, XwTaskProperty item, int position, boolean checked) {
        // A checked status box means COMPLETED and an unchecked one NEEDSACTION, sent as the
        // enum's value in string form.
        String status = String.valueOf((checked ?
                XwTask.TaskStatus.COMPLETED :
                XwTask.TaskStatus.NEEDSACTION).getValue());
        // The change goes to the controller first and then onto the in-memory task, so the local
        // table write below and applyTask see the new state.
        getTaskLoader().updateTask(task, status);
        task.setState(status);

        // With no signed-in user the account id is 0 and the local table is not touched.
        long accountId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        if (accountId > 0) {
            new TaskTable().updateState(context, SessionManager.getWritableDatabase(), accountId, task);
        }
        if (isTablet) {
            // On tablets the task is passed to the list only when it was completed and recurs;
            // otherwise null is passed.
            notifyTaskChanged(false, task.hasRecurrenceRules() && checked ? task : null);
        }
        applyTask(task);
    }

    @Override
    public void onItemChecked(View view, XwTaskProperty item, int position, boolean checked) {
        // A checked trailing box sets priority 1 and an unchecked one 0; on tablets the list then
        // reloads without a task passed.
        task.setPriority(checked ? 1 : 0);
        getTaskLoader().saveTaskChanges(task);

        long accountId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        if (accountId > 0) {
            new TaskTable().updateState(context, SessionManager.getWritableDatabase(), accountId, task);
        }
        if (isTablet) {
            notifyTaskChanged(false, null);
        }
        applyTask(task);
    }

    @Override
    public boolean isReloadAllowed() {
        return isTabletMode();
    }

    /**
     * A null task clears the screen. Otherwise the identity is copied in; with onRefresh the load
     * goes through onRefresh, which does nothing before the view exists, and without it the
     * controller is asked directly with its first flag false.
     */
    public void selectTask(XwTask contact, boolean onRefresh) {
        if (contact == null) {
            applyTask(null);

        } else if (onRefresh) {
            this.taskId = contact.getId();
            this.calendarId = contact.getCalendarId();
            this.taskInstanceId = contact.getKey();
            onRefresh();
            
        } else {
            this.taskId = contact.getId();
            this.calendarId = contact.getCalendarId();
            this.taskInstanceId = contact.getKey();
            getTaskLoader().setCalendarAndTask(false, calendarId, taskId, taskInstanceId);
        }
    }

    public void setTaskListener(TaskListFragment taskList) {
        this.taskList = taskList;
    }

    /**
     * Does nothing unless a task list was attached with setTaskListener.
     */
    public void notifyTaskChanged(boolean force, XwTask contact) {
        if (taskList != null) {
            taskList.loadTasks(force, contact);
        }
    }

    public void applyTask(XwTask task) {
        this.task = task;
        setLoading(false);
        adapter.setTask(task);
        final boolean emptyTextVisibility = task == null;
        // loading was cleared just above, so the placeholder shows exactly when there is no task.
        placeholderView.setVisibility(!emptyTextVisibility || loading ? View.GONE : View.VISIBLE);
        // taskInstanceId follows the displayed task, and the menu is prepared again so edit and
        // delete reflect whether a task is loaded.
        taskInstanceId = task == null ? null : task.getKey();

        Menu menu = toolbar.getMenu();
        onPrepareOptionsMenu(menu);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onTaskLoaded() {

    }

    @Override
    public boolean onBackPressed() {
        // The attached list is refreshed before the base back handling runs.
        if (taskList != null) {
            taskList.onRefresh();
        }

        return super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            calendarId = bundle.getLong(ARG_CALENDAR_ID);
            taskId = bundle.getLong(ARG_TASK_ID);
            taskInstanceId = bundle.getString(ARG_TASK_INSTANCE_ID);
            position = bundle.getInt(ARG_POSITION);

            searchResults = bundle.getParcelableArrayList(".search_results");
            searchItem = bundle.getParcelable(".search_item");
            searchIndex = bundle.getInt(".search_item_index", 0);

            // The presence of search results marks a search launch; the search item, which must
            // then be present, overrides taskId and supplies its instance id as calendarId.
            fromSearch = searchResults != null;
            if (fromSearch) {
                taskId = searchItem.getId();
                calendarId = searchItem.getInstanceId();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_task_detail, root, false);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        placeholderView = view.findViewById(R.id.view_placeholder);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_tasks_detail, true);

        MenuItem action = menu.findItem(R.id.menu_modules_detail);
        if (action != null) {
            action.setVisible(isTablet);
        }

        // Edit and delete need a positive taskId, a loaded task and the matching permission; the
        // modules action above shows only on tablets.
        action = menu.findItem(R.id.menu_edit);
        if (action != null) {
            action.setVisible(taskId > 0 && task != null && getPermissions().canUpdate());
        }

        action = menu.findItem(R.id.menu_delete);
        if (action != null) {
            action.setVisible(taskId > 0 && task != null && getPermissions().canDelete());
        }
    }

    public void onRefresh() {
        // Before onViewCreated there is no adapter, so earlier refresh requests are dropped;
        // onViewCreated calls onRefresh itself.
        if (adapter == null) {
            return;
        }

        // A positive taskId starts a load with a new timestamp; otherwise loading is cleared and
        // the current view is left as it is.
        if (taskId > 0) {
            setLoading(true);
            getTaskLoader().setTimestamp(System.currentTimeMillis());
            getTaskLoader().setCalendarAndTask(true, calendarId, taskId, taskInstanceId);

        } else {
            setLoading(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is inflated and prepared before the adapter exists, but the adapter must exist
        // before onRefresh, since a load ends in applyTask.
        toolbar.inflateMenu(R.menu.options_menu_tasks);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);

        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorTasks, context.getTheme()));
        }
        onPrepareOptionsMenu(toolbar.getMenu());

        adapter = new TaskDetailAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter doubles as the spacing provider, so the dividers follow its getSpacing.
        recyclerView.addItemDecoration(new DividerDecoration(context, adapter));
        recyclerView.setAdapter(adapter);
        onRefresh();
    }

    @Override
    public void onTaskChanged(XwTask item) {

    }

    @Override
    public void onTaskSaved(XwTask item, String reason) {
        // After the editor saves, the screen adopts the saved task's identity and reloads it with
        // the first flag true.
        taskInstanceId = item.getKey();
        taskId = item.getId();
        calendarId = item.getCalendarId();
        getTaskLoader().setCalendarAndTask(true, calendarId, taskId, taskInstanceId);
        Toast.makeText(context, R.string.lblCalendarAppointmentDidSave, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        // Refreshing the toolbar also reloads the task.
        onRefresh();
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        // Only menu visibility depends on permissions, so only the menu is prepared again.
        onPrepareOptionsMenu(toolbar.getMenu());
    }
}
