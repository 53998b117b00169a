/*
 * Saves a snapshot of the bitmap as JPEG at quality 80 to the page's rotated photo file,
 * overwriting whatever that path already holds.
 */
package com.melrolix.xworks.docscanner.model.tasks;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melrolix.xworks.docscanner.model.XwDocumentPage;

public class XwRotateDocumentTask extends XwDocumentTask {
    private final XwDocumentPage page;
    private final Bitmap bitmap;

    public XwRotateDocumentTask(@NonNull XwDocumentPage page, @NonNull Bitmap bitmap) {
        this.page = page;
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap call() throws Exception {
        Bitmap workingBitmap = null;
        synchronized (this.bitmap) {
            try {
                // Copying under the lock lets the slow compression run without holding the source
                // bitmap.
                workingBitmap = this.bitmap.copy(this.bitmap.getConfig(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (workingBitmap != null) {
            this.saveBitmapAsJpeg(workingBitmap, this.page.getPhotoFileRotated(), 80);
            try {
                // The copy is recycled once written; the source bitmap stays untouched.
                workingBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
