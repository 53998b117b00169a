/*
 * Runs bounds and transform changes together over 150 ms with a decelerating curve, as one
 * shared-element transition.
 */
package app.tasks.list;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

import com.melrolix.directbox.R;

public class TitleSharedTransition extends TransitionSet {

  public TitleSharedTransition(View anchor) {
    setOrdering(ORDERING_TOGETHER);
    addTransition(new ChangeBounds());
    addTransition(new ChangeTransform());
    setInterpolator(new DecelerateInterpolator());
    setDuration(150);
    // The title view is looked up inside the anchor and kept out of the animation.
    excludeTarget(anchor.findViewById(R.id.lbl_title), true);
  }
}
