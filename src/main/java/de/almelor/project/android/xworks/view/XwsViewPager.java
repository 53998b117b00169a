/*
 * A ViewPager whose swiping can be switched off and which yields horizontal drags to the image
 * view while the image can still pan. canScroll asks that view whether it can move by dx; a true
 * answer keeps the pager from turning the page. When swipeEnabled is false, touches are neither
 * intercepted nor handled.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import de.almelor.project.android.xworks.imageView.XwImageFileFileView;

public class XwsViewPager extends ViewPager {

    public boolean swipeEnabled = true;

    public XwsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof XwImageFileFileView) {
            return ((XwImageFileFileView) v).canScrollImageHorizontally(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return false;
        } else {
            int action = event.getAction();
            // Inside a ScrollView the parent is told not to intercept from ACTION_DOWN until
            // ACTION_UP, so a vertical scroll cannot take over a horizontal page drag.
            if (getParent() != null && getParent() instanceof ScrollView) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            // The event is always reported as consumed, whatever super returns, so later events of
            // the gesture keep reaching the pager.
            super.onTouchEvent(event);
            return true;
        }
    }

    public void setEnableSwipe(boolean enable) {
        this.swipeEnabled = enable;
    }
}
