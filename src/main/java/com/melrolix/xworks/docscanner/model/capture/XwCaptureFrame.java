/*
 * Converts a camera Image into a byte array held by the frame: either a JPEG (from a JPEG image,
 * or from a YUV_420_888 image repacked to NV21 and compressed) or an RGBA buffer that a
 * RenderScript kernel builds from the three YUV planes. process is the entry point: it asks the
 * subclass's shouldProcessNextFrame whether to handle this frame, records the image and preview
 * sizes, the orientation and the client, and then fills bytes; getBytes and saveTo read the
 * result. Each accepted call overwrites the previous frame's state, so one instance holds only the
 * latest accepted frame.
 */
package com.melrolix.xworks.docscanner.model.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolix.xworks.docscanner.ScriptC_yuv420_888_to_rgb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A captured frame.
 */
public abstract class XwCaptureFrame {

    private static final String TAG = "XwCaptureFrame";

    private IXwCameraClient client;
    /**
     * Output of the last accepted process call: JPEG bytes for Format.JPEG, or width*height*4 RGBA
     * bytes for YUV_COMBINED; null until a frame is accepted.
     */
    protected byte[] bytes;
    /**
     * These three strides are written only by combineYuvPlanes and stay 0 after JPEG-only
     * processing.
     */
    protected int yRowStride;
    protected int uvRowStride;
    protected int uvPixelStride;
    private float imageWidth;
    private float imageHeight;

    private float previewWidth;
    private float previewHeight;

    private int sensorOrientation;

    /**
     * Throttle hook: process calls it with the current wall-clock time in ms, and a false return
     * skips the frame entirely.
     */
    public abstract boolean shouldProcessNextFrame(long msTimeStamp);

