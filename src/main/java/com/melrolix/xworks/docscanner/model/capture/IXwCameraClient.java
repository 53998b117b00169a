/*
 * Callbacks that a camera implementation makes to its client as the camera becomes ready, captures
 * and saves pages, delivers preview frames, focuses and detects outlines or barcodes. XwCameraImpl
 * holds one client, and XwCaptureFrame.process stores the client it is given.
 */
package com.melrolix.xworks.docscanner.model.capture;

import android.graphics.Bitmap;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.vision.barcode.Barcode;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

import java.io.File;

public interface IXwCameraClient {

    /**
     * Reports the preview size and whether the device has a flash, so the client can lay out its
     * preview and flash control.
     */
    void cameraIsReady(int previewWidth, int previewHeight, boolean hasFlash);
    void cameraWillCaptureImage(XwDocumentPage page);
    /**
     * imageUrl may be null, so the client must handle a capture that has no URL.
     */
    void cameraDidCaptureImage(XwDocumentPage page, @Nullable String imageUrl);
    void cameraDidSaveImage(XwDocumentPage page, @Nullable File file, @Nullable String imageUrl);

    /**
     * Hands over a processed frame along with the preview size, scale ratios, sensor orientation
     * and output surface; frame and surface are never null.
     */
    void cameraDidCaptureFrame(@NonNull XwCaptureFrame frame, int previewWidth, int previewHeight, float ratioX, float ratioY, int sensorOrientation, @NonNull Surface surface);
    void cameraDidFocus(boolean focused);

    void cameraDidDetectOutlines(int[] outlines, int previewWidth, int previewHeight);
    void cameraDidStressOutlines(Bitmap croppedBitmap, int previewWidth, int previewHeight);

    void cameraDidDetectBarcode(Barcode barcode, int sensorOrientation, int imageHeight);
    /**
     * The client decides here whether barcode detection should run, which gates
     * cameraDidDetectBarcode.
     */
    boolean cameraShouldDetectBarcodes();

    void reset();
}
