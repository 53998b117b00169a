/*
 * Capture fragment variant that supplies an XwCamera2 as its camera, built from the inherited
 * context and this fragment.
 */
package com.melrolix.xworks.docscanner.components.capture;

import com.melrolix.xworks.docscanner.model.capture.XwCamera2;
import com.melrolix.xworks.docscanner.model.capture.XwCameraImpl;

public final class XwScannerCaptureFragment2 extends XwScannerCaptureFragment {
    private static final String TAG = "XwScannerCaptureFragment2";

    public static XwScannerCaptureFragment2 newInstance() {
        return new XwScannerCaptureFragment2();
    }

    public XwScannerCaptureFragment2() {
        super();
    }

    @Override
    public XwCameraImpl initCamera() {
        // The camera is created lazily on the first call, and later calls return the same
        // instance.
        if(camera == null) {
            camera = new XwCamera2(context, this);
        }
        return camera;
    }
}
