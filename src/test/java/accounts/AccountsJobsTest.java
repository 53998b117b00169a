/*
 * These Robolectric tests drive the signed-in main screen through its account and profile modules.
 * They cover listing the stored accounts, adding a second account through the sign-in activity,
 * switching back from the drawer, removing an account by swipe with a confirm dialog, logging out
 * into the account chooser, and uploading a cropped profile picture. Each test opens a module by
 * its id through the main activity and searches the view tree for text. Every step polls with
 * StandInRun.waitFor until the screen reaches the awaited state, because loads and server calls
 * finish asynchronously.
 */
package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;
import com.melrolix.directbox.XwStartActivity4DirectBox;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.accountchooser.ChooseAccountFragment;
import app.accounts.ui.ChildPanelFragment;
import app.dialog.ConfirmDialog;
import app.modules.MainNavigationHost;
import app.passwordreset.AuthJobsTest;
import stubs.server.Store;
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
        // Try-with-resources closes the run when the test ends, even if an assertion fails.
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            // Module -6 is the accounts list; open returns only once a fragment tagged with
            // AccountsFragment's class name is shown.
            View list = open(main, -6, AccountsFragment.class);
            // Both rows must be shown in the same poll; the second argument only names what is
            // awaited.
            StandInRun.waitFor(() -> shows(list, "demo@example.com") && shows(list, "team@example.com"), "the accounts list");
            // the team's row keeps the login's master token, not its session token
            long team = run.server.store().byEmail("team@example.com").id;
            // The local UserTable row is looked up with the server store's id for that email,
            // which relies on local user ids matching the server's.
            assertEquals(KeyChain.getInstance(main).getTokenMaster(),
                    new app.cache.UserTable().getUserById(SessionManager.getReadableDatabase(), team).getDescription());
        }
    }

    @Test
    public void profileModuleShowsTheUser() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            View profile = open(main, -7, ProfileFragment.class);
            StandInRun.waitFor(() -> shows(profile, "Demo User"), "the profile");
            // Once the name is shown, the email is checked directly, without another poll.
            assertTrue(shows(profile, "demo@example.com"));
        }
    }

    /** Add alex@example.com from the accounts list, then switch back to the first account in the drawer. */
    @Test
    public void addSecondAccountAndSwitchBack() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            // After addAlex the second account is the session's current user, so the switch below
            // goes back to the first one.
            addAlex(main);

            main.toggleRightDrawer(false);
            StandInRun.waitFor(() -> {
                // The host is looked up again on each poll because it may not exist yet when the
                // drawer starts opening.
                MainNavigationHost h = StandInRun.fragment(main, MainNavigationHost.class);
                return h != null && h.getView() != null && StandInRun.textOf(h.getView()).contains("Alex Example");
            }, "alex in the drawer");
            MainNavigationHost host = StandInRun.fragment(main, MainNavigationHost.class);
            // Clicking the toggle indicator brings up a ChildPanelFragment whose recycler view
            // lists the stored accounts.
            host.getView().findViewById(R.id.toggle_indicator_view).performClick();
            StandInRun.waitFor(() -> {
                Fragment panel = host.getChildFragmentManager().findFragmentByTag(ChildPanelFragment.class.getName());
                RecyclerView rows = panel == null || panel.getView() == null ? null : panel.getView().findViewById(R.id.recycler_view);
                // The first row whose text contains StandInRun.USER is clicked inside the
                // condition, so one poll both finds and taps it. A missing panel, view or row
                // returns false and keeps polling.
                for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                    if (StandInRun.textOf(rows.getChildAt(i)).contains(StandInRun.USER)) return rows.getChildAt(i).performClick();
                }
                return false;
            }, "demo in the drawer's accounts");
            // The switch counts as done only when the session's current user carries
            // StandInRun.USER's email again.
            StandInRun.waitFor(() -> SessionManager.getCurrentUser() != null
                    && StandInRun.USER.equals(SessionManager.getCurrentUser().getEmail()), "the switch back to demo");
        }
    }

    /** A swiped account row asks before removing: a cancel brings the row back, a confirmed account leaves the list. */
    @Test
    public void swipedAccountIsRemovedAfterAsking() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            addAlex(main);
            View list = open(main, -6, AccountsFragment.class);
            // The same RecyclerView serves both swipes, so the row is looked up again in it after
            // the cancel.
            RecyclerView rows = list.findViewById(R.id.recycler_view);
            StandInRun.waitFor(() -> shows(list, StandInRun.USER), "demo in the accounts list");
            swipeToStart(rows, rowOf(rows, StandInRun.USER));
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(), "the removal question");
            // The dialog is kept so that the second question can be told apart from this one.
            Dialog asked = ShadowDialog.getLatestDialog();
            asked.findViewById(R.id.btn_negative).performClick();
            StandInRun.waitFor(() -> {
                // Each poll advances the main looper's clock by 100 ms so the row's return
                // animation can progress. A translationX of 0 means the row is back in place.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                View r = rowOf(rows, StandInRun.USER);
                return r != null && r.getTranslationX() == 0;
            }, "demo's row back after the cancel");
            swipeToStart(rows, rowOf(rows, StandInRun.USER));
            // Comparing against the first dialog makes sure a new question is showing, not the
            // cancelled one.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing(), "the question again");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            // the list's removal animation runs on the main looper's clock
            StandInRun.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !shows(list, StandInRun.USER);
            }, "demo to leave the accounts list");
            // Only the swiped account leaves; the second account's row stays.
            assertTrue(shows(list, "alex@example.com"));
        }
    }

    /** The list's row showing text, or null. */
    private static View rowOf(RecyclerView rows, String text) {
        // Only the child views the RecyclerView currently holds are searched, so a row scrolled
        // out of view gives null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), text)) return rows.getChildAt(i);
        }
        return null;
    }

    /** Swipes the row toward the start as a finger does, and lets the swipe's animation end. */
    public static void swipeToStart(RecyclerView rows, View row) {
        // All events share t as their down time, and their event times rise by 10 ms per move.
        long t = SystemClock.uptimeMillis();
        // The finger starts 10 px inside the right edge at the row's vertical middle. With a 1080
        // px width, x is 1070. Each of the ten moves goes 90 px further left, ending at 170. The
        // up event lands at 1070 − 972 = 98.
        float x = rows.getWidth() - 10f, y = row.getTop() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * rows.getWidth() / 12f, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - rows.getWidth() * 0.9f, y, 0));
        // One second of looper time lets the swipe's settle animation and the callbacks it
        // triggers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Adds alex@example.com through the accounts list's add row and the sign-in screen it starts. */
    private static void addAlex(MainActivityBase main) {
        View list = open(main, -6, AccountsFragment.class);
        String add = main.getString(R.string.actionAddAccount);
        // AuthJobsTest.click is polled until the add row exists and the click succeeds.
        StandInRun.waitFor(() -> AuthJobsTest.click(list, add), "the add-account row");
        // A one-element array carries the found request out of the lambda, which can only capture
        // effectively final locals.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        StandInRun.waitFor(() -> {
            // Every pending started-for-result intent is taken from the queue, and only the one
            // whose ".display_reason" extra is "ADD_ACCOUNT" is kept.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                if ("ADD_ACCOUNT".equals(r.intent.getStringExtra(".display_reason"))) request[0] = r;
            }
            return request[0] != null;
        }, "the sign-in screen to start");
        // Robolectric does not start the requested activity by itself, so it is built from the
        // captured intent.
        ActivityController<XwStartActivity4DirectBox> started = Robolectric.buildActivity(XwStartActivity4DirectBox.class, request[0].intent);
        // Setting main as the calling activity lets the sign-in activity return its result to it.
        shadowOf(started.get()).setCallingActivity(main.getComponentName());
        Activity launcher = started.setup().get();
        StandInRun.waitFor(() -> launcher.findViewById(R.id.btn_sign_in) != null, "the sign-in form");
        StandInRun.signIn(launcher, "alex@example.com", "alex");
        StandInRun.waitFor(launcher::isFinishing, "the sign-in to finish");
        // The sign-in activity's result code and data are handed to main by hand, as the system
        // would on return.
        shadowOf(main).receiveResult(request[0].intent, shadowOf(launcher).getResultCode(), shadowOf(launcher).getResultIntent());
        // The add is complete when the session's current user is the newly signed-in account.
        StandInRun.waitFor(() -> SessionManager.getCurrentUser() != null
                && "alex@example.com".equals(SessionManager.getCurrentUser().getEmail()), "alex's session");
    }

    /** With a second account kept, logging out from the profile shows the account chooser with it. */
    @Test
    public void logoutWithASecondAccountShowsTheAccountChooser() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            addAlex(main);
            open(main, -7, ProfileFragment.class);
            // performIdentifierAction triggers the logout item without the menu ever being shown.
            StandInRun.fragment(main, ProfileFragment.class).toolbar.getMenu().performIdentifierAction(R.id.menu_logout, 0);
            Intent[] next = new Intent[1];
            StandInRun.waitFor(() -> {
                // The started intents are drained as in addAlex; only the one with reason
                // "A_USER_LOGOUT" is kept.
                for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                    if ("A_USER_LOGOUT".equals(r.intent.getStringExtra(".display_reason"))) next[0] = r.intent;
                }
                return next[0] != null;
            }, "the account chooser to start");
            Activity launcher = Robolectric.buildActivity(XwStartActivity4DirectBox.class, next[0]).setup().get();
            // The chooser must list StandInRun.USER, the account still kept besides the one that
            // logged out.
            StandInRun.waitFor(() -> {
                ChooseAccountFragment chooser = StandInRun.fragment(launcher, ChooseAccountFragment.class);
                return chooser != null && chooser.getView() != null && StandInRun.textOf(chooser.getView()).contains(StandInRun.USER);
            }, "the account chooser");
        }
    }

    /** A photo picked for the profile is cropped and stored on the server as the user's picture. */
    @Test
    public void profileAvatarIsCroppedAndStoredOnTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            open(main, -7, ProfileFragment.class);
            File photo = new File(run.context.getFilesDir(), "photo.jpg");
            // A 64 × 64 solid blue bitmap, written as a JPEG at quality 90, gives the crop screen
            // a decodable photo.
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // the system's file picker hands back the photo (the profile's own menu keeps its entry hidden)
            StandInRun.fragment(main, ProfileFragment.class).onSubActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The photo is loaded once the first child of the crop view is an ImageView with a
            // drawable.
            StandInRun.waitFor(() -> StandInRun.fragment(main, ImageEditFragment.class) != null
                    && StandInRun.fragment(main, ImageEditFragment.class).getView() != null
                    && ((ImageView) StandInRun.fragment(main, ImageEditFragment.class).cropView.getChildAt(0)).getDrawable() != null,
                    "the photo on the crop screen");
            StandInRun.fragment(main, ImageEditFragment.class).toolbar.getMenu().performIdentifierAction(R.id.menu_apply, 0);
            // The account is read once; its contacts are checked on each poll.
            Store.Account demo = run.server.store().byEmail(StandInRun.USER);
            StandInRun.waitFor(() -> {
                // The store is read under its own monitor, so the check does not interleave with
                // changes made by other holders of that lock.
                synchronized (run.server.store()) {
                    // The user's own contact, found by contactId, gains an "_image" value once the
                    // cropped picture reaches the server.
                    return Store.find(demo.contacts, "id", demo.contactId).get("_image") != null;
                }
            }, "the picture on the server");
        }
    }

    /** Opens the module through the main activity's router, as the account switch does, and returns its screen. */
    private static View open(MainActivityBase main, long id, Class<? extends Fragment> screen) {
        XwModule module = new XwModule();
        module.setModuleId(id);
        // The module carries only its id; the two null arguments pass nothing further to the
        // router.
        main.openModule(module, null, null);
        StandInRun.waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(screen.getName());
            // isShown needs the view and all its ancestors to be visible, so a fragment that is
            // added but hidden keeps the wait going.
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
