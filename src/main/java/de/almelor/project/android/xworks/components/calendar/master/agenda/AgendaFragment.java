/*
 * Shows the calendar as a vertically scrolling agenda of days backed by AgendaAdapter and a
 * paginating recycler view. When the calendar host delivers events through updateModel,
 * LoadDaysTask builds the day grid in the background and hands the days to the adapter on the main
 * thread. It also records the grid start and today's index and, the first time only, scrolls to
 * the target day or to today. Scrolling near either end asks the host for more days through
 * onLoadNext or onLoadPrevious, and the visible month drives the action bar title.
 */
package de.almelor.project.android.xworks.components.calendar.master.agenda;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.calendar.BaseCalendarFragment;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class AgendaFragment extends BaseCalendarFragment implements XwCalendarAgendaRecyclerView.AgendaPaginationDelegate,
	AgendaAdapter.AgendaAdapterListener {
	
	public ProgressBar progressBar;
	public XwCalendarAgendaRecyclerView recyclerView;
	public AgendaAdapter adapter;
	/**
	 * Set on the first grid result so that only that result scrolls the list; later results update
	 * the days but keep the scroll position while it stays set.
	 */
	public boolean loading;
	
	
	@Override
	public long getPageId() {
		// Same constant as the bound passed to buildGrid in LoadDaysTask.
		return 9223372036854775806L;
	}
	
	
	@Override
	public void onPositionChanged(int targetPosition) {
		// Applies the value as equal left and right padding on the list.
		recyclerView.setPadding(targetPosition, 0, targetPosition, 0);
	}
	
	
	public static AgendaFragment newInstance(boolean isTablet, XwCalendarModel.Day targetDay) {
		Bundle args = new Bundle();
		AgendaFragment fragment = new AgendaFragment();
		args.putBoolean(IS_TABLET_ARG, isTablet);
		args.putParcelable(TARGET_DAY_ARG, targetDay);
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public void onCalendarReady() {
		progressBar.setVisibility(View.VISIBLE);
	}

	
	@Override
	public void onLoadNext(XwCalendarAgendaRecyclerView recyclerView) {
		onCalendarReady();
		// Shows the progress bar first, then asks the host to extend the displayed days forward by
		// one step; -1 below extends them backward.
		calendarHost.setDisplayDays(1);
	}

	
	@Override
	public void onLoadPrevious(XwCalendarAgendaRecyclerView recyclerView) {
		onCalendarReady();
		calendarHost.setDisplayDays(-1);
	}

	
	public void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	
	@Override
	public void onEventClicked(View view, XwCalendarEvent event, int eventPosition) {
		// Records the first visible day as targetDay before forwarding the click, so the next
		// LoadDaysTask selects that day.
		int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		targetDay = adapter.getDay(firstVisiblePosition);
		calendarHost.onEventClicked(event, eventPosition, view);
	}

	
	@Override
	public void onMonthChanged(XwCalendarModel.Day d) {
		// getMonth is used directly as the index into the listMonths string array.
		setActionBarTitle(context.getResources().getStringArray(R.array.listMonths)[d.getMonth()]);
	}

	
	@Override
	public List getDayEvents(View view, XwCalendarModel.Day day, int dayPosition) {
		return day.getEvents();
	}

	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar_agenda, null);
		
		progressBar = view.findViewById(R.id.progress_bar);
		recyclerView = view.findViewById(R.id.recycler_view);
		
		return view;
	}

	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The adapter must exist before the decoration and setAdapter, because both receive it.
		adapter = new AgendaAdapter(context, this);
		// Setting the delegate also registers the pagination scroll listener, which calls back
		// into this fragment.
		recyclerView
			.setPaginationDelegate(this);
		recyclerView
			.addItemDecoration(new AgendaItemDecoration(context, adapter));
		recyclerView
			.setLayoutManager(new LinearLayoutManager(context));
		recyclerView
			.setAdapter(adapter);
		recyclerView
			.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Downward scrolling hides the floating button and upward scrolling shows it;
					// dy of 0 leaves it unchanged.
					if (dy > 0)
						calendarHost.setFabShown(false);
					else if (dy < 0)
						calendarHost.setFabShown(true);
				}
		
				@Override
				public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
				}
			});
		
		// After the list is wired up, refreshCalendar starts a load that ends in updateModel.
		showContent(null);
		
		refreshCalendar();
	}

	
	@Override
	public void updateModel(List events,
							   XwCalendarModel model,
							   boolean backYear,
							   Calendar requestedDate,
							   String lastQuery) {
		super.updateModel(events, model, backYear, requestedDate, lastQuery);
		// The base class runs first; if the fragment is detached, no views are touched.
		if (!isAdded())
			return;
		
		// Only a backYear update releases the recycler view's loading flag and hides the progress
		// bar, allowing the next page request.
		if (backYear) {
			recyclerView.clearLoading();
			hideProgress();
		}
		// The serial executor runs grid builds one after another, so results reach the adapter in
		// request order.
		new LoadDaysTask(this, events, model, backYear, targetDay).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	
	@Override
	public void onNoData() {
		if (!isAdded())
			return;
		// Re-scrolls to the stored calendar and position from the last grid result.
		adapter.scrollToDay(calendar, position, recyclerView, true);
	}
	
	
	public static class LoadDaysTask extends AsyncTask<Void, Void, XwCalendarModel.MonthGrid> {
		
		public final List events;
		public final XwCalendarModel model;
		public final boolean forceReload;
		public final XwCalendarModel.Day day;
		/**
		 * A weak reference keeps the background task from holding the fragment alive.
		 */
		public final WeakReference<AgendaFragment> fragmentRef;
		
		
		public LoadDaysTask(AgendaFragment fragment, List events, XwCalendarModel model, boolean forceReload, XwCalendarModel.Day day) {
			this.events = events;
			this.model = model;
			this.forceReload = forceReload;
			this.day = day;
			this.fragmentRef = new WeakReference<>(fragment);
		}
		
		
		@Override
		protected XwCalendarModel.MonthGrid doInBackground(Void... voids) {
			// Runs off the main thread; the target day lets the grid report a selected index.
			return model.buildGrid(events, day, Long.MAX_VALUE - 1);
		}
		

		@Override
		protected void onPostExecute(XwCalendarModel.MonthGrid result) {
			super.onPostExecute(result);
			AgendaFragment fragment = fragmentRef.get();
			// The result is dropped if the fragment was collected or its view was destroyed while
			// the grid was built.
			if (fragment == null || fragment.getView() == null)
				return; // Fragment no longer exists
			
			// The days go to the adapter before calendar and position are updated, so the scroll
			// below uses the new list and today's index.
			fragment.adapter.updateDays(result.getStart(), result.getDays(), model, forceReload);
			fragment.calendar = result.getStart();
			fragment.position = result.getTodayIndex();
			if (!fragment.loading) {
				fragment.loading = true;
				// With no target day, the list scrolls to today's index instead of the selected
				// index.
				fragment.adapter.scrollToDay(fragment.calendar, (day == null ? fragment.position : result.getSelectedIndex()), fragment.recyclerView, false);
			}
		}
		
	}

	
}
