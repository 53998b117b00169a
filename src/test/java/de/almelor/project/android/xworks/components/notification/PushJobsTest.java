package de.almelor.project.android.xworks.components.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;

import com.google.firebase.messaging.RemoteMessage;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.app.widget.XwAppWidgetMailboxProvider;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.view.XwWidgetWebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;

/**
 * Push, home-screen widget and in-app browser as a signed-in README user runs them
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** Robolectric keeps the app's statics from test to test; a new process starts without them. */
    @Before
    public void freshProcess() {
        XworksDatabase.closeInstance();
        SessionManager.updateSession(null, null, 0);
        ReflectionHelpers.setStaticField(KeyChain.class, "instance", null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    /** J21: a push for a new mail posts a notification on the mail channel with reply and delete. */
    @Test
    public void newMailPushPostsMailNotification() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Map<String, Object> mail = account.messages.get(0);
            String intent = "xworks://xworks365/mailbox/" + SessionManager.getCurrentUser().getId() + "/inbox/"
                    + mail.get("folderId") + "/" + mail.get("intId");

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            XwFirebaseMessagingService service = Robolectric.setupService(XwFirebaseMessagingService.class);
            service.onMessageReceived(new RemoteMessage.Builder("push@example.com")
                    .addData("intent", intent).addData("title", "New mail").addData("body", "1 new message").build());

            NotificationManager manager = run.context.getSystemService(NotificationManager.class);
            StandInRun.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), "the mail notification");
            Notification posted = shadowOf(manager).getAllNotifications().get(0);
            assertTrue(posted.getChannelId().endsWith(".n-channel.mailbox"));
            assertEquals(mail.get("subject"), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(2, posted.actions.length);
        }
    }

    /** J20: the mailbox widget shows the server's unread and total counts. */
    @Test
    @Config(shadows = LauncherWidgetHost.class)
    public void mailboxWidgetShowsCounts() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            Store store = run.server.store();
            Store.Account account = store.byEmail(StandInRun.USER);
            store.addMessage(account, account.folderOfType(Store.INBOX), "team@example.com", account.email, "", "",
                    "Widget count", "<p>One more.</p>", null, 0, "3");

            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.context));
            int id = widgets.createWidget(XwAppWidgetMailboxProvider.class, R.layout.app_widget_mailbox_view_small);
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})
                    .putExtra("ARG_FETCH_REMOTE", true);
            new XwAppWidgetMailboxProvider().onReceive(run.context, update);

            StandInRun.waitFor(() -> "2".contentEquals(((TextView) widgets.getViewFor(id).findViewById(R.id.app_widget_unread_count)).getText()),
                    "the widget's unread count");
            assertTrue(((TextView) widgets.getViewFor(id).findViewById(R.id.app_widget_total_count)).getText().toString().startsWith("3"));
        }
    }

    /**
     * Robolectric's widget manager leaves partial updates out; the widget service applies one to a
     * widget that has had no full update as a full update, which this does.
     */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            updateAppWidget(appWidgetId, views);
        }
    }

    /** J14: the web module opens in the in-app browser, loading its page with the app's headers. */
    @Test
    public void webModuleLoadsPageWithHeaders() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            XwModule web = new ModuleTable().findModule(SessionManager.getReadableDatabase(), "7",
                    SessionManager.getCurrentUser().getId());
            main.openModule(web, null, null);

            StandInRun.waitFor(() -> {
                XwWidgetWebView page = main.findViewById(R.id.web_view);
                return page != null && shadowOf(page).getLastLoadedUrl() != null;
            }, "the web module's page");
            XwWidgetWebView page = main.findViewById(R.id.web_view);
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(web.getDescription().replaceFirst("^https?", "")));
            Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
            assertTrue(run.server.store().tokens.containsKey(headers.get("X-XWORKS-TOKEN")));
        }
    }
}
