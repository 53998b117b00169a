package app.tasks.list;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.recycler.DragReorderCallback;
import app.recycler.SwipeDeleteCallback;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.core.Paginator;
import app.dialog.ConfirmDialog;
import app.actions.FileAction;
import app.folders2.FolderListFragment;
import app.module.listener.ModuleCallbacks;
import app.sync.MessageListCallbacks;
import app.sync.TaskController;
import app.valrovik.TaskDetailFragment;
import app.valrovik.TaskDetailFragment2;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Task list screen: loads tasks of the selected folder through a lazily created TaskController,
 * handles selection mode, swipe delete, drag reorder and paging, and on tablets drives the detail
 * pane beside the list.
 */
public class TaskListFragment extends BaseDialogFragment implements ModuleCallbacks, SwipeRefreshLayout.OnRefreshListener, TaskListAdapter.TaskListListener, XwPageRecyclerView.PaginationDelegate, TaskDetailFragment2.TaskDetailListener {

  /**
   * Bundle key under which newInstance stores the module launch arguments that onCreate reads
   * back.
   */
  public final static String LAUNCH_ARGS_KEY = TaskListFragment.class.getSimpleName() + ".launching_args";

  public Toolbar toolbar;
  public XwPageRecyclerView recyclerView;
  public TaskListAdapter adapter;
  public SwipeRefreshLayout refreshLayout;
  public View placeholderView;
  public ExtendedFloatingActionButton createButton;
  public Paginator pagination = new Paginator();
  public String query;
  public ActionMode actionMode;
  public ItemTouchHelper dragHelper;

  public long folderId;
  public long pendingTaskId;
  public boolean skipUndo;

  public long initialFolderId;
  public boolean selectionCleared;
  public boolean loading;
  public boolean openCreate;

  public TaskController taskLoader;

  public final Toolbar.OnMenuItemClickListener menuListener = this::onMenuItemClicked;
  /**
   * Loader callbacks; each one returns early when the fragment is no longer added, because results
   * can arrive after it has been detached.
   */
  public final MessageListCallbacks taskListener = new MessageListCallbacks() {

    @Override
    public void onListLoaded(List messageList, boolean more, String token) {
      if (!isAdded())
        return;
      MainActivityBase activity = (MainActivityBase) context;
      FolderListFragment folderFragment = activity.getNavigator().getFolderListFragment();
      if (folderFragment != null)
        folderFragment.setFolders(messageList, more);
    }

    @Override
    public void onItemRemoved(String string) {
      if (!isAdded())
        return;
      dismissMessage();
      // A removal reloads the current folder with the current page and query, with no task passed
      // and "more" set to false.
      getTaskLoader().updateRecurrence(false, folderId, pagination, null, query);
    }

    @Override
    public void onError(String string) {
      if (!isAdded())
        return;
      MainActivityBase activity = (MainActivityBase) context;
      FolderListFragment folderFragment = activity.getNavigator().getFolderListFragment();
      if (folderFragment != null)
        folderFragment.refreshState(false, string == null);
    }

    @Override
    public void onListRefreshed(List list, boolean more, String string) {
      if (!isAdded())
        return;
      showTasks(list, more);
    }

    @Override
    public void onTaskUpdated(XwTask task, String string) {
      // update recurrence for recurring tasks only
      if (!isAdded() || !task.hasRecurrenceRules())
        return;
      // Only instances pass themselves on; for a recurring task that is not an instance, null is
      // passed instead of the task.
      getTaskLoader().updateRecurrence(true, folderId, pagination, !task.isInstance() ? null : task, query);
    }

    @Override
    public void onStatusChanged(boolean status, String messageId) {
    }

    @Override
    public void onSelectionChanged(TaskController.TaskSummary summary, boolean checked) {
    }

  };

  /**
   * Created on first use so that the listener is attached exactly once; every caller goes through
   * here, so there is never a loader without taskListener.
   */
  private TaskController getTaskLoader() {
    if (taskLoader != null)
      return taskLoader;
    taskLoader = new TaskController(context);
    taskLoader.setListener(taskListener);
    return taskLoader;
  }

