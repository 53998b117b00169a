/*
 * Decides when to prompt the user for an app rating, using counters that RatingStore keeps in
 * shared preferences. Each static increment method bumps one per-feature action counter.
 * recordRatingAttempt records a prompt outcome. shouldShowRating applies a cooldown, a per-version
 * gate and an every-fifth-action rule. Each call opens a new RatingStore on the same preferences
 * file, so this class holds no state of its own.
 */
package app.core;

import android.content.Context;

public class RatingHelper {

    private static final int RATING_COOLDOWN_DAYS = 7;
    private static final int RATING_ACTION_THRESHOLD = 5;

    // -- Increment rating counters --

    public static void incrementEmailCount(Context context) {
        new RatingStore(context).incrementEmailCount();
    }

    public static void incrementUploadCount(Context context) {
        new RatingStore(context).incrementUploadCount();
    }

    public static void incrementNoteCount(Context context) {
        new RatingStore(context).incrementNoteCount();
    }

    public static void incrementEventCount(Context context) {
        new RatingStore(context).incrementEventCount();
    }

    public static void incrementTodoCount(Context context) {
        new RatingStore(context).incrementTodoCount();
    }

    // -- Rating attempt --

    public final void recordRatingAttempt(Context context, boolean positive) {
        // The rating timestamp is written whatever the outcome, so a negative answer also starts
        // the seven-day cooldown.
        new RatingStore(context).recordRatingAttempt(positive);
    }

    // -- Rating threshold check --

    public final boolean shouldShowRating(Context context) {
        RatingStore store = new RatingStore(context);

        int totalRatings = store.getRatingCount();
        int versionRatings = store.getRatingCountOrVersion(true);
        int daysSinceVersionInstall = store.daysSinceInstallVersion();
        // A value of -1 means no rating time is stored, and that passes the cooldown check. A
        // value of 3 days returns false.
        int daysSinceLastRating = store.daysSinceLastRating();

        // Cooldown: skip if rated less than 7 days ago
        if (daysSinceLastRating >= 0 && daysSinceLastRating < RATING_COOLDOWN_DAYS) {
            return false;
        }

        // Skip if any rating given for current version
        if (versionRatings > 0) {
            return false;
        }

        // Check if any action has reached the threshold
        int emailCount = store.getEmailCount();
        int uploadCount = store.getUploadCount();
        int noteCount = store.getNoteCount();
        int eventCount = store.getEventCount();
        int todoCount = store.getTodoCount();

        // Fires on positive multiples of five for any single counter: 10 emails returns true, 11
        // does not.
        if (emailCount > 0 && emailCount % RATING_ACTION_THRESHOLD == 0) return true;
        if (uploadCount > 0 && uploadCount % RATING_ACTION_THRESHOLD == 0) return true;
        if (noteCount > 0 && noteCount % RATING_ACTION_THRESHOLD == 0) return true;
        if (eventCount > 0 && eventCount % RATING_ACTION_THRESHOLD == 0) return true;
        if (todoCount > 0 && todoCount % RATING_ACTION_THRESHOLD == 0) return true;

        return false;
    }
}
