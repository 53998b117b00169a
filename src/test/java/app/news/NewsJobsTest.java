package app.news;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth2.MainActivityBase;
import app.modules.BaseModuleAdapter;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import app.auth2.KeyChain;
import app.database.XworksDatabase;
import app.auth2.SessionManager;

/** J12: a news module (14, an RSS feed) from the home grid shows the items of its feed. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    @Test
    public void newsModuleShowsTheItemsOfItsFeed() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, 14);
            StandInRun.waitFor(() -> {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(NewsGridFragment.class.getName());
                View v = f == null ? null : f.getView();
                return shows(v, "Stand-in server starts") && shows(v, "Calendar gets recurring events");
            }, "the news items");
        }
    }
    @Test
    public void tappingAnItemOpensItInTheSlider() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, 14);
            StandInRun.waitFor(() -> StandInRun.fragment(main, NewsGridFragment.class) != null
                    && shows(StandInRun.fragment(main, NewsGridFragment.class).getView(), "Calendar gets recurring events"), "the news items");
            NewsGridFragment grid = StandInRun.fragment(main, NewsGridFragment.class);
            RecyclerView items = grid.recyclerView;
            for (int i = 0; i < items.getChildCount(); i++) {
                if (shows(items.getChildAt(i), "Calendar gets recurring events")) items.getChildAt(i).performClick();
            }
            StandInRun.waitFor(() -> {
                // The slider resumes only the page it shows.
                NewsSliderFragment slider = StandInRun.fragment(main, NewsSliderFragment.class);
                for (Fragment page : slider == null ? List.<Fragment>of() : slider.getChildFragmentManager().getFragments()) {
                    if (page.isResumed() && shows(page.getView(), "Calendar gets recurring events")
                            && StandInRun.textOf(page.getView()).contains("Weekly and monthly events are expanded")) return true;
                }
                return false;
            }, "the tapped item in the slider");
        }
    }

    private static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

}
