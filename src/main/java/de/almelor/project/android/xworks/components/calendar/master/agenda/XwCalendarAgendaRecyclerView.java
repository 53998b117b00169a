/*
 * A recycler view that pages an agenda list. Its scroll listener reports the first visible day as
 * the current month and requests more days from an AgendaPaginationDelegate when the list comes
 * within five rows of either end. The loading flag blocks further requests until clearLoading is
 * called.
 */
package de.almelor.project.android.xworks.components.calendar.master.agenda;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

public class XwCalendarAgendaRecyclerView extends XwRecyclerView {
	
	public AgendaPaginationDelegate paginationDelegate;
	public int lastFirstVisiblePosition;
	/**
	 * Set when a page request is sent and reset only by clearLoading; AgendaFragment resets it on
	 * a backYear update.
	 */
	public boolean loading;


	public XwCalendarAgendaRecyclerView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XwCalendarAgendaRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void clearLoading() {
		this.loading = false;
	}
	
	public void setPaginationDelegate(@NonNull AgendaPaginationDelegate delegate) {
		this.paginationDelegate = delegate;
		// The listener is registered here, so no pagination or month reports happen until a
		// delegate is set.
		addOnScrollListener(scrollListener);
	}
	
	
	public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		
		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			LayoutManager lm = recyclerView.getLayoutManager();
			if (!(lm instanceof LinearLayoutManager))
				return;
			int visibleCount = lm.getChildCount(), itemCount = lm.getItemCount();
			int firstVisiblePosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
			
			Adapter adapter = recyclerView.getAdapter();
			// The month is reported on every scroll callback, even when the first visible day has
			// not changed.
			if (adapter instanceof AgendaAdapter && paginationDelegate != null)
				paginationDelegate.onMonthChanged(((AgendaAdapter) adapter).getDay(firstVisiblePosition));
			
			
			// Equal positions count as downward, and lastFirstVisiblePosition starts at 0, so the
			// first scroll is treated as downward.
			boolean scrollingDown = (lastFirstVisiblePosition <= firstVisiblePosition);
			
			lastFirstVisiblePosition = firstVisiblePosition;
			
			
			// Load more data when fewer than 5 items remain before either end
			boolean scrollingToTheStart = firstVisiblePosition < 5;
			// With 60 items, the first visible row at 50 and 6 rows visible, 60 - 56 = 4 is below
			// 5, so the next page is requested.
			boolean scrollingToTheEnd = (itemCount - (firstVisiblePosition + visibleCount) < 5);
			if (scrollingDown && scrollingToTheEnd) {
				// Only one request at a time: the flag is set before calling the delegate, so
				// further scroll events do nothing until clearLoading.
				if (paginationDelegate != null && !loading) {
					loading = true;
					paginationDelegate.onLoadNext(XwCalendarAgendaRecyclerView.this);
				}
			} else if (!scrollingDown && scrollingToTheStart) {
				if (paginationDelegate != null && !loading) {
					loading = true;
					paginationDelegate.onLoadPrevious(XwCalendarAgendaRecyclerView.this);
				}
			}
		}
		
		
		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}
		
	};
	
	
	
	public interface AgendaPaginationDelegate {
		
		void onLoadNext(XwCalendarAgendaRecyclerView recyclerView);
		
		
		void onLoadPrevious(XwCalendarAgendaRecyclerView recyclerView);
		
		
		void onMonthChanged(XwCalendarModel.Day d);
		
	}
	
	
}
