/*
 * Base for page tasks run as Callable<Bitmap>, giving each subclass two helpers that write a
 * Bitmap to a file as JPEG or PNG.
 */
package com.melrolix.xworks.docscanner.model.tasks;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public abstract class XwDocumentTask implements Callable<Bitmap> {
    /**
     * Errors are only printed, so the caller cannot tell that a write failed, and the file may be
     * left empty or partly written; compressionRatio is the 0 to 100 quality passed to
     * Bitmap.compress.
     */
    public void saveBitmapAsJpeg(@NonNull Bitmap bitmap, @NonNull File output, int compressionRatio) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionRatio, out);
            out.flush();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(getClass().getSimpleName(), "#saveBitmapAsJpeg()");
        }
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores compressionRatio here.
     */
    public void saveBitmapAsPng(@NonNull Bitmap bitmap, @NonNull File output, int compressionRatio) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.PNG, compressionRatio, out);
            out.flush();
            // The finally block closes the stream a second time, which FileOutputStream treats as
            // a no-op.
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(getClass().getSimpleName(), "#saveBitmapAsPng()");
        }
    }
}
