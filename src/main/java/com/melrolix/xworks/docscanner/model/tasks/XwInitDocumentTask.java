/*
 * Stores the initial page image: one snapshot of the bitmap is written as PNG to both the page's
 * original and rotated photo files.
 */
package com.melrolix.xworks.docscanner.model.tasks;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melrolix.xworks.docscanner.model.XwDocumentPage;

public class XwInitDocumentTask extends XwDocumentTask {
    private final XwDocumentPage page;
    private final Bitmap bitmap;

    public XwInitDocumentTask(@NonNull XwDocumentPage page, @NonNull Bitmap bitmap) {
        this.page = page;
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap call() throws Exception {
        Bitmap workingBitmap = null;
        synchronized (this.bitmap) {
            try {
                // An immutable copy is enough, since it is only read.
                workingBitmap = this.bitmap.copy(this.bitmap.getConfig(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed copy skips both writes; the task still completes with null, as every task here
        // does.
        if (workingBitmap != null) {
            this.saveBitmapAsPng(workingBitmap, this.page.getPhotoFileOriginal(), 100);
            this.saveBitmapAsPng(workingBitmap, this.page.getPhotoFileRotated(), 100);
            try {
                workingBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
