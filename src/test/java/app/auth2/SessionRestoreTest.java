/*
 * Checks that a signed-in account survives a cold start of the main screen. The test signs in
 * through StandInRun, clears the current user held by SessionManager, builds XwActivity4DirectBox
 * anew and waits until its module grid has items. It then asserts that a current user is set again
 * and that KeyChain still holds the test user's name.
 */
package app.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;
import com.melrolix.directbox.XwActivity4DirectBox;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stored sign-in (KeyChain and the user table) brings a restarted main screen straight home. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
    @Test
    public void restartedMainScreenRestoresTheStoredAccount() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            // Drops the in-memory user, so the activity built next has to get the account back
            // from what was stored at sign-in.
            SessionManager.setCurrentUser(null);

            Activity main = Robolectric.buildActivity(XwActivity4DirectBox.class).setup().get();
            StandInRun.waitFor(() -> {
                RecyclerView modules = main.findViewById(R.id.recycler_view);
                return modules != null && modules.getAdapter() != null && modules.getAdapter().getItemCount() > 0;
            }, "the home screen of the restored account");
            XwUser user = SessionManager.getCurrentUser();
            assertNotNull(user);
            assertEquals(StandInRun.USER, KeyChain.getInstance(main).getUsername());
        }
    }
}
