package app.passwordreset;

/**
 * Switches for the optional parts of the app, fixed for this build.
 */
public abstract class FeatureFlags {

    /**
     * Team rooms next to the signed-in account: AccountManager loads them, and the notification
     * settings list every subscribed module by name.
     */
    public static boolean isEnabled() {
        // Fixed at true; changing a flag needs a new build, not a setting.
        return true;
    }

    /**
     * Sign-in also fetches the team list and logs in with the team token (LoginTask).
     */
    public static boolean teamsEnabled() {
        return true;
    }

    /**
     * The cloud module can be offered for push notifications.
     */
    public static boolean isCloudEnabled() {
        return true;
    }
}
