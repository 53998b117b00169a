/*
 * Draws a horizontal divider drawable under RecyclerView rows, loading the drawable and a start
 * inset from resources once in the constructor and placing it per child in onDrawOver.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {
    public final int border;
    public final Context context;
    public final Drawable divider;

    public DividerItemDecoration2(Context context) {
        this.context = context;
        this.divider = context.getResources().getDrawable(R.drawable.recycler_divider_vertical, context.getTheme());
        this.border = (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    // draws a divider below every child except the last one
    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.divider == null) {
            return;
        }
        // The divider spans from the start padding plus border to the end padding; getChildCount
        // counts only attached children, so the skipped child is the last laid-out row, not
        // necessarily the last adapter item.
        int right = parent.getWidth() - parent.getPaddingEnd();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child ending at 200 with a bottom margin of 8 and a divider 2 high gives
            // bounds from 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = this.divider.getIntrinsicHeight() + top;
            int left = parent.getPaddingStart() + this.border;
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }
    }
}
