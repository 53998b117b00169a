/*
 * Lays out RecyclerView items in a vertical grid whose column count comes from the available width
 * and a target cell width, 96 dp by default. onMeasure divides the padded width by spanSize and
 * sets the span count. A caller-supplied SpanSizeProvider gives each item's span size.
 * SpacingDecoration adds fixed offsets around every item.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class XwGridLayoutManager extends GridLayoutManager {

    public interface SpanSizeProvider {

        int spanSizeAt(int position);
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        public final int left;
        public final int right;
        public final int top;
        public final int bottom;

        /**
         * Arguments run top, right, bottom, left. Every item gets all four, so the gap between two
         * neighbors is right plus left.
         */
        public SpacingDecoration(int top, int right, int bottom, int left) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(left, top, right, bottom);
        }
    }
    /**
     * Reads spanSizeProvider when called, not when created, so it sees the value the constructor
     * assigns after this initializer has run.
     */
    public final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int position) {

            return spanSizeProvider.spanSizeAt(position);
        }
    };

    public final SpanSizeProvider spanSizeProvider;
    public int spanSize;
    public int[] measuredSize;
    public boolean needsLayout;

    public XwGridLayoutManager(Context context, SpanSizeProvider spanSizeProvider) {

        super(context, RecyclerView.VERTICAL);
        this.spanSizeProvider = spanSizeProvider;

        setSpanSizeLookup(spanSizeLookup);
        // Converts 96 dp to pixels for the current screen density, e.g. 288 px at density 3.
        setSpanSize( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96.0F, context.getResources().getDisplayMetrics()) );
    }

    @Override
    public int getSpanCount() {

        return super.getSpanCount();
    }

    public void invalidateLayout() {

        needsLayout = true;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        super.onMeasure(recycler, state, widthSpec, heightSpec);

        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        measuredSize = new int[]{width, height};
        needsLayout = true;

        width = measuredSize[0];
        height = measuredSize[1];

        // If the span size is unset or either measured size is zero, the span count stays
        // unchanged.
        if (spanSize > 0 && width > 0 && height > 0) {

            int totalSpace;

            if (getOrientation() == RecyclerView.VERTICAL) {

                totalSpace = width - getPaddingRight() - getPaddingLeft();
            }
            else {

                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }

            // Integer division drops the remainder, and the minimum of 1 keeps one column when the
            // space is narrower than a cell: 1080 px over 288 px gives 3, and 200 px gives 1.
            int spanCount = Math.max(1, totalSpace / spanSize);
            setSpanCount(spanCount);
            needsLayout = false;
        }
    }

    public void setSpanSize(int spanSize) {

        // Non-positive or unchanged values are ignored. A change only marks needsLayout;
        // invalidateLayout is what requests a new layout.
        if (spanSize > 0 && spanSize != this.spanSize) {

            this.spanSize = spanSize;
            needsLayout = true;
        }
    }

}
