/*
 * Runs a document scanner's camera on the camera2 API, from lifecycle calls through preview to
 * saved stills. onStart makes the camera thread and RenderScript. onResume, startCamera and the
 * surface listener each call openCamera, which waits until all its preconditions hold, then picks
 * sizes, builds both readers, tells the client the camera is ready and opens the device. onOpened
 * builds one session over the preview surface and both readers, and a repeating request feeds the
 * preview and the analysis reader. takePicture sends one still request, and pendingPage is shared
 * by takePicture, the still listener and closeCamera, so at most one capture is outstanding.
 */
package com.melrolix.xworks.docscanner.model.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melrolix.xworks.docscanner.components.IXwCaptureResult;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;
import com.melrolix.xworks.docscanner.view.XwCaptureSurfaceView;

import java.io.File;
import java.util.Arrays;

/**
 * Camera back-end on the camera2 API. The first back-facing camera streams its preview into the
 * capture surface and, for analysis, into a reader of the requested frame format whose frames reach
 * the client as XwCaptureFrame; a still capture is written as JPEG into the page's original photo
 * file. Camera work runs on a background thread; the client hears of readiness, focus, capture and
 * the saved file on the main thread, and of analysis frames on the camera thread.
 */
public final class XwCamera2 extends XwCameraImpl {

    private static final String TAG = "XwCamera2";
    /**
     * Preview frames handed to the client per second.
     */
    private static final int PREVIEW_FPS = 10;
    /**
     * Width and height are checked separately, so a portrait-shaped size such as 1080x1920 is
     * rejected because its height exceeds 1080.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Every client callback except cameraDidCaptureFrame is posted through this handler, so it
     * runs on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * process returns false for frames the throttle skips, and only frames it accepts reach the
     * client.
     */
    private final XwCapturePreviewFrame previewFrame = new XwCapturePreviewFrame(context, PREVIEW_FPS);
    /**
     * One result frame is reused for every still; the pendingPage guard keeps two captures from
     * sharing it at once.
     */
    private final XwCaptureResultFrame resultFrame = new XwCaptureResultFrame();

    /**
     * Created in onStart and cleared in onStop; while the handler is null, openCamera does
     * nothing.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private RenderScript renderScript;
    /**
     * Set by onResume before it calls openCamera and cleared by onPause, so the camera is opened
     * only between the two.
     */
    private boolean resumed;

    private XwCaptureSurfaceView surfaceView;
    private Surface previewSurface;
    /**
     * Pixel format of the analysis reader; stays YUV_420_888 unless startCamera supplies another
     * before the camera opens.
     */
    private int outputFormat = ImageFormat.YUV_420_888;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader frameReader;
    private ImageReader stillReader;
    private Size previewSize;
    private int sensorOrientation;
    /**
     * flashEnabled is ANDed with this in setFlashEnabled and openCamera, so it stays false on a
     * camera without flash, and also before any camera was chosen.
     */
    private boolean flashSupported;
    private boolean flashEnabled;
    /**
     * True from the openCamera request until the device opens, fails or is closed; it stops a
     * second open when onResume and the surface listener both call openCamera.
     */
    private boolean opening;
    /**
     * Last reported focus state; cleared by closeCamera so the first state after a reopen is
     * reported again.
     */
    private Integer lastFocusState;
    /**
     * Set by takePicture and taken by the still listener; while it is non-null, further
     * takePicture calls fail at once.
     */
    private XwDocumentPage pendingPage;

