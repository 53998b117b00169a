package com.melrolix.xworks.docscanner.components.capture;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.components.XwBaseScannerFragment;
import com.melrolix.xworks.docscanner.components.XwScannerResultFragment;
import com.melrolix.xworks.docscanner.model.XwCaptureParameters;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;
import com.melrolix.xworks.docscanner.model.capture.IXwCameraClient;
import com.melrolix.xworks.docscanner.model.capture.XwCameraImpl;
import com.melrolix.xworks.docscanner.model.capture.XwCaptureFrame;
import com.melrolix.xworks.docscanner.model.capture.XwFrameProcessor;
import com.melrolix.xworks.docscanner.view.XwAnimatorListener;
import com.melrolix.xworks.docscanner.view.XwCaptureContourView;
import com.melrolix.xworks.docscanner.view.XwCaptureSurfaceView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The capture screen: the camera preview with the document outline found in it, and a shutter.
 * A document capture is prepared off the main thread along the outline seen when the shutter was
 * pressed (the whole frame when none was found), added to the document and shown on the result
 * screen. For barcode result types the first barcode found is handed to the host, which returns it.
 * Subclasses supply the camera back-end.
 */
public abstract class XwScannerCaptureFragment extends XwBaseScannerFragment implements IXwCameraClient {
    private static final String TAG = "XwScannerCaptureFragment";
    /**
     * Transition name shared with the first result page, which shows the snapshot taken here.
     */
    private static final String SNAPSHOT_TRANSITION_NAME = "snapshot-view";

    /**
     * Null until initCamera has run, so the lifecycle and capture code check for it.
     */
    protected XwCameraImpl camera;

    /**
     * Page preparation ends on a helper thread; its outcome reaches the views through this
     * handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executorService;
    private XwFrameProcessor frameProcessor;
    /**
     * Volatile because it is written on a pool thread and read on the camera thread in
     * cameraDidCaptureFrame.
     */
    private volatile boolean resourcesLoaded;

    private XwCaptureSurfaceView surfaceView;
    private XwCaptureContourView contourView;
    private ImageView snapshotView;
    private View flashView;
    private ImageButton captureButton;
    private ProgressBar progressBar;

    /**
     * Last outline found, four x,y corners in view coordinates, or null.
     */
    private int[] outlines;
    /**
     * View pixels per preview pixel, as reported with the last frame.
     */
    private float ratioX = 1f, ratioY = 1f;
    /**
     * The outline frozen when the shutter fired, in upright preview coordinates; null when no
     * capture is under way.
     */
    private int[] documentPoints;
    /**
     * Half-size picture of the preview taken at the shutter; it goes to the result screen.
     */
    private Bitmap snapshot;
    /**
     * Set by capture() and cleared only by reset(). While set, the shutter stays disabled and the
     * outline is frozen.
     */
    private boolean capturing;
    /**
     * reset() does not clear this, so once a barcode is handed over, frames stay unanalysed for
     * the rest of this fragment's life.
     */
    private boolean barcodeDelivered;

    public XwScannerCaptureFragment() {
        super();
    }

