/*
 * Draws a divider under every visible row but the last, over the row content, inset from the start
 * by a fixed border plus the list's start padding and ending at the list's end padding.
 */
package app.tasks.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class TaskListDivider extends RecyclerView.ItemDecoration
{
    public final Context context;
    public final Drawable divider;
    public final int padding;

    public TaskListDivider(Context context) {
        this.context = context;
        this.divider = context.getResources().getDrawable(R.drawable.recycler_divider_vertical, context.getTheme());
        this.padding = (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.divider == null) {
            return;
        }

        // Example: border 16, padding start 8, width 400 and padding end 8 give a span from 24 to
        // 392.
        int left = this.padding;

        final int paddingLeft = parent.getPaddingStart();
        final int paddingRight = parent.getPaddingEnd();

        left += paddingLeft;

        final int right = parent.getWidth() - paddingRight;
        final int childCount = parent.getChildCount();

        // Stops one short of childCount, so with zero or one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Placed just below the child's bottom margin and as tall as the drawable's intrinsic
            // height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + this.divider.getIntrinsicHeight();

            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }
    }
}
