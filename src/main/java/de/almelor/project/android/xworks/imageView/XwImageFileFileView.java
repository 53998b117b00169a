/*
 * Extends a zoomable image view with pinch zoom, stepped double-tap zoom, one-finger scroll and
 * fling panning, and a tap callback. onTouchEvent sends each event to the scale detector first and
 * to the gesture detector only while no pinch is running; the listener classes then call back into
 * the view's zoom and pan methods. currentZoom, zoomDirection and ignoreTap are shared between the
 * listeners and the zoom callbacks. setupGestures creates both detectors, so it has to run before
 * any touch or zoom callback reaches this view, since those callbacks dereference scaleDetector.
 */
package de.almelor.project.android.xworks.imageView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import app.auth2.MainActivityBase;
import app.adapter.Refreshable;

public class XwImageFileFileView extends ZoomableImageView {

    public int touchSlop;
    public GestureDetector.OnGestureListener gestureListener;
    public ScaleGestureDetector.OnScaleGestureListener scaleListener;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    /**
     * This is the zoom that pinches multiply from. Zoom callbacks overwrite it only while no pinch
     * is in progress, so the pinch listener keeps control during a gesture.
     */
    public float currentZoom;
    public float zoomStep;
    /**
     * A value of 1 means the next double tap steps zoom up; -1 means the next double tap resets
     * zoom to 1.0.
     */
    public int zoomDirection;
    public Refreshable filePreviewListener;
    public boolean doubleTapEnabled = true;
    public boolean scaleEnabled = true;
    public boolean scrollEnabled = true;
    /**
     * Set when a pinch begins. It is cleared 500 ms after the pinch ends, or by the next confirmed
     * single tap, which it then swallows.
     */
    public boolean ignoreTap = false;
    public Context context;
    public boolean adjustForActionBar = false;

    public XwImageFileFileView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    @Override
    public void applyDrawable(Drawable drawable, boolean initial, Matrix matrix, float maxZoom) {
        super.applyDrawable(drawable, initial, matrix, maxZoom);
        // double tap zooms in steps of a third of the maximum zoom
        zoomStep = getMaxZoom() / 3.0f;
    }

    @Override
    public void setupGestures() {
        super.setupGestures();
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        gestureListener = getGestureListener();
        scaleListener = getScaleListener();
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        // The null handler makes the detector use the calling thread's looper. The true flag makes
        // it ignore multitouch, which leaves pinches to the scale detector.
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        currentZoom = 1.0f;
        zoomDirection = 1;
    }

    @Override
    public void onDrawableLoaded(Drawable drawable) {
        super.onDrawableLoaded(drawable);
        float[] matrixValues = new float[9];
        baseMatrix.getValues(matrixValues);
        // Starts tracking from the base matrix's horizontal scale, so the first pinch multiplies
        // from the zoom the image was laid out at.
        currentZoom = matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public void onZoomChanged(float scaleFactor) {
        super.onZoomChanged(scaleFactor);
        if (!scaleDetector.isInProgress()) {
            currentZoom = scaleFactor;
        }
    }

    @Override
    public void onZoomUpdated(float newZoom) {
        super.onZoomUpdated(newZoom);
        if (!scaleDetector.isInProgress()) {
            currentZoom = newZoom;
        }
        // Whenever zoom falls below the minimum, it springs back over 50 ms.
        if (newZoom < getMinZoom()) {
            animateZoomTo(getMinZoom(), 50.0f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        // The scale detector must see the event first so isInProgress reflects this event.
        // Skipping the gesture detector during a pinch stops scrolls, flings and taps from firing
        // mid-gesture.
        scaleDetector.onTouchEvent(motionevent);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(motionevent);
        }

        // Masking strips the pointer index, so multi-pointer ups are still recognised as actions.
        int motionEventMask = motionevent.getAction() & MotionEvent.ACTION_MASK;

        if (motionEventMask == MotionEvent.ACTION_UP && getScale() < getMinZoom()) {
            animateZoomTo(getMinZoom(), 50.0f);
        }
        // The view always consumes the event, so parent views never receive these touches through
        // this method.
        return true;
    }

    public GestureDetector.OnGestureListener getGestureListener() {
        return new ImageGestureListener();
    }

    public ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
        return new ImageScaleListener();
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
    }

    public boolean getDoubleTapEnabled() {
        return doubleTapEnabled;
    }

    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        this.doubleTapEnabled = doubleTapEnabled;
    }

    public void setFilePreviewTouchListener(Refreshable previewListener) {
        this.filePreviewListener = previewListener;
    }

    public void setScaleEnabled(boolean b) {
        this.scaleEnabled = b;
    }

    public void setScrollEnabled(boolean b) {
        this.scrollEnabled = b;
    }

    public class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan() - detector.getPreviousSpan();
            float targetZoom = currentZoom * detector.getScaleFactor();

