/*
 * Opens the news module (id 14) from the home grid on a signed-in StandInRun and checks what
 * NewsGridFragment shows. The first test waits for two known item titles, then lays out the window
 * until every bound item's image holds a BitmapDrawable, and saves a screenshot; it runs in
 * Robolectric's native graphics mode so that bitmaps are really drawn. The second taps the item
 * with a given title and waits for a resumed page of NewsSliderFragment to show that title and its
 * body text. shows() is the text check both use.
 */
package app.news;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;

import app.auth2.MainActivityBase;
import app.modules.BaseModuleAdapter;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import app.auth2.KeyChain;
import app.database.XworksDatabase;
import app.auth2.SessionManager;

/** J12: a news module (14, an RSS feed) from the home grid shows the items of its feed. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /** The list draws its items with their images (the stand-in's are 480 px wide, handed on unscaled). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsModuleShowsTheItemsOfItsFeed() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, 14);
            StandInRun.waitFor(() -> {
                // The fragment is found by its class name as tag; until it has a view, shows()
                // gets null and returns false.
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(NewsGridFragment.class.getName());
                View v = f == null ? null : f.getView();
                return shows(v, "Stand-in server starts") && shows(v, "Calendar gets recurring events");
            }, "the news items");
            RecyclerView items = StandInRun.fragment(main, NewsGridFragment.class).recyclerView;
            View window = main.getWindow().getDecorView();
            StandInRun.waitFor(() -> {
                // Laid out as the screenshot draws it, so that every item it shows loads its image.
                window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                window.layout(0, 0, 1080, 1920);
                // Every bound row must already hold a BitmapDrawable; the child count check below
                // stops an empty list from passing, since the loop alone passes with no children.
                for (int i = 0; i < items.getChildCount(); i++) {
                    if (!(((ImageView) items.getChildAt(i).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable)) return false;
                }
                return items.getChildCount() > 0;
            }, "the items' images");
            // Taken only after the images are in, so the saved picture shows them.
            StandInRun.screenshot(main, "news");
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
            // Clicks each bound row that shows the title; rows not laid out are not children and
            // are not searched.
            for (int i = 0; i < items.getChildCount(); i++) {
                if (shows(items.getChildAt(i), "Calendar gets recurring events")) items.getChildAt(i).performClick();
            }
            StandInRun.waitFor(() -> {
                // The slider resumes only the page it shows.
                NewsSliderFragment slider = StandInRun.fragment(main, NewsSliderFragment.class);
                // Before the slider exists the loop runs over an empty list and the wait keeps
                // polling.
                for (Fragment page : slider == null ? List.<Fragment>of() : slider.getChildFragmentManager().getFragments()) {
                    if (page.isResumed() && shows(page.getView(), "Calendar gets recurring events")
                            && StandInRun.textOf(page.getView()).contains("Weekly and monthly events are expanded")) return true;
                }
                return false;
            }, "the tapped item in the slider");
        }
    }

    /**
     * Whole-text match against a TextView that is shown, searched depth first; isShown also rules
     * out a view under a hidden parent. A null root is neither type and gives false.
     */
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
