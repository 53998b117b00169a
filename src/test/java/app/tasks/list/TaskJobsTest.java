/*
 * Drives the task module end to end under Robolectric. Each test starts a StandInRun, signs in and
 * opens the tasks module from the home grid. It then acts on the app's own views and checks the
 * result in the run's server store and in the list. Helpers find added fragments, list rows by
 * their title text and editor rows by the property type their view holder saved. Tests that change
 * the server's task do so before openTasks, so the list loads the changed data, and
 * try-with-resources closes each run when its test ends.
 */
package app.tasks.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.textfield.TextInputLayout;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.dialog.ConfirmDialog;
import app.dialog.DatePickerFragment;
import app.folders2.FolderListFragment;
import app.valrovik.TaskDetailFragment;
import app.modules.ModuleAdapter;
import app.recycler.StatefulViewHolder;
import app.valrovik.TaskDetailFragment2;
import de.almelor.project.android.xworks.components.tasks.cache.XwTaskProperty;

/**
 * J08 as a user runs it: tasks (module 15 from the home grid) with the server's task, marked done
 * in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    /**
     * Summary of a task the run's server store already holds for the signed-in user; openTasks
     * waits for its row, so every test starts with it on screen.
     */
    static final String SERVER_TASK = "Try the stand-in server";

    /**
     * Returns the first fragment of the given type that is still added to the manager, or null;
     * the isAdded check skips fragments on their way out, so a closed editor or detail is not
     * found again.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    /** The home grid's tasks module, opened through the main activity's router, with its list loaded. */
    static TaskListFragment openTasks(StandInRun run) {
        // The grid is filled after sign-in, so its adapter is read only once it is a ModuleAdapter
        // with at least one item.
        Activity main = run.signedIn();
        StandInRun.waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycler_view);
            return grid != null && grid.getAdapter() instanceof ModuleAdapter && grid.getAdapter().getItemCount() > 0;
        }, "the home grid");
        ModuleAdapter modules = (ModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        XwModule tasks = null;
        // There is no break, so if several modules carry id 15 the last one wins; if none does,
        // tasks stays null and goes to openModule as is.
        for (XwModule m : modules.modules) if (m.getId() == 15) tasks = m;
        ((MainActivityBase) main).openModule(tasks, null, null);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // The fragment is awaited before its row, because listRow reads the fragment's
        // recyclerView.
        StandInRun.waitFor(() -> find(fm, TaskListFragment.class) != null, "the task list");
        TaskListFragment list = find(fm, TaskListFragment.class);
        StandInRun.waitFor(() -> listRow(list, SERVER_TASK) != null, "the server's task in the list");
        return list;
    }

    /**
     * Returns the row whose lbl_title text equals the summary, or null. Only views currently laid
     * out as children are searched, so a row scrolled off screen reads as absent; contentEquals
     * compares the characters of any CharSequence, styled text included.
     */
    static View listRow(TaskListFragment list, String summary) {
        RecyclerView view = list.recyclerView;
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            TextView title = view.getChildAt(i).findViewById(R.id.lbl_title);
            if (title != null && summary.contentEquals(title.getText())) return view.getChildAt(i);
        }
        return null;
    }

    static Map<String, Object> serverTodo(StandInRun run, String summary) {
        for (Map<String, Object> t : run.server.store().byEmail(StandInRun.USER).todos)
            if (summary.equals(t.get("summary"))) return t;
        return null;
    }

    @Test
    public void taskMarkedDoneIsCompletedOnTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            TaskListFragment list = openTasks(run);
            listRow(list, SERVER_TASK).findViewById(R.id.btn_done).performClick();
            StandInRun.waitFor(() -> "COMPLETED".equals(serverTodo(run, SERVER_TASK).get("toDoState")), "the task to be completed on the server");
        }
    }

    /** The editor's row of the given property type. */
    static View row(RecyclerView list, int type) {
        // Rows are matched by the XwTaskProperty type in the view holder's saved state, not by
        // position, so their order does not matter; only laid-out children are searched, and a
        // missing type fails the test with the type in the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof StatefulViewHolder && ((StatefulViewHolder) h).savedState instanceof XwTaskProperty
                    && ((XwTaskProperty) ((StatefulViewHolder) h).savedState).getType() == type) return h.itemView;
        }
        throw new AssertionError("no editor row of type " + type);
    }

    @Test
    public void createdTaskWithDueDateIsListedAndHeldByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            TaskListFragment list = openTasks(run);
            // The create button opens TaskDetailFragment2 in the list's parent manager; its
            // adapter must hold more than one item before the rows can be filled.
            list.createButton.performClick();
            FragmentManager fm = list.getParentFragmentManager();
            StandInRun.waitFor(() -> find(fm, TaskDetailFragment2.class) != null
                    && find(fm, TaskDetailFragment2.class).adapter.getItemCount() > 1, "the task editor");
            TaskDetailFragment2 editor = find(fm, TaskDetailFragment2.class);
            ((TextInputLayout) row(editor.recyclerView, XwTaskProperty.TYPE_SUMMARY).findViewById(R.id.tfd_1)).getEditText().setText("Pay the rent");
            // Tapping the date row's title shows a DatePickerFragment in the editor's child
            // manager under the tag "due".
            row(editor.recyclerView, XwTaskProperty.TYPE_DATE).findViewById(R.id.lbl_title).performClick();
            StandInRun.waitFor(() -> editor.getChildFragmentManager().findFragmentByTag("due") != null, "the due date");
            DatePickerDialog date = (DatePickerDialog) ((DatePickerFragment) editor.getChildFragmentManager().findFragmentByTag("due")).getDialog();
            // The month argument is zero-based, so 0 here becomes "01" in the server's "due" value
            // that the prefix assertion below checks.
            date.updateDate(2030, 0, 15);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting the date opens a time picker, which is accepted with its preset time; the
            // asserted prefix holds only the date part, so that time does not matter.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, "the due time");
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Save is performed only once its menu item is visible.
            StandInRun.waitFor(() -> editor.toolbar.getMenu().findItem(R.id.menu_save).isVisible(), "the save item");
            editor.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            StandInRun.waitFor(() -> serverTodo(run, "Pay the rent") != null, "the server to hold the new task");
            assertTrue(String.valueOf(serverTodo(run, "Pay the rent").get("due")).startsWith("2030-01-15"));
            // Both rows must be present, so the new task is listed beside the server's task, not
            // in its place.
            StandInRun.waitFor(() -> listRow(list, "Pay the rent") != null && listRow(list, SERVER_TASK) != null, "the new task in the list");
            // a swiped task asks first: declined it comes back, confirmed it leaves the server and the list
            accounts.AccountsJobsTest.swipeToStart(list.recyclerView, listRow(list, "Pay the rent"));
            // The swipe alone deletes nothing: it shows a ConfirmDialog, kept in asked so the
            // second swipe's question can be told apart from it.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(), "the delete question");
            Dialog asked = ShadowDialog.getLatestDialog();
            asked.findViewById(R.id.btn_negative).performClick();
            StandInRun.waitFor(() -> {
                // Each poll advances the main looper by 100 ms, giving the row time to slide back
                // until its translationX is 0 again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return listRow(list, "Pay the rent") != null && listRow(list, "Pay the rent").getTranslationX() == 0;
            }, "the declined task back in the list");
            // Declining leaves the task in the server store.
            assertTrue(serverTodo(run, "Pay the rent") != null);
            accounts.AccountsJobsTest.swipeToStart(list.recyclerView, listRow(list, "Pay the rent"));
            // Requiring a dialog other than asked keeps the first, declined question from
            // satisfying this wait.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing(), "the question again");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> serverTodo(run, "Pay the rent") == null, "the server to drop the swiped task");
            // The server's own task must stay, so only the swiped row is gone.
            StandInRun.waitFor(() -> listRow(list, "Pay the rent") == null && listRow(list, SERVER_TASK) != null, "the swiped task gone from the list");
        }
    }

    @Test
    public void taskEditedThenDeletedOnTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Changed before openTasks, so the app reads a task with a zero duration and a rule
            // with a day of the month, and the save below must send both back unchanged.
            serverTodo(run, SERVER_TASK).put("duration", 0L);
            serverTodo(run, SERVER_TASK).put("recurrenceRules", List.of(Map.of("frequency", 6L, "interval", 1L, "byMonthDayList", List.of(15L))));
            TaskListFragment list = openTasks(run);
            // Tapping the row opens TaskDetailFragment; its edit item is used only once the
            // toolbar exists and the item is visible.
            listRow(list, SERVER_TASK).performClick();
            FragmentManager fm = list.getParentFragmentManager();
            StandInRun.waitFor(() -> find(fm, TaskDetailFragment.class) != null && find(fm, TaskDetailFragment.class).getToolbarView() != null
                    && find(fm, TaskDetailFragment.class).getToolbarView().getMenu().findItem(R.id.menu_edit).isVisible(), "the task's detail");
            TaskDetailFragment detail = find(fm, TaskDetailFragment.class);
            detail.getToolbarView().getMenu().performIdentifierAction(R.id.menu_edit, 0);
            // The editor is ready once its task is set and more than one row is laid out.
            StandInRun.waitFor(() -> find(fm, TaskDetailFragment2.class) != null && find(fm, TaskDetailFragment2.class).task != null
                    && find(fm, TaskDetailFragment2.class).recyclerView.getChildCount() > 1, "the task editor");
            TaskDetailFragment2 editor = find(fm, TaskDetailFragment2.class);
            ((TextInputLayout) row(editor.recyclerView, XwTaskProperty.TYPE_SUMMARY).findViewById(R.id.tfd_1)).getEditText().setText("Tried the server");
            StandInRun.waitFor(() -> editor.toolbar.getMenu().findItem(R.id.menu_save).isVisible(), "the save item");
            editor.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            // The edited task is found under its new summary; String.valueOf on the rule list uses
            // the maps' toString, so the check below looks for the text byMonthDayList=[15].
            StandInRun.waitFor(() -> serverTodo(run, "Tried the server") != null, "the server to hold the edited task");
            // the open task, loaded from the cache, is sent back with its duration (not completed minus start)
            assertEquals(0L, serverTodo(run, "Tried the server").get("duration"));
            // and its monthly rule with its day of the month
            assertTrue(String.valueOf(serverTodo(run, "Tried the server").get("recurrenceRules")).contains("byMonthDayList=[15]"));
            // Saving closes the editor and returns to the detail, whose delete item is then used.
            StandInRun.waitFor(() -> !editor.isAdded() && detail.getToolbarView().getMenu().findItem(R.id.menu_delete).isVisible(), "back on the detail");
            detail.getToolbarView().getMenu().performIdentifierAction(R.id.menu_delete, 0);
            // Any showing dialog is taken as the delete confirmation.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the delete confirmation");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> run.server.store().byEmail(StandInRun.USER).todos.isEmpty(), "the server to drop the task");
            // With no tasks left, the list shows its placeholder and neither summary has a row.
            StandInRun.waitFor(() -> !detail.isAdded() && list.placeholderView.getVisibility() == View.VISIBLE
                    && listRow(list, "Tried the server") == null && listRow(list, SERVER_TASK) == null, "the task gone from all tasks");
            // The list is still on all tasks, the same folderId the switching test checks after
            // choosing lblTasksViewAll.
            assertEquals(Long.MAX_VALUE - 10, list.folderId);
        }
    }

    /**
     * Returns the drawer row whose label equals the title resource, resolved through the list
     * fragment, or null while the drawer or its recycler is missing; only laid-out rows are
     * searched.
     */
    static View drawerRow(TaskListFragment list, int title) {
        FolderListFragment drawer = ((MainActivityBase) list.requireActivity()).getNavigator().getFolderListFragment();
        RecyclerView rows = drawer == null ? null : drawer.folderRecycler;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.lbl_title);
            if (label != null && list.getString(title).contentEquals(label.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    @Test
    public void switchingTaskListsShowsEachListsTasks() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Set before openTasks so the listed row has a recurrence text: this rule's frequency
            // with interval 2 and one day of the week.
            serverTodo(run, SERVER_TASK).put("recurrenceRules", List.of(Map.of("frequency", 5L, "interval", 2L, "byDayList", List.of(Map.of("dayOfWeek", 1L)))));
            // The assertion after the list loads formats lblCalendarRecurrenceWeeklyNthByDayF with
            // 2 and an empty day part, so only the interval text must match, however the day name
            // reads.
            TaskListFragment list = openTasks(run);
            // a row tells its rule, every second week on the chosen day
            assertTrue(StandInRun.textOf(listRow(list, SERVER_TASK)).contains(String.format(list.getString(R.string.lblCalendarRecurrenceWeeklyNthByDayF), 2, "")));
            // Choosing the priority view must set folderId to Long.MAX_VALUE - 11, and the wait
            // expects that list empty, with the placeholder shown and no row for the server task.
            StandInRun.waitFor(() -> drawerRow(list, R.string.lblTasksViewPriority) != null, "the task lists in the drawer");
            drawerRow(list, R.string.lblTasksViewPriority).performClick();
            StandInRun.waitFor(() -> list.folderId == Long.MAX_VALUE - 11 && list.placeholderView.getVisibility() == View.VISIBLE
                    && listRow(list, SERVER_TASK) == null, "the empty high-priority list");
            // Going back to the all-tasks entry brings the row back and sets folderId to
            // Long.MAX_VALUE - 10.
            drawerRow(list, R.string.lblTasksViewAll).performClick();
            StandInRun.waitFor(() -> listRow(list, SERVER_TASK) != null, "the task in all tasks");
            assertEquals(Long.MAX_VALUE - 10, list.folderId);
        }
    }
}
