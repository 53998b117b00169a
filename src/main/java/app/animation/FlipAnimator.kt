package app.animation

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import com.melrolix.directbox.R

/**
 * Implement Horizontal Flip animation
 */
class FlipAnimator(context: Context, private val enabled: Boolean) {

    /**
     * The four sets are inflated once and shared across calls, so each one animates only the view
     * it was last targeted at.
     */
    private val flipLeftOut: AnimatorSet =
        AnimatorInflater.loadAnimator(context, R.animator.flip_left_out) as AnimatorSet

    private val flipLeftIn: AnimatorSet =
        AnimatorInflater.loadAnimator(context, R.animator.flip_left_in) as AnimatorSet

    private val flipRightOut: AnimatorSet =
        AnimatorInflater.loadAnimator(context, R.animator.flip_right_out) as AnimatorSet

    private val flipRightIn: AnimatorSet =
        AnimatorInflater.loadAnimator(context, R.animator.flip_right_in) as AnimatorSet


    /**
     * Apply flip state to a View.
     *
     * @param viewFront the view displayed in 1st Position.
     * @param viewBack the view displayed in 2nd Position.
     */
    public fun applyFlipState(viewFront: View?, viewBack: View?, isFront: Boolean) {
        // Rotation is reset to 0 on both views so a flip that was interrupted cannot leave a view
        // drawn at an angle.
        if (isFront) {
            viewFront?.let {
                // Show front
                it.visibility = View.VISIBLE
                // Rotation is only written when it differs, which avoids setting a property that
                // is already 0.
                if (it.rotationY != 0f) it.rotationY = 0f
                it.alpha = 1f
            }
            viewBack?.let {
                // Hide back
                it.visibility = View.INVISIBLE
                if (it.rotationY != 0f) it.rotationY = 0f
                it.alpha = 0f
            }
        }
        else {
            viewFront?.let {
                // Hide front
                it.visibility = View.INVISIBLE
                if (it.rotationY != 0f) it.rotationY = 0f
                it.alpha = 0f
            }
            viewBack?.let {
                // Show back
                it.visibility = View.VISIBLE
                if (it.rotationY != 0f) it.rotationY = 0f
                it.alpha = 1f
            }
        }

    }

    /**
     * Animate the flip from view 1 to view 2
     */
    public fun animateFlip(viewFront: View?, viewBack: View?, isFront: Boolean) {
        // Each direction reuses one pair of inflated sets, so a running pair is cancelled before
        // being retargeted and started again. A disabled animator does nothing here, so callers
        // should use applyFlipState to set the final state.
        if (enabled && !isFront) {
            // Cancel the running animation if needed
            if (flipRightIn.isRunning) flipRightIn.cancel()
            if (flipLeftOut.isRunning) flipLeftOut.cancel()

            flipLeftOut.setTarget(viewFront)
            flipRightIn.setTarget(viewBack)

            // Both halves run together
            AnimatorSet().apply {
                // A fresh outer set is built on every call, so the repeat listener below belongs
                // to this run only.
                playTogether(flipRightIn, flipLeftOut)
                // The end listener is only added from onAnimationRepeat. If no child repeats,
                // visibility and alpha are left as the animators put them.
                addListener(FlipRepeatListener(this, viewFront, viewBack))
                start()
            }
        } else if (enabled && isFront) {
            // Cancel the running animation if needed
            if (flipLeftIn.isRunning) flipLeftIn.cancel()
            if (flipRightOut.isRunning) flipRightOut.cancel()

            flipLeftIn.setTarget(viewFront)
            flipRightOut.setTarget(viewBack)

            // Both halves run together
            AnimatorSet().apply {
                playTogether(flipLeftIn, flipRightOut)
                addListener(ReverseFlipRepeatListener(this, viewFront, viewBack))
                start()
            }
        }
    }


    /**
     * Flip animation view
     */
    private class FlipRepeatListener(
        private val set: AnimatorSet,
        private val viewFront: View?,
        private val viewBack: View?
    ): Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            // Nothing
        }

        override fun onAnimationEnd(animator: Animator) {
            // Nothing
        }

        override fun onAnimationCancel(animator: Animator) {
            // Nothing
        }

        /**
         * This can fire more than once per run, and each call adds another FlipEndListener to the
         * same set. The added listeners all apply the same end state.
         */
        override fun onAnimationRepeat(animator: Animator) {
            // Add listener to set to update visibility / alpha
            // Of the view after the half animation
            set.addListener(FlipEndListener(viewFront, viewBack))
        }
    }


    /**
     * Listener to update visibility and
     * alpha of the views when the animation is finished
     */
    private class FlipEndListener(
        private val viewFront: View?,
        private val viewBack: View?
    ): Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            // Nothing
        }

        /**
         * This is reached after a repeat. It leaves the back view shown and the front hidden,
         * which matches applyFlipState with isFront false.
         */
        override fun onAnimationEnd(animator: Animator) {
            // Hide front view
            viewFront?.visibility = View.INVISIBLE
            viewFront?.alpha = 0f

            // Show back view
            viewBack?.visibility = View.VISIBLE
            viewBack?.alpha = 1f
        }

        override fun onAnimationCancel(animator: Animator) {
            // Nothing
        }

        override fun onAnimationRepeat(animator: Animator) {
            // Nothing
        }
    }


    /**
     * Reverse flip animation view
     */
    private class ReverseFlipRepeatListener(
        private val set: AnimatorSet,
        private val viewFront: View?,
        private val viewBack: View?
    ): Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            // Nothing
        }

        override fun onAnimationEnd(animator: Animator) {
            // Nothing
        }

        override fun onAnimationCancel(animator: Animator) {
            // Nothing
        }

        override fun onAnimationRepeat(animator: Animator) {
            // Add listener to set to update visibility / alpha
            // Of the view after the half animation
            set.addListener(ReverseFlipEndListener(viewFront, viewBack))
        }
    }


    /**
     * Listener to update visibility and
     * alpha of the views when the animation is finished
     */
    private class ReverseFlipEndListener(
        private val viewFront: View?,
        private val viewBack: View?
    ): Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            // Nothing
        }

        /**
         * This is the mirror of FlipEndListener. It leaves the front view shown and the back
         * hidden, which matches applyFlipState with isFront true.
         */
        override fun onAnimationEnd(animator: Animator) {
            // Show front view
            viewFront?.visibility = View.VISIBLE
            viewFront?.alpha = 1f

            // Hide back view
            viewBack?.visibility = View.INVISIBLE
            viewBack?.alpha = 0f
        }

        override fun onAnimationCancel(animator: Animator) {
            // Nothing
        }

        override fun onAnimationRepeat(animator: Animator) {
            // Nothing
        }
    }
}
