/*
 * Persists rating-prompt state in one private SharedPreferences file. It holds the per-feature
 * action counters, the total and per-version positive rating counts, and the last rating time. It
 * also holds the installed version code with its install time and support status. A missing key
 * reads as 0. Writes use apply, so in-memory values change at once and the disk write happens in
 * the background.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.auth2.SessionManager;

public class RatingStore {

    public final SharedPreferences prefs;

    public RatingStore(Context context) {
        // Mode 0 is MODE_PRIVATE; one file for the app, named after its package.
        prefs = context.getSharedPreferences(
            SessionManager.getAppPackageName() + ".APP_PREFS", 0
        );
    }

    public SharedPreferences getPrefs() { return prefs; }

    // -- Read state --

    public int getRatingCount() {
        return getRatingCountOrVersion(false);
    }

    /**
     * true reads the count for the current install version; false reads the all-time count.
     */
    public int getRatingCountOrVersion(boolean version) {
        return version
            ? prefs.getInt("rating_version_count", 0)
            : prefs.getInt("rating_count", 0);
    }

    public int getEmailCount() {
        return prefs.getInt("rating_email_count", 0);
    }

    public int getUploadCount() {
        return prefs.getInt("rating_upload_count", 0);
    }

    public int getNoteCount() {
        return prefs.getInt("rating_note_count", 0);
    }

    public int getEventCount() {
        return prefs.getInt("rating_event_count", 0);
    }

    public int getTodoCount() {
        return prefs.getInt("rating_todo_count", 0);
    }

    // -- Increment helpers --

    public void incrementEmailCount() {
        // Reads the key and then writes it back plus one. Each of the other increment methods does
        // the same for its own key.
        int count = prefs.getInt("rating_email_count", 0);
        prefs.edit().putInt("rating_email_count", count + 1).apply();
    }

    public void incrementUploadCount() {
        int count = prefs.getInt("rating_upload_count", 0);
        prefs.edit().putInt("rating_upload_count", count + 1).apply();
    }

    public void incrementNoteCount() {
        int count = prefs.getInt("rating_note_count", 0);
        prefs.edit().putInt("rating_note_count", count + 1).apply();
    }

    public void incrementEventCount() {
        int count = prefs.getInt("rating_event_count", 0);
        prefs.edit().putInt("rating_event_count", count + 1).apply();
    }

    public void incrementTodoCount() {
        int count = prefs.getInt("rating_todo_count", 0);
        prefs.edit().putInt("rating_todo_count", count + 1).apply();
    }

    // -- Rating attempt --

    public void recordRatingAttempt(boolean positive) {
        // A negative outcome leaves both counts unchanged but still updates the timestamp that
        // daysSinceLastRating reads.
        long now = System.currentTimeMillis();
        int count = prefs.getInt("rating_count", 0);
        int versionCount = prefs.getInt("rating_version_count", 0);
        prefs.edit()
            .putInt("rating_count", count + (positive ? 1 : 0))
            .putInt("rating_version_count", versionCount + (positive ? 1 : 0))
            .putLong("rating_timestamp", now)
            .apply();
    }

    // -- Version tracking --

    public int getInstallVersionCode() {
        return prefs.getInt("install_version_code", 0);
    }

    /**
     * A missing timestamp defaults to now, which makes delta 0 and returns -1. The same happens if
     * the timestamp was written in the same millisecond. Otherwise whole days are truncated: 47
     * hours gives 1.
     */
    public int daysSinceLastRating() {
        long now = System.currentTimeMillis();
        long ts = prefs.getLong("rating_timestamp", now);
        long delta = now - ts;
        if (delta == 0) return -1;
        return (int) (delta / (24 * 60 * 60 * 1000));
    }

    public boolean isVersionSupported() {
        // States 0 and 1 count as supported; 2 and above do not. recordInstallVersion resets the
        // state to 0.
        int status = prefs.getInt("install_version_deprecated_or_obsolete", 0);
        return status < 2;
    }

    /**
     * Same -1 and truncation rules as daysSinceLastRating, measured from the recorded install
     * time.
     */
    public int daysSinceInstallVersion() {
        long now = System.currentTimeMillis();
        long ts = prefs.getLong("install_version_timestamp", now);
        long delta = now - ts;
        if (delta == 0) return -1;
        return (int) (delta / (24 * 60 * 60 * 1000));
    }

    /**
     * Resetting the per-version rating count reopens the gate in RatingHelper.shouldShowRating for
     * the new version. The all-time count and the action counters are kept.
     */
    public void recordInstallVersion(int versionCode) {
        long now = System.currentTimeMillis();
        prefs.edit()
            .putInt("install_version_code", versionCode)
            .putLong("install_version_timestamp", now)
            .putInt("install_version_deprecated_or_obsolete", 0)
            .putInt("rating_version_count", 0)
            .apply();
    }

    public void setInstallVersionObsolete(int state) {
        prefs.edit()
            .putInt("install_version_deprecated_or_obsolete", state)
            .apply();
    }
}
