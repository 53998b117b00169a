/*
 * Runs the app's push handling, mailbox widget and in-app web browser under Robolectric against
 * the server that StandInRun starts, with each test opening a StandInRun in try-with-resources and
 * signing in through it. Each test passes input to an app component: the Firebase messaging
 * service's onMessageReceived, the widget provider's onReceive, the activity's openModule, or the
 * web view client's URL hook. It then polls with StandInRun.waitFor until the shadowed
 * notification manager, widget views or web view show the result, and checks the server's store.
 * freshProcess resets static singletons before each test, and settle drains the main looper after
 * it, so one test's state does not leak into the next.
 */
package de.almelor.project.android.xworks.components.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.mailbox.list.MessageListFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;
import com.melrolix.directbox.XwActivity4DirectBox;

import de.almelor.project.android.xworks.app.widget.XwAppWidgetMailboxProvider;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.view.XwWidgetWebView;

import java.util.List;
import java.util.Map;

import org.junit.After;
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
        // Closing the database and clearing the session, the KeyChain instance and the WorkManager
        // delegate makes each test start like a cold launch; without this a test would inherit the
        // previous test's signed-in user and open database.
        XworksDatabase.closeInstance();
        SessionManager.updateSession(null, null, 0);
        ReflectionHelpers.setStaticField(KeyChain.class, "instance", null);
        // Clearing the delegate first lets initialize install a new WorkManager bound to this
        // test's application object instead of one left from an earlier test.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    /** Lets replies still under way when a test ends (widget refreshes) reach the main looper within the test. */
    @After
    public void settle() throws InterruptedException {
        // Twenty rounds of idling plus a 50 ms sleep give work still under way about 20 × 50 =
        // 1000 ms to post to the main looper; each idle runs whatever has arrived by then.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** J21: a push for a new mail posts a notification on the mail channel with reply and delete. */
    @Test
    public void newMailPushPostsMailNotification() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Map<String, Object> mail = account.messages.get(0);
            // The notification text must equal this mail's subject, so the link names this exact
            // mail through the current user's id, its folderId and its intId.
            String intent = "xworks://xworks365/mailbox/" + SessionManager.getCurrentUser().getId() + "/inbox/"
                    + mail.get("folderId") + "/" + mail.get("intId");

            // The permission is granted before the service exists, so a missing grant cannot be
            // why no notification shows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // setupService creates the service and runs onCreate, as the system does before
            // delivering a message.
            XwFirebaseMessagingService service = Robolectric.setupService(XwFirebaseMessagingService.class);
            service.onMessageReceived(new RemoteMessage.Builder("push@example.com")
                    .addData("intent", intent).addData("title", "New mail").addData("body", "1 new message").build());

            NotificationManager manager = run.context.getSystemService(NotificationManager.class);
            // waitFor polls until the condition holds, because the notification may be posted
            // after onMessageReceived returns; the text names what was awaited if it times out.
            StandInRun.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), "the mail notification");
            Notification posted = shadowOf(manager).getAllNotifications().get(0);
            // Only the channel suffix is checked, so any prefix before ".n-channel." passes.
            assertTrue(posted.getChannelId().endsWith(".n-channel.mailbox"));
            assertEquals(mail.get("subject"), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The reply test depends on this order: the reply action is at index 0 and delete at
            // index 1.
            assertEquals(2, posted.actions.length);
        }
    }

    /**
     * J21: two mail pushes in the same second post two notifications; the quick reply typed into the first is sent
     * by the server to the mail's sender, and the second's Delete takes its mail out of the inbox on the server.
     */
    @Test
    public void quickReplyFromNotificationIsSent() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Map<String, Object> mail = account.messages.get(0);
            Map<String, Object> other = account.messages.get(1);
            long user = SessionManager.getCurrentUser().getId();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            XwFirebaseMessagingService service = Robolectric.setupService(XwFirebaseMessagingService.class);
            while (System.currentTimeMillis() % 1000 > 100) Thread.sleep(5);
            for (Map<String, Object> m : List.of(mail, other)) {
                service.onMessageReceived(new RemoteMessage.Builder("push@example.com")
                        .addData("intent", "xworks://xworks365/mailbox/" + user + "/" + user + "/" + m.get("folderId") + "/" + m.get("intId"))
                        .addData("title", "New mail").addData("body", "1 new message").build());
            }
            NotificationManager manager = run.context.getSystemService(NotificationManager.class);
            // Both notifications are found by subject, so the order in which the manager lists
            // them does not matter.
            StandInRun.waitFor(() -> mailNotification(manager, mail) != null && mailNotification(manager, other) != null, "two mail notifications");

            Notification.Action reply = mailNotification(manager, mail).actions[0];
            Intent typed = new Intent();
            Bundle text = new Bundle();
            text.putCharSequence("quick_reply", "See you there");
            // The bundle key stands for the RemoteInput's result key; sending the action's
            // PendingIntent with this fill-in intent does what tapping Send does.
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
            reply.actionIntent.send(run.context, 0, typed);
            // The server's reply appears in the same account's message list as a mail whose
            // subject is "Re: " plus the original subject.
            StandInRun.waitFor(() -> account.messages.stream().anyMatch(m -> ("Re: " + mail.get("subject")).equals(m.get("subject"))),
                    "the reply on the server");
            StandInRun.waitFor(() -> mailNotification(manager, mail) == null, "the replied notification to go");

            Notification second = mailNotification(manager, other);
            assertEquals(2, second.actions.length);
            Object inbox = other.get("folderId");
            second.actions[1].actionIntent.send();
            StandInRun.waitFor(() -> !account.messages.contains(other) || !inbox.equals(other.get("folderId")), "the second mail deleted on the server");
            StandInRun.waitFor(() -> mailNotification(manager, other) == null, "the deleted mail's notification to go");
        }
    }

    /** The shown notification (not a group summary) for this mail, or null. */
    private static Notification mailNotification(NotificationManager manager, Map<String, Object> mail) {
        // Group summaries are skipped, so only a per-mail notification matches. String.valueOf
        // turns a missing subject or text into "null", so the comparison never throws.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                    && String.valueOf(mail.get("subject")).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    /** J21: pushes for cloud, calendar, tasks and the system each post a notification on their own channel. */
    @Test
    public void pushesPostOnTheirChannels() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            long user = SessionManager.getCurrentUser().getId();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Map<String, Object> file = account.cloudFiles.get(0);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            XwFirebaseMessagingService service = Robolectric.setupService(XwFirebaseMessagingService.class);
            // Each row pairs a deep link with the channel suffix it should post on, and that
            // suffix also serves as the body. The last row has no link and instead sends Firebase
            // notification keys (gcm.n.*).
            String[][] pushes = {
                    {"xworks://xworks365/cloud/" + user + "/files/" + file.get("folderId") + "/" + file.get("id"), "cloud"},
                    {"xworks://xworks365/calendar/" + user + "/events/0/0", "calendar"},
                    {"xworks://xworks365/tasks/" + user + "/tasks/0/0", "tasks"},
                    {null, "system"}};
            NotificationManager manager = run.context.getSystemService(NotificationManager.class);
            for (String[] push : pushes) {
                RemoteMessage.Builder message = new RemoteMessage.Builder("push@example.com");
                if (push[0] != null) message.addData("intent", push[0]).addData("title", "News").addData("body", push[1]);
                else message.addData("gcm.n.e", "1").addData("gcm.n.title", "News").addData("gcm.n.body", push[1]);
                service.onMessageReceived(message.build());
                // The test waits after each push before sending the next, so a timeout names the
                // channel that failed. anyMatch looks at every notification posted so far.
                StandInRun.waitFor(() -> shadowOf(manager).getAllNotifications().stream()
                        .anyMatch(n -> n.getChannelId().endsWith(".n-channel." + push[1])), push[1] + " notification");
            }
        }
    }

    /** J20: the mailbox widget shows the server's unread and total counts, and a tap on it opens Mail. */
    @Test
    @Config(shadows = LauncherWidgetHost.class)
    public void mailboxWidgetShowsCounts() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.signedIn();
            Store store = run.server.store();
            Store.Account account = store.byEmail(StandInRun.USER);
            // The message is added while holding the store's monitor, so the change cannot
            // interleave with other code that synchronizes on the store.
            synchronized (store) {
                store.addMessage(account, account.folderOfType(Store.INBOX), "team@example.com", account.email, "", "",
                        "Widget count", "<p>One more.</p>", null, 0, "3");
            }

            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.context));
            // createWidget records the id in this manager's shadow, and LauncherWidgetHost uses
            // that record to decide which updates to apply.
            int id = widgets.createWidget(XwAppWidgetMailboxProvider.class, R.layout.app_widget_mailbox_view_small);
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})
                    .putExtra("ARG_FETCH_REMOTE", true);
            new XwAppWidgetMailboxProvider().onReceive(run.context, update);

            // The expected 2 unread and the total starting with "3" come from the store's seeded
            // mails plus the one added above; the unread count is polled because it arrives from
            // the server.
            StandInRun.waitFor(() -> "2".contentEquals(((TextView) widgets.getViewFor(id).findViewById(R.id.app_widget_unread_count)).getText()),
                    "the widget's unread count");
            assertTrue(((TextView) widgets.getViewFor(id).findViewById(R.id.app_widget_total_count)).getText().toString().startsWith("3"));

            // A tap on the widget opens the mail list.
            widgets.getViewFor(id).findViewById(R.id.app_widget_card).performClick();
            // getNextStartedActivity returns the intent that the click on the card started.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("xworks://xworks365/mailbox", opened.getDataString());
            // Launching the main activity with that intent shows that the link really leads to the
            // mail list.
            Activity main = Robolectric.buildActivity(XwActivity4DirectBox.class, opened).setup().get();
            StandInRun.waitFor(() -> StandInRun.fragment(main, MessageListFragment.class) != null, "the mail list");
        }
    }

    /**
     * Each Robolectric manager instance hosts only the widgets made through it; updates for others
     * are left alone, as the widget service leaves alone a widget that no host shows.
     */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // widgetInfos is a private field of ShadowAppWidgetManager, read by name through
            // reflection. Updates for ids not in it are dropped instead of failing.
            Map<Integer, ?> hosted = ReflectionHelpers.getField(this, "widgetInfos");
            if (hosted.containsKey(appWidgetId)) super.updateAppWidget(appWidgetId, views);
        }
    }

    /** J14: the web module opens in the in-app browser, loading its page with the app's headers. */
    @Test
    public void webModuleLoadsPageWithHeaders() throws Exception {
        try (StandInRun run = new StandInRun()) {
            XwWidgetWebView page = openWebModule(run);
            // The module is looked up under the same key "7" that openWebModule opened, so the two
            // describe the same module.
            XwModule web = new ModuleTable().findModule(SessionManager.getReadableDatabase(), "7",
                    SessionManager.getCurrentUser().getId());
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(web.getDescription().replaceFirst("^https?", "")));
            Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
            // The token header counts only if the server issued it to some session.
            assertTrue(run.server.store().tokens.containsKey(headers.get("X-XWORKS-TOKEN")));
        }
    }

    /** Opens the web module in the in-app browser and waits for its page. */
    private static XwWidgetWebView openWebModule(StandInRun run) {
        // signedIn returns the started activity, and openModule is reached through the
        // MainActivityBase cast.
        MainActivityBase main = (MainActivityBase) run.signedIn();
        XwModule web = new ModuleTable().findModule(SessionManager.getReadableDatabase(), "7",
                SessionManager.getCurrentUser().getId());
        main.openModule(web, null, null);
        // The wait requires the view to exist and to have loaded a URL, because the view can
        // appear before its first load.
        StandInRun.waitFor(() -> {
            XwWidgetWebView page = main.findViewById(R.id.web_view);
            return page != null && shadowOf(page).getLastLoadedUrl() != null;
        }, "the web module's page");
        // The view is looked up again because the lambda's local variable is not visible out here.
        return main.findViewById(R.id.web_view);
    }

    /** J14: a native action the web module's page asks for (the device's location) is answered back to the page. */
    @Test
    public void pageActionIsAnsweredToThePage() throws Exception {
        try (StandInRun run = new StandInRun()) {
            XwWidgetWebView page = openWebModule(run);
            // The permission, the enabled provider and a simulated fix are all set up before the
            // page asks, so the request can be answered at once with 52.5, 13.4.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = run.context.getSystemService(LocationManager.class);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(52.5);
            here.setLongitude(13.4);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).simulateLocation(here);

            // Calling the client's hook directly with the action URL does what the WebView does
            // when the page navigates to it.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "xworks://widget/action?id=a1&type=geolocation&requestCode=5");
            // String.valueOf turns the null returned before any script has run into "null", so the
            // check cannot throw.
            StandInRun.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("widget.nativecallback"), "the answer to the page");
            String answer = shadowOf(page).getLastEvaluatedJavascript();
            // The answer is passed as the assertion message, so a failure shows the script that
            // was actually sent back.
            assertTrue(answer, answer.contains("actionId: 'a1'") && answer.contains("\"lat\":52.5"));
        }
    }
}
