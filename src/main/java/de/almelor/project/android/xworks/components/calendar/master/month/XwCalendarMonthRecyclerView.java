/*
 * Drives endless month scrolling. Once a PaginationDelegate is set, a scroll listener reports the
 * day at the first visible position on every scroll event. It asks for the next or previous month
 * when fewer than five items remain in the scroll direction. The loading flag blocks further
 * requests until resetLoading clears it, and firstVisiblePosition remembers the last first-visible
 * item so the scroll direction can be told.
 */
package de.almelor.project.android.xworks.components.calendar.master.month;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

public class XwCalendarMonthRecyclerView extends XwRecyclerView
{
    public interface PaginationDelegate
    {
        void onNeedPreviousMonth( XwCalendarMonthRecyclerView recycler );

        void onDayChanged( XwCalendarModel.Day day );

        void onNeedNextMonth( XwCalendarMonthRecyclerView recycler );
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(
            RecyclerView recyclerView,
            int newState )
        {
            super.onScrollStateChanged( recyclerView, newState );
        }

        @Override
        public void onScrolled(
            RecyclerView recyclerView,
            int dx,
            int dy )
        {
            super.onScrolled( recyclerView, dx, dy );

            RecyclerView.LayoutManager manager =
                recyclerView.getLayoutManager();

            if( !( manager instanceof GridLayoutManager ) )
                return;

            // childCount is the number of attached item views; lastVisibleItem holds the adapter's
            // total item count, not a visible position.
            int childCount = manager.getChildCount();

            int lastVisibleItem = manager.getItemCount();

            GridLayoutManager mManager = (GridLayoutManager) manager;
            int firstVisibleItem = mManager.findFirstVisibleItemPosition();

            final RecyclerView.Adapter mAdapter = recyclerView.getAdapter();

            // The day is reported only when the adapter is a MonthAdapter and a delegate is set.
            if( ( mAdapter instanceof MonthAdapter ) && paginationDelegate != null )
            {
                final MonthAdapter adapter = (MonthAdapter) mAdapter;
                XwCalendarModel.Day day = adapter.getDay( firstVisibleItem );

                paginationDelegate.onDayChanged( day );
            }

            // Equal positions count as downward; because the stored position starts at 0, the
            // first scroll events are treated as downward.
            boolean directionDown = XwCalendarMonthRecyclerView.this.firstVisiblePosition <= firstVisibleItem;

            XwCalendarMonthRecyclerView.this.firstVisiblePosition = firstVisibleItem;

            // Request more months when fewer than five items remain in the scroll direction
            final boolean scrolledToTop = firstVisibleItem < 5;
            // Example: with 42 items, first visible item 30 and 8 attached children, 42 - 38 = 4
            // is below 5, so the next month is requested.
            final boolean scrolledToBottom =
                ( lastVisibleItem - ( firstVisibleItem + childCount ) < 5 );

            if( directionDown && scrolledToBottom )
            {
                // The flag is set before the callback so that further scroll events do not repeat
                // the request; in this class only resetLoading clears it.
                if( paginationDelegate == null || loading )
                    return;

                loading = true;

                paginationDelegate.onNeedNextMonth( XwCalendarMonthRecyclerView.this );
            }
            else if( !directionDown && scrolledToTop )
            {
                if( paginationDelegate == null || loading )
                    return;

                loading = true;

                paginationDelegate.onNeedPreviousMonth( XwCalendarMonthRecyclerView.this );
            }
        }
    };

    public PaginationDelegate paginationDelegate;

    /**
     * Last first-visible position seen, compared on the next scroll event to tell the direction.
     */
    public int firstVisiblePosition;

    public void resetLoading()
    {
        this.loading = false;
    }

    public boolean loading;

    public XwCalendarMonthRecyclerView(
        Context context,
        @Nullable AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public XwCalendarMonthRecyclerView(
        Context context,
        AttributeSet attrs,
        int defStyle )
    {
        super( context, attrs, defStyle );
    }

    /**
     * Attaches the scroll listener on each call, so pagination starts only once a delegate exists.
     */
    public void setPaginationDelegate( @NonNull PaginationDelegate delegate )
    {
        this.paginationDelegate = delegate;

        this.addOnScrollListener( scrollListener );
    }
}
