/*
 * Hides a FloatingActionButton inside a CoordinatorLayout while content scrolls down, and brings
 * it back when scrolling goes up or stops. Both onNestedScroll overloads slide the button below
 * its resting spot, and showButton slides it back to zero translation. This object is the animator
 * listener, so it sets and clears isAnimating. Hide and show share that flag, so neither starts
 * while another slide is running.
 */
package de.almelor.project.android.xworks.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class XwFabBehaviour extends FloatingActionButton.Behavior implements Animator.AnimatorListener {

    public boolean isAnimating = false;

    /**
     * CoordinatorLayout needs this constructor to create the behavior when a layout XML names it;
     * the arguments are not used.
     */
    public XwFabBehaviour(Context context, AttributeSet attrs) {
    }

    public XwFabBehaviour() {
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // A positive dyConsumed means the content moved up under a downward swipe. The button
        // drops by its height plus its bottom margin so it clears the edge: a height of 168 px and
        // a margin of 48 px give a 216 px shift.
        if (dyConsumed > 0 && !isAnimating) {

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int marginBottom = layoutParams.bottomMargin;
            int distanceToScroll = child.getHeight() + marginBottom;

            child.animate()
                .translationY(distanceToScroll)
                .setInterpolator(new LinearInterpolator())
                .setDuration(150L)
                .setListener(this)
                .start();
        }
        else if (dyConsumed < 0 && !isAnimating) {

            showButton(child);
        }
    }

    /**
     * Uses the same logic as the overload above; this variant also receives the consumed array
     * from the nested scroll dispatch.
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);

        if (dyConsumed > 0 && !isAnimating) {

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int marginBottom = layoutParams.bottomMargin;
            int distanceToScroll = child.getHeight() + marginBottom;

            child.animate()
                .translationY(distanceToScroll)
                .setInterpolator(new LinearInterpolator())
                .setDuration(150L)
                .setListener(this)
                .start();
        }
        else if (dyConsumed < 0 && !isAnimating) {

            showButton(child);
        }
    }

    // Called when a nested scroll starts; only vertical scrolling is handled
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Only the exact vertical axis value is accepted, so a scroll that reports both axes is
        // not tracked.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override public void onAnimationRepeat(Animator animation) {}
    @Override public void onAnimationCancel(Animator animation) {
        isAnimating = false;
    }

    @Override public void onAnimationEnd(Animator animation) {
        isAnimating = false;
    }

    @Override public void onAnimationStart(Animator animation) {
        isAnimating = true;
    }

    /**
     * When a scroll ends, showButton is asked to return the button; if a slide is still running at
     * that moment, the request is skipped.
     */
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        showButton(child);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        showButton(child);
    }

    public void showButton(FloatingActionButton button) {

        // Skipping when translationY is already zero avoids restarting an animation on a button
        // that is already visible.
        if (!isAnimating && button.getTranslationY() != 0) {

            button.animate()
                .translationY(0)
                .setInterpolator(new LinearInterpolator())
                .setDuration(150L)
                .setListener(this)
                .start();
        }
    }
}
