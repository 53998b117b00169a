/*
 * Drives XwScannerActivity through one capture, edit and save under Robolectric, with three
 * shadows in place of the device parts. The page shadow hands back bitmap copies instead of native
 * processing; the camera shadow reports itself ready on the main looper and, on the shutter,
 * writes a white JPEG into the page's photo file and calls the client's capture callbacks. The
 * PdfDocument shadow counts finished pages and writes a short text file naming that count. The
 * test presses the shutter, opens the enhance screen, applies, saves, and checks the activity's
 * result and the page count in the written file.
 */
package com.melrolix.xworks.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.melrolix.xworks.docscanner.components.XwScannerResultFragment;
import com.melrolix.xworks.docscanner.components.enhance.XwScannerEnhanceFragment;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;
import com.melrolix.xworks.docscanner.model.capture.IXwCameraClient;
import com.melrolix.xworks.docscanner.model.capture.XwCamera2;
import com.melrolix.xworks.docscanner.view.XwCaptureSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumentedPackages: the scanner screen loads without its device-only native library
@Config(instrumentedPackages = "com.melrolix.xworks.docscanner", shadows = {ScannerJobsTest.PlainPageLib.class, ScannerJobsTest.PlainCamera.class, ScannerJobsTest.PlainPdf.class})
public class ScannerJobsTest {
    /** native-lib's page calls: the page comes back as captured, no image processing. */
    @Implements(XwDocumentPage.class)
    public static class PlainPageLib {
        /**
         * The size and rotation arguments are ignored; the result is a new mutable ARGB_8888 copy
         * of the input.
         */
        @Implementation
        protected Bitmap applyRotate(int w, int h, Bitmap bitmap, int rotation) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        /**
         * The corner points are ignored too, so the transformed page keeps the captured size.
         */
        @Implementation
        protected Bitmap applyTransform(int w, int h, Bitmap bitmap, int rotation, int[] points) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /** The camera device: ready at once, the shutter hands back a plain white page as a photo. */
    @Implements(XwCamera2.class)
    public static class PlainCamera {
        /**
         * Robolectric fills this with the XwCamera2 instance being shadowed, so its private state
         * can be read.
         */
        @RealObject XwCamera2 camera;

        /**
         * Reads the private field named client by reflection; renaming that field breaks every
         * callback below.
         */
        private IXwCameraClient client() {
            return ReflectionHelpers.getField(camera, "client");
        }

        /**
         * The lifecycle calls do nothing, so no camera device is opened.
         */
        @Implementation protected void onStart() {}
        @Implementation protected void onResume() {}
        @Implementation protected void onPause() {}
        @Implementation protected void onStop() {}
        /**
         * These sizes match the 640 by 480 passed to cameraIsReady.
         */
        @Implementation protected int getPreviewWidth() { return 640; }
        @Implementation protected int getPreviewHeight() { return 480; }
        @Implementation protected int getSensorOrientation() { return 90; }

        @Implementation
        protected void startCamera(XwCaptureSurfaceView surface, int outputFormat) {
            // Posting makes readiness arrive after startCamera returns, once the main looper is
            // idled.
            new Handler(Looper.getMainLooper()).post(() -> client().cameraIsReady(640, 480, false));
        }

        @Implementation
        protected void takePicture(XwDocumentPage page) throws Exception {
            client().cameraWillCaptureImage(page);
            // The photo is 480 wide and 640 high.
            Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.WHITE);
            // The stream is closed before the callbacks run, so the JPEG is complete when the
            // client reads the file.
            try (FileOutputStream out = new FileOutputStream(page.getPhotoFileOriginal())) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The client is told of the capture and then of the save, both with the same path of
            // the original photo.
            client().cameraDidCaptureImage(page, page.getPhotoFileOriginal().getAbsolutePath());
            client().cameraDidSaveImage(page, page.getPhotoFileOriginal(), page.getPhotoFileOriginal().getAbsolutePath());
        }
    }

    /** The PDF renderer is native (Skia): pages are drawn on plain canvases, the file lists them. */
    @Implements(PdfDocument.class)
    public static class PlainPdf {
        /**
         * Each PdfDocument has its own shadow, so the count belongs to one document.
         */
        private int pages;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // A canvas over a bitmap of the page's size gives the app something real to draw on.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // Page has no public constructor, so it is built by reflection from the canvas and the
            // page info.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ReflectionHelpers.ClassParameter.from(Canvas.class, canvas),
                    ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * Only pages that are finished are counted, so a page started but never finished is left
         * out.
         */
        @Implementation protected void finishPage(PdfDocument.Page page) { pages++; }
        @Implementation protected void close() {}

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The test searches this output for the line "% pages N".
            out.write(("%PDF-1.4\n% pages " + pages + "\n%%EOF\n").getBytes());
        }
    }

    /** J19: the scanner as the document route starts it; a page is captured, enhanced and saved as the PDF handed back. */
    @Test
    public void capturedPageIsSavedAsThePdfResult() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Registers Picasso's content provider, as Android would when the app starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // With CAMERA granted, the activity goes to the capture screen without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        XwScannerActivity scanner = Robolectric.buildActivity(XwScannerActivity.class, new Intent(app, XwScannerActivity.class)).setup().get();
        // Runs the posted cameraIsReady so the capture screen is ready before the shutter is
        // found.
        ShadowLooper.idleMainLooper();

        ViewGroup capture = (ViewGroup) scanner.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The shutter is taken to be the last child of the capture fragment's root view.
        ImageButton shutter = (ImageButton) capture.getChildAt(capture.getChildCount() - 1);
        // A disabled shutter fails here at once instead of timing out later.
        assertTrue(shutter.isEnabled());
        shutter.performClick();
        waitFor(() -> scanner.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XwScannerResultFragment, "the result screen");
        // One shutter press gives exactly one page.
        assertEquals(1, scanner.getPageCount());

        BottomNavigationView pageActions = scanner.findViewById(R.id.bottom_app_bar);
        // While the result screen is still shown, each pass taps edit again;
        // executePendingTransactions applies the fragment change at once so the check below sees
        // it.
        waitFor(() -> {
            if (scanner.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XwScannerResultFragment) {
                pageActions.getMenu().performIdentifierAction(R.id.btn_edit, 0);
                scanner.getSupportFragmentManager().executePendingTransactions();
            }
            return scanner.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XwScannerEnhanceFragment;
        }, "the enhance screen");
        XwScannerEnhanceFragment enhance = (XwScannerEnhanceFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.container);
        // The apply action is sent straight to the fragment's menu handler, not through a touch on
        // the toolbar.
        enhance.onMenuItemClick(((Toolbar) enhance.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_apply));
        waitFor(() -> scanner.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XwScannerResultFragment, "the result screen again");
        XwScannerResultFragment result = (XwScannerResultFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.container);
        // Saving is the step that builds the PDF and finishes the activity.
        result.onMenuItemClick(((Toolbar) result.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_save));
        waitFor(scanner::isFinishing, "the scanner to finish");
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The PDF's path comes back as a string extra of the result intent.
        File pdf = new File(shadowOf(scanner).getResultIntent().getStringExtra(XwScannerActivity.RESULT_ARG_PATH));
        // The export skips a page whose enhanced photo was not written.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("% pages 1"));
    }

    // Checks the condition first, then idles the main looper and sleeps 50 ms, at most 200 times
    // (about 10 s), with a last check before failing.
    private static void waitFor(java.util.function.BooleanSupplier cond, String what) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (!cond.getAsBoolean()) throw new AssertionError("no " + what);
    }
}
