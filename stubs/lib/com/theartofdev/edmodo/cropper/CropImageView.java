// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView (the library is
// served by no registry here): a plain frame holding the image (fit to the view) and a
// CropOverlayView. The crop window is the largest centred window of the set aspect ratio (the whole
// image when none is set) and is not moved by touch; the cropped image is cut from the set bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {

    private final ImageView imageView;
    private final CropOverlayView overlayView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bitmap bitmap;
    private int aspectRatioX;
    private int aspectRatioY;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlayView = new CropOverlayView(context, null);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        updateCropWindow();
    }

    /** Fixes the crop window to aspectRatioX : aspectRatioY. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        updateCropWindow();
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.onCropImageCompleteListener = listener;
    }

    /**
     * Cuts the crop window out of the bitmap, scaled down to fit inside reqWidth x reqHeight, and
     * hands the result to the listener in a later message on the main thread.
     */
    public void getCroppedImageAsync(int reqWidth, int reqHeight) {
        CropResult result;
        try {
            result = new CropResult(cropBitmap(reqWidth, reqHeight), null);
        } catch (Exception e) {
            result = new CropResult(null, e);
        }
        CropResult delivered = result;
        mainHandler.post(() -> {
            if (onCropImageCompleteListener != null) {
                onCropImageCompleteListener.onCropImageComplete(this, delivered);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCropWindow();
    }

    /** The crop window in bitmap pixels. */
    private RectF bitmapCropRect() {
        return centredWindow(bitmap.getWidth(), bitmap.getHeight());
    }

    private Bitmap cropBitmap(int reqWidth, int reqHeight) {
        if (bitmap == null) {
            throw new IllegalStateException("No image is set");
        }
        RectF rect = bitmapCropRect();
        int x = Math.round(rect.left);
        int y = Math.round(rect.top);
        int width = Math.max(1, Math.min(Math.round(rect.width()), bitmap.getWidth() - x));
        int height = Math.max(1, Math.min(Math.round(rect.height()), bitmap.getHeight() - y));
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
        float scale = Math.min(1f, Math.min(reqWidth / (float) width, reqHeight / (float) height));
        if (reqWidth <= 0 || reqHeight <= 0 || scale >= 1f) {
            return cropped;
        }
        return Bitmap.createScaledBitmap(cropped,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /** The largest window of the aspect ratio centred in width x height (all of it without one). */
    private RectF centredWindow(float width, float height) {
        float windowWidth = width;
        float windowHeight = height;
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            if (width / height > ratio) {
                windowWidth = height * ratio;
            } else {
                windowHeight = width / ratio;
            }
        }
        float left = (width - windowWidth) / 2f;
        float top = (height - windowHeight) / 2f;
        return new RectF(left, top, left + windowWidth, top + windowHeight);
    }

    /** Places the image bounds and the crop window in the overlay, as the image is fitted. */
    private void updateCropWindow() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            overlayView.setCropWindowRect(new RectF());
            return;
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
        float right = dx + bitmap.getWidth() * scale;
        float bottom = dy + bitmap.getHeight() * scale;
        overlayView.setBounds(new float[] {dx, dy, right, dy, right, bottom, dx, bottom}, getWidth(), getHeight());
        RectF window = bitmapCropRect();
        overlayView.setCropWindowRect(new RectF(dx + window.left * scale, dy + window.top * scale,
                dx + window.right * scale, dy + window.bottom * scale));
    }

    public interface OnCropImageCompleteListener {

        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of getCroppedImageAsync: the cropped bitmap, or the error that stopped it. */
    public static class CropResult {

        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }
}
