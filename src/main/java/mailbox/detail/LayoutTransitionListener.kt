/*
 * Listens to an animation and, when it ends, gives the fragment's scroll view content a fresh
 * LayoutTransition.
 */
package mailbox.detail

import android.animation.Animator
import android.animation.LayoutTransition
import android.view.ViewGroup
import android.widget.LinearLayout

class LayoutTransitionListener(private val fragment: MessageContentFragment) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * Nothing happens unless scrollView exists, has at least one child, and that first child is a
     * LinearLayout.
     */
    override fun onAnimationEnd(animation: Animator) {
        // add default transition animation again
        if (fragment.scrollView?.childCount ?: 0 > 0 &&
            fragment.scrollView?.getChildAt(0) is LinearLayout
        ) {
            (fragment.scrollView?.getChildAt(0) as ViewGroup).layoutTransition = LayoutTransition()
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }

}
