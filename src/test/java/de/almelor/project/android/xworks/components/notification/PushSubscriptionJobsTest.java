package de.almelor.project.android.xworks.components.notification;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.passwordreset.AuthJobsTest;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;

/** J21: the device's push subscription on the stand-in server follows the FCM token and the session. */
@RunWith(RobolectricTestRunner.class)
public class PushSubscriptionJobsTest {

    @Before
    public void freshProcess() {
        XworksDatabase.closeInstance();
        SessionManager.updateSession(null, null, 0);
        ReflectionHelpers.setStaticField(KeyChain.class, "instance", null);
    }

    /** J21: a new FCM token registers the device for the user's modules; logout unregisters it. */
    @Test
    public void newTokenRegistersAndLogoutUnregisters() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);

            String token = "fcm-token-1";
            hostHandsOutToken(run.context, token);
            Robolectric.setupService(XwFirebaseMessagingService.class).onNewToken(token);
            StandInRun.waitFor(() -> subscription(run, account, token) != null, "the device's registration");
            assertTrue(((List<?>) subscription(run, account, token).get("types")).contains("mailbox"));

            StandInRun.openModule(main, -1);
            String logout = main.getString(R.string.actionLogout);
            StandInRun.waitFor(() -> AuthJobsTest.click(main.getWindow().getDecorView(), logout), "the logout entry");
            StandInRun.waitFor(() -> subscription(run, account, token) == null, "the device's unregistration");
        }
    }

    private static Map<String, Object> subscription(StandInRun run, Store.Account account, String token) {
        synchronized (run.server.store()) {
            return account.subscriptions.get(token);
        }
    }

    /**
     * What FCM does as it hands out a token, before it calls onNewToken: it keeps the token in its
     * store, from where getToken() answers (no Google Play services here to fetch one).
     */
    private static void hostHandsOutToken(Context context, String token) throws Exception {
        Method getStore = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        getStore.setAccessible(true);
        Object store = getStore.invoke(null, context);
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        save.invoke(store, "", FirebaseApp.getInstance().getOptions().getGcmSenderId(), token, version);
    }
}
