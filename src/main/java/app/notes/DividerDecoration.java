/*
 * Draws a divider drawable under each visible RecyclerView child except the last, on top of the
 * drawn children. The drawable and its left inset are loaded from resources once in the
 * constructor. Each draw pass then resets the same drawable's bounds for each child before drawing
 * it.
 */
package app.notes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /** context */
    public final Context context;

    /** divider graphic */
    public final Drawable divider;

    /** padding */
    public final int padding;

    /**
     * constructor
     */
    public DividerDecoration(Context context) {
        super();
        this.context = context;
        this.divider = context.getResources().getDrawable(R.drawable.recycler_divider_vertical);
        this.padding = (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    /**
     * draw dividers
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {

        // With a null drawable the pass draws nothing.
        if(this.divider == null) {
            return;
        }

        int right = parent.getWidth() - parent.getPaddingEnd();
        // Subtracting one skips the last visible child, so five children get four dividers, and
        // zero or one child gets none.
        int childCount = parent.getChildCount() - 1;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height, spanning from the start padding plus the inset to the
            // end padding.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.divider.getIntrinsicHeight();

            int left = parent.getPaddingStart() + this.padding;

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
