/*
 * A frame with no throttling, so every image passed to process is converted.
 */
package com.melrolix.xworks.docscanner.model.capture;

/**
 * A captured frame.
 */
public class XwCaptureResultFrame extends XwCaptureFrame {

    private static final String TAG = "XwCaptureResultFrame";

    @Override
    public boolean shouldProcessNextFrame(long msTimeStamp) {
        return true;
    }
}
