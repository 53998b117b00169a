/*
 * Throttles preview processing to at most about fps frames per second by accepting a frame only
 * after more than 1000/fps ms have passed since the last accepted one.
 */
package com.melrolix.xworks.docscanner.model.capture;

import android.content.Context;

import androidx.annotation.NonNull;

public class XwCapturePreviewFrame extends XwCaptureFrame {

    private static final String TAG = "XwCapturePreviewFrame";

    /**
     * Integer ms interval: fps 10 gives 100 and fps 30 gives 33; an fps of 0 throws
     * ArithmeticException.
     */
    private final long delta;
    private long timestamp;

    public XwCapturePreviewFrame(@NonNull Context context, int fps) {
        delta = 1000 / fps;
    }

    @Override
    public boolean shouldProcessNextFrame(long msTimeStamp) {
        // A timestamp of 0 means nothing has been accepted yet, so the first frame always passes.
        if (timestamp == 0) {
            timestamp = msTimeStamp;
            return true;
        }
        // Strictly greater: with delta 100, a frame exactly 100 ms after the last one is skipped
        // and one at 101 ms is accepted.
        if (msTimeStamp - timestamp > delta) {
            timestamp = msTimeStamp;
            return true;
        }
        return false;
    }
}
