package app.tasks.list;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.modules.ModuleAdapter;

/**
 * J08 as a user runs it: tasks (module 15 from the home grid) with the server's task, marked done
 * in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    static final String SERVER_TASK = "Try the stand-in server";

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    /** The home grid's tasks module, opened through the main activity's router, with its list loaded. */
    static TaskListFragment openTasks(StandInRun run) {
        Activity main = run.signedIn();
        StandInRun.waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycler_view);
            return grid != null && grid.getAdapter() instanceof ModuleAdapter && grid.getAdapter().getItemCount() > 0;
        }, "the home grid");
        ModuleAdapter modules = (ModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        XwModule tasks = null;
        for (XwModule m : modules.modules) if (m.getId() == 15) tasks = m;
        ((MainActivityBase) main).openModule(tasks, null, null);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        StandInRun.waitFor(() -> find(fm, TaskListFragment.class) != null, "the task list");
        TaskListFragment list = find(fm, TaskListFragment.class);
        StandInRun.waitFor(() -> listRow(list, SERVER_TASK) != null, "the server's task in the list");
        return list;
    }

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
}
