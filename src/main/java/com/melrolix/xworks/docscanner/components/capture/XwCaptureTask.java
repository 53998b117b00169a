/*
 * Runs as a Callable, usually off the UI thread, that initialises the first captured page with the
 * detected document points, the preview size and the sensor orientation. It returns that same page
 * object. It returns null when no page was passed or when initialisation throws, so the caller
 * cannot tell these two cases apart.
 */
package com.melrolix.xworks.docscanner.components.capture;

import androidx.annotation.NonNull;

import com.melrolix.xworks.docscanner.model.XwCaptureParameters;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

import java.util.concurrent.Callable;

public class XwCaptureTask implements Callable<XwDocumentPage> {
    private final XwCaptureParameters parameters;
    private final XwDocumentPage[] photos;
    private final int sensorOrientation, previewWidth, previewHeight;
    private final int[] documentPoints;

    public XwCaptureTask(@NonNull XwCaptureParameters parameters, int[] documentPoints, int previewWidth, int previewHeight, int sensorOrientation, @NonNull XwDocumentPage... photos) {
        this.parameters = parameters;
        this.documentPoints = documentPoints;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.sensorOrientation = sensorOrientation;
        this.photos = photos;
    }

    @Override
    public XwDocumentPage call() throws Exception {
        // Only the first varargs element is used and any further pages are ignored; a null or
        // empty array gives a null result.
        XwDocumentPage photo = photos == null || photos.length == 0 ? null : photos[0];
        if(photo != null) {
            try {
                photo.init(documentPoints, parameters, previewWidth, previewHeight, sensorOrientation);
            }
            catch (Exception ex) {
                // The failure is only printed, and the page, which may be partly initialised, is
                // dropped in favour of null.
                ex.printStackTrace();
                return null;
            }
        }
        return photo;
    }
}
