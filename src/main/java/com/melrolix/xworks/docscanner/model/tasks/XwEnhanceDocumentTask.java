/*
 * Enhances one page off the calling thread: copies the shared bitmap, applies the page's
 * enhancement mode with the capture parameters, and writes the result as PNG to the page's
 * transformed photo file.
 */
package com.melrolix.xworks.docscanner.model.tasks;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melrolix.xworks.docscanner.model.XwCaptureParameters;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

public class XwEnhanceDocumentTask extends XwDocumentTask {
    private final XwDocumentPage page;
    private final Bitmap bitmap;
    private final XwCaptureParameters parameters;

    public XwEnhanceDocumentTask(@NonNull XwDocumentPage page, @NonNull Bitmap bitmap, @NonNull XwCaptureParameters parameters) {
        this.page = page;
        this.bitmap = bitmap;
        this.parameters = parameters;
    }

    @Override
    public Bitmap call() throws Exception {
        Bitmap workingBitmap = null;
        // The lock covers only the copy, so others synchronizing on the same bitmap are not held
        // during enhancement and writing; the copy is mutable, unlike in the sibling tasks.
        synchronized (this.bitmap) {
            try {
                workingBitmap = this.bitmap.copy(this.bitmap.getConfig(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (workingBitmap != null) {
            this.page.applyEnhancementMode(workingBitmap, this.parameters);
            this.saveBitmapAsPng(workingBitmap, this.page.getPhotoFileTransformed(), 100);
            try {
                workingBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
