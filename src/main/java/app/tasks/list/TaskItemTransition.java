/*
 * A 150 ms decelerating transition that animates size, position and transform changes of a task
 * row together, while leaving the row's title out.
 */
package app.tasks.list;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

import com.melrolix.directbox.R;

public class TaskItemTransition extends TransitionSet
{
    public TaskItemTransition(final View v) {
        super();
        this.setOrdering(TransitionSet.ORDERING_TOGETHER);
        this.addTransition(new ChangeBounds());
        this.addTransition(new ChangeTransform());
        this.setInterpolator(new DecelerateInterpolator());
        this.setDuration(150);
        this.excludeTarget(v.findViewById(R.id.lbl_title), true);
    }
}
