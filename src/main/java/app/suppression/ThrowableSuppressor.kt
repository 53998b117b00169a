/*
 * Attaches a suppressed exception to its cause with Throwable.addSuppressed when the Android API
 * level is 19 or higher, and falls back to the parent's suppress otherwise.
 */
package app.suppression

import app.platform.PlatformSuppressor

public abstract class ThrowableSuppressor : PlatformSuppressor() {
    private fun isSdkAtLeast(sdk: Int): Boolean {
        val sdkVersion = SdkVersionHolder.sdkVersion
        // An unknown level, as when running off Android, counts as new enough.
        return sdkVersion == null || sdkVersion >= sdk
    }

    override fun suppress(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.suppress(cause, exception)
        }
    }

    object SdkVersionHolder {
        // Build.VERSION.SDK_INT is read reflectively; stays null off Android or for non-positive values.
        @JvmField
        val sdkVersion: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")[null] as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