    public XwCamera2(@NonNull Context context, @NonNull IXwCameraClient client) {
        super(context, client);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
            // Covers a surface that becomes available only after resume; openCamera returns early
            // if it is not yet time to open.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // closeCamera may have run while the open was in flight; its readers are gone, so the
            // late device is closed rather than kept.
            if (frameReader == null || stillReader == null) {
                camera.close();
                return;
            }
            opening = false;
            // Only once the device is stored can createPreviewSession and takePicture use it.
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Device and reference are dropped so a later openCamera call may open it again.
            opening = false;
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            opening = false;
            camera.close();
            cameraDevice = null;
            // The client resets on the main thread; the device is already closed here.
            uiHandler.post(client::reset);
        }
    };

    /**
     * Reports focus changes of the running preview to the client.
     */
    private final CameraCaptureSession.CaptureCallback previewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            final Integer focusState = result.get(CaptureResult.CONTROL_AF_STATE);
            // A result arrives for every preview frame, so only changes are posted: PASSIVE_SCAN,
            // PASSIVE_SCAN, PASSIVE_FOCUSED gives two posts, not three.
            if (focusState == null || focusState.equals(lastFocusState)) {
                return;
            }
            lastFocusState = focusState;
            // Only a locked or passively focused state counts as focused; every other state is
            // reported as not focused.
            final boolean focused = focusState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || focusState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            uiHandler.post(() -> client.cameraDidFocus(focused));
        }
    };

    /**
     * Analysis frames: the throttled preview frame converts the image, and the client gets it on
     * this camera thread, while the frame's bytes are still the ones just converted.
     */
    private final ImageReader.OnImageAvailableListener frameListener = reader -> {
        // Takes the newest queued image and drops older ones, so analysis never lags behind the
        // preview.
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // Both null checks matter because this can run on the camera thread while the view or
            // size is not set yet.
            if (previewSize != null && surfaceView != null && previewFrame.process(image, XwCaptureFrame.Format.YUV_COMBINED, renderScript, client, previewSize.getWidth(), previewSize.getHeight(), sensorOrientation)) {
                // The preview is shown upright, so the view's width spans the preview's height and
                // its height the preview's width.
                final float ratioX = surfaceView.getWidth() / (float) previewSize.getHeight();
                // For a 1920x1080 preview on a 1080x2160 view, ratioX = 1080 / 1080 = 1.0 and
                // ratioY = 2160 / 1920 = 1.125.
                final float ratioY = surfaceView.getHeight() / (float) previewSize.getWidth();
                client.cameraDidCaptureFrame(previewFrame, previewSize.getWidth(), previewSize.getHeight(), ratioX, ratioY, sensorOrientation, previewSurface);
            }
        } catch (XwCaptureFrameException e) {
            Log.w(TAG, "preview frame dropped", e);
        } finally {
            // The reader holds at most two images, so every acquired image is closed, delivered or
            // not, or the stream would stall.
            image.close();
        }
    };

    /**
     * Still captures: the JPEG goes into the original photo file of the page given to takePicture.
     * The client always hears of the page, with a null file when nothing could be written.
     */
    private final ImageReader.OnImageAvailableListener stillListener = reader -> {
        // Each still request yields one image, so the next image, not the latest, is taken.
        final Image image = reader.acquireNextImage();
        final XwDocumentPage page = pendingPage;
        // Cleared before the slow conversion and save, so takePicture can accept the next page as
        // soon as this one is taken.
        pendingPage = null;
        File file = null;
        try {
            // Without a page, for example after closeCamera answered it, the image is still closed
            // in the finally block.
            if (page != null && resultFrame.process(image, XwCaptureFrame.Format.JPEG, renderScript, client, getPreviewWidth(), getPreviewHeight(), sensorOrientation)) {
                final File target = page.getPhotoFileOriginal();
                // This post happens before saveTo runs on the camera thread, so it reports the
                // target path, not a finished file.
                uiHandler.post(() -> client.cameraDidCaptureImage(page, target.getAbsolutePath()));
                resultFrame.saveTo(target);
                // Set only when saveTo returns without throwing; otherwise the client gets a null
                // file below.
                file = target;
            }
        } catch (XwCaptureFrameException e) {
            Log.e(TAG, "capture not saved", e);
        } finally {
            image.close();
        }
        if (page != null) {
            final File savedFile = file;
            uiHandler.post(() -> client.cameraDidSaveImage(page, savedFile, savedFile == null ? null : savedFile.getAbsolutePath()));
        }
    };

    /**
     * Must run before onResume, since openCamera needs the background handler made here.
     */
    @Override
    public void onStart() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        renderScript = RenderScript.create(context);
    }

    @Override
    public void onResume() {
        resumed = true;
        openCamera();
    }

    @Override
    public void onPause() {
        resumed = false;
        closeCamera();
    }

    @Override
    public void onStop() {
        if (backgroundThread != null) {
            // quitSafely lets messages already due finish, and join waits for the thread to end
            // before the handler is dropped.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                // An interrupt is only printed; the thread references are cleared either way.
                e.printStackTrace();
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }

    /**
     * Remembers the surface and the analysis frame format; the camera opens as soon as the
     * surface is available and this camera has been resumed.
     */
    @Override
    public void startCamera(@NonNull XwCaptureSurfaceView surface, int outputFormat) {
        this.surfaceView = surface;
        this.outputFormat = outputFormat;
        // The listener handles a texture that is not yet available; the direct call handles one
        // that already is.
        surface.setSurfaceTextureListener(surfaceTextureListener);
        openCamera();
    }

    @Override
    public void setFlashEnabled(boolean currentValue) {
        // With flashSupported false, for example before a camera was chosen, the request for flash
        // is stored as false.
        flashEnabled = currentValue && flashSupported;
        // Without a running session, the stored value is applied later when onConfigured builds
        // the preview request.
        if (captureSession != null && previewRequestBuilder != null) {
            applyFlash(previewRequestBuilder);
            try {
                // A new repeating request replaces the running one, so the torch changes on the
                // next preview frames.
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), previewCaptureCallback, backgroundHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                Log.e(TAG, "flash not changed", e);
            }
        }
    }

    @Override
    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    /**
     * Captures one JPEG still for the page. Without a running session, or while an earlier
     * capture is still pending, the client hears of the page at once, with no file.
     */
    @Override
    public void takePicture(@NonNull XwDocumentPage data) {
        // Any missing camera piece or an earlier capture still pending makes this request fail.
        if (cameraDevice == null || captureSession == null || stillReader == null || pendingPage != null) {
            uiHandler.post(() -> client.cameraDidSaveImage(data, null, null));
            return;
        }
        pendingPage = data;
        // Posted before the request is sent, so the client hears of the capture before
        // cameraDidSaveImage for the same page.
        uiHandler.post(() -> client.cameraWillCaptureImage(data));
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(stillReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Upright for a device held in portrait; XwDocumentPage.init applies the rotation the
            // JPEG records.
            builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            applyFlash(builder);
            // No capture callback is used; the result arrives as an image in the still listener.
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "capture failed", e);
            // Cleared so the failed page does not block later captures.
            pendingPage = null;
            uiHandler.post(() -> client.cameraDidSaveImage(data, null, null));
        }
    }

    @Override
    public int getSensorOrientation() {
        return sensorOrientation;
    }

    @Override
    public int getPreviewWidth() {
        // 0 until openCamera has chosen a camera.
        return previewSize == null ? 0 : previewSize.getWidth();
    }

    @Override
    public int getPreviewHeight() {
        return previewSize == null ? 0 : previewSize.getHeight();
    }

    private void applyFlash(@NonNull CaptureRequest.Builder builder) {
        // FLASH_MODE only takes effect while auto-exposure mode is ON or OFF, so AE is set to ON
        // and the torch follows flashEnabled.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.FLASH_MODE, flashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * Opens the first back-facing camera once everything it needs is there: a resumed camera with
     * its thread, an available surface and the camera permission.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        // The surface listener, onResume and startCamera all call this; each returns here until
        // the last precondition holds, and the open or opening checks keep a second device from
        // being opened.
        if (!resumed || backgroundHandler == null || surfaceView == null || !surfaceView.isAvailable() || cameraDevice != null || opening) {
            return;
        }
        // Without the permission the method returns quietly; it does not request the permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // Any camera that is not front-facing qualifies, including one that reports no facing.
            for (String id : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // The still size is chosen first because the preview size is matched to its aspect
                // ratio.
                final Size stillSize = chooseStillSize(map.getOutputSizes(ImageFormat.JPEG), sourceImageWidth());
                previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), stillSize);

                final Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // 90 is used when the sensor reports no orientation.
                sensorOrientation = orientation == null ? 90 : orientation;
                final Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                flashSupported = flash != null && flash;
                flashEnabled = flashEnabled && flashSupported;

                // Both readers keep at most two images; the analysis reader takes preview-sized
                // frames in the requested format.
                frameReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), outputFormat, 2);
                frameReader.setOnImageAvailableListener(frameListener, backgroundHandler);
                stillReader = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(), ImageFormat.JPEG, 2);
                stillReader.setOnImageAvailableListener(stillListener, backgroundHandler);

                // The loop stops at the first camera that qualifies.
                cameraId = id;
                break;
            }
            // With no camera, no readers are built, cameraIsReady is not posted and opening stays
            // false.
            if (cameraId == null) {
                Log.w(TAG, "no back-facing camera");
                return;
            }

            // The values are copied so the posted lambda sees them as they are now, not as later
            // opens change them.
            final int width = previewSize.getWidth();
            final int height = previewSize.getHeight();
            final boolean hasFlash = flashSupported;
            uiHandler.post(() -> client.cameraIsReady(width, height, hasFlash));

            // Set before the request, because onOpened may run on the camera thread before
            // openCamera returns.
            opening = true;
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "camera not opened", e);
            opening = false;
        }
    }

    private void createPreviewSession() {
        try {
            final SurfaceTexture texture = surfaceView.getSurfaceTexture();
            if (texture == null || cameraDevice == null) {
                return;
            }
            // Sizes the texture's buffers to the preview size so camera frames fill it without
            // scaling to another size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            // The repeating preview feeds both the screen and analysis; the still reader is left
            // out of it.
            previewRequestBuilder.addTarget(frameReader.getSurface());

            // The still reader must still be among the session outputs, or takePicture could not
            // target it.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, frameReader.getSurface(), stillReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera may have been closed while the session was being configured.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // Continuous-picture focus drives the focus states reported by the preview
                        // capture callback.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        applyFlash(previewRequestBuilder);
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), previewCaptureCallback, backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "preview not started", e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "preview session not configured");
                    // The client is told to reset on the main thread; the device stays open.
                    uiHandler.post(client::reset);
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "preview session not created", e);
        }
    }

    private void closeCamera() {
        // Session first, then device, readers and preview surface, so nothing is released while
        // the camera can still write into it.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (frameReader != null) {
            frameReader.close();
            frameReader = null;
        }
        if (stillReader != null) {
            stillReader.close();
            stillReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        // A capture still pending gets its cameraDidSaveImage with no file, so the client does not
        // wait on it forever.
        if (pendingPage != null) {
            final XwDocumentPage page = pendingPage;
            pendingPage = null;
            uiHandler.post(() -> client.cameraDidSaveImage(page, null, null));
        }
        // Reset so the next openCamera starts with no builder, reports focus afresh and is not
        // blocked by opening.
        previewRequestBuilder = null;
        lastFocusState = null;
        opening = false;
    }

    /**
     * The still width the scanner asks for (XwCaptureParameters.getSourceImageWidth), read from
     * the hosting activity; 0 when the host is not the scanner.
     */
    private int sourceImageWidth() {
        // Only a host activity implementing IXwCaptureResult with parameters supplies a width.
        if (context instanceof IXwCaptureResult && ((IXwCaptureResult) context).parameters() != null) {
            return ((IXwCaptureResult) context).parameters().getSourceImageWidth();
        }
        return 0;
    }

    /**
     * The JPEG size whose width comes closest to the wanted width, the larger one on a tie; the
     * largest size when no width is wanted.
     */
    private static Size chooseStillSize(@NonNull Size[] choices, int wantedWidth) {
        // Returns null when choices is empty.
        Size best = null;
        for (Size size : choices) {
            if (best == null) {
                best = size;
            } else if (wantedWidth <= 0) {
                // Areas are compared as long; 4000x3000 = 12,000,000 beats 4032x2268 = 9,144,576.
                if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                    best = size;
                }
            } else {
                // With a wanted width of 2000, 2048x1536 (distance 48) beats 1920x1080 (distance
                // 80); between 1900 and 2100, both at 100, the wider 2100 wins.
                final int distance = Math.abs(size.getWidth() - wantedWidth);
                final int bestDistance = Math.abs(best.getWidth() - wantedWidth);
                if (distance < bestDistance || (distance == bestDistance && size.getWidth() > best.getWidth())) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * The largest preview size within 1920x1080 with the still's aspect ratio, so the detected
     * outlines fit the captured photo; failing that the largest within 1920x1080, failing that the
     * first size offered.
     */
    private static Size choosePreviewSize(@NonNull Size[] choices, @NonNull Size stillSize) {
        Size sameRatio = null;
        Size fitting = null;
        for (Size size : choices) {
            // Sizes over either bound are skipped for both candidates.
            if (size.getWidth() > MAX_PREVIEW_WIDTH || size.getHeight() > MAX_PREVIEW_HEIGHT) {
                continue;
            }
            if (fitting == null || (long) size.getWidth() * size.getHeight() > (long) fitting.getWidth() * fitting.getHeight()) {
                fitting = size;
            }
            // Ratios are compared by cross-multiplying, exactly and without floats: for a
            // 4000x3000 still, 1440x1080 gives 4,320,000 on both sides and matches, while
            // 1920x1080 gives 5,760,000 against 4,320,000 and does not.
            if ((long) size.getWidth() * stillSize.getHeight() == (long) size.getHeight() * stillSize.getWidth()
                    && (sameRatio == null || (long) size.getWidth() * size.getHeight() > (long) sameRatio.getWidth() * sameRatio.getHeight())) {
                sameRatio = size;
            }
        }
        if (sameRatio != null) {
            return sameRatio;
        }
        // The first offered size is used only when no size fits the bounds.
        return fitting != null ? fitting : choices[0];
    }
}
