package app.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.auth2.SessionManager;

import app.auth2.KeyChain;
import app.database.XworksDatabase;

/** J01: sign-in through the launcher's form against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheForm() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            StandInRun.signIn(launcher, StandInRun.USER, "not-the-password");
            String hint = launcher.getString(R.string.lblLoginFailedHint);
            StandInRun.waitFor(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                TextView message = d == null ? null : d.findViewById(R.id.lbl_message);
                return d != null && d.isShowing() && message != null && hint.contentEquals(message.getText());
            }, "the login error");
            assertFalse(launcher.isFinishing());
            assertTrue(launcher.findViewById(R.id.btn_sign_in).isShown());
            assertTrue(launcher.findViewById(R.id.btn_reset_password).isShown());
        }
    }

    @Test
    public void mfaUserSignsInWithTheOneTimeCode() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            StandInRun.signIn(launcher, "mfa@example.com", "mfa");
            StandInRun.waitFor(() -> launcher.findViewById(R.id.tfd_otp) != null
                    && launcher.findViewById(R.id.tfd_otp).isShown(), "the MFA screen");
            String code = run.server.store().mfaCodes.get("mfa@example.com");
            ((EditText) launcher.findViewById(R.id.tfd_otp)).setText(code);
            run.openMain(launcher);
            assertEquals("mfa@example.com", SessionManager.getCurrentUser().getEmail());
        }
    }

}