  /**
   * An empty selection ends action mode; any other count updates its title. Does nothing before
   * the adapter exists in onViewCreated.
   */
  private void updateActionMode() {
    if (adapter == null)
      return;
    int selection = adapter.getSelectedCount();
    if (selection == 0)
      clearSelection();
    else
      showSelectionCount(selection);
  }

  private boolean onMenuItemClicked(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_modules:
        if (context instanceof MainActivityBase)
          ((MainActivityBase) context).toggleRightDrawer(false);
        return true;
    }
    return false;
  }

  /**
   * Reloads when the folder id changes or a reload is forced (isDifferent), and also when the
   * folder is visible or a task id is pending. All paths require the fragment to be added.
   */
  private void selectFolder(long newFolder, boolean isVisible, boolean isDifferent) {
    // only react if folder has changed or a reload is requested
    if ((isAdded() && (newFolder != folderId || isDifferent)) ||
        (isAdded() && (isVisible || pendingTaskId != 0))) {
      // create a task for the pending id in the new folder
      if (pendingTaskId > 0) {
        XwTask task = new XwTask();
        task.setParent(pendingTaskId);
        task.setCalendarId(newFolder);
        // The pending id is consumed here, so it applies to at most one folder switch.
        pendingTaskId = 0;
      }
      // remove placeholder view
      placeholderView.setVisibility(View.GONE);
      // reset folder
      folderId = newFolder;
      // clear current list
      adapter.clearItems();
      adapter.notifyDataSetChanged();
      // update adapter
      adapter.setFolderId(newFolder);
      // trigger update of list
      onRefresh();
    }
  }

  /**
   * Builds the fragment with its tablet flag, permissions and launch args; onCreate later takes
   * folderId and the create shortcut from the launch args.
   */
  public static TaskListFragment newInstance(boolean isTablet, XwModuleArgs launchArgs, XwModule.Permissions permissions) {
    TaskListFragment fragment = new TaskListFragment();
    // create arguments
    Bundle args = new Bundle();
    // add arguments needed
    args.putBoolean(ARG_IS_TABLET, isTablet);
    args.putParcelable(ARG_PERMISSIONS, permissions);
    args.putParcelable(LAUNCH_ARGS_KEY, launchArgs);
    // attach arguments to fragment
    fragment.setArguments(args);
    // return new instance
    return fragment;
  }

  /**
   * Tablet only: hands the detail pane this listener and an empty selection, used when the list
   * has no header task to show.
   */
  private void attachToDetailPane() {
    // workflow at tablet mode
    if (!isTablet)
      return;
    // get detail fragment
    TaskDetailFragment detailFragment = (TaskDetailFragment) getParentFragmentManager().findFragmentByTag(TaskDetailFragment.class.getName());
    if (detailFragment == null)
      return;
    // register current list fragment
    detailFragment.setTaskListener(this);
    // notify detail fragment that nothing has been selected yet...
    detailFragment.selectTask(null, false);
  }

  /**
   * Type 2 marks header rows; only non-header rows start a manual drag through dragHelper, which
   * is attached to the recycler view.
   */
  @Override
  public void onItemTouched(RecyclerView.ViewHolder holder, View anchor, XwTask item, int position) {
    // header items are not draggable
    if (item.getType() == 2)
      return;
    // initialize drag of item
    dragHelper.startDrag(holder);
  }

  @Override
  public void onDataLoaded(FileAction fileAction) {

  }

  @Override
  public void onUserSelected(XwUser user, boolean isAccountChanged) {
    super.onUserSelected(user, isAccountChanged);
    // update folder detail
    MainActivityBase activity = (MainActivityBase) context;
    FolderListFragment folderFragment = activity.getNavigator().getFolderListFragment();
    if (folderFragment != null)
      folderFragment.setModuleId(15L);
  }

  @Override
  public void onItemClicked(View anchor, XwTask task, int position) {
    // header items toggle the selection mode
    if (task.getType() == 2) {
      adapter.toggleSelectionMode();
    } else {
      try {
        // open detail view
        openTask(task, position, anchor, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Replaces the container with a folder list built for the current folder, then sets folderId to
   * 0. While it is 0, refresh and paging load nothing until a folder is selected again.
   */
  @Override
  public void onFragmentShown(FragmentManager fm, int container) {
    // instanciate folder list
    FolderListFragment listFragment = app.list.TaskListFragment.createTaskListFragment(isTablet, String.valueOf(folderId));
    // set as listener for selections
    listFragment.setListener(this);
    // create new transaction
    FragmentTransaction transaction = fm.beginTransaction();
    // add folder list fragment as child
    transaction.replace(container, listFragment, listFragment.getClass().getName());
    transaction.setReorderingAllowed(true);
    transaction.commit();
    // discard folder id
    folderId = 0;
  }

  @Override
  public long getDefaultUserId() {
    return 15L;
  }

  @Override
  public boolean allowsBackNavigation() {
    return true;
  }

  @Override
  public boolean allowsSwipeDismiss() {
    return !isTablet;
  }

  /**
   * A create launch opens in the folder from the launch args, and every later create opens in the
   * current folder. -999L is passed unchanged to newInstanceWithTime. openCreate is reset after
   * the commit, so the shortcut fires only once.
   */
  public void openCreateTask(XwCalendarModel.Day preset, int hour, int minute) {
    // instantiate detail fragment
    TaskDetailFragment2 fragment = TaskDetailFragment2.newInstanceWithTime(isTablet, openCreate ? initialFolderId : folderId, -999L, preset, hour, minute);
    // set task listener
    fragment.setListener(this);
    final String fragmentTag = fragment.getClass().getName();
    // create new transaction
    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
    // apply transition
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // change detail Fragment
    transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
    transaction.addToBackStack(fragmentTag);
    // order fragment transitions for animations
    transaction.setReorderingAllowed(true);
    // commit changes
    transaction.commit();
    openCreate = false;
  }

  /**
   * Show confirmation for delete operation.
   *
   * @param undo  The undo state passed on to the deletion
   * @param tasks The item to be deleted from the list
   */
  public final void confirmDelete(final boolean undo, final List tasks) {
    String title = context.getResources().getString(R.string.actionDelete);
    String message = context.getResources().getString(R.string.hintDeleteItem);
    String confirm = context.getResources().getString(R.string.actionDelete);
    String decline = context.getResources().getString(R.string.actionCancel);
    ConfirmDialog confirmDialog = new ConfirmDialog(context, title, message, confirm, decline);
    confirmDialog.setListener(confirmed -> onDeleteConfirmed(tasks, undo, confirmed));
    confirmDialog.attachTo(confirmDialog, this);
    confirmDialog.setOwnerActivity(getActivity());
    confirmDialog.show();
  }

  /**
   * A page is stored even when no folder is selected, so a later refresh starts from it.
   */
  @Override
  public void requestPage(Paginator page) {
    // update page property
    pagination = page;
    // trigger request for more items if folder is defined only
    if (folderId != 0) {
      getTaskLoader().updateRecurrence(true, folderId, page, null, query);
      setLoading(true);
    }
  }

  public final void deleteTasks(boolean undo, final XwTask... tasks) {
    confirmDelete(undo, Arrays.asList(tasks));
  }

  /**
   * Local rows are deleted first. Without a network the method stops there, and the loader is not
   * called. Only the first task in the list goes to rescheduleTask. An empty list would throw at
   * get(0).
   */
  public final void persistTasks(List tasks, boolean undoable, boolean shouldShowDismiss) {
    (new TaskTable()).deleteTasks(context, SessionManager.getWritableDatabase(), tasks);
    // sanity check
    if (!ImageUtils.isNetworkAvailable(context))
      return;
    // remember undo state
    skipUndo = undoable;
    // show deletion info
    if (shouldShowDismiss)
      showMessage(context.getResources().getString(R.string.actionDelete));
    // forward the first task to the loader
    getTaskLoader().rescheduleTask((XwTask) tasks.get(0));
  }

  @Override
  public void onModuleRenamed(long id, String newTitle) {
    if (!isAdded())
      return;
    // persist change
    getTaskLoader().createCalendarEntry(id, newTitle);
  }

  public void showSelectionCount(int select) {
    if (actionMode == null)
      actionMode = toolbar.startActionMode(new ActionModeCallback(), 0);
    actionMode.setTitle(String.valueOf(select));
  }

  public void clearSelection() {
    // update action mode state,
    // but make sure that we are not performing removal of action-mode
    endActionMode(false);
  }

  /**
   * doneWithSelection=true keeps the adapter's selection: onDestroyActionMode checks the flag and
   * resets it instead of clearing. actionMode is also nulled here, besides the callback, so a new
   * mode can start at once.
   */
  public void endActionMode(boolean doneWithSelection) {
    if (actionMode == null)
      return;
    // flag that we would like to clear selection
    selectionCleared = doneWithSelection;
    // finish mode
    actionMode.finish();
    // remove action mode
    actionMode = null;
  }

  @Override
  public Toolbar getToolbarView() {
    return toolbar;
  }

  public final void onDeleteConfirmed(List tasks, boolean undoable, boolean confirmed) {
    // perform deletion and trigger action if confirmed
    if (confirmed) {
      // delete item from data set
      persistTasks(tasks, undoable, true);
    } else {
      // reload original list items
      loadTasks(false, null);
    }
  }

  /**
   * When tasks is null, an empty list is set instead. The placeholder shows only for an empty
   * result while not loading; setLoading(false) runs first, so a delivered empty list always shows
   * it.
   */
  public void showTasks(List tasks, boolean more) {
    // reset loading state...
    setLoading(false);
    // reset refresh state
    refreshLayout.setRefreshing(false);
    // update list items
    adapter.updateItems(tasks != null ? tasks : new ArrayList<>(), recyclerView);
    boolean isPlaceholderVisible = tasks == null || tasks.isEmpty();
    // show placeholder for an empty list when not loading
    placeholderView.setVisibility(isPlaceholderVisible && !loading ? View.VISIBLE : View.GONE);
    // update action-mode if is active
    if (actionMode != null)
      updateActionMode();
    // select a task in the detail pane if no position is defined yet
    if (isTablet && adapter.getSelectedPosition() < 0) {
      XwTask listItem = adapter.getHeaderTask();
      if (listItem != null)
        openTask(listItem, tasks.indexOf(listItem), null, true);
      else
        attachToDetailPane();
    }
  }

  public void loadTasks(boolean more, XwTask task) {
    // clear items
    adapter.clearItems();
    adapter.notifyDataSetChanged();
    // trigger loading of tasks
    getTaskLoader().updateRecurrence(more, folderId, pagination, task, query);
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      XwModuleArgs launchArgs = bundle.getParcelable(LAUNCH_ARGS_KEY);
      if (launchArgs != null) {
        folderId = launchArgs.getFolderIdValue();
        initialFolderId = folderId;
        String action = launchArgs.getModuleId();
        // Comparison ignores case; any module id other than "create" leaves the list opening
        // normally.
        openCreate = action != null && action.equalsIgnoreCase("create");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // create view based on theme
    View contentView = inflater.inflate(R.layout.fragment_task_list, null);
    // get references
    toolbar = contentView.findViewById(R.id.toolbar);
    recyclerView = contentView.findViewById(R.id.recycler_view);
    refreshLayout = contentView.findViewById(R.id.refresh_layout);
    placeholderView = contentView.findViewById(R.id.view_placeholder);
    createButton = contentView.findViewById(R.id.btn_create);
    // done
    return contentView;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // make sure that depending menu options are visible
    menu.setGroupVisible(R.id.menu_tasks, true);
    // hide module menu if tablet
    MenuItem moduleMenu = menu.findItem(R.id.menu_modules);
    if (isTablet && moduleMenu != null)
      moduleMenu.setVisible(false);
  }

  /**
   * The reload size covers every row already shown, so endless scrolling does not shrink after a
   * refresh. For example, 75 loaded rows with a default page size of 50 reload as Paginator(0,
   * 75).
   */
  @Override
  public void onRefresh() {
    // update action-mode if is active
    updateActionMode();
    // sanity check
    if (adapter == null) return;
    // calculate last page index
    int items = adapter.getItemCount();
    pagination = new Paginator(0, Math.max(items, Paginator.DEFAULT_PAGE_SIZE));
    // trigger loading of tasks if folder is defined only
    if (folderId != 0) {
      // remember the time of this refresh
      getTaskLoader().setTimestamp(System.currentTimeMillis());
      // load the tasks of the folder
      getTaskLoader().updateRecurrence(true, folderId, pagination, null, query);
      // set loading to true
      setLoading(true);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    super.onViewCreated(view, state);
    // initialize toolbar icons
    toolbar.inflateMenu(R.menu.options_menu_tasks);
    toolbar.setOnMenuItemClickListener(menuListener);
    // use corporate identity if requested
    if (shouldTintToolbar())
      toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorTasks, context.getTheme()));
    // update menu's visibility
    onPrepareOptionsMenu(toolbar.getMenu());
    // create adapter for recycler view
    adapter = new TaskListAdapter(context, this);
    // The item view cache size of 32 and the fixed-size flag are set before the adapter is
    // attached.
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    // add task specific decoration if feature is enabled
    if (SessionManager.isBrand("topfarmplan"))
      recyclerView.addItemDecoration(new TaskListDivider(context));
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemViewCacheSize(32);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
    // add data callback and attach to recycler view if folder has delete permissions
    ItemTouchHelper.Callback swipeCallback = new SwipeDeleteCallback(context, recyclerView) {
      // only task rows swipe, as only they drag; a swiped task is a deletion request (position -1)
      @Override
      public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return adapter.isDraggable(viewHolder.getAbsoluteAdapterPosition()) ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        onItemBound((XwTask) adapter.getItem(viewHolder.getAbsoluteAdapterPosition()), -1, adapter.getItemCount());
      }
    };
    ItemTouchHelper swipeHelper = new ItemTouchHelper(swipeCallback);
    if (getPermissions().canDelete()) {
      swipeHelper.attachToRecyclerView(recyclerView);
    }
    // add touch helper to adapter
    ItemTouchHelper.Callback dragCallback = new DragReorderCallback(context, recyclerView);
    dragHelper = new ItemTouchHelper(dragCallback);
    dragHelper.attachToRecyclerView(recyclerView);
    // setup callback for swipe-refresh
    refreshLayout.setOnRefreshListener(this);
    // add pagination delegate to support endless scrolling (paging)
    recyclerView.setPaginationDelegate(this);
    // add listener for scrolling events
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Scrolling down shrinks and scrolling up extends, each guarded by isExtended(), so each fires
        // once per direction change; a zero dy changes nothing.
        if (dy > 0 && createButton.isExtended()) {
          createButton.shrink();
        } else if (dy < 0 && !createButton.isExtended()) {
          createButton.extend();
        }
      }
    });
    // show create button in default state
    createButton.extend();
    // add on-click listener for creating tasks
    createButton.setOnClickListener(v -> {
      openCreateTask(null, -1, -1);
    });
    // instantly show task detail page
    if (openCreate)
      openCreateTask(null, -1, -1);
  }

  /**
   * The flag is saved through the loader, then written to the database only when a user is signed
   * in (id > 0), and finally the list is reloaded.
   */
  @Override
  public void onFlagClicked(View anchor, XwTask task, int position, boolean isFlagged) {
    // update flagged state of task
    task.setPriority(isFlagged ? 1 : 0);
    // perform instant update of the current task's data
    getTaskLoader().saveTaskChanges(task);
    // perform database update
    long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
    if (userId > 0) {
      TaskTable table = new TaskTable();
      table.updateState(context, SessionManager.getWritableDatabase(), userId, task);
    }
    // refresh detail state if in tablet layout
    if (isTablet)
      openTask(task, position, null, false);
    // invoke reload of list
    getTaskLoader().updateRecurrence(false, folderId, pagination, null, query);
  }

  @Override
  public void onSelectionToggled(View anchor, XwTask task, int position, boolean isSelected) {
    updateActionMode();
  }

  public void scrollToPosition(int position) {
    adapter.setSelectedPosition(position);
  }

  @Override
  public void onTaskSaved(XwTask task, String bitmap) {
    loadTasks(true, task.getParent() != null ? null : task);
  }

  @Override
  public void refreshToolbar() {
    super.refreshToolbar();
    onRefresh();
  }

  /**
   * A recurring task that is being completed is passed along so the loader can compute its next
   * occurrence; otherwise null is passed.
   */
  @Override
  public void onDoneClicked(View anchor, XwTask task, int position, boolean isCompleted) {
    // header items toggle the selection mode, others update their done state
    if (task.getType() == 2) {
      adapter.toggleSelectionMode();
    } else {
      String status = String.valueOf(isCompleted ? XwTask.TaskStatus.COMPLETED.getValue() : XwTask.TaskStatus.NEEDSACTION.getValue());
      // perform instant update of the current task's data
      getTaskLoader().updateTask(task, status);
      // update item's status value by copy
      task.setState(status);
      // perform database update
      long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
      if (userId > 0) {
        TaskTable table = new TaskTable();
        table.updateState(context, SessionManager.getWritableDatabase(), userId, task);
      }
      // refresh detail state if in tablet layout
      if (isTablet)
        openTask(task, position, null, false);
      // refresh recurrence to calculate next items
      getTaskLoader().updateRecurrence(false, folderId, pagination, task.hasRecurrenceRules() && isCompleted ? task : null, query);
    }
  }

  /**
   * On tablets the existing detail pane is reused, and nothing happens if it is missing. On phones
   * action mode ends with the selection kept, and a detail page is pushed onto the back stack; the
   * shared element is added only when an anchor view exists.
   */
  public void openTask(final XwTask item, int position, View anchor, boolean openDetails) {
    if (isTablet) {
      // get detail fragment
      TaskDetailFragment detailFragment = (TaskDetailFragment) getParentFragmentManager().findFragmentByTag(TaskDetailFragment.class.getName());
      if (detailFragment == null)
        return;
      // scroll to selected item
      scrollToPosition(position);
      // register current list fragment
      detailFragment.setTaskListener(this);
      // let detail fragment know which item has been selected for editing
      detailFragment.selectTask(item, openDetails);
    } else {
      // end action-mode without remove state of selection
      endActionMode(true);
      // create detail fragment
      Fragment fragment = TaskDetailFragment.newInstance(isTablet, item.getCalendarId(), item.getId(), item.getKey(), position, getPermissions());
      if (anchor != null) {
        fragment.setSharedElementEnterTransition(new TaskItemTransition(anchor));
        fragment.setSharedElementReturnTransition(new TitleSharedTransition(anchor));
      }
      final String fragmentTag = fragment.getClass().getName();
      // create new transaction
      FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
      // apply custom animations
      transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
      // associate animations
      if (anchor != null) {
        View doneButton = anchor.findViewById(R.id.btn_done);
        transaction.addSharedElement(doneButton, doneButton.getTransitionName());
      }
      // change detail Fragment
      transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
      transaction.addToBackStack(fragmentTag);
      // order fragment transitions for animations
      transaction.setReorderingAllowed(true);
      // commit changes
      transaction.commit();
    }
  }

  /**
   * Position -1 is the adapter's request to delete pendingTask, which first goes through the
   * confirmation dialog with undo set to false.
   */
  @Override
  public void onItemBound(XwTask pendingTask, int position, int count) {
    // update action-mode if is active
    if (actionMode != null)
      updateActionMode();
    // check if deletion is requested by adapter
    if (position == -1)
      deleteTasks(false, pendingTask);
  }

  @Override
  public void onFolderSelected(final IXwFolder folder, boolean isVisible, boolean isDifferent) {
    if (!isAdded())
      return;
    // update title of toolbar
    toolbar.setTitle(folder.getName());
    // select folder in local list for new content
    selectFolder(folder.getId(), isVisible, isDifferent);
  }

  @Override
  public void onUrlOpened(String query) {
    if (!isAdded())
      return;
    getTaskLoader().createCalendar(query);
  }

  /**
   * Subtasks (tasks with a parent) are ignored; only top-level changes reload the list.
   */
  @Override
  public void onTaskChanged(XwTask task) {
    if (task.getParent() != null)
      return;
    loadTasks(false, task);
  }

  @Override
  public void onCheckModeChanged(boolean completed) {
    // update the load arguments for the list
    getTaskLoader().setListKeyAndLoad(completed, null);
  }

  @Override
  public void onModuleSelected(long taskId) {
    if (!isAdded())
      return;
    // delete item from loader
    getTaskLoader().deleteTask(taskId);
  }

  /**
   * Task lists reach the folder list through the loader's onListLoaded, not through here.
   */
  @Override
  public void onModulesLoaded(List modules, boolean first, boolean canWait) {
  }

  /**
   * Losing read permission closes the screen, but the code below still runs. Menu, action mode and
   * create button all follow the permissions returned by getPermissions().
   */
  @Override
  public void onPermissionsChanged(XwModule.Permissions permissions) {
    // close fragment if we lost requires permission
    if (!permissions.canRead())
      requireActivity().onBackPressed();
    // update action mode
    updateActionMode();
    // also update menu states
    onPrepareOptionsMenu(toolbar.getMenu());
    // also update state of create button
    createButton.setVisibility(getPermissions().canCreate() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onAccountChanged(IXwAccount account, boolean isDifferent) {

  }

  /**
   * Action mode for multi-select. Its only menu entry toggles select-all; any other item ends the
   * mode.
   */
  public class ActionModeCallback implements android.view.ActionMode.Callback {

    /**
     * These ids only need to stay distinct within this action menu. MENU_ITEM_DELETE is never
     * added to it, so looking it up finds nothing.
     */
    private static final int MENU_ITEM_SELECT_ALL = 241;
    private static final int MENU_ITEM_DELETE = 244;

    public int selectedCount = 0;

    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, final MenuItem item) {
      // custom processing
      if (item.getItemId() == MENU_ITEM_SELECT_ALL) {
        // toggle state of selecting all items
        int selectedCount = adapter.toggleSelectAll();
        if (selectedCount == 0)
          TaskListFragment.this.clearSelection();
        else
          TaskListFragment.this.showSelectionCount(selectedCount);
        return true;
      }
      // default behaviour
      TaskListFragment.this.clearSelection();
      return true;
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
      // add single menu item for triggering the selection of all items currently on display
      menu.add(
              Menu.NONE,
              MENU_ITEM_SELECT_ALL,
              Menu.NONE,
              context.getResources().getString(R.string.actionSelectAll))
              .setIcon(R.drawable.va_ic_select_all_black_32dp)
              .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      return true;
    }

    @Override
    public void onDestroyActionMode(android.view.ActionMode mode) {
      // sanity check
      if (!selectionCleared)
        adapter.resetSelection();
      else
        selectionCleared = false;
      // clear action mode reference
      actionMode = null;
    }

    /**
     * Returning false when nothing is selected leaves the menu unchanged. The select-all title
     * changes to "unselect" once every row counts as selected.
     */
    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
      // make sure there are selected item in the list
      List selectedList = adapter.getSelectedItems();
      XwTask firstItem = selectedList.isEmpty() ? null : (XwTask) selectedList.get(0);
      // sanity check for items
      if (firstItem == null)
        return false;
      // get menu items
      Resources resources = context.getResources();
      menu.findItem(MENU_ITEM_DELETE);
      MenuItem menuSelectAll = menu.findItem(MENU_ITEM_SELECT_ALL);

      // change state of select all item, if all items have been selected or unselected
      if (menuSelectAll != null)
        menuSelectAll.setTitle(resources.getString(adapter.getSelectedCount() < adapter.getItemCount() ? R.string.actionSelectAll : R.string.actionUnselectAll));
      // make sure the menu items are active
      return true;
    }

  }

}
