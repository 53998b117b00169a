/*
 * Runs the settings module, opened through StandInRun, and its push notification switches under
 * Robolectric. One test waits for the settings fragment, checks its section titles and scrolls the
 * list until the cloud entry appears. The other flips the system push switch, checks the stored
 * preference, reopens the screen and expects the changed state. The view helpers at the end find
 * shown texts, click their clickable ancestors with lists scrolled to the top, and locate the
 * switch in a titled row.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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
            // The fragment is found by its class name as the tag; the wait ends only once the push
            // label is shown inside its view.
            StandInRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()) != null
                    && shows(main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView(),
                    main.getString(R.string.lblNotificationSettingsPush)), "the settings list");
            View settings = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView();
            assertTrue(shows(settings, main.getString(R.string.lblNotificationSettings)));
            assertTrue(shows(settings, main.getString(R.string.lblModuleSettings)));
            // The settings list is a RecyclerView, which binds only the rows near the visible
            // area.
            RecyclerView rows = settings.findViewById(R.id.recycler_view);
            // scrolled down as a user would, on a screen too small for the whole list
            for (int i = 0; i < 20 && !shows(settings, main.getString(R.string.lblModuleCloud)); i++) {
                rows.scrollBy(0, 200);
                // The condition is already true; the call only passes through StandInRun.waitFor
                // after each scroll.
                StandInRun.waitFor(() -> true, "the scroll");
            }
            assertTrue("the user's cloud module has its settings entry", shows(settings, main.getString(R.string.lblModuleCloud)));
        }
    }


    /** A push switch turned in the notification settings is kept in the user's preferences and shows again on re-opening. */
    @Test
    public void notificationSwitchIsKept() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            StandInRun.openModule(main, -1);
            String push = main.getString(R.string.lblNotificationSettingsPush);
            String system = main.getString(R.string.lblNotificationSettingsPushSystem);
            // clickTop is retried until the push entry is shown and its clickable ancestor accepts
            // the click.
            StandInRun.waitFor(() -> clickTop(main.getWindow().getDecorView(), push), "the push settings entry");
            StandInRun.waitFor(() -> toggleOf(main.getWindow().getDecorView(), system) != null, "the system switch");
            View pushSettings = StandInRun.fragment(main, NotificationSettingsFragment.class).getView();
            assertTrue("the user's calendar and files modules have their switches",
                    toggleOf(pushSettings, main.getString(R.string.lblNotificationSettingsPushCalendar)) != null
                    && toggleOf(pushSettings, main.getString(R.string.lblNotificationSettingsPushCloud)) != null);
            // The state is read before the click, so the stored value and the reopened switch can
            // be checked against it.
            boolean before = toggleOf(main.getWindow().getDecorView(), system).isChecked();
            toggleOf(main.getWindow().getDecorView(), system).performClick();
            // The preference with id 260 is read from the current user's preferences, resolving 0
            // when no value is set.
            Object stored = SessionManager.getCurrentUser().getPreferences().getPreference(260).resolveValue(0);
            // Turning the switch off is expected to store 0 and turning it on to store 1.
            assertEquals(before ? 0 : 1, stored);
            // Popping the fragment synchronously returns to the settings list, so the next click
            // builds the push screen again from stored state.
            main.getSupportFragmentManager().popBackStackImmediate();
            StandInRun.waitFor(() -> clickTop(main.getWindow().getDecorView(), push), "the push settings entry again");
            StandInRun.waitFor(() -> toggleOf(main.getWindow().getDecorView(), system) != null
                    && toggleOf(main.getWindow().getDecorView(), system).isChecked() != before, "the switch shown changed");
        }
    }

    /** Clicks the nearest clickable parent of the shown text, lists scrolled to their top; false while none shows it. */
    public static boolean clickTop(View root, String text) {
        // Every RecyclerView on the way is scrolled to position 0 before its rows are searched, so
        // entries at the top of a list can be found.
        if (root instanceof RecyclerView) ((RecyclerView) root).scrollToPosition(0);
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            // The click counts only if a clickable ancestor exists and its performClick reports a
            // handled click.
            return v != null && v.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickTop(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The switch in the shown row titled title, or null. */
    public static CompoundButton toggleOf(View root, String title) {
        if (root instanceof TextView && root.isShown() && title.contentEquals(((TextView) root).getText())) {
            // Walks from the matching title up through its ancestors; findViewById on each
            // ancestor searches its subtree, so the nearest ancestor holding a toggle_switch
            // supplies the result.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // Only a CompoundButton is accepted; a toggle_switch view of another type lets the
                // walk continue upward.
                if (v.findViewById(R.id.toggle_switch) instanceof CompoundButton) return v.findViewById(R.id.toggle_switch);
            }
        }
        // Children are searched in order, and the first switch found ends the search.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            CompoundButton found = toggleOf(((ViewGroup) root).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether a shown text view under root reads text. */
    public static boolean shows(View root, String text) {
        // A fragment whose view is not created yet passes null here, which counts as not showing
        // the text.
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
