package app.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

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

/** J16: the settings module opened from the home grid lists the user's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsModuleListsTheSettings() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, -1);
            StandInRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()) != null
                    && shows(main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView(),
                    main.getString(R.string.lblNotificationSettingsPush)), "the settings list");
            View settings = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView();
            assertTrue(shows(settings, main.getString(R.string.lblNotificationSettings)));
            assertTrue(shows(settings, main.getString(R.string.lblModuleSettings)));
        }
    }


    /** Whether a shown text view under root reads text. */
    static boolean shows(View root, String text) {
        if (root == null) return false;
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

}
