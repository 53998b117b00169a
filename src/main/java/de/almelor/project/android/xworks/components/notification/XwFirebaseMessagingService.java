/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. For each incoming message it
 * gathers an intent URI, title, body and brand colour into a map, taken from the notification part
 * or the data payload, and hands it to XwNotificationDispatcher when title and body are both
 * present. On a new token it broadcasts the current user's session token and available modules
 * inside the app package. A static per-key counter limits attempts through takeAttempt and
 * resetAttempts.
 */
package de.almelor.project.android.xworks.components.notification;

import app.push.XwNotificationDispatcher;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth2.SessionManager;

public class XwFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TOKEN_CHANGE_ACTION = XwFirebaseMessagingService.class.getSimpleName() + ".action_token_change";
    /**
     * Shared across the whole process, mapping each key to how many attempts have been taken so
     * far.
     */
    public static final Map attemptCounts = new HashMap();


    public static void resetAttempts(String key) {
        attemptCounts.remove(key);
    }

    /**
     * Returns the zero-based attempt number and counts it, allowing three per key: successive
     * calls return 0, 1, 2, then -1 until resetAttempts removes the key.
     */
    public static int takeAttempt(String key) {
        int taken;
        Integer counter = (Integer) attemptCounts.get(key);
        if (counter == null)
            taken = 0;
        else if (counter < 3)
            taken = counter;
        else
            return -1;

        counter = taken + 1;
        attemptCounts.put(key, counter);

        return taken;
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NotificationManager mngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 24 on, nothing is shown when the user has turned off this app's notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !mngr.areNotificationsEnabled()) {
            return;
        }

        RemoteMessage.Notification notif = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        Map content = new HashMap();

        // With a data payload the intent comes from its "intent" key, and title and body come from
        // the notification part when there is one, otherwise from the data keys.
        if (!data.isEmpty()) {
            content.put("intent", data.get("intent"));

            if (notif != null) {
                content.put("title", notif.getTitle());
                content.put("body", notif.getBody());
                // Drops the alpha pair from the ARGB hex string, e.g. 0xFF336699 gives "ff336699"
                // and then "#336699".
                content.put("color", String.format("#%s", Integer.toHexString(ResourcesCompat.getColor(getResources(), R.color.colorBranding, getTheme())).substring(2)));
            } else {
                content.put("title", data.get("title"));
                content.put("body", data.get("body"));
                content.put("color", String.format("#%s", Integer.toHexString(ResourcesCompat.getColor(getResources(), R.color.colorBranding, getTheme())).substring(2)));
            }
        } else {
            // Without data a fixed system intent is used, and only a notification part can supply
            // title and body.
            content.put("intent", "xworks://app/system/0/0/0/0");

            if (notif != null) {
                content.put("title", notif.getTitle());
                content.put("body", notif.getBody());
                content.put("color", String.format("#%s", Integer.toHexString(ResourcesCompat.getColor(getResources(), R.color.colorBranding, getTheme())).substring(2)));
            }
        }

        // Messages lacking a title or a body are dropped.
        if (content.get("title") == null || content.get("body") == null) {
            return;
        }

        try {
            String uriString = (String) content.get("intent");
            // Dispatch errors are printed rather than rethrown, so one bad message does not stop
            // the service.
            new XwNotificationDispatcher(this, uriString == null ? null : Uri.parse(uriString)).dispatch(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        XwUser usr = SessionManager.getCurrentUser();
        XwUserPreferenceSet prf = usr == null ? null : usr.getPreferences();

        // Without a signed-in user who has preferences there is nothing to broadcast.
        if (prf == null)
            return;

        Intent intent = new Intent(TOKEN_CHANGE_ACTION);
        // Keeps the broadcast inside this app's package, and sendBroadcast below also requires
        // receivers to hold the session broadcast permission.
        intent.setPackage(SessionManager.getAppPackageName());
        List modules = new ArrayList(prf.getAvailableModules(usr));
        // The "token" extra carries the user's session token (kept in XwUser.phone); the receiver asks
        // FCM for the push token itself.
        intent.putExtra("token", usr.getPhone());
        intent.putExtra("scopes", (String[]) modules.toArray(new String[0]));

        sendBroadcast(intent, SessionManager.broadcastPermission);
    }
}
