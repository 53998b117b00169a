/*
 * Builds a transition that animates bounds and transforms together over 150 ms with a decelerating
 * curve, excluding the title label found under the given root view.
 */
package app.contacts2;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

import com.melrolix.directbox.R;

public class ContactTransition2 extends TransitionSet {

    public ContactTransition2(@NonNull View rootView) {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new ChangeTransform());

        setInterpolator(new DecelerateInterpolator());
        setDuration(150);

        excludeTarget(rootView.findViewById(R.id.lbl_title), true);
    }
}
