package com.melrolix.directbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.modules.BaseModuleAdapter;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.provider.FirebaseInitProvider;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/**
 * Runs the app as its host would: the stand-in server on a free local port, the app's base URL
 * and weather provider settings pointed at it, the launcher activity signing in a README user, then the main screen it
 * hands over to.
 */
public class StandInRun implements AutoCloseable {
    /**
     * A README user that the server accepts with this password.
     */
    public static final String USER = "demo@example.com";
    public static final String PASSWORD = "demo";

    public final StandInServer server;
    public final Context context;

    /**
     * Order matters: the app's statics are reset before this run's server and settings are put in
     * place.
     */
    public StandInRun() throws Exception {
        // Robolectric keeps the app's statics from test to test; a new process starts without them.
        KeyChain.getInstance(RuntimeEnvironment.getApplication()).clear();
        XworksDatabase.closeInstance();
        SessionManager.setCurrentUser(null);
        // Android creates the manifest's content providers as the app starts; Robolectric's tests don't.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        // Port 0 lets the system pick a free port, so runs don't clash.
        server = new StandInServer(0).start();
        context = RuntimeEnvironment.getApplication();
        // commit() writes before it returns, so the launcher reads these URLs. The weather
        // provider is the same server under weather/.
        context.getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SessionManager.KEY_BASE_URL, server.getBaseUrl())
                .putString(SessionManager.KEY_WEATHER_URL, server.getBaseUrl() + "weather/").commit();
    }

    /** Starts the launcher and waits for its sign-in form. */
    public Activity launch() {
        Activity activity = Robolectric.buildActivity(XwStartActivity4DirectBox.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_sign_in) != null, "the sign-in form");
        return activity;
    }

    /** Fills the launcher's sign-in form and sends it. */
    public static void signIn(Activity activity, String user, String password) {
        ((TextInputLayout) activity.findViewById(R.id.tfd_username)).getEditText().setText(user);
        ((TextInputLayout) activity.findViewById(R.id.tfd_password)).getEditText().setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
    }

    /** Signs the README user in through the launcher and returns the main screen it hands over to. */
    public Activity signedIn() {
        Activity launcher = launch();
        signIn(launcher, USER, PASSWORD);
        return openMain(launcher).get();
    }

    /** The main screen the launcher started after signing in. */
    public ActivityController<XwActivity4DirectBox> openMain(Activity launcher) {
        // The launcher finishes once the user is signed in. Its last started intent is the one the
        // main screen is built from.
        waitFor(launcher::isFinishing, "the launcher to hand over");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(XwActivity4DirectBox.class, next).setup();
    }

    /** The module with this id from the home grid, once the grid has loaded. */
    public static XwModule homeModule(Activity main, long id) {
        // This is a one-element array because the lambda can only capture an effectively final
        // local. With duplicate ids, the last match wins.
        XwModule[] found = new XwModule[1];
        waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycler_view);
            BaseModuleAdapter adapter = grid == null ? null : (BaseModuleAdapter) grid.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                XwModule m = adapter.getModule(i);
                if (m != null && m.getId() == id) found[0] = m;
            }
            return found[0] != null;
        }, "module " + id + " on the home grid");
        return found[0];
    }

    /** Opens the module with this id as a tap on its home grid tile does. */
    public static void openModule(Activity main, long id) {
        ((MainActivityBase) main).openModule(homeModule(main, id), null, null);
    }

    /** The fragment of this type that the app added under its class name, or null. */
    public static <T> T fragment(Activity main, Class<T> type) {
        // Class.cast passes null through, so a missing fragment gives null rather than an
        // exception.
        return type.cast(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** The texts a view and its children show, a line each. */
    public static String textOf(View view) {
        // The walk is depth first, with one line per TextView. A view with no text views gives an
        // empty string.
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Runs the main looper (and lets the app's background threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, String what) {
        // The 20 s deadline is checked after the condition, so a condition that holds in the last
        // round still passes. At 20 ms per sleep, that is about 1000 rounds.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling the main looper first delivers what background threads have posted since the
            // last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window into a PNG under target/screenshots (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An exact 1080×1920 measure and layout give the window a phone-sized frame. Measure must
        // come before layout, and layout before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // An ARGB_8888 bitmap of this size takes 1080 × 1920 × 4 = 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // This creates target/screenshots on first use. The path is relative to the working
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public void close() {
        // The app's background work still under way lands while its user and server are there,
        // not in the next test after the reset.
        long end = System.currentTimeMillis() + 1_000;
        // The wait always runs the full second, idling every 20 ms. An interrupt cuts it short,
        // but the server is still stopped.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        server.stop();
    }
}
