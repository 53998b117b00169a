package app.crop;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropOverlayView;

/**
 * Animation to update the crop window, scale and zoom if needed.
 */
public final class CropWindowAnimation extends Animation implements Animation.AnimationListener {

    /**
     * The crop overlay to animate crop window in it.
     */
    public final CropOverlayView mCropOverlayView;

    /**
     * The image view to animate zoom in it.
     */
    public final ImageView mImageView;

    /**
     * The start image bound points to animate from.
     */
    public final float[] mStartBoundPoints = new float[8];

    /**
     * The end image bound points to animate to.
     */
    public final float[] mEndBoundPoints = new float[8];

    /**
     * The start crop window rectangle to animate from.
     */
    public final RectF mStartCropWindowRect = new RectF();

    /**
     * The end crop window rectangle to animate to.
     */
    public final RectF mEndCropWindowRect = new RectF();

    /**
     * The start matrix (image zoom and position) values to animate from
     */
    public final float[] mStartImageMatrix = new float[9];

    /**
     * The end matrix (image zoom and position) values to animate to.
     */
    public final float[] mEndImageMatrix = new float[9];

    /**
     * Used to save current crop rectangle in animation steps. To reduce object allocations.
     */
    public final RectF mAnimRect = new RectF();

    /**
     * Used to save current points rectangle of the image in animation steps. To reduce object
     * allocations.
     */
    public final float[] mAnimPoints = new float[8];

    /**
     * Used to save current matrix in animation steps. To reduce object allocations.
     */
    public final float[] mAnimMatrix = new float[9];

    public CropWindowAnimation(ImageView imageView, CropOverlayView cropOverlayView) {
        mImageView = imageView;
        mCropOverlayView = cropOverlayView;
        // Runs for 300 ms. Fill-after keeps the last frame's state, and this object is its own
        // listener so it can detach itself when done.
        setDuration(300);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);
    }

    /**
     * Set the animation start state to the given values.
     */
    public void setStartState(float[] points, Matrix matrix) {
        // Stops any running animation first, so its next frame cannot overwrite the start values
        // captured below.
        reset(); // stop current animation

        // Only the first 8 values are read, so points needs at least 8 entries.
        System.arraycopy(points, 0, mStartBoundPoints, 0, 8);
        // The crop window is read from the overlay rather than passed in, so call this while the
        // overlay still shows the start rectangle.
        mStartCropWindowRect.set(mCropOverlayView.getCropWindowRect());
        matrix.getValues(mStartImageMatrix);
    }

    /**
     * Set the animation end state to the given values.
     */
    public void setEndState(float[] points, Matrix matrix) {
        // Unlike setStartState this does not reset. Call it after the overlay and image are in
        // their final state, because the end rectangle is read from the overlay now.
        System.arraycopy(points, 0, mEndBoundPoints, 0, 8);
        mEndCropWindowRect.set(mCropOverlayView.getCropWindowRect());
        matrix.getValues(mEndImageMatrix);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {

        // f runs from 0 to 1, shaped by the accelerate-decelerate interpolator. Every value below
        // is start + (end - start) * f, so a left edge moving from 100 to 200 is at 125 when f is
        // 0.25.
        float f = interpolatedTime;

        // scale the crop window
        {
            RectF r = mAnimRect;
            float l = mStartCropWindowRect.left;
            float t2 = mStartCropWindowRect.top;
            float r2 = mStartCropWindowRect.right;
            float b = mStartCropWindowRect.bottom;
            l += (mEndCropWindowRect.left - l) * f;
            t2 += (mEndCropWindowRect.top - t2) * f;
            r2 += (mEndCropWindowRect.right - r2) * f;
            b += (mEndCropWindowRect.bottom - b) * f;
            r.set(l, t2, r2, b);
            mCropOverlayView.setCropWindowRect(r);
        }

        // scale the image points in the overlay
        {
            float[] points = mAnimPoints;
            for (int i = 0; i < points.length; i++) {
                points[i] = mStartBoundPoints[i]
                        + ((mEndBoundPoints[i] - mStartBoundPoints[i]) * f);
            }
            mCropOverlayView.setBounds(
                    points, mImageView.getWidth(), mImageView.getHeight());
        }

        // adjust the zoom and pan of the image
        {
            // The nine matrix values are blended one by one, so a scale going from 1 to 2 is 1.5
            // halfway.
            float[] matrix = mAnimMatrix;
            for (int i = 0; i < matrix.length; i++) {
                matrix[i] = mStartImageMatrix[i]
                        + (mEndImageMatrix[i] - mStartImageMatrix[i]) * f;
            }
            Matrix m = mImageView.getImageMatrix();
            m.setValues(matrix);
            mImageView.setImageMatrix(m);
            // Both views are invalidated so the image and the overlay redraw in the same frame.
            mImageView.invalidate();
            mCropOverlayView.invalidate();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The Transformation is never used. All changes go through setters on the views, so the
        // final state stays after the animation is detached here.
        mImageView.clearAnimation();
    }
}
