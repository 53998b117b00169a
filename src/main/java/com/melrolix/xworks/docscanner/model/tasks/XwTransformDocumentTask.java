/*
 * Saves a snapshot of the bitmap as JPEG at quality 80 to the page's transformed-original photo
 * file, then frees the copy.
 */
package com.melrolix.xworks.docscanner.model.tasks;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melrolix.xworks.docscanner.model.XwDocumentPage;

public class XwTransformDocumentTask extends XwDocumentTask {
    private final XwDocumentPage page;
    private final Bitmap bitmap;

    public XwTransformDocumentTask(@NonNull XwDocumentPage page, @NonNull Bitmap bitmap) {
        this.page = page;
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap call() throws Exception {
        Bitmap workingBitmap = null;
        // Only the copy runs under the bitmap's lock, so other tasks synchronizing on it wait just
        // for the copy, not for the JPEG encoding.
        synchronized (this.bitmap) {
            try {
                workingBitmap = this.bitmap.copy(this.bitmap.getConfig(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (workingBitmap != null) {
            this.saveBitmapAsJpeg(workingBitmap, this.page.getPhotoFileTransformedOriginal(), 80);
            try {
                workingBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The result lives in the file; callers of call() get null.
        return null;
    }
}
