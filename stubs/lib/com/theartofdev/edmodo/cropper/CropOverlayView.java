// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropOverlayView (the library is
// served by no registry here): a plain view over the image that dims everything outside the crop
// window and outlines the window. The window is set by its CropImageView; it is not dragged by touch.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CropOverlayView extends View {

    private final RectF cropWindow = new RectF();
    private final float[] imageBounds = new float[8];
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** A copy of the crop window, in this view's coordinates. */
    public RectF getCropWindowRect() {
        return new RectF(cropWindow);
    }

    public void setCropWindowRect(RectF rect) {
        cropWindow.set(rect);
        invalidate();
    }

    /**
     * Sets the image's corners in this view (left-top, right-top, right-bottom, left-bottom as x,y
     * pairs); the dimmed area covers the image outside the crop window.
     */
    public void setBounds(float[] boundsPoints, int viewWidth, int viewHeight) {
        System.arraycopy(boundsPoints, 0, imageBounds, 0, imageBounds.length);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropWindow.isEmpty()) {
            return;
        }
        float left = Math.min(imageBounds[0], imageBounds[6]);
        float top = Math.min(imageBounds[1], imageBounds[3]);
        float right = Math.max(imageBounds[2], imageBounds[4]);
        float bottom = Math.max(imageBounds[5], imageBounds[7]);
        canvas.drawRect(left, top, right, cropWindow.top, dimPaint);
        canvas.drawRect(left, cropWindow.bottom, right, bottom, dimPaint);
        canvas.drawRect(left, cropWindow.top, cropWindow.left, cropWindow.bottom, dimPaint);
        canvas.drawRect(cropWindow.right, cropWindow.top, right, cropWindow.bottom, dimPaint);
        canvas.drawRect(cropWindow, borderPaint);
    }
}
