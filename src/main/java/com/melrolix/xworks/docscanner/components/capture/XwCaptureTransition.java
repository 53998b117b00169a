/*
 * Builds a transition set that animates view bounds and transforms at the same time, over 200 ms,
 * with a decelerating curve.
 */
package com.melrolix.xworks.docscanner.components.capture;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

public class XwCaptureTransition extends TransitionSet {
    public XwCaptureTransition(@NonNull View root) {
        // With ORDERING_TOGETHER, ChangeBounds and ChangeTransform run in parallel instead of one
        // after the other.
        this.setOrdering(ORDERING_TOGETHER);
        this.addTransition(new ChangeBounds());
        this.addTransition(new ChangeTransform());
        this.setInterpolator(new DecelerateInterpolator());
        this.setDuration(200);
    }
}