    /**
     * Decodes only the crop region of the JPEG and re-encodes it at quality 100; a null rect
     * returns the input array unchanged. Decoder failures come back as XwCaptureFrameException.
     */
    private byte[] cropByteArray(@NonNull byte[] jpegByteArray, @Nullable Rect cropRect) throws XwCaptureFrameException {
        if (cropRect == null) {
            // no crop
            return jpegByteArray;
        }
        Bitmap bitmap;
        try {
            final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(jpegByteArray, 0, jpegByteArray.length, false);
            bitmap = decoder.decodeRegion(cropRect, new BitmapFactory.Options());
            decoder.recycle();
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new XwCaptureFrameException("decode byte array failed with illegal argument", illegalArgumentException);
        } catch (IOException ioException) {
            throw new XwCaptureFrameException("decode byte array failed", ioException);
        }
        if (bitmap == null) {
            throw new XwCaptureFrameException("decode byte array failed");
        } else {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            if (!success) {
                throw new XwCaptureFrameException("encode bitmap failed.");
            } else {
                bitmap.recycle();
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * For a JPEG image, plane 0 holds the whole compressed stream, so its full capacity is copied;
     * it is cropped only when the crop rect's size differs from the image size.
     */
    private byte[] jpegImageToJpegByteArray(@NonNull Image image) throws XwCaptureFrameException {
        final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        return !shouldCropImage(image) ? bytes : cropByteArray(bytes, image.getCropRect());
    }

    /**
     * A null cropRect compresses the whole width x height frame at quality 100.
     */
    private byte[] nv21ToJpeg(@NonNull byte[] nv21, int width, int height, @Nullable Rect cropRect) throws XwCaptureFrameException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        boolean success = yuvImage.compressToJpeg(cropRect == null ? new Rect(0, 0, width, height) : cropRect, 100, stream);
        if (!success) {
            throw new XwCaptureFrameException("unable to convert NV21 to JPEG");
        }
        return stream.toByteArray();
    }

    /**
     * Compares only width and height: a 1920x1080 crop rect on a 1920x1080 image counts as
     * uncropped whatever its offset.
     */
    private boolean shouldCropImage(@NonNull Image image) {
        final android.util.Size imageSize = new android.util.Size(image.getWidth(), image.getHeight());
        final android.util.Size croppedSize = new android.util.Size(image.getCropRect().width(), image.getCropRect().height());
        return !croppedSize.equals(imageSize);
    }


    /**
     * YUV path: repack to NV21 first, because YuvImage only compresses NV21/YUY2, then compress
     * with the crop rect when one applies.
     */
    private byte[] yuvImageToJpegByteArray(@NonNull Image image) throws XwCaptureFrameException {
        final byte[] nv21ByteArray = yuv_420_888toNv21(image);
        final boolean shouldCrop = shouldCropImage(image);
        return nv21ToJpeg(nv21ByteArray, image.getWidth(), image.getHeight(), !shouldCrop ? null : image.getCropRect());
    }

    /**
     * Builds NV21 data: width bytes of luma per row, with row padding skipped, followed by
     * interleaved V,U pairs taken every pixelStride bytes from each chroma row.
     */
    private byte[] yuv_420_888toNv21(@NonNull Image image) {
        final Image.Plane yPlane = image.getPlanes()[0];
        final Image.Plane uPlane = image.getPlanes()[1];
        final Image.Plane vPlane = image.getPlanes()[2];
        final ByteBuffer yBuffer = yPlane.getBuffer();
        final ByteBuffer uBuffer = uPlane.getBuffer();
        final ByteBuffer vBuffer = vPlane.getBuffer();
        int position = 0;

        ((Buffer) yBuffer).rewind();
        ((Buffer) uBuffer).rewind();
        ((Buffer) vBuffer).rewind();

        // Read the bytes left in the Y Plane.
        // Y Plane may have gaps after due to stride, ignore unread bytes from the end of the plane.
        final int yRemaining = yBuffer.remaining();
        // Sized as the remaining Y bytes plus the chroma half: for 640x480 with a row stride of
        // 640 that is 307200 + 153600 = 460800 bytes.
        final byte[] nv21 = new byte[image.getWidth() * image.getHeight() / 2 + yRemaining];
        for (int i = 0; i < image.getHeight(); i++) {
            yBuffer.get(nv21, position, image.getWidth());
            position += image.getWidth();
            // Seek position beyond the padding, if required. Use the minimum in case of
            // Buffer Underflow exception
            ((Buffer) yBuffer).position(Math.min(yRemaining, yBuffer.position() - image.getWidth() + yPlane.getRowStride()));
        }

        // Now read the bytes left in the U and V planes interleaving them.
        // Both the planes should have the same number of remaining bytes.
        // U and V planes have the same height.
        // May have padding at the end of each row. Ignore those bytes.

        // Height of U and V planes
        final int uvHeight = image.getHeight() / 2;
        // Width of U and V planes
        final int uvWidth = image.getWidth() / 2;
        final int vRowStride = vPlane.getRowStride();
        final int uRowStride = uPlane.getRowStride();
        final int vPixelStride = vPlane.getPixelStride();
        final int uPixelStride = uPlane.getPixelStride();
        // Row buffers are one stride long; each read takes min(stride, remaining) because the last
        // row of a plane can be shorter than its stride.
        final byte[] vRow = new byte[vRowStride];
        final byte[] uRow = new byte[uRowStride];
        int vLength, uLength;
        int vSkip, uSkip;
        int currentItemIndex;
        for (int i = 0; i < uvHeight; i++) {
            // Get bytes from the rows of the U and V planes
            vBuffer.get(vRow, 0, Math.min(vRowStride, vBuffer.remaining()));
            uBuffer.get(uRow, 0, Math.min(uRowStride, uBuffer.remaining()));
            // There are usually bytes after a row to ignore. Avoid processing those bytes for NV21
            vLength = vPixelStride * uvWidth;
            uLength = uPixelStride * uvWidth;
            currentItemIndex = 0;
            uSkip = 0;
            vSkip = 0;
            // currentItemIndex stays 0, so the loop advances only through the skips and runs
            // uvWidth times, writing 2*uvWidth bytes (one V and one U per step); for 640x480 that
            // is 320 pairs per chroma row.
            while ((uSkip + currentItemIndex < uLength) && (vSkip + currentItemIndex < vLength)) {
                // NV21 format is created by alternating V and U bytes
                nv21[position++] = vRow[vSkip + currentItemIndex];
                nv21[position++] = uRow[uSkip + currentItemIndex];
                // Advance by the pixel strides to the next chroma sample
                vSkip += vPixelStride;
                uSkip += uPixelStride;
            }
        }
        // Final result is returned as byte array containing NV21 data.
        return nv21;
    }

    /**
     * Converts a YUV_420_888 frame to rotated RGBA on RenderScript and records the Y and chroma
     * strides in the fields. Any other format, or a chroma pixel stride other than 1 or 2, throws
     * before any allocation is made.
     */
    public final byte[] combineYuvPlanes(@NonNull Image image, @NonNull RenderScript rs, int sensorOrientation) throws XwCaptureFrameException {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new XwCaptureFrameException("frame must have format YUV_420_888");
        }
        final Image.Plane[] planes = image.getPlanes();
        if (planes[1].getPixelStride() != 1 && planes[1].getPixelStride() != 2) {
            throw new XwCaptureFrameException("frame chroma plane must have a pixel stride of 1 or 2: got " + planes[1].getPixelStride());
        }

        final int frameWidth = image.getWidth();
        final int frameHeight = image.getHeight();
        // Kernel rotation derived from the sensor: 90 gives 0, 0 gives 270, and 270 gives 180.
        final int rotationDegrees = (sensorOrientation + 270) % 360;

        final Image.Plane yPlane = planes[0];
        final Image.Plane uPlane = planes[1];
        final Image.Plane vPlane = planes[2];

        // Each plane is copied whole at its buffer capacity, so stride padding travels with the
        // data and the kernel gets the strides separately.
        final byte[] yByteArray = new byte[yPlane.getBuffer().capacity()];
        yPlane.getBuffer().get(yByteArray);

        final byte[] uByteArray = new byte[uPlane.getBuffer().capacity()];
        uPlane.getBuffer().get(uByteArray);

        final byte[] vByteArray = new byte[vPlane.getBuffer().capacity()];
        vPlane.getBuffer().get(vByteArray);

        yRowStride = yPlane.getRowStride();
        uvRowStride = uPlane.getRowStride();
        uvPixelStride = uPlane.getPixelStride();

        final ScriptC_yuv420_888_to_rgb yuvToRgbIntrinsic = new ScriptC_yuv420_888_to_rgb(rs);
        yuvToRgbIntrinsic.set_imageWidth(frameWidth);
        yuvToRgbIntrinsic.set_imageHeight(frameHeight);
        yuvToRgbIntrinsic.set_targetRotation(rotationDegrees);
        yuvToRgbIntrinsic.set_uvRowStride(uvRowStride);
        yuvToRgbIntrinsic.set_uvPixelStride(uvPixelStride);

        final Type.Builder yTypeBuilder = new Type.Builder(rs, Element.U8(rs));
        // The Y allocation is rowStride wide rather than frameWidth wide, so the padded rows fit
        // exactly as they lie in the buffer.
        yTypeBuilder.setX(yRowStride).setY(frameHeight);

        final Allocation yInput = Allocation.createTyped(rs, yTypeBuilder.create());
        yInput.copy1DRangeFrom(0, yByteArray.length, yByteArray);
        yuvToRgbIntrinsic.set_ypsIn(yInput);

        final Type.Builder uTypeBuilder = new Type.Builder(rs, Element.U8(rs));
        // The chroma allocations are 1D; V reuses the type built from U's length, so both are
        // given the same size.
        uTypeBuilder.setX(uByteArray.length);

        final Allocation uInput = Allocation.createTyped(rs, uTypeBuilder.create());
        uInput.copy1DRangeFrom(0, uByteArray.length, uByteArray);
        yuvToRgbIntrinsic.set_uIn(uInput);

        final Allocation vInput = Allocation.createTyped(rs, uTypeBuilder.create());
        vInput.copy1DRangeFrom(0, vByteArray.length, vByteArray);
        yuvToRgbIntrinsic.set_vIn(vInput);

        final Script.LaunchOptions launchOptions = new Script.LaunchOptions();
        // Restricts the kernel launch to the visible frameWidth x frameHeight area.
        launchOptions.setX(0, frameWidth);
        launchOptions.setY(0, frameHeight);

        final Type.Builder rgbType = new Type.Builder(rs, Element.RGBA_8888(rs));
        rgbType.setX(frameWidth).setY(frameHeight);
        // The output is frameWidth x frameHeight RGBA_8888 with auto padding, so copyTo fills a
        // tightly packed array.
        final Allocation rgbOutput = Allocation.createTyped(rs, rgbType.create(), Allocation.USAGE_SCRIPT);
        rgbOutput.setAutoPadding(true);
        yuvToRgbIntrinsic.forEach_convert_rgba(rgbOutput, launchOptions);
        // The script is destroyed once the kernel has run, and every allocation is destroyed after
        // the result has been copied out.
        yuvToRgbIntrinsic.destroy();

        // Four bytes per pixel: 640x480 gives 1228800 bytes.
        int rgbaBufferSize = frameWidth * frameHeight * 4;
        byte[] rgbaByteArray = new byte[rgbaBufferSize];
        rgbOutput.copyTo(rgbaByteArray);
        yInput.destroy();
        uInput.destroy();
        vInput.destroy();
        rgbOutput.destroy();

        return rgbaByteArray;
    }

    /**
     * Selects the conversion in process: JPEG goes through imageToJpegByteArray, and YUV_COMBINED
     * goes through combineYuvPlanes, producing RGBA.
     */
    public enum Format {
        JPEG,
        YUV_COMBINED
    }

    /**
     * Returns the internal array itself, which the next accepted process call replaces.
     */
    public final byte[] getBytes() {
        return bytes;
    }

    /**
     * Dispatches on the image format; only JPEG and YUV_420_888 are supported, and others throw.
     */
    public final byte[] imageToJpegByteArray(@NonNull Image image) throws XwCaptureFrameException {
        final byte[] bytes;

        if (image.getFormat() == ImageFormat.JPEG) {
            bytes = jpegImageToJpegByteArray(image);
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            bytes = yuvImageToJpegByteArray(image);
        } else {
            throw new XwCaptureFrameException("unrecognized image format: " + image.getFormat());
        }
        return bytes;
    }

    /**
     * Writes the current bytes to the file. Open, write, flush and close failures are all rethrown
     * as XwCaptureFrameException naming the path.
     */
    public final void saveTo(@NonNull File file) throws XwCaptureFrameException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(bytes);
            output.flush();
        } catch (Exception e) {
            throw new XwCaptureFrameException("unable to save file to " + file.getAbsolutePath(), e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    throw new XwCaptureFrameException("unable to save file to " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    public final void log() {
        Log.d(XwCaptureFrame.class.getSimpleName(), String.format("w: %.1f, h: %.1f, pW: %.1f, pH: %.1f", imageWidth, imageHeight, previewWidth, previewHeight));
    }

    /**
     * Reuses the client, preview size and orientation stored by the last full call, which are null
     * or 0 before any such call, and passes a null RenderScript.
     */
    public final boolean process(@NonNull Image image, @NonNull Format format) throws XwCaptureFrameException {
        return process(image, format, null, client, previewWidth, previewHeight, sensorOrientation);
    }

    /**
     * Returns false and leaves every field and the previous bytes untouched when the throttle
     * rejects the frame; otherwise it stores the new metadata before converting, so a conversion
     * exception can leave new sizes alongside old bytes.
     */
    public boolean process(@NonNull Image image, @NonNull Format format, @NonNull RenderScript rs, @NonNull IXwCameraClient client, float previewWidth, float previewHeight, int sensorOrientation) throws XwCaptureFrameException {
        boolean result = false;

        if (shouldProcessNextFrame(System.currentTimeMillis())) {
            this.client = client;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;

            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            this.sensorOrientation = sensorOrientation;

            switch (format) {
                case JPEG:
                    bytes = imageToJpegByteArray(image);
                    result = true;
                    break;

                case YUV_COMBINED:
                    bytes = combineYuvPlanes(image, rs, sensorOrientation);
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * The image dimensions are stored as floats, copied from the Image's integer size.
     */
    public final float getImageHeight() {
        return imageHeight;
    }

    public final float getImageWidth() {
        return imageWidth;
    }

    public float getPreviewHeight() {
        return previewHeight;
    }

    public float getPreviewWidth() {
        return previewWidth;
    }

    public final int getUvPixelStride() {
        return uvPixelStride;
    }

    public final int getUvRowStride() {
        return uvRowStride;
    }
}
