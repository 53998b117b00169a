/*
 * Abstract base for a camera back end. It keeps the Android context and the client that receives
 * camera callbacks, and leaves activity lifecycle handling, starting the camera on a capture
 * surface, flash control, picture taking and preview or sensor queries to subclasses.
 */
package com.melrolix.xworks.docscanner.model.capture;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melrolix.xworks.docscanner.model.XwDocumentPage;
import com.melrolix.xworks.docscanner.view.XwCaptureSurfaceView;

public abstract class XwCameraImpl {

    @NonNull
    protected final Context context;
    @NonNull
    protected final IXwCameraClient client;

    public XwCameraImpl(@NonNull Context context, @NonNull IXwCameraClient client) {
        this.context = context;
        this.client = client;
    }

    public abstract void onStart();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStop();
    /**
     * outputFormat is passed through as an int; its meaning is up to the subclass.
     */
    public abstract void startCamera(@NonNull XwCaptureSurfaceView surface, int outputFormat);
    public abstract void setFlashEnabled(boolean currentValue);

    public abstract boolean isFlashEnabled();

    public abstract void takePicture(@NonNull XwDocumentPage data);

    public abstract int getSensorOrientation();

    public abstract int getPreviewWidth();
    public abstract int getPreviewHeight();
}
