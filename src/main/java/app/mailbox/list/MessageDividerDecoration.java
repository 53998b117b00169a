/*
 * Draws horizontal divider lines over the list rows: a line above each section row (type 2) except
 * the first visible one, and a line below each header row (type 3). Drawing happens in onDrawOver,
 * so the lines sit on top of the row content, using the drawable's intrinsic height and a right
 * edge at the list's width minus its end padding.
 */
package app.mailbox.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class MessageDividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable divider;
    public final int borderWidth;

    public MessageDividerDecoration(Context ctx) {
        divider = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.recycler_divider_vertical, ctx.getTheme());

        borderWidth = (int) ctx.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Without a divider drawable or an adapter nothing can be drawn, so the pass is skipped.
        if (divider == null || adapter == null) {
            return;
        }
        int offsetLeft = borderWidth;
        int right = parent.getWidth() - parent.getPaddingEnd();
        int childCount = parent.getChildCount();

        // The last attached child is never examined, so neither a section nor a header at the
        // bottom edge gets a line.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(child);
            int type = adapter.getItemViewType(position);

            // A section that is the first visible child gets no line above it, while a header gets
            // its line at any position.
            if ((type == 2 && i != 0) || type == 3) {
                int top = 0;
                int left = 0;

                if (type == 2) {
                    top = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                    // Section lines are inset by the border width, e.g. a start padding of 8 and a
                    // border of 16 start the line at x 24; header lines start at the bare start
                    // padding.
                    left = parent.getPaddingStart() + offsetLeft;
                } else {
                    top = (child.getBottom() - ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin);
                    left = parent.getPaddingStart();
                }

                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

    }

}
