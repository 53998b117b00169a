package app.auth2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login of this device (username, session token, master token and their times) and the
 * secret the local database is encrypted with, in the app's private preferences.
 */
public final class KeyChain {

    private static final String PREFS_NAME = "keychain";
    private static KeyChain instance;

    private final SharedPreferences prefs;

    private KeyChain(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized KeyChain getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds an Activity.
            instance = new KeyChain(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLoggedIn() {
        // Only the token decides. A stored username without a token is no login.
        return getToken() != null && !getToken().isEmpty();
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public String getTokenMaster() {
        return prefs.getString("token_master", null);
    }

    public void saveSession(String username, String token, long tokenTime, String tokenMaster, long tokenMasterTime) {
        // apply writes in the background, but the new values can be read back at once from the
        // same preferences.
        prefs.edit()
                .putString("username", username)
                .putString("token", token)
                .putLong("token_time", tokenTime)
                .putString("token_master", tokenMaster)
                .putLong("token_master_time", tokenMasterTime)
                .apply();
    }

    /** Forgets the login; the database secret stays, or the local database could not be opened again. **/
    public void clear() {
        prefs.edit()
                .remove("username")
                .remove("token")
                .remove("token_time")
                .remove("token_master")
                .remove("token_master_time")
                .apply();
    }

    public String getCacheSecret() {
        return prefs.getString("cache_secret", "");
    }

    public void setCacheSecret(String secret) {
        // commit writes synchronously, unlike the session calls, so the secret is on disk when
        // this returns.
        prefs.edit().putString("cache_secret", secret).commit();
    }
}
