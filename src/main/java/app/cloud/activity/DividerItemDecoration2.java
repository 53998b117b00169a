/*
 * Draws a horizontal divider over the bottom edge of each visible row whose adapter type is
 * ROW_TYPE_FILE_FOLDER. The divider spans the list's padded width with an extra inset at the
 * start. It is drawn in onDrawOver, so it sits above the row content.
 */
package app.cloud.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {
    public final Drawable divider;
    public final int dividerInset;

    public DividerItemDecoration2(final @NonNull Context context) {
        this.divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.recycler_divider_vertical, context.getTheme());
        // The border dimension is truncated to whole pixels and applied only to the left edge of
        // each divider.
        this.dividerInset = (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onDrawOver(final @NonNull Canvas c, final @NonNull RecyclerView parent, final @NonNull RecyclerView.State state) {
        final RecyclerView.Adapter adapter;
        View child;

        final int left;
        final int right;
        int top;
        int dividerHeight;

        RecyclerView.LayoutParams params;

        adapter = parent.getAdapter();

        // Without the drawable or an attached adapter, nothing is drawn.
        if (this.divider == null || adapter == null) {
            return;
        }

        left    = parent.getPaddingStart();
        right   = parent.getWidth() - parent.getPaddingEnd();

        // j is the last child's index and the loop stops before it, so the bottom-most attached
        // child never gets a divider. With 5 children, only indexes 0 to 3 are checked.
        for (int i = 0, j = parent.getChildCount() - 1; i < j; i++) {
            child = parent.getChildAt(i);

            if (adapter.getItemViewType(parent.getChildAdapterPosition(child))
                    == CloudActivityAdapter.ROW_TYPE_FILE_FOLDER) {
                params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts where the child's bottom margin begins and is as tall as the
                // drawable's intrinsic height.
                top = child.getBottom() - params.bottomMargin;
                dividerHeight = this.divider.getIntrinsicHeight();

                this.divider.setBounds(left + this.dividerInset, top, right, top + dividerHeight);
                this.divider.draw(c);
            }
        }
    }
}
