package com.melrolix.directbox;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as a user runs it: the launcher's sign-in form, a README user signing in against the
 * stand-in server, and the home screen with the user's modules. Also the README's start command,
 * writing target/screenshots/sign-in.png and home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherSignsInAndHomeShowsTheUsersModules() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            // This is taken before signing in, so the file shows the empty form. Real pixels need
            // the native graphics mode set on the class.
            StandInRun.screenshot(launcher, "sign-in");
            StandInRun.signIn(launcher, StandInRun.USER, StandInRun.PASSWORD);
            Activity main = run.openMain(launcher).get();
            // The home screen counts as loaded once the module grid has at least one entry.
            StandInRun.waitFor(() -> {
                RecyclerView modules = main.findViewById(R.id.recycler_view);
                return modules != null && modules.getAdapter() != null && modules.getAdapter().getItemCount() > 0;
            }, "the home screen's modules");
            StandInRun.screenshot(main, "home");
            // The grid has loaded before this check, so the master container must already be on
            // screen.
            assertTrue(main.findViewById(R.id.view_container_master).isShown());
        }
    }
}
