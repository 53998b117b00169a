/*
 * Checks the home screen's right drawer and the what's-new screen on a signed-in StandInRun. The
 * drawer test opens the drawer, waits for MainNavigationHost to list module 13 and the user's
 * display name, then taps the toggle indicator and waits for ChildPanelFragment to show the
 * account email and team. The what's-new test records version 1 as the last one seen and gives the
 * package version code 2 before sign-in, then waits for WhatsNewFragment to show its text.
 */
package app.modules;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.accounts.ui.ChildPanelFragment;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.whatsnew.WhatsNewFragment;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J02: the home screen's right drawer and what's new. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test
    public void rightDrawerListsTheModulesAndTheAccounts() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            main.toggleRightDrawer(false);
            StandInRun.waitFor(() -> {
                MainNavigationHost host = StandInRun.fragment(main, MainNavigationHost.class);
                return host != null && host.getView() != null && hasModule(host.adapter, 13)
                        && StandInRun.textOf(host.getView()).contains("Demo User");
            }, "the drawer's modules");
            MainNavigationHost host = StandInRun.fragment(main, MainNavigationHost.class);
            host.getView().findViewById(R.id.toggle_indicator_view).performClick();
            StandInRun.waitFor(() -> {
                Fragment panel = host.getChildFragmentManager().findFragmentByTag(ChildPanelFragment.class.getName());
                return panel != null && panel.getView() != null && StandInRun.textOf(panel.getView()).contains(StandInRun.USER)
                        && StandInRun.textOf(panel.getView()).contains("Demo Team");
            }, "the drawer's accounts");
        }
    }


    /** After an update to a newer version the main screen shows what's new in it. */
    @Test
    public void whatsNewShowsAfterAnUpdate() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // commit writes synchronously, so the stored version 1 is in place before the activity
            // starts and reads it.
            run.context.getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("app_version_recent", 1).commit();
            // Version code 2 against a stored 1 is the update case the main screen reacts to.
            shadowOf(run.context.getPackageManager()).getInternalMutablePackageInfo(run.context.getPackageName()).versionCode = 2;
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.waitFor(() -> {
                // Advances the main looper by 200 ms on each poll, so delayed posts get to run
                // before the fragment is looked up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                WhatsNewFragment f = StandInRun.fragment(main, WhatsNewFragment.class);
                return f != null && f.getView() != null && StandInRun.textOf(f.getView()).contains("Mailbox widget");
            }, "what's new");
        }
    }
    /**
     * Scans the adapter's positions for a module with this id; a null adapter, or a null module at
     * a position, counts as absent.
     */
    private static boolean hasModule(BaseModuleAdapter adapter, long id) {
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getModule(i) != null && adapter.getModule(i).getId() == id) return true;
        }
        return false;
    }
}
