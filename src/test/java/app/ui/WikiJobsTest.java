/*
 * Two Robolectric tests each sign the demo user in through StandInRun, open module 102 through the
 * main activity, and poll until the WikiListFragment, looked up by its class-name tag, shows the
 * expected page titles. The second test then clicks the matching row and polls the same fragment's
 * WebView until the loaded HTML holds the page's text. The helper shows walks a view tree for a
 * visible TextView with exactly the given text.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import com.melrolix.directbox.StandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth2.MainActivityBase;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import app.auth2.KeyChain;
import app.database.XworksDatabase;
import app.auth2.SessionManager;

/** J15: the info module (102, as the dashboard's info card opens it) lists the server's info pages. */
@RunWith(RobolectricTestRunner.class)
public class WikiJobsTest {

    @Test
    public void infoModuleListsTheServersPages() throws Exception {
        // Closing the run idles the main looper for about a second and stops the server, so
        // nothing from this test runs into the next one.
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            XwModule info = new XwModule();
            info.setModuleId(102);
            main.openModule(info, null, null);
            // The list loads in the background, so the condition looks the fragment up again on
            // each pass; it is null until the transaction has run.
            StandInRun.waitFor(() -> {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(WikiListFragment.class.getName());
                View v = f == null ? null : f.getView();
                return shows(v, "Getting started") && shows(v, "Keeping data in sync");
            }, "the info pages");
        }
    }

    @Test
    public void tappingAPageOpensItsContent() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            XwModule info = new XwModule();
            info.setModuleId(102);
            main.openModule(info, null, null);
            // Waiting for the title to show means its row is laid out as a RecyclerView child
            // before the rows are scanned.
            StandInRun.waitFor(() -> StandInRun.fragment(main, WikiListFragment.class) != null
                    && shows(StandInRun.fragment(main, WikiListFragment.class).getView(), "Keeping data in sync"), "the info pages");
            WikiListFragment list = StandInRun.fragment(main, WikiListFragment.class);
            RecyclerView rows = list.recyclerView;
            // Only rows that are currently attached are checked; if the title's row were scrolled
            // off, nothing is clicked and the next wait times out.
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (shows(rows.getChildAt(i), "Keeping data in sync")) rows.getChildAt(i).performClick();
            }
            StandInRun.waitFor(() -> {
                // The page content is looked for inside the list fragment's own view.
                WebView page = list.getView() == null ? null : list.getView().findViewById(R.id.web_view);
                // The shadow keeps the last loadDataWithBaseURL call, so this checks the HTML
                // handed to the WebView, not anything it renders.
                return page != null && page.isShown() && shadowOf(page).getLastLoadDataWithBaseURL() != null
                        && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Every list refreshes");
            }, "the tapped page's content");
        }
    }

    /**
     * A null root fails both instanceof checks and gives false.
     */
    private static boolean shows(View root, String text) {
        // isShown also requires every ancestor to be visible, and contentEquals demands the whole
        // text, not a substring.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