    /**
     * @return The camera back-end of this screen, created on the first call
     */
    public abstract XwCameraImpl initCamera();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two threads, so loading the detection model and preparing a page can run side by side.
        // The pool lives from onCreate to onDestroy, longer than the view.
        executorService = Executors.newFixedThreadPool(2);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final int margin = (int) context.getResources().getDimension(R.dimen.defaultMargin);

        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.scannerColorPrimary, context.getTheme()));

        // Preview, outline and snapshot share one frame that takes the preview's measured size, so
        // the outline and the snapshot lie exactly over the camera image.
        final FrameLayout previewFrame = new FrameLayout(context);
        root.addView(previewFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        surfaceView = new XwCaptureSurfaceView(context);
        previewFrame.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contourView = new XwCaptureContourView(context, null);
        previewFrame.addView(contourView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        snapshotView = new ImageView(context);
        snapshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        snapshotView.setTransitionName(SNAPSHOT_TRANSITION_NAME);
        // Hidden until the shutter fires; it then covers the live preview with the frozen picture.
        snapshotView.setVisibility(View.INVISIBLE);
        previewFrame.addView(snapshotView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        flashView = new View(context);
        flashView.setBackgroundColor(Color.WHITE);
        flashView.setVisibility(View.INVISIBLE);
        // Added last to the frame, so the white flash draws over both the preview and the
        // snapshot.
        previewFrame.addView(flashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.INVISIBLE);
        // Placed in the root rather than the preview frame, so it is centred on the screen.
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        captureButton = new ImageButton(context);
        captureButton.setImageResource(R.drawable.va_ic_camera_black_32dp);
        captureButton.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(context.getResources(), R.color.scannerColorPrimary, context.getTheme())));
        captureButton.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(context.getResources(), R.color.scannerColorAccent, context.getTheme())));
        captureButton.setContentDescription(context.getResources().getString(R.string.STR_ImageTake));
        captureButton.setPadding(margin, margin, margin, margin);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Twice the default margin, so the round button stays clear of the screen's bottom edge.
        buttonParams.bottomMargin = 2 * margin;
        root.addView(captureButton, buttonParams);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final int exportType = delegate.parameters().getExportType();
        // A barcode is aimed at through the square mask; a document is framed by the grid.
        contourView.setTemplateMode(cameraShouldDetectBarcodes() ? XwCaptureContourView.TemplateMode.MASK : XwCaptureContourView.TemplateMode.RATIO);
        // A barcode-only scan ends with the first barcode found, so there is nothing to capture.
        captureButton.setVisibility(exportType == XwCaptureParameters.RESULT_TYPE_BARCODE ? View.GONE : View.VISIBLE);
        // Stays disabled until cameraIsReady reports a preview size.
        captureButton.setEnabled(false);
        captureButton.setOnClickListener(v -> capture());

        // The fragment outlives its view when the result screen replaces it. The processor is
        // kept, so the model loads only once per fragment.
        if (frameProcessor == null) {
            frameProcessor = new XwFrameProcessor(context, this);
            // Copying the detection model out of the assets and loading it takes a while; frames
            // are only analysed once it is done.
            executorService.submit(() -> {
                try {
                    frameProcessor.loadResources();
                    resourcesLoaded = true;
                } catch (Throwable t) {
                    // resourcesLoaded then stays false, so no outlines or barcodes are found. A
                    // capture still works and uses the whole frame.
                    Log.e(TAG, "frame analysis not available", t);
                }
            });
        }

        // Runs each time the view is created; the camera gets the new surface view.
        initCamera().startCamera(surfaceView, ImageFormat.YUV_420_888);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (camera != null) camera.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the result screen to add a page: the screen starts over.
        reset();
        if (camera != null) camera.onResume();
    }

    @Override
    public void onPause() {
        if (camera != null) camera.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (camera != null) camera.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tasks already running finish, and new ones are refused. A page still being prepared then
        // meets pageDidPrepare's isAdded check.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Takes a picture into a new page of the document.
     */
    private void capture() {
        // Guards a second tap that lands before the button is disabled.
        if (capturing || camera == null) {
            return;
        }
        capturing = true;
        captureButton.setEnabled(false);
        // The camera answers with cameraWillCaptureImage and then cameraDidSaveImage, always with
        // this page, even on failure.
        camera.takePicture(new XwDocumentPage(delegate.parameters()));
    }

    /**
     * The outline to cut the page along, in upright preview coordinates (the preview's height
     * across, its width down) as XwDocumentPage.init expects them: the last outline found, or the
     * whole frame.
     */
    private int[] currentDocumentPoints() {
        // Swapped because the landscape preview is shown upright. Example: a 1920x1080 preview
        // gives the fallback {0,0, 1080,0, 1080,1920, 0,1920}.
        final int width = camera.getPreviewHeight();
        final int height = camera.getPreviewWidth();
        if (outlines == null || outlines.length < 8 || ratioX <= 0 || ratioY <= 0) {
            return new int[]{0, 0, width, 0, width, height, 0, height};
        }
        final int[] points = new int[8];
        for (int i = 0; i < 8; i++) {
            // View pixels back to preview pixels, clamped to the frame. Example: ratioX 0.5 turns
            // view x 270 into 540, and view x 600 into 1200, which is clamped to 1080.
            final float value = (i % 2 == 0) ? outlines[i] / ratioX : outlines[i] / ratioY;
            points[i] = (int) Math.max(0, Math.min(value, (i % 2 == 0) ? width : height));
        }
        return points;
    }

    /**
     * Runs the page preparation on the pool and hands its outcome to the main thread.
     */
    private void preparePage(@NonNull XwDocumentPage page) {
        progressBar.setVisibility(View.VISIBLE);
        // documentPoints was frozen at the shutter; the preview size and sensor orientation are
        // read now.
        final XwCaptureTask task = new XwCaptureTask(delegate.parameters(), documentPoints, camera.getPreviewWidth(), camera.getPreviewHeight(), camera.getSensorOrientation(), page);
        final Future<XwDocumentPage> future = executorService.submit(task);

        // A separate thread waits on the future, so the main thread never blocks. Any failure or
        // exception leaves the page null.
        Runnable runnable = () -> {
            XwDocumentPage prepared = null;
            try {
                prepared = future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final XwDocumentPage result = prepared;
            uiHandler.post(() -> pageDidPrepare(result));
        };

        new Thread(runnable).start();
    }

    private void pageDidPrepare(@Nullable XwDocumentPage page) {
        // The fragment may have left while the page was being prepared.
        if (!isAdded()) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        // A failed preparation shows an error and brings back the live preview.
        if (page == null) {
            Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            reset();
            return;
        }

        // The page is added before the result screen is created.
        delegate.addPage(page);
        // The result, crop and enhance screens turn the pages by the sensor orientation.
        delegate.parameters().setSensorOrientation(camera.getSensorOrientation());
        showResult();
    }

    private void showResult() {
        final XwScannerResultFragment fragment = XwScannerResultFragment.newInstance(snapshot);
        fragment.setSharedElementEnterTransition(new XwCaptureTransition(snapshotView));
        getParentFragmentManager().beginTransaction()
                .addSharedElement(snapshotView, SNAPSHOT_TRANSITION_NAME)
                .replace(R.id.container, fragment, fragment.getClass().getName())
                .addToBackStack(null)
                .setReorderingAllowed(true)
                .commitAllowingStateLoss();
    }

    // ------------------------------------------------------------------------
    // ## IXwCameraClient
    // ------------------------------------------------------------------------

    @Override
    public void cameraIsReady(int previewWidth, int previewHeight, boolean hasFlash) {
        if (!isAdded()) {
            return;
        }
        // The sensor delivers landscape frames; the screen shows them upright.
        surfaceView.setAspectRatio(previewHeight, previewWidth);
        // If the camera reopens during a capture, the shutter stays disabled until reset.
        captureButton.setEnabled(!capturing);
    }

    @Override
    public void cameraWillCaptureImage(XwDocumentPage page) {
        if (!isAdded()) {
            return;
        }
        // The outline and the picture on screen are kept as they were when the shutter fired.
        documentPoints = currentDocumentPoints();
        // Half size is enough to stand in for the page until it is prepared, and keeps the
        // result screen's arguments small.
        snapshot = surfaceView.getBitmap(Math.max(1, surfaceView.getWidth() / 2), Math.max(1, surfaceView.getHeight() / 2));
        snapshotView.setImageBitmap(snapshot);
        snapshotView.setVisibility(View.VISIBLE);

        flashView.setAlpha(1f);
        flashView.setVisibility(View.VISIBLE);
        // A 200 ms white fade marks the shutter.
        flashView.animate().alpha(0f).setDuration(200).setListener(new XwAnimatorListener(flashView)).start();
    }

    @Override
    public void cameraDidCaptureImage(XwDocumentPage page, @Nullable String imageUrl) {
        // Only logged; cameraDidSaveImage carries the file and drives the next step.
        Log.d(TAG, "cameraDidCaptureImage(): " + imageUrl);
    }

    @Override
    public void cameraDidSaveImage(XwDocumentPage page, @Nullable File file, @Nullable String imageUrl) {
        if (!isAdded()) {
            return;
        }
        // The camera reports a failed capture with a null file; reset re-enables the shutter.
        if (file == null || !file.exists()) {
            Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            reset();
            return;
        }
        // Null when the cameraWillCaptureImage step was skipped; the outline known now is used.
        if (documentPoints == null) {
            documentPoints = currentDocumentPoints();
        }
        preparePage(page);
    }

    /**
     * Called on the camera thread; the frame is analysed for the scan's result type once the
     * detection resources are loaded, and not while a capture is under way.
     */
    @Override
    public void cameraDidCaptureFrame(@NonNull XwCaptureFrame frame, int previewWidth, int previewHeight, float ratioX, float ratioY, int sensorOrientation, @NonNull Surface surface) {
        // Stored even when the frame is not analysed, so currentDocumentPoints always has the
        // latest scale.
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        // delegate is null until the fragment is attached.
        if (!resourcesLoaded || capturing || barcodeDelivered || frameProcessor == null || delegate == null) {
            return;
        }
        // The scan's export type decides what the processor looks for in the frame.
        frameProcessor.detectOutlines(frame, previewWidth, previewHeight, ratioX, ratioY, frame.getUvRowStride(), delegate.parameters().getExportType(), surface);
    }

    @Override
    public void cameraDidFocus(boolean focused) {
        Log.d(TAG, "cameraDidFocus(): " + focused);
    }

    @Override
    public void cameraDidDetectOutlines(int[] outlines, int previewWidth, int previewHeight) {
        // The outline stays frozen while a capture is under way.
        if (!isAdded() || capturing) {
            return;
        }
        if (outlines == null || outlines.length < 8) {
            // A stale outline is dropped, so a capture now uses the whole frame.
            this.outlines = null;
            contourView.clear();
            return;
        }
        // Copied, so later writes to the caller's array do not move the kept outline.
        this.outlines = outlines.clone();
        final Point[] points = new Point[4];
        for (int i = 0; i < 4; i++) {
            // Corners come in pairs: x at even indices, y at odd ones.
            points[i] = new Point(outlines[i * 2], outlines[i * 2 + 1]);
        }
        contourView.setPoints(points);
    }

    /**
     * Only sent while the frame processor visualises its pre-processing, which it does not; there
     * is nothing to show here.
     */
    @Override
    public void cameraDidStressOutlines(Bitmap croppedBitmap, int previewWidth, int previewHeight) {
    }

    /**
     * The first barcode found is the result; the host returns it and closes the scanner.
     */
    @Override
    public void cameraDidDetectBarcode(Barcode barcode, int sensorOrientation, int imageHeight) {
        // Only the first barcode counts; later detections are ignored.
        if (!isAdded() || barcodeDelivered || barcode == null) {
            return;
        }
        barcodeDelivered = true;
        delegate.setBarcode(barcode);
    }

    /**
     * Barcodes are looked for when the scan's result is a barcode, alone or with the document.
     */
    @Override
    public boolean cameraShouldDetectBarcodes() {
        final int exportType = delegate.parameters().getExportType();
        return exportType == XwCaptureParameters.RESULT_TYPE_BARCODE || exportType == XwCaptureParameters.RESULT_TYPE_DOCUMENT_COPY_BARCODE;
    }

    /**
     * Back to a live preview: no capture under way, no outline, no snapshot.
     */
    @Override
    public void reset() {
        capturing = false;
        outlines = null;
        documentPoints = null;
        if (contourView != null) contourView.clear();
        if (snapshotView != null) {
            snapshotView.setImageBitmap(null);
            snapshotView.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
        // The shutter is enabled only once a preview size is known, which is 0 before any camera
        // was chosen. Views are null-checked because reset can come before onCreateView.
        if (captureButton != null) captureButton.setEnabled(camera != null && camera.getPreviewWidth() > 0);
    }
}
