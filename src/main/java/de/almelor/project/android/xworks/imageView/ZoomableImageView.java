package de.almelor.project.android.xworks.imageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its drawable fitted into the view (the base matrix) and lets a
 * subclass zoom and pan it on top of that (the supplementary matrix). Zoom 1 is the fitted image;
 * panning keeps the image inside the view where it is larger than the view and centred where it
 * is smaller. Subclasses add the gestures (setupGestures) and hear of loaded drawables and zoom
 * changes through the on... hooks.
 */
public class ZoomableImageView extends AppCompatImageView {

    /**
     * The shown matrix is always the base matrix followed by the supplementary one.
     */
    public final Matrix baseMatrix = new Matrix();
    public final Matrix suppMatrix = new Matrix();
    public final Matrix displayMatrix = new Matrix();
    /**
     * Scratch array that each getScale call overwrites.
     */
    public final float[] matrixValues = new float[9];
    public final RectF bitmapRect = new RectF();
    public final RectF centerRect = new RectF();
    public final RectF scrollRect = new RectF();
    /**
     * Uses the main looper, so animation steps run on the UI thread.
     */
    public final Handler animationHandler = new Handler(Looper.getMainLooper());

    /** -1 means computed from the drawable and the view size. */
    public float maxZoom = -1f;
    public float minZoom = -1f;
    public boolean fitToScreen = true;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the MATRIX scale type makes ImageView draw with the matrix set by setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        // This is called from the constructor, so an override runs before the subclass's own field
        // initialisers.
        setupGestures();
    }

    /** Hook for subclasses to create their gesture detectors. */
    public void setupGestures() {
    }

    /** Called once a drawable is shown with its base matrix. */
    public void onDrawableLoaded(Drawable drawable) {
    }

    /** Called on every zoom step with the new zoom. */
    public void onZoomChanged(float scaleFactor) {
    }

    /** Called when an animated zoom has ended, with the zoom reached. */
    public void onZoomUpdated(float newZoom) {
    }

    public void setFitToScreen(boolean fitToScreen) {
        if (this.fitToScreen != fitToScreen) {
            this.fitToScreen = fitToScreen;
            requestLayout();
        }
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMinZoom() {
        // Any value of 0 or below, the default -1 included, means zoom 1.
        return minZoom > 0 ? minZoom : 1f;
    }

    /**
     * Four times the zoom at which the image would show at its own size, and at least 1.
     */
    public float getMaxZoom() {
        if (maxZoom > 0) {
            return maxZoom;
        }
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0) {
            // Without a drawable or a laid-out view, no zoom beyond the fitted image is allowed.
            return 1f;
        }
        // Example: a 4000x3000 drawable in a 1000x1500 view gives fw 4 and fh 2, so the maximum
        // zoom is 16.
        float fw = (float) drawable.getIntrinsicWidth() / (float) getWidth();
        float fh = (float) drawable.getIntrinsicHeight() / (float) getHeight();
        return Math.max(1f, Math.max(fw, fh) * 4f);
    }

    /** The current zoom, 1 for the fitted image. */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // This reads the X scale only and assumes a uniform scale without rotation, which is all
        // this class applies.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // ImageView's constructor already sets an android:src drawable, before the matrices exist.
        if (suppMatrix == null) {
            super.setImageDrawable(drawable);
            return;
        }
        applyDrawable(drawable, true, null, -1f);
    }

    /**
     * Shows drawable fitted into the view. initial resets the zoom to the given matrix (or to
     * none); maxZoom below 1 lets the view compute it.
     */
    public void applyDrawable(Drawable drawable, boolean initial, Matrix matrix, float maxZoom) {
        super.setImageDrawable(drawable);
        if (initial) {
            suppMatrix.reset();
            if (matrix != null) {
                suppMatrix.set(matrix);
            }
        }
        // Values below 1, such as the -1 from setImageDrawable, fall back to the computed maximum.
        this.maxZoom = maxZoom >= 1f ? maxZoom : -1f;
        // Before the first layout the view has no size; onLayout computes the base matrix then.
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            computeBaseMatrix(drawable, baseMatrix);
            setImageMatrix(getImageViewMatrix());
            onDrawableLoaded(drawable);
        } else {
            baseMatrix.reset();
            setImageMatrix(getImageViewMatrix());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable drawable = getDrawable();
        // Only a change of bounds recomputes the fit; the supplementary zoom and pan are kept.
        if (changed && drawable != null) {
            computeBaseMatrix(drawable, baseMatrix);
            setImageMatrix(getImageViewMatrix());
            // After a resize the old pan may leave gaps, and centring closes them.
            center(true, true);
            onDrawableLoaded(drawable);
        }
    }

    /**
     * Scales the drawable to fit the view (only down unless fitToScreen) and centres it.
     */
    public void computeBaseMatrix(Drawable drawable, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = drawable.getIntrinsicWidth();
        float h = drawable.getIntrinsicHeight();
        matrix.reset();
        // Drawables without an intrinsic size (reported as -1) are drawn unscaled at the origin.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Example: a 2000x1000 image in a 1000x1000 view gets scale 0.5 and a vertical offset of
        // 250.
        float scale = Math.min(viewWidth / w, viewHeight / h);
        if (!fitToScreen) {
            // Without fitToScreen, small images keep their own size instead of being enlarged.
            scale = Math.min(scale, 1f);
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** The drawable's bounds as shown, or null without a drawable. */
    public RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        bitmapRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // bitmapRect is a shared field, so the returned rect is overwritten by the next call.
        getImageViewMatrix().mapRect(bitmapRect);
        return bitmapRect;
    }

    /**
     * Limits a wanted pan (scrollRect.left/top) so the image keeps covering the view on an axis
     * where it is larger than the view, and drops it on an axis where it fits.
     */
    public void updateScrollRect(RectF bitmapRect, RectF scrollRect) {
        float width = getWidth();
        float height = getHeight();
        if (bitmapRect.top >= 0 && bitmapRect.bottom <= height) {
            scrollRect.top = 0;
        }
        if (bitmapRect.left >= 0 && bitmapRect.right <= width) {
            scrollRect.left = 0;
        }
        if (bitmapRect.top + scrollRect.top >= 0 && bitmapRect.bottom > height) {
            scrollRect.top = (int) (0 - bitmapRect.top);
        }
        if (bitmapRect.bottom + scrollRect.top <= height && bitmapRect.top < 0) {
            scrollRect.top = (int) (height - bitmapRect.bottom);
        }
        if (bitmapRect.left + scrollRect.left >= 0) {
            scrollRect.left = (int) (0 - bitmapRect.left);
        }
        if (bitmapRect.right + scrollRect.left <= width) {
            scrollRect.left = (int) (width - bitmapRect.right);
        }
    }

    /** Centres the image on an axis where it is smaller than the view, else closes gaps. */
    public void center(boolean horizontal, boolean vertical) {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            if (rect.height() < height) {
                // Example: a 600 high image at top 100 in a 1000 high view moves by 200 - 100 =
                // 100.
                deltaY = (height - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                // The image is larger than the view, so it moves just enough to close the gap at
                // one edge.
                deltaY = -rect.top;
            } else if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }
        if (horizontal) {
            if (rect.width() < width) {
                deltaX = (width - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }
        if (deltaX != 0 || deltaY != 0) {
            suppMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /** Zooms to scale (at most the maximum zoom) keeping the point (centerX, centerY) in place. */
    public void zoomAround(float scale, float centerX, float centerY) {
        scale = Math.min(scale, getMaxZoom());
        float current = getScale();
        // A zero or negative current scale would make the factor infinite or flip the image.
        if (current <= 0) {
            return;
        }
        // scale is an absolute zoom; postScale needs the factor relative to the current zoom.
        float delta = scale / current;
        suppMatrix.postScale(delta, delta, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        onZoomChanged(getScale());
        // Zooming around a point can expose an edge, and centring pulls the image back.
        center(true, true);
    }

    /** Animated zoom around the view's centre. */
    public void animateZoomTo(float scale, float durationMs) {
        animateZoomAround(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    public void animateZoomAround(final float scale, final float centerX, final float centerY, final float durationMs) {
        // The target is capped once at the start, and each step interpolates linearly from the
        // zoom at the start.
        final float target = Math.min(scale, getMaxZoom());
        final float start = getScale();
        final long startTime = SystemClock.uptimeMillis();
        animationHandler.post(new Runnable() {
            @Override
            public void run() {
                // Math.max keeps a zero duration from dividing by zero; the animation then ends
                // once a millisecond has passed.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / Math.max(1f, durationMs));
                zoomAround(start + (target - start) * t, centerX, centerY);
                if (t < 1f) {
                    // The next step runs on a later pass of the main loop, not on a display frame
                    // timer.
                    animationHandler.post(this);
                } else {
                    onZoomUpdated(getScale());
                    center(true, true);
                }
            }
        });
    }

    /** Moves the image by (dx, dy) as far as it can go without showing a gap. */
    public void panBy(float dx, float dy) {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        // Only left and top carry the wanted move; right and bottom are not used.
        scrollRect.set(dx, dy, 0, 0);
        updateScrollRect(rect, scrollRect);
        suppMatrix.postTranslate(scrollRect.left, scrollRect.top);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    public void animatePanBy(final float dx, final float dy, final double durationMs) {
        final long startTime = SystemClock.uptimeMillis();
        animationHandler.post(new Runnable() {
            // Each step applies only the difference from what was already applied, so the steps
            // add up to (dx, dy) unless the edges limit them.
            float doneX = 0;
            float doneY = 0;

            @Override
            public void run() {
                float t = (float) Math.min(1.0, (SystemClock.uptimeMillis() - startTime) / Math.max(1.0, durationMs));
                float x = dx * t;
                float y = dy * t;
                panBy(x - doneX, y - doneY);
                doneX = x;
                doneY = y;
                if (t < 1f) {
                    animationHandler.post(this);
                }
            }
        });
    }
}
