/*
 * Animates bound and transform changes together in one set, with both running at once over 150 ms
 * and slowing toward the end.
 */
package app.calendar;

import android.view.animation.DecelerateInterpolator;

import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

public class ElementTransition extends TransitionSet {
 	public ElementTransition() {
        setOrdering(TransitionSet.ORDERING_TOGETHER);
 		addTransition(new ChangeBounds());
        addTransition(new ChangeTransform());
        setInterpolator(new DecelerateInterpolator());
 		setDuration(150);
 	}
}