            // Only a target above the minimum zoom is applied. Pinching further inward returns
            // false and leaves the zoom unchanged.
            if (scaleEnabled && targetZoom > getMinZoom()) {
                float minZoom = getMinZoom() - 0.1f;

                targetZoom = Math.max(targetZoom, minZoom);
                // The target is capped at the maximum. With currentZoom 2.0, a scale factor of 1.5
                // and a maximum of 3.0, the target becomes 3.0.
                targetZoom = Math.min(getMaxZoom(), targetZoom);
                zoomAround(targetZoom, detector.getFocusX(), detector.getFocusY());
                currentZoom = Math.min(getMaxZoom(), Math.max(targetZoom, getMinZoom() - 1.0f));
                zoomDirection = 1;
                invalidate();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ignoreTap = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Taps are suppressed for 500 ms after the pinch, so a finger lifting at the end of
            // the gesture does not trigger the preview listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ignoreTap = false;
                }
            }, 500);
            super.onScaleEnd(detector);
        }
    }

    // steps the zoom up until the maximum is reached, then jumps back to 1.0
    public float computeNextZoom(float currentZoom, float maxZoom) {
        // Trace with a maximum of 3.0 and a step of 1.0, starting at 1.0: since 1 + 2 ≤ 3 it
        // returns 2.0. At 2.0, 4 > 3, so it sets the direction to -1 and returns 3.0. The next
        // call returns 1.0 and sets the direction back to 1.
        if (zoomDirection == 1) {
            if (currentZoom + (2 * zoomStep) <= maxZoom) {
                return currentZoom + zoomStep;
            } else {
                zoomDirection = -1;
                return maxZoom;
            }
        } else {
            zoomDirection = 1;
            return 1.0f;
        }
    }

    public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (doubleTapEnabled) {
                float scale = getScale();
                float targetZoom = computeNextZoom(scale, getMaxZoom());
                // The result is clamped into [min, max], so a reset to 1.0 cannot go below a
                // minimum zoom greater than 1.
                targetZoom = Math.min(getMaxZoom(), Math.max(targetZoom, getMinZoom()));
                currentZoom = targetZoom;
                // The zoom animates over 200 ms around the tap point, so the tapped spot stays
                // under the finger.
                animateZoomAround(targetZoom, e.getX(), e.getY(), 200.0f);
                invalidate();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are ignored during a pinch, so holding two fingers still never fires a
            // long click.
            if (isLongClickable() && !scaleDetector.isInProgress()) {
                setPressed(true);
                performLongClick();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return XwImageFileFileView.this.handleFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return XwImageFileFileView.this.handleScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // The first confirmed tap after a pinch only clears the flag. Later taps call the
            // preview listener.
            if (ignoreTap) {
                ignoreTap = false;
            } else {
                if (filePreviewListener != null) {
                    filePreviewListener.refresh();
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * A fling pans only when scrolling is enabled, both events exist, each has one pointer, and no
     * pinch is running.
     */
    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!scrollEnabled) {
            return false;
        }
        if (e1 == null || e2 == null) {
            return false;
        }
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
            return false;
        }
        if (scaleDetector.isInProgress()) {
            return false;
        }
        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        // Either velocity must exceed 800 px/s. The image then pans by half the total drag over
        // 300 ms; a drag of (200, 0) at 1000 px/s pans by (100, 0).
        if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
            animatePanBy(diffX / 2, diffY / 2, 300);
            invalidate();
            return true;
        }

        return false;
    }

    public boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!scrollEnabled) {
            return false;
        }

        if (e1 == null || e2 == null) {
            return false;
        }

        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
            return false;
        }

        if (scaleDetector.isInProgress()) {
            return false;
        }
        // Scrolling does nothing at exactly scale 1.0.
        if (getScale() == 1.0f) {
            return false;
        }

        // GestureDetector reports distance as previous minus current position, so it is negated to
        // move the image with the finger.
        panBy(-distanceX, -distanceY);
        invalidate();

        return true;
    }


    public boolean canScrollImageHorizontally(int direction) {

        RectF r = getBitmapRect();
        if (r == null) {
            return false;
        }


        // This must run before the comparison below, which reads scrollRect.left.
        updateScrollRect(r, scrollRect);

        Rect screenRect = new Rect();
        XwImageFileFileView.this.getGlobalVisibleRect(screenRect);

        // The right edge of the view's visible area in window coordinates serves as the view
        // width.
        int viewWidth = screenRect.right;

        if (adjustForActionBar && context instanceof MainActivityBase && ((MainActivityBase) context).getSupportActionBar().isShowing()
                && this.context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            defaultDisplay.getSize(screenSize);
            // In landscape with the action bar showing, the width becomes two thirds of the
            // display; a 1920-pixel display gives 1280.
            viewWidth = screenSize.x * 2 / 3;
        }


        // Scrolling toward negative direction is possible only if the image's right edge extends
        // more than one pixel past the view width.
        if (r.right >= viewWidth && direction < 0) {
            return Math.abs(r.right - viewWidth) > 1.0f;
        }
        // Otherwise, a difference of more than one pixel between the image's left edge and
        // scrollRect.left means the image can still scroll.
        if (Math.abs(r.left - scrollRect.left) > 1.0f) {
            return true;
        }
        return false;
    }

    public interface DoubleTapListener {
    }

}
