package app.auth2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The switches of the sign-in screen and the app version bookkeeping behind the what's-new pages.
 */
public class AppFeatures {

    /** offer the passwords saved with the Credential Manager on the sign-in screen */
    public static boolean f = true;
    /** show the privacy dialog before every sign-in */
    public static boolean g = false;

    private static final String KEY_RECENT_VERSION = "app_version_recent";

    private final SharedPreferences prefs;
    private final int appVersion;
    private final int recentVersion;

    public AppFeatures(Context context) {
        prefs = context.getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE);

        // The version stays 0 when the package cannot be found.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = version;
        // -1: no version was recorded yet, i.e. the first start after installing
        recentVersion = prefs.getInt(KEY_RECENT_VERSION, -1);
    }

    /** Takes the switches from the session settings, where a run can set them. **/
    public void applyFeatures() {
        // The current values are the fallbacks, so a missing setting keeps the value in the code.
        // The switches are static, so this changes them for the whole process.
        f = prefs.getBoolean("feature_saved_passwords", f);
        g = prefs.getBoolean("feature_privacy_before_login", g);
    }

    /** @return   false on the first start after installing, when nothing is new to the user **/
    public boolean shouldShowWhatsNew() {
        if (recentVersion < 0) {
            // The version is stored so the next start is not a first start. This instance's
            // recentVersion stays -1.
            prefs.edit().putInt(KEY_RECENT_VERSION, appVersion).apply();
            return false;
        }
        return true;
    }

    /** @return   whether the app was updated since the last start; the new version counts as seen **/
    public boolean hasPendingVersion() {
        // For example, with 41 recorded and 42 installed, this returns true and stores 42, so the
        // next start returns false. A recorded -1 also counts as older.
        if (recentVersion >= appVersion) {
            return false;
        }
        prefs.edit().putInt(KEY_RECENT_VERSION, appVersion).apply();
        return true;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getRecentVersion() {
        return recentVersion;
    }
}
