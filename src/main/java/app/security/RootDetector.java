package app.security;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, or an su binary in one of
 * the usual places. The app only warns about it.
 */
public class RootDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    public RootDetector(Context context) {}

    public boolean isRooted() {
        // TAGS may be null, hence the check. "test-keys" marks a build not signed with release
        // keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Any listed path that exists counts, Superuser.apk included; an su binary elsewhere
            // is not found.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
