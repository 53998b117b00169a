package accounts;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

/** J17: the accounts list (module -6) and the user's profile (module -7). */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

    @Test
    public void accountsModuleListsTheUsersAccounts() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            View list = open(main, -6, AccountsFragment.class);
            StandInRun.waitFor(() -> shows(list, "demo@example.com") && shows(list, "team@example.com"), "the accounts list");
        }
    }

    @Test
    public void profileModuleShowsTheUser() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            View profile = open(main, -7, ProfileFragment.class);
            StandInRun.waitFor(() -> shows(profile, "Demo User"), "the profile");
            assertTrue(shows(profile, "demo@example.com"));
        }
    }

    /** Opens the module through the main activity's router, as the account switch does, and returns its screen. */
    private static View open(MainActivityBase main, long id, Class<? extends Fragment> screen) {
        XwModule module = new XwModule();
        module.setModuleId(id);
        main.openModule(module, null, null);
        StandInRun.waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(screen.getName());
            return f != null && f.getView() != null && f.getView().isShown();
        }, screen.getSimpleName());
        return main.getSupportFragmentManager().findFragmentByTag(screen.getName()).getView();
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
