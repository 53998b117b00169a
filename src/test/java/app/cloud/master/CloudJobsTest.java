package app.cloud.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.auth2.KeyChain;
import app.modules.BaseModuleAdapter;
import app.recycler.SelectableListAdapter;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;

/** J10 cloud files, run as a user runs them: module 6 from the home grid, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    @Test
    public void cloudRootAndFolderShowTheServersFoldersAndFiles() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openCloud(run);
            StandInRun.waitFor(() -> listed(list).contains("Documents") && listed(list).contains("Photos"), "the cloud root's folders");

            click(list, "Documents");
            StandInRun.waitFor(() -> listed(list).contains("readme.txt"), "the file in Documents");
        }
    }

    @Test
    public void createFolderIsListedByTheServerAndAnEmptyNameIsRefused() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openCloud(run);
            StandInRun.waitFor(() -> listed(list).contains("Documents"), "the cloud root's folders");
            Activity main = (Activity) list.getContext();
            main.findViewById(R.id.btn_add).performClick();
            StandInRun.waitFor(() -> main.findViewById(R.id.btn_cloud_add_folder) != null, "the add menu");
            main.findViewById(R.id.btn_cloud_add_folder).performClick();
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the create-folder dialog");
            Dialog dialog = ShadowDialog.getLatestDialog();
            View ok = dialog.findViewById(R.id.btn_positive);
            TextInputLayout name = dialog.findViewById(R.id.tfd_1);

            int before = cloudFolderNames(run).size();
            name.getEditText().setText("   ");
            assertFalse(ok.isEnabled());
            ok.performClick();
            StandInRun.waitFor(() -> true, "the refused name");
            assertTrue(dialog.isShowing());
            assertEquals(before, cloudFolderNames(run).size());

            name.getEditText().setText("Reports");
            ok.performClick();
            StandInRun.waitFor(() -> cloudFolderNames(run).contains("Reports"), "the server to hold the new folder");
            StandInRun.waitFor(() -> listed(list).contains("Reports"), "the new folder listed");
        }
    }

    /** Signs in, taps the cloud module on the home grid and returns the cloud screen's list. */
    static View openCloud(StandInRun run) {
        Activity main = run.signedIn();
        StandInRun.waitFor(() -> {
            RecyclerView modules = main.findViewById(R.id.recycler_view);
            return modules != null && modules.getAdapter() != null && modules.getAdapter().getItemCount() > 0;
        }, "the home screen's modules");
        BaseModuleAdapter grid = (BaseModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        XwModule cloud = null;
        for (int i = 0; i < grid.getItemCount(); i++) {
            if (grid.getModule(i) != null && grid.getModule(i).getId() == 6) {
                cloud = grid.getModule(i);
            }
        }
        ((MainActivityBase) main).openModule(cloud, null, null);
        StandInRun.waitFor(() -> main.findViewById(R.id.cloud_header) != null, "the cloud screen");
        View screen = ((MainActivityBase) main).getSupportFragmentManager().findFragmentByTag(CloudMasterFragment.class.getName()).requireView();
        return screen.findViewById(R.id.recycler_view);
    }

    static List<String> cloudFolderNames(StandInRun run) {
        List<String> names = new ArrayList<>();
        Store store = run.server.store();
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (StandInRun.USER.equals(a.email)) {
                    for (Map<String, Object> f : a.cloudFolders) {
                        names.add(String.valueOf(f.get("name")));
                    }
                }
            }
        }
        return names;
    }

    /** The names of the rows the cloud list holds (the list scrolls; a small window lays out only the first). */
    static List<String> listed(View list) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list).getAdapter();
        if (adapter instanceof SelectableListAdapter) {
            for (Object item : ((SelectableListAdapter) adapter).getItems()) {
                if (item instanceof XwCloudFile) {
                    out.add(((XwCloudFile) item).getName());
                }
            }
        }
        return out;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static void click(View list, String text) {
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (texts(recycler.getChildAt(i)).contains(text)) {
                recycler.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }
}
