/*
 * Runs the sign-in launcher through StandInRun under Robolectric, covering wrong passwords,
 * one-time codes, empty user names, password reset, logout and client version warnings. Each test
 * opens a StandInRun in a try-with-resources block, launches the launcher or signs in, works the
 * views, and then polls with StandInRun.waitFor until the expected dialog, toast, screen or server
 * state appears. Server-side checks read run.server.store(), and reads of its tokens map hold the
 * store's monitor. The click helper at the end walks a view tree and presses the clickable
 * ancestor of a given text; the logout test uses it to reach its settings row.
 */
package app.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.WarningFragment;

import java.time.Duration;
import app.auth2.MainActivityBase;
import com.melrolix.directbox.XwStartActivity4DirectBox;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.textfield.TextInputLayout;

import app.auth2.SessionManager;

import app.auth2.KeyChain;
import app.database.XworksDatabase;

/** J01: sign-in through the launcher's form against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    /**
     * Passes only when the latest dialog shows the failed-login hint and the launcher keeps its
     * form, with both the sign-in and reset buttons visible.
     */
    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheForm() throws Exception {
        // try-with-resources closes the run even when an assertion or waitFor throws, so a failed
        // test does not leave its run open for the next one.
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            StandInRun.signIn(launcher, StandInRun.USER, "not-the-password");
            String hint = launcher.getString(R.string.lblLoginFailedHint);
            // The dialog appears asynchronously, so the predicate fetches the latest dialog again
            // on every poll; the null checks cover the polls before any dialog or message view
            // exists.
            StandInRun.waitFor(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                TextView message = d == null ? null : d.findViewById(R.id.lbl_message);
                // contentEquals compares the hint with the message's CharSequence directly,
                // without converting the view text to a String first.
                return d != null && d.isShowing() && message != null && hint.contentEquals(message.getText());
            }, "the login error");
            // A launcher that finished would mean the app left the form after the failed sign-in.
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
            // findViewById is called twice because the OTP field may not exist yet; the first call
            // guards the isShown call.
            StandInRun.waitFor(() -> launcher.findViewById(R.id.tfd_otp) != null
                    && launcher.findViewById(R.id.tfd_otp).isShown(), "the MFA screen");
            // The code is read from the server store's mfaCodes map only after the OTP field
            // shows, so the test types the value the server holds for this address.
            String code = run.server.store().mfaCodes.get("mfa@example.com");
            ((EditText) launcher.findViewById(R.id.tfd_otp)).setText(code);
            // run.openMain continues from the filled OTP form, and the assertion then requires
            // that the session belongs to the MFA address and not to StandInRun.USER.
            run.openMain(launcher);
            assertEquals("mfa@example.com", SessionManager.getCurrentUser().getEmail());
        }
    }


    /** An empty e-mail field is refused before any request: the missing-username toast, no session. */
    @Test
    public void emptyUsernameIsRefused() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            StandInRun.signIn(launcher, "", StandInRun.PASSWORD);
            // equals is called on the resource string, so a null latest-toast text on early polls
            // yields false instead of an exception.
            StandInRun.waitFor(() -> launcher.getString(R.string.STR_MissingUsername).equals(ShadowToast.getTextOfLatestToast()), "the missing-username toast");
            assertFalse(launcher.isFinishing());
            // The tokens map is read while holding the store's monitor, so this check cannot
            // interleave with code that locks the same object.
            synchronized (run.server.store()) {
                // An empty token map shows that the refusal happened before any sign-in request
                // reached the server.
                assertTrue(run.server.store().tokens.isEmpty());
            }
        }
    }

    /** Reset through the security question: e-mail, the server's question, the right answer. */
    @Test
    public void passwordResetAsksTheSecurityQuestionAndTakesTheAnswer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity launcher = run.launch();
            launcher.findViewById(R.id.btn_reset_password).performClick();
            // The fragment lookup and the confirm button are both required, because the fragment
            // can be attached before its layout is inflated.
            StandInRun.waitFor(() -> StandInRun.fragment(launcher, PasswordResetFragment.class) != null
                    && launcher.findViewById(R.id.btn_confirm_email) != null, "the reset form");
            // The fragment's root view is kept, and every later lookup searches inside the reset
            // form rather than the whole launcher.
            View reset = StandInRun.fragment(launcher, PasswordResetFragment.class).getView();
            ((TextInputLayout) reset.findViewById(R.id.tfd_username)).getEditText().setText(StandInRun.USER);
            reset.findViewById(R.id.btn_confirm_email).performClick();
            TextView question = reset.findViewById(R.id.lbl_question);
            // The question arrives from the server after the e-mail is confirmed; an empty or
            // hidden label means it has not been filled in yet.
            StandInRun.waitFor(() -> question.isShown() && question.getText().length() > 0, "the security question");
            // The shown question must match, character for character, the question stored for
            // USER's account.
            assertEquals(run.server.store().byEmail(StandInRun.USER).question, question.getText().toString());
            ((TextInputLayout) reset.findViewById(R.id.tfd_answer)).getEditText().setText("Springfield");
            reset.findViewById(R.id.btn_confirm_answer).performClick();
            String done = launcher.getString(R.string.STR_ResetPasswordSucceeded);
            StandInRun.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), "the reset confirmation");
        }
    }

    /** Log out from the settings: the server forgets the tokens and the launcher asks for a sign-in again. */
    @Test
    public void logoutDeletesTheTokensAndAsksForASignIn() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // signedIn yields the main activity after a completed sign-in, which the cast requires
            // to be a MainActivityBase.
            MainActivityBase main = (MainActivityBase) run.signedIn();
            // Opens the module with id -1, the same id SettingsJobsTest uses to reach the settings
            // list that holds the logout entry.
            StandInRun.openModule(main, -1);
            String logout = main.getString(R.string.actionLogout);
            // click returns false while no shown view carries the logout text, so waitFor keeps
            // retrying until the row is rendered.
            StandInRun.waitFor(() -> click(main.getWindow().getDecorView(), logout), "the logout entry");
            // A one-element array lets the lambda below store the matching intent, since the
            // lambda can only capture effectively final locals.
            Intent[] next = new Intent[1];
            StandInRun.waitFor(() -> {
                // Each poll drains every activity started for a result, and only the one whose
                // ".display_reason" extra equals "A_USER_LOGOUT" is kept; the other intents are
                // discarded.
                for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                    if ("A_USER_LOGOUT".equals(r.intent.getStringExtra(".display_reason"))) next[0] = r.intent;
                }
                return next[0] != null;
            }, "the sign-in screen to start");
            synchronized (run.server.store()) {
                assertTrue(run.server.store().tokens.isEmpty());
            }
            // Starts the launcher with the logout intent, as the system would have, so it sees the
            // same extras.
            Activity launcher = Robolectric.buildActivity(XwStartActivity4DirectBox.class, next[0]).setup().get();
            // With no other account kept, the sign-in form shows without the account chooser.
            StandInRun.waitFor(() -> launcher.findViewById(R.id.btn_sign_in) != null && launcher.findViewById(R.id.btn_sign_in).isShown(), "the sign-in form");
            // After logout the KeyChain for the new launcher must no longer report a signed-in
            // user.
            assertFalse(KeyChain.getInstance(launcher).isLoggedIn());
        }
    }


    /** The server calls this version obsolete: the launcher shows the update warning. */
    @Test
    public void obsoleteClientShowsTheUpdateWarning() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // The minimum version is raised before launch, so the launcher's first version check
            // already sees it.
            run.server.store().minimumVersion = "7.0.0.0";
            Activity launcher = run.launch();
            // The expected text is the resource template with the app name formatted in, which is
            // the same way the warning is built for display.
            String warning = String.format(launcher.getString(R.string.appUpdateAvailableImportantF), launcher.getString(R.string.appName));
            StandInRun.waitFor(() -> {
                // Each poll advances the main looper clock by one second, so delayed posts that
                // show the warning get to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                WarningFragment f = StandInRun.fragment(launcher, WarningFragment.class);
                return f != null && f.getView() != null && StandInRun.textOf(f.getView()).contains(warning);
            }, "the update warning");
        }
    }

    /** The server calls this version deprecated: the main screen offers the update in a snackbar. */
    @Test
    public void deprecatedClientOffersTheUpdate() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // currentVersion is set before sign-in, so the main screen's version check reads the
            // new value.
            run.server.store().currentVersion = "6.3.0.0";
            MainActivityBase main = (MainActivityBase) run.signedIn();
            String update = main.getString(R.string.appUpdateAvailable);
            StandInRun.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return StandInRun.textOf(main.getWindow().getDecorView()).contains(update);
            }, "the update snackbar");
            // Besides the text appearing somewhere in the window, the activity's own snackbar
            // field must report that it is shown.
            assertTrue(main.snackbar.isShown());
        }
    }

    /** Clicks the nearest clickable parent of the shown text; false while none shows it. */
    public static boolean click(View root, String text) {
        // A RecyclerView is scrolled to its last adapter position before its children are
        // searched, so later polls can reach rows near the end; an empty adapter scrolls to
        // position -1.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() != null) {
            ((RecyclerView) root).scrollToPosition(((RecyclerView) root).getAdapter().getItemCount() - 1);
        }
        // A match needs a visible TextView whose text is exactly the searched string; partial
        // matches do not count.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            // The result is whatever performClick returns, so a clickable view with no click
            // listener still counts as not found.
            return v != null && v.performClick();
        }
        // Searches depth-first in child order, so the first matching view stops the search.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }
}
