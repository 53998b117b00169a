/*
 * Unchecked exception for frame conversion and save failures, so callers are not forced to catch
 * it; the cause is optional.
 */
package com.melrolix.xworks.docscanner.model.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class XwCaptureFrameException extends RuntimeException {
    public XwCaptureFrameException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public XwCaptureFrameException(@NonNull String message) {
        this(message, null);
    }
}
