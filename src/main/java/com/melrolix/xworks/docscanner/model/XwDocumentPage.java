/*
 * Manages one captured page as a set of cache files and background jobs. init() loads the saved
 * photo, turns it upright by its EXIF rotation, maps the preview contour onto the photo and starts
 * a thread that transforms and enhances it. Native methods do the pixel work, while the init,
 * rotate, transform and enhance tasks run on a shared executor with a reference back to this page.
 * Later contour or rotation edits go through setContourPoints() and createSecondaryBitmaps(),
 * where each new run joins the one before it, and waitUntilDone() blocks until the init task and
 * the latest thread finish.
 */
package com.melrolix.xworks.docscanner.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.melrolix.xworks.docscanner.model.tasks.XwEnhanceDocumentTask;
import com.melrolix.xworks.docscanner.model.tasks.XwInitDocumentTask;
import com.melrolix.xworks.docscanner.model.tasks.XwRotateDocumentTask;
import com.melrolix.xworks.docscanner.model.tasks.XwTransformDocumentTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class XwDocumentPage {
    private final static String TAG = "XwDocumentPage";
    /**
     * The four file names share a yyyyMMdd_HHmmss prefix taken when the page is created, so they
     * differ only by suffix.
     */
    private final File photoFileOriginal;
    private final File photoFileRotated;
    private final File photoFileTransformed;
    private final File photoFileTransformedOriginal;
    /**
     * Latest background thread. Each createSecondaryBitmaps(Bitmap, ...) call replaces it, and
     * waitUntilDone() joins it.
     */
    private Thread secondaryBitmapThread;
    /**
     * Future of the init task. The thread built by the three-argument createSecondaryBitmaps and
     * waitUntilDone() both block on it.
     */
    private Future<Bitmap> initDocumentFuture;
    /**
     * Created in init() and recreated when found shut down, because each background run shuts it
     * down after submitting its tasks.
     */
    private ExecutorService executorService;
    private int rotation;
    private int originalWidth;
    private int originalHeight;
    /**
     * contourPoints holds the current eight coordinates, as x,y pairs for four corners, in photo
     * pixels; originalContourPoints keeps the ones init() computed. Both start as the same array.
     */
    private int[] contourPoints;
    private int[] originalContourPoints;

    public XwDocumentPage(@NonNull XwCaptureParameters xwCaptureParameters) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File cacheDir = xwCaptureParameters.getCacheDirectory();

        photoFileOriginal = new File(cacheDir, timestamp + "_scanned.jpg");
        photoFileRotated = new File(cacheDir, timestamp + "_rotated.jpg");
        photoFileTransformedOriginal = new File(cacheDir, timestamp + "_transformed.jpg");
        photoFileTransformed = new File(cacheDir, timestamp + "_transformed_modified.jpg");
    }

    /**
     * Expects at least eight values, read as four x,y pairs.
     */
    private void logApplyTransform(int bitmapWidth, int bitmapHeight, int[] favContourPoints) {
        Log.d(TAG, String.format("w%d h%d", bitmapWidth, bitmapHeight));

        Point[] point = new Point[4];

        for (int i = 0; i < 4; i++) {
            point[i] = new Point(favContourPoints[i * 2], favContourPoints[i * 2 + 1]);
            Log.d(TAG, String.format("%d:\tx: %d, y: %d", i + 1, point[i].x, point[i].y));
        }
    }

    /**
     * Modes 1, 2 and 3 select the native magic-color, black-white and grey calls, and any other
     * mode does nothing. The page's threshold and maxThreshold fill the native increment/max or
     * brightness/contrast slots. Synchronized, so two enhancement calls on one page never run at
     * once.
     */
    public synchronized void applyEnhancementMode(@NonNull Bitmap bitmap, @NonNull XwCaptureParameters xwCaptureParameters) {
        switch (xwCaptureParameters.getSelectedEnhancementMode()) {
            case 1:
                applyMagicColors(bitmap.getWidth(), bitmap.getHeight(), xwCaptureParameters.getExportColorCount(), xwCaptureParameters.getThreshold(), xwCaptureParameters.getMaxThreshold(), bitmap);
                break;

            case 2:
                applyBlackWhite(bitmap.getWidth(), bitmap.getHeight(), xwCaptureParameters.getExportColorCount(), xwCaptureParameters.getThreshold(), xwCaptureParameters.getMaxThreshold(), bitmap);
                break;

            case 3:
                applyGrey(bitmap.getWidth(), bitmap.getHeight(), xwCaptureParameters.getExportColorCount(), xwCaptureParameters.getThreshold(), xwCaptureParameters.getMaxThreshold(), bitmap);
                break;

            default:
                // no enhancement
                break;
        }
    }

    // rotate photo
    public native Bitmap applyRotate(int bitmapWidth, int bitmapHeight, Bitmap bitmap, int rotation);

    // transform photo
    public native Bitmap applyTransform(int bitmapWidth, int bitmapHeight, Bitmap bitmap, int rotation, int[] favContourPoints);

    /**
     * Calling any of these native methods throws UnsatisfiedLinkError unless their native library
     * has been loaded. Each takes the width and height separately from the bitmap.
     */
    public native void applyMagicColors(int bitmapWidth, int bitmapHeight, int colors, int increment, int max, Bitmap bitmap);

    public native void applyBlackWhite(int bitmapWidth, int bitmapHeight, int colors, int brightness, int contrast, Bitmap bitmap);

    public native void applyGrey(int bitmapWidth, int bitmapHeight, int colors, int brightness, int contrast, Bitmap bitmap);

    /**
     * Builds, but does not start, the thread used by init(). It waits for the init task,
     * transforms at rotation 0, queues transform and enhance tasks on the same transformed bitmap,
     * and waits for both. A failure in any wait is printed and the run goes on.
     */
    public Thread createSecondaryBitmaps(@NonNull Bitmap bitmap, int[] theContourPoints, @NonNull XwCaptureParameters xwCaptureParameters) {
        Runnable runnable = () -> {
            try {
                Log.d(TAG, "#initDocumentFuture:wait()");

                initDocumentFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cloned because init() also stores the passed array as contourPoints and
            // originalContourPoints.
            int[] fatContourPoints = theContourPoints.clone();

            logApplyTransform(bitmap.getWidth(), bitmap.getHeight(), fatContourPoints);
            Bitmap bmpTransform = applyTransform(bitmap.getWidth(), bitmap.getHeight(), bitmap, 0, fatContourPoints);

            Future<?> transformFuture = executorService.submit(new XwTransformDocumentTask(this, bmpTransform));
            Log.d(TAG, "#transformFuture:submit()");

            Future<?> enhanceFuture = executorService.submit(new XwEnhanceDocumentTask(this, bmpTransform, xwCaptureParameters));
            Log.d(TAG, "#enhanceFuture:submit()");
            // Nothing more is queued, so the pool's threads end once the queued tasks are done.
            executorService.shutdown();

            try {
                Log.d(TAG, "#transformFuture:wait()");
                transformFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Log.d(TAG, "#enhanceFuture:wait()");
                enhanceFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        return new Thread(runnable);
    }

    /**
     * Deletes original, then transformed, then transformed-original, and stops at the first
     * failure, so later files are left in place and false is returned.
     */
    public boolean delete() {
        return photoFileOriginal.delete() && photoFileTransformed.delete() && photoFileTransformedOriginal.delete();
    }

    public final int[] getContourPoints() {
        return contourPoints;
    }

    public final int[] getOriginalContourPoints() {
        return originalContourPoints;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public synchronized File getPhotoFileOriginal() {
        return photoFileOriginal;
    }

    public synchronized File getPhotoFileRotated() {
        return photoFileRotated;
    }

    public synchronized File getPhotoFileTransformed() {
        return photoFileTransformed;
    }

    public synchronized File getPhotoFileTransformedOriginal() {
        return photoFileTransformedOriginal;
    }

    /**
     * sampling is the inSampleSize, so with 2 a 3000×4000 image decodes to 1500×2000. decodeFile
     * returns null if the file cannot be decoded.
     */
    public Bitmap getPhotoTransformedOriginal(int sampling) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampling;
        return BitmapFactory.decodeFile(photoFileTransformedOriginal.getAbsolutePath(), options);
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Expects photoFileOriginal to already hold the captured JPEG and theContourPoints to hold
     * eight preview coordinates. If EXIF cannot be read, the photo is used as stored.
     */
    public void init(int[] theContourPoints, @NonNull XwCaptureParameters xwCaptureParameters, int cameraPreviewWidth, int cameraPreviewHeight, int cameraOrientation) {
        Matrix matrix = new Matrix();

        String imagePath = photoFileOriginal.getAbsolutePath();
        Log.d(TAG, String.format("sensor orientation: %d", cameraOrientation));

        try {
            ExifInterface exif = new ExifInterface(imagePath);
            matrix.postRotate(exif.getRotationDegrees());
            Log.d(TAG, String.format("document orientation: %d", exif.getRotationDegrees()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        float imgWidth = bmp.getWidth();
        float imgHeight = bmp.getHeight();
        // Applies the EXIF angle to the full bitmap. With a 90° tag a 4000×3000 file becomes
        // 3000×4000, and originalWidth and originalHeight record the rotated size.
        bmp = Bitmap.createBitmap(bmp, 0, 0, (int) imgWidth, (int) imgHeight, matrix, true);

        // The init task is queued before the background thread exists, so that thread can wait on
        // its future.
        executorService = Executors.newFixedThreadPool(32);
        initDocumentFuture = executorService.submit(new XwInitDocumentTask(this, bmp));

        originalWidth = bmp.getWidth();
        originalHeight = bmp.getHeight();

        // Preview width is paired with photo height, and preview height with photo width. Example:
        // photo 3000×4000 and preview 1920×1080 give scaleY ≈ 2.08 and scaleX ≈ 2.78; postScale
        // multiplies x by scaleY and y by scaleX, so (500, 300) maps to about (1041, 833).
        float scaleY = (float) originalHeight / cameraPreviewWidth;
        float scaleX = (float) originalWidth / cameraPreviewHeight;
        int[] scaledContourPoints = theContourPoints.clone();
        float[] points = new float[8];

        // Copied into floats because Matrix.mapPoints works on float pairs; the results are
        // truncated back to int.
        for (int i = 0; i < 8; i++) {
            points[i] = scaledContourPoints[i];
        }

        matrix.reset();
        matrix.postScale(scaleY, scaleX, 0, 0);

        matrix.mapPoints(points);

        for (int i = 0; i < 8; i++) {
            scaledContourPoints[i] = (int) points[i];
        }

        Log.d(TAG, String.format("preview size: width: %d, height: %d", cameraPreviewWidth, cameraPreviewHeight));
        Log.d(TAG, String.format("document size: width: %.1f (%.2f), height: %.1f (%.2f)", imgWidth, scaleY, imgHeight, scaleX));

        // Both fields share one array until setContourPoints replaces contourPoints.
        contourPoints = originalContourPoints = scaledContourPoints;

        secondaryBitmapThread = createSecondaryBitmaps(bmp, scaledContourPoints, xwCaptureParameters);
        Log.d(TAG, "#secondaryBitmapThread:start()");

        secondaryBitmapThread.start();
    }

    /**
     * Stores the passed array itself. The rotation is used by the next createSecondaryBitmaps run
     * for both applyRotate and applyTransform.
     */
    public void setContourPoints(int[] theContourPoints, int rotation) {
        this.contourPoints = theContourPoints;
        this.rotation = rotation;
    }

    /**
     * Errors from either wait are printed and not rethrown.
     */
    public void waitUntilDone() {
        Log.d(TAG, "#waitUntilDone()");

        try {
            initDocumentFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            secondaryBitmapThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new background run for the current contourPoints and rotation, which writes a
     * rotated copy, a transformed copy and an enhanced copy. It first joins the previous thread,
     * so runs finish in call order. With a null bitmap, the original photo is decoded from disk
     * again.
     */
    public void createSecondaryBitmaps(@Nullable Bitmap bitmap, @NonNull XwCaptureParameters xwCaptureParameters) {
        // Read before secondaryBitmapThread is reassigned, so the new thread can join the one it
        // replaces.
        Thread previousThread = secondaryBitmapThread;
        Runnable runnable = () -> {
            if (previousThread != null) {
                try {
                    previousThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The previous run shut the pool down after queueing its tasks, so a new one is made.
            if (executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(32);
            }

            // Cloned when the run starts, so the native call works on its own copy.
            int[] theContourPoints = contourPoints.clone();

            Bitmap sourceBitmap = bitmap;
            if (sourceBitmap == null) {
                sourceBitmap = BitmapFactory.decodeFile(photoFileOriginal.getAbsolutePath());
            }

            Bitmap bmpRotate = applyRotate(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap, rotation);
            // Both native calls use the source size and the page rotation. The transform also
            // takes the contour, and its single result is shared by the transform and enhance
            // tasks.
            Bitmap bmpTransform = applyTransform(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap, rotation, theContourPoints);

            Future<?> rotateFuture = executorService.submit(new XwRotateDocumentTask(this, bmpRotate));
            Future<?> transformFuture = executorService.submit(new XwTransformDocumentTask(this, bmpTransform));
            Future<?> enhanceFuture = executorService.submit(new XwEnhanceDocumentTask(this, bmpTransform, xwCaptureParameters));
            executorService.shutdown();

            try {
                rotateFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                transformFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                enhanceFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        secondaryBitmapThread = new Thread(runnable);
        secondaryBitmapThread.start();
    }

    /**
     * Re-runs from the original photo file on disk rather than from an in-memory bitmap.
     */
    public void createSecondaryBitmaps(@NonNull XwCaptureParameters xwCaptureParameters) {
        createSecondaryBitmaps(null, xwCaptureParameters);
    }
}
