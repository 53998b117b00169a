/*
 * Draws divider lines over the share list: under a header row, under each copy row with a deeper
 * indent, and before any copy row that follows another row. For each pair of neighbouring visible
 * children it asks the adapter for both view types, so it depends on ShareListAdapter's type
 * constants.
 */
package app.cloud.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class ShareDividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable dividerDrawable;
    public final int      borderWidth;

    public ShareDividerDecoration(Context context) {
        // May be null, in which case onDrawOver draws nothing.
        dividerDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.recycler_divider_vertical, context.getTheme());
        // The cast drops the fraction; this value is the step for the left inset of each divider.
        borderWidth = (int) context.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, RecyclerView parent, @NonNull RecyclerView.State state) {
        final RecyclerView.Adapter<?> adapter      = parent.getAdapter();

        if (dividerDrawable == null || adapter == null) {
            return;
        }

        // Every divider ends at the parent's width minus its end padding.
        final int width = (parent.getWidth() - parent.getPaddingEnd());

        // Stops one child early because each step also reads the next child, so the last visible
        // child never gets a divider below it.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            final View currentItem = parent.getChildAt(i);
            final int  currentType = adapter.getItemViewType(parent.getChildAdapterPosition(currentItem));
            final int  nextType    = adapter.getItemViewType(parent.getChildAdapterPosition(parent.getChildAt(i + 1)));

            if (currentType == ShareListAdapter.ITEM_HEADER) {
                // The divider starts at the child's bottom minus its bottom margin and is as tall
                // as the drawable's intrinsic height.
                final int top    = currentItem.getBottom() - ((RecyclerView.LayoutParams) currentItem.getLayoutParams()).bottomMargin;
                final int left   = parent.getPaddingStart() + borderWidth;
                final int bottom = top + dividerDrawable.getIntrinsicHeight();

                dividerDrawable.setBounds(left, top, width, bottom);
                dividerDrawable.draw(canvas);
            } else if (currentType == ShareListAdapter.ITEM_ENTRY_COPY) {
                final int top    = currentItem.getBottom() - ((RecyclerView.LayoutParams) currentItem.getLayoutParams()).bottomMargin;
                // With a border of 4 px the copy divider starts 12 px after the start padding,
                // while the header divider starts 4 px after it.
                final int left   = parent.getPaddingStart() + (borderWidth * 3);
                final int bottom = top + dividerDrawable.getIntrinsicHeight();

                dividerDrawable.setBounds(left, top, width, bottom);
                dividerDrawable.draw(canvas);
            }

            // Checked apart from the branches above, so a copy row followed by another copy row
            // gets two dividers at the same height, one indented 3 borders and one indented 1.
            if (nextType == ShareListAdapter.ITEM_ENTRY_COPY) {
                final int top    = currentItem.getBottom() - ((RecyclerView.LayoutParams) currentItem.getLayoutParams()).bottomMargin;
                final int left   = parent.getPaddingStart() + borderWidth;
                final int bottom = top + dividerDrawable.getIntrinsicHeight();

                dividerDrawable.setBounds(left, top, width, bottom);
                dividerDrawable.draw(canvas);
            }
        }
    }
}
