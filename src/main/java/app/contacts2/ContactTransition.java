/*
 * Animates moved and resized contact views by running bounds and transform changes over 150 ms
 * with a decelerating curve, leaving the title label out.
 */
package app.contacts2;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

import com.melrolix.directbox.R;

public class ContactTransition extends TransitionSet {

    public ContactTransition(View root) {
        // Both child transitions start at the same time rather than one after the other.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).
                addTransition(new ChangeTransform()).
                setInterpolator(new DecelerateInterpolator()).
                setDuration(150);
        // exclude title label
        excludeTarget(root.findViewById(R.id.lbl_title), true);
    }

}
