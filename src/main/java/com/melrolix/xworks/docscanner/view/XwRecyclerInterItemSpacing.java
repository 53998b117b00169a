package com.melrolix.xworks.docscanner.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed space between neighbouring items of a list of itemCount items: every item but the
 * last gets the space after it (to its end in a horizontal list, below it in a vertical one), so
 * no space is added before the first or after the last item.
 */
public class XwRecyclerInterItemSpacing extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int itemCount;

    public XwRecyclerInterItemSpacing(int spacing, int itemCount) {
        this.spacing = spacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every path starts from zero offsets, so the last item and views without an adapter
        // position get no space.
        outRect.setEmpty();

        final int position = parent.getChildAdapterPosition(view);
        // itemCount is fixed when the decoration is made, e.g. 3 gives space after positions 0 and
        // 1 only; a count of 0 or 1 gives no space at all.
        if (position == RecyclerView.NO_POSITION || position >= itemCount - 1) {
            return;
        }

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Grids and any other layout manager get the space below, as a vertical list does.
        final boolean horizontal = layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;

        if (!horizontal) {
            outRect.bottom = spacing;
        } else if (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            // In a right-to-left horizontal list the end of an item is its left side.
            outRect.left = spacing;
        } else {
            outRect.right = spacing;
        }
    }
}
