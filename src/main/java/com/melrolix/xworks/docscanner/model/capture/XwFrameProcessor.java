/*
 * Runs camera preview frames through a barcode detector or a native outline detector on a
 * dedicated worker thread and delivers results to an IXwCameraClient on the main thread. The
 * constructor starts the worker and builds the barcode detector only when the client wants
 * barcodes; when it does not, loadResources copies two assets into the cache directory and passes
 * their paths to the native loadNetwork. detectOutlines queues one job per frame, chooses a path
 * by pixel format, and posts the callback through the main-thread handler, leaving the outline
 * corners in a field that getPoints reads.
 */
package com.melrolix.xworks.docscanner.model.capture;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class XwFrameProcessor {
    private static final String TAG = "XwFrameProcessor";
    private static final boolean VISUALIZE_PRE_PROCESSING = false;

    private final Context context;
    /**
     * Jobs posted here run one at a time in post order, so a slow native call delays every frame
     * queued behind it.
     */
    private final Handler backgroundHandler;
    private final Handler uiHandler;
    private final IXwCameraClient client;
    private File modelFile;
    private File configFile;
    private BarcodeDetector barcodeDetector;

    /**
     * Builds the barcode detector only when the client asks for barcodes; detectOutlines
     * uses it for formats 17 and 33 only when it exists.
     */
    public XwFrameProcessor(@NonNull Context context, @NonNull IXwCameraClient client) {
        this.context = context;
        this.client = client;

        if (client.cameraShouldDetectBarcodes()) {
            this.barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(288).build();
        }

        HandlerThread thread = new HandlerThread("FrameProcessor");
        // Starting first is required: getLooper returns null for a thread that has not started.
        thread.start();

        this.backgroundHandler = new Handler(thread.getLooper());
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Copies an asset into the cache directory once; an existing file of the same name is reused
     * as it stands, and a copy that fails partway is removed.
     */
    private File copyAsset(@NonNull AssetManager assetManager, @NonNull File cacheDir, @NonNull String filename) {
        File outFile = new File(cacheDir, filename);
        if (outFile.exists()) {
            return outFile;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = new FileOutputStream(outFile);
            this.copyFile(in, out);
        } catch(IOException e) {
            e.printStackTrace();
            // Deleting the partial file stops the exists() check from reusing it next time; the
            // path is still returned, so after a failure it names no file.
            outFile.delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outFile;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // native methods
    private native void loadNetwork(@NonNull String modelBin, @NonNull String modelText);
    private native int[] detectOutlinesFromBuffer(int rowStride, int width, int height, @NonNull byte[] yuv, Surface surface);
    private native Bitmap stressOutlinesFromBuffer(int rowStride, int width, int height, @NonNull byte[] yuv, Surface surface);
    private native Bitmap bitmapFromBuffer(int rowStride, int width, int height, @NonNull byte[] yuv, Surface surface);

    /**
     * Formats 17 and 33 take the barcode path only with an operational detector, and format 1
     * takes the native outline path; any other case, including 17 or 33 without a detector, does
     * nothing.
     */
    public void detectOutlines(@NonNull XwCaptureFrame frame, int frameWidth, int frameHeight, float wScale, float hScale, int rowStride, int format, @NonNull Surface previewSurface) {
        this.backgroundHandler.post(() -> {
            if ((format == 17 || format == 33) && barcodeDetector != null && barcodeDetector.isOperational()) {
                try {
                    Bitmap inputBitmap = bitmapFromBuffer(rowStride, frameWidth, frameHeight, frame.getBytes(), previewSurface);
                    if (inputBitmap != null) {
                        Frame outlines = new Frame.Builder().setBitmap(inputBitmap).build();
                        SparseArray<Barcode> barcodes = barcodeDetector.detect(outlines);
                        // Only the first barcode is reported; an empty result posts nothing.
                        if (barcodes.size() > 0) {
                            if (XwFrameProcessor.this.client == null) return;
                            XwFrameProcessor.this.uiHandler.post(() -> XwFrameProcessor.this.client.cameraDidDetectBarcode(barcodes.valueAt(0), frameWidth, frameHeight));
                        } else {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (format == 1) {
                try {
                    // Stored in the shared field, so getPoints sees it before the scaling below
                    // rewrites it.
                    points = detectOutlinesFromBuffer(rowStride, frameWidth, frameHeight, frame.getBytes(), previewSurface);

                    // The first eight values are four x,y pairs; a shorter array is sent unrotated
                    // and unscaled.
                    if (points.length >= 8) {
                        float[] cOutlines = new float[8];
                        for (int i = 0; i < 8; ++i) {
                            cOutlines[i] = points[i]; // prepare output
                        }

                        int previewLength = (int) Math.max(frame.getPreviewHeight(), frame.getPreviewWidth());

                        frame.log();

                        Log.d(XwCaptureFrame.class.getSimpleName(), String.format("wScale: %.1f, hScale: %.1f", wScale, hScale));

                        Matrix matrix = new Matrix();
                        // Rotating 90° about (L/2, L/2), L being the larger preview side, maps (x,
                        // y) to (L - y, x): for L = 1920, (100, 200) becomes (1720, 100).
                        matrix.postRotate(90, previewLength / 2F, previewLength / 2F);

                        matrix.mapPoints(cOutlines);

                        // x is shifted by image height minus preview height, then scaled by
                        // wScale, while y is only scaled by hScale: with a margin of 80 and wScale
                        // 0.5, x = 1720 becomes (1720 + 80) * 0.5 = 900, truncated to int.
                        int dMargin = (int) (frame.getImageHeight() - frame.getPreviewHeight());

                        for (int i = 0; i < 8; ++i) {
                            if (i % 2 == 0) {
                                points[i] = (int) ((cOutlines[i] + dMargin) * wScale);
                            } else {
                                points[i] = (int) ((cOutlines[i] + 0) * hScale);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // send
                if (this.client == null) return;
                // The clone gives the main-thread callback a snapshot that later worker jobs
                // cannot overwrite.
                final int[] sentPoints = points == null ? null : points.clone();
                this.uiHandler.post(() -> XwFrameProcessor.this.client.cameraDidDetectOutlines(sentPoints, frameWidth, frameHeight));
            }
        });
    }

    @SuppressWarnings("SameParameterValue")
    private void stressOutlines(@NonNull Bitmap bitmap, @NonNull Matrix matrix, int frameWidth, int frameHeight) {
        // Makes a new matrix-transformed, filtered bitmap and calls the client on the current
        // thread, not through uiHandler.
        Bitmap rotBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        this.client.cameraDidStressOutlines(rotBitmap, frameWidth, frameHeight);
    }

    /**
     * Written only by the format 1 path on the worker; getPoints returns this live array, not a
     * copy.
     */
    private int[] points;
    public int[] getPoints() {
        return points;
    }

    public void loadResources() {
        try {
            File cacheDir = this.context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                this.context.getCacheDir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!this.client.cameraShouldDetectBarcodes()) {
            AssetManager assetManager = this.context.getAssets();
            File cacheDir = this.context.getCacheDir();

            configFile = copyAsset(assetManager, cacheDir, "deploy.prototxt");
            modelFile = copyAsset(assetManager, cacheDir, "hed_pretrained_bsds.caffemodel");

            loadNetwork(modelFile.getAbsolutePath(), configFile.getAbsolutePath());
        }
    }
}
