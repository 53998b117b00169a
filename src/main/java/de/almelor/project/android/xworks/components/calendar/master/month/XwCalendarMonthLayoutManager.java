/*
 * Lays out the month as a seven-span grid in which each position's span comes from a
 * SpanSizeProvider. It also supplies DividerDecoration, which pads every cell by fixed pixel
 * amounts and draws a horizontal divider under the children. MonthFragment sets up both: it passes
 * a provider that gives each day one span and calls refresh after a configuration change so that
 * layout runs again.
 */
package de.almelor.project.android.xworks.components.calendar.master.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class XwCalendarMonthLayoutManager extends GridLayoutManager
{

    public static class DividerDecoration extends RecyclerView.ItemDecoration
    {
        public final DividerItemSource itemSource;
        public final Drawable divider;
        public final Context context;

        /**
         * Pixel offsets applied to every cell; the constructor takes them in top, right, bottom,
         * left order.
         */
        public final int top,
                         right,
                         bottom,
                         left;

        public DividerDecoration(
            @NonNull Context context,
            @NonNull DividerItemSource source,
            int top,
            int right,
            int bottom,
            int left )
        {
            this.context = context;
            this.itemSource = source;
            this.divider = context.getResources().getDrawable( R.drawable.recycler_divider_vertical,
                context.getTheme() );

            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.left = left;
        }

        @Override
        public void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state )
        {
            // Rect.set takes left, top, right, bottom, so the fields are reordered here.
            outRect.set( left, top, right, bottom );
        }

        @Override
        public void onDrawOver(
            Canvas c,
            RecyclerView parent,
            RecyclerView.State state )
        {
            // Nothing is drawn if the drawable could not be loaded.
            if( this.divider == null )
                return;

            int rightEdge = parent.getWidth() - parent.getPaddingEnd();

            // Draws a divider below every child except the last one
            for( int i = 0; i < ( parent.getChildCount() - 1 ); i += 1 )
            {
                View child = parent.getChildAt( i );

                // Each divider starts at the child's bottom edge plus its bottom margin and is as
                // tall as the drawable's intrinsic height, running from the parent's start padding
                // to its end padding.
                int top = child.getBottom() + ( (RecyclerView.LayoutParams) child.getLayoutParams() )
                    .bottomMargin;
                int bottom = top + this.divider.getIntrinsicHeight();

                int le = parent.getPaddingStart();

                this.divider.setBounds( le, top, rightEdge, bottom );
                this.divider.draw( c );
            }
        }

        /**
         * Empty marker type; the constructor only requires that the source implement it, and
         * MonthFragment passes its adapter.
         */
        public interface DividerItemSource
        {

        }
    }

    /**
     * Forwards to spanSizeProvider. That field is assigned in the constructor before
     * setSpanSizeLookup runs, so the lookup never sees it unset.
     */
    public final SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
    {
        @Override
        public int getSpanSize( int position )
        {
            return spanSizeProvider.getSpanSize( position );
        }
    };

    public final SpanSizeProvider spanSizeProvider;

    public XwCalendarMonthLayoutManager(
        Context context,
        SpanSizeProvider adapter )
    {
        // 7 spans per row, one per weekday.
        super( context, 7 );

        spanSizeProvider = adapter;

        this.setSpanSizeLookup( spanSizeLookup );
    }

    public void refresh()
    {
        // requestLayout makes the grid measure and lay out again, for example after a rotation.
        this.requestLayout();
    }

    @Override
    public int getSpanCount()
    {
        return super.getSpanCount();
    }

    @Override
    public void onLayoutChildren(
        RecyclerView.Recycler recycler,
        RecyclerView.State state )
    {
        super.onLayoutChildren( recycler, state );
    }

    @Override
    public void onMeasure(
        RecyclerView.Recycler recycler,
        RecyclerView.State state,
        int widthSpec,
        int heightSpec )
    {
        super.onMeasure( recycler, state, widthSpec, heightSpec );
    }

    public interface SpanSizeProvider
    {
        int getSpanSize( int position );
    }
}
