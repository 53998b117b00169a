package app.auth2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import api.request.ApiCallback;

import app.cache.UserTable;
import app.preferences.UserPreferenceTable;
import app.cache3.CacheStorage;
import app.cache3.OfflineStorage;
import app.database.XworksDatabase;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The application's process-wide session: the signed-in user, the database handles, the server's
 * URLs, the brand setting and the session errors that go out as broadcasts.
 */
public class SessionManager extends Application {

    /** the preferences file holding the server and brand settings **/
    public static final String PREFS_NAME = "session";
    /** the server's base URL; it ends with a slash because the request paths are appended to it **/
    public static final String KEY_BASE_URL = "base_url";
    /** the brand or client this build runs as; empty for the plain app **/
    public static final String KEY_BRAND = "brand";
    /** the base URL used while no other is set: a server on this machine **/
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/";
    /** the weather provider's base URL (app.weather2.OpenWeatherProvider); it ends with a slash **/
    public static final String KEY_WEATHER_URL = "weather_url";

    /**
     * Only one region exists, and getRegionUrl ignores its argument.
     */
    public enum Region { FRANKFURT }

    /** a shared file or text intent kept until the main screen handles it **/
    public static Intent pendingIntent;
    /** the shared text of {@link #pendingIntent}, if any **/
    public static String pendingAction;
    /** whether the last shared file was chosen to be sent by mail (true) or uploaded (false) **/
    public static boolean sendMode;
    /** the permission the app's own broadcasts are sent and received with **/
    public static String broadcastPermission;

    private static Context context;
    /**
     * volatile, so a change made on one thread is seen by the others. clearCache reads it once
     * before its thread starts.
     */
    private static volatile XwUser currentUser;
    /** the host the server's lookup named for the account being signed in; null uses the setting **/
    private static volatile String sessionHost;

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics work only after this runs. Until then the URL getters return their defaults,
        // isBrand is false and getAppPackageName is null.
        context = this;
        // The permission is derived from the package name, so package a.b uses
        // a.b.permission.BROADCAST.
        broadcastPermission = getPackageName() + ".permission.BROADCAST";
    }

    public static String getAppPackageName() {
        return context == null ? null : context.getPackageName();
    }

    public static XwUser getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(XwUser user) {
        // A user that already has preferences keeps them. Otherwise they are read from the
        // database on the calling thread.
        currentUser = withPreferences(user);
    }

    /** The session user comes with its preferences, as LoadUserTask loads it; the screens read them. **/
    private static XwUser withPreferences(XwUser user) {
        if (user != null && user.getPreferences() == null) {
            user.setPreferences(new UserPreferenceTable().loadPreferences(getReadableDatabase(), user.getId()));
        }
        return user;
    }

    /**
     * @param reload   read the current user again from the database, e.g. after its preferences
     *                 were changed
     */
    public static XwUser loadCurrentUser(boolean reload) {
        XwUser user = currentUser;
        // Without reload, or when the row is gone, the cached user is returned unchanged.
        if (reload && user != null) {
            XwUser stored = new UserTable().getUserById(getReadableDatabase(), user.getId());
            if (stored != null) {
                stored.setPreferences(new UserPreferenceTable().loadPreferences(getReadableDatabase(), user.getId()));
                stored.setGroups(new ModuleTable().getUidsForUser(getReadableDatabase(), user.getId()));
                // The stored row replaces the cached object, so anyone holding the old object does
                // not see the change.
                currentUser = user = stored;
            }
        }
        return user;
    }

    /**
     * Sets the user of the session being signed in (null before the login completes) and the host
     * the server named for it; the mode is the server's migration status, which nothing reads back.
     */
    public static void updateSession(XwUser user, String host, int mode) {
        currentUser = withPreferences(user);
        // A null host switches requests back to the configured URL.
        sessionHost = host;
    }

    public static SQLiteDatabase getWritableDatabase() {
        return XworksDatabase.obtainInstance(context).openWritable();
    }

    public static SQLiteDatabase getReadableDatabase() {
        return XworksDatabase.obtainInstance(context).openReadable();
    }

    /**
     * The URL every request path is appended to: the configured URL, on the session's host when
     * the server named one.
     */
    public static String getBaseUrl() {
        final String url = getRegionUrl(Region.FRANKFURT);
        final String host = sessionHost;
        // Only the host and port are swapped. The configured scheme and path stay.
        return host == null ? url : Uri.parse(url).buildUpon().encodedAuthority(host).build().toString();
    }

    /** The configured URL, whatever host the session uses. **/
    public static String getRegionUrl(Region region) {
        // Before onCreate, and while no URL is set, the local default is used.
        return context == null ? DEFAULT_BASE_URL : getPreferences().getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    /** The weather provider's configured URL, the provider's own while none is set. **/
    public static String getWeatherUrl(String providerUrl) {
        return context == null ? providerUrl : getPreferences().getString(KEY_WEATHER_URL, providerUrl);
    }

    /** The host (and port) of the configured URL. **/
    public static String getDefaultHost() {
        return Uri.parse(getRegionUrl(Region.FRANKFURT)).getEncodedAuthority();
    }

    /** @return   whether this build runs as the given brand, e.g. "vodafone"; the plain app is none **/
    public static boolean isBrand(String brand) {
        return context != null && brand != null
                && brand.equalsIgnoreCase(getPreferences().getString(KEY_BRAND, ""));
    }

    /**
     * Sends the code of a failed request as a broadcast limited to this app, where the receivers of
     * the screens (NetworkReceiver) turn it into an error, a logout or an update hint.
     */
    public static void handleError(Context context, ApiCallback error) {
        final String errorCode = (error == null ? null : error.getErrorCode());
        if (errorCode == null || errorCode.isEmpty()) {
            return;
        }
        // The error code itself is the intent action, so receivers register for the code strings,
        // such as E_INVALID_TOKEN.
        final Intent intent = new Intent(errorCode);
        // Delivery is limited to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the cached files of an account (0: the current user) in the background, the offline
     * copies too when asked, and then posts the completion to the handler.
     */
    public static void clearCache(Context context, long accountId, boolean withOfflineFiles,
                                  Handler handler, Runnable completion) {
        final XwUser user = currentUser;
        // An id of 0 or less means the current user when one is signed in. For example, 0 with
        // user 17 gives 17. Without a user the given id is kept.
        final long id = (accountId > 0 || user == null) ? accountId : user.getId();
        // Each call starts its own thread. The completion comes only after both deletions, and the
        // handler must not be null when a completion is given.
        new Thread(() -> {
            CacheStorage.clearCache(context, id);
            if (withOfflineFiles) {
                OfflineStorage.clearOfflineCache(context, id);
            }
            if (completion != null) {
                handler.post(completion);
            }
        }).start();
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
