package app.util;

import app.security.FipsUtil;

/**
 * Static gate that reports whether the guarded functionality is enabled.
 */
public abstract class FeatureGate {

    /**
     * Returns whether the guarded functionality is enabled.
     *
     * @return the value reported by {@link FipsUtil#isFipsEnabled()}
     */
    public static boolean isEnabled() {
        // Reports the FIPS mode flag unchanged, so the gate is open exactly when FipsUtil says
        // FIPS mode is on.
        return FipsUtil.isFipsEnabled();
    }

}
