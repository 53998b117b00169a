/*
 * Draws a divider over the list below each visible child except the last. Each divider runs from
 * the start padding plus an inset to the end padding and is as tall as the drawable's intrinsic
 * height.
 */
package app.contacts2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * The divider Drawable
     */
    public final Drawable divider;

    /**
     * The start inset
     */
    public final int inset;

    public final Context context;

    public DividerDecoration(Context context) {
        this.context = context;
        Resources resources = context.getResources();
        this.divider = resources.getDrawable(R.drawable.recycler_divider_vertical);
        this.inset = (int) resources.getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn if the resource produced no drawable.
        if (this.divider == null) {
            return;
        }
        int left;
        int right = parent.getWidth() - parent.getPaddingEnd();
        int childCount = parent.getChildCount();
        // Stops one short of the last child, so no divider follows the final row, and zero or one
        // child draws nothing.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider begins right under the child's bottom margin.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.divider.getIntrinsicHeight();
            // calculate left border
            left = parent.getPaddingStart() + this.inset;
            // E.g. a start padding of 16 and an inset of 8 put the left edge at 24.
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }
    }

}
