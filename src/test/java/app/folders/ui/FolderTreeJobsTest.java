package app.folders.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.auth2.KeyChain;
import app.modules.BaseModuleAdapter;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

/** J06 folder trees, run as a user runs them: the left drawer of the mail module (id 1) from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class FolderTreeJobsTest {

    @Test
    public void mailDrawerListsTheServersMailFolders() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            StandInRun.waitFor(() -> {
                RecyclerView modules = main.findViewById(R.id.recycler_view);
                return modules != null && modules.getAdapter() != null && modules.getAdapter().getItemCount() > 0;
            }, "the home screen's modules");
            BaseModuleAdapter grid = (BaseModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
            XwModule mail = null;
            for (int i = 0; i < grid.getItemCount(); i++) {
                if (grid.getModule(i) != null && grid.getModule(i).getId() == 1) {
                    mail = grid.getModule(i);
                }
            }
            ((MainActivityBase) main).openModule(mail, null, null);

            List<String> names = new ArrayList<>();
            Store store = run.server.store();
            synchronized (store) {
                for (Store.Account a : store.accounts.values()) {
                    if (StandInRun.USER.equals(a.email)) {
                        for (Map<String, Object> f : a.mailFolders) {
                            names.add(String.valueOf(f.get("name")));
                        }
                    }
                }
            }
            StandInRun.waitFor(() -> {
                View drawer = main.findViewById(R.id.left_drawer_layout_container);
                return drawer != null && texts(drawer).containsAll(names);
            }, "the drawer to list the mail folders " + names);
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
