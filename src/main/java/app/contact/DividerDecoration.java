/*
 * Draws a horizontal divider under every visible row except the last, on top of the rows. Each
 * divider's left edge is inset by the amount the OffsetProvider reports for that row's adapter
 * position.
 */
package app.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public final OffsetProvider adapter;
    public final Context context;
    public final Drawable divider;

    public DividerDecoration(Context context, OffsetProvider adapter) {
        this.context = context;
        this.divider = context.getResources().getDrawable(R.drawable.recycler_divider_vertical, context.getTheme());
        this.adapter = adapter;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // Dividers run to the parent's end padding. The loop stops one short of the child count,
        // so the last visible row gets no divider.
        final int right = parent.getWidth() - parent.getPaddingEnd();
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params  = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            // The offset is looked up by the child's adapter position, so it follows the row after
            // scrolling.
            final int offset = adapter != null
                    ? adapter.getOffset(parent.getChildAdapterPosition(child))
                    : 0;
            // A negative offset sets the bounds but skips drawing, so that row gets no divider. An
            // offset of zero or more moves the left edge in from the padding; for example,
            // position 0 reports 0 and its divider starts right at the padding.
            if (offset < 0) {
                final int left = parent.getPaddingStart();
                divider.setBounds(left, top, right, bottom);
            } else {
                final int left = parent.getPaddingStart() + offset;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Supplies the left inset for the divider below a given adapter position.
     */
    public interface OffsetProvider {
        int getOffset(int position);
    }
}
