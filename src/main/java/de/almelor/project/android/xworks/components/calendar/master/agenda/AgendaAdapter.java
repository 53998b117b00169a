/*
 * Feeds a list of agenda days to a RecyclerView, one row per day, picking a month-header layout or
 * a day layout per row. New day lists arrive through updateDays, which diffs them against the
 * current list and dispatches the changes. Event lookups and clicks from the row holders are
 * passed to an AgendaAdapterListener, which the agenda fragment supplies. scrollToDay moves the
 * list so the requested day sits one row below the top.
 */
package de.almelor.project.android.xworks.components.calendar.master.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.ItemDiffCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AgendaAdapter extends RecyclerView.Adapter<AgendaDayViewHolder>
	implements AgendaDayViewHolder.AgendaEventListener, AgendaItemDecoration.AgendaDecorationCallback {
	
	/**
	 * Stays null until the first updateDays call; getDayCount treats null as zero rows.
	 */
	public List<XwCalendarModel.Day> days;
	public final Context context;
	public final AgendaAdapterListener listener;
	public int scrollPosition;
	/**
	 * Starts at NO_POSITION and is passed to each holder when binding.
	 */
	public int selectedPosition;
	public final DateFormatter dateFormatter;
	public final FileIconHelper fileIconHelper;
	/**
	 * Replaced by updateDays and scrollToDay, then passed to every holder in bindDay.
	 */
	public Calendar calendar;
	
	
	public interface AgendaAdapterListener {
		List getDayEvents(View view, XwCalendarModel.Day day, int dayPosition);
		void onEventClicked(View view, XwCalendarEvent event, int eventPosition);
	}

	
	public AgendaAdapter(Context context, AgendaAdapterListener listener) {
		this.context = context;

		selectedPosition = RecyclerView.NO_POSITION;

		dateFormatter = new DateFormatter();

		fileIconHelper = new FileIconHelper();

		calendar = Calendar.getInstance(Locale.getDefault());

		this.listener = listener;

		// Stable ids let RecyclerView keep holders matched to days across updates; getItemId
		// supplies them.
		this.setHasStableIds(true);
	}

	
	@Override
	public int getItemCount() {
		return getDayCount();
	}
	

	@NonNull
	@Override
	public AgendaDayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view;
		// View type 16 gets the month layout and every other type the day layout; getItemViewType
		// gives 16 to days whose getDayOfWeek is -1.
		if (viewType != 16)
			view = LayoutInflater.from(context).inflate(R.layout.fragment_calendar_agenda_item, parent, false);
		else
			view = LayoutInflater.from(context).inflate(R.layout.fragment_calendar_agenda_item_month, parent, false);
		
		return new AgendaDayViewHolder(context, viewType, view, this, fileIconHelper);
	}
	
	
	@Override
	public long getItemId(int position) {
		XwCalendarModel.Day day = getDay(position);
		// A day without an entry falls back to a random id from createStableId instead of the
		// day's own id.
		return (day == null ? createStableId() : day.getId());
	}
	
	
	@Override
	public int getItemViewType(int position) {
		XwCalendarModel.Day d = getDay(position);
		return (d.getDayOfWeek() == -1 ? 16 : 22);
	}

	
	@Override
	public void onBindViewHolder(@NonNull AgendaDayViewHolder holder, int position) {
		bindDay(holder, position);
	}
	
	
	public XwCalendarModel.Day getDay(int position) {
		// Negative positions return null.
		if (position < 0 || position > getItemCount())
			return null;
		
		return days.get(position);
	}

	
	@Override
	public void onEventClick(View view, XwCalendarEvent event, int position) {
		if (listener != null)
			listener.onEventClicked(view, event, position);
	}

	
	public int getDayCount() {
		return (days == null ? 0 : days.size());
	}
	
	
	public final long createStableId() {
		// Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative.
		return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
	}

	
	public void updateDays(Calendar calendarFirstDay, List<XwCalendarModel.Day> newDays, XwCalendarModel calendarModel, boolean backYear) {
		this.calendar = calendarFirstDay;
		// An empty old list makes the diff report every new day as inserted on the first update.
		if (days == null)
			days = new ArrayList<>();
		
		// The diff runs on the calling thread, comparing the old and new lists through
		// ItemDiffCallback.
		DiffUtil.DiffResult r = DiffUtil.calculateDiff(new ItemDiffCallback(days, newDays));
		days = newDays;
		// days is replaced before dispatch, so rows rebound during dispatch read the new list.
		r.dispatchUpdatesTo(this);
	}

	
	public void bindDay(@NonNull AgendaDayViewHolder holder, int position) {
		XwCalendarModel.Day d = getDay(position);
		holder.bind(d, position, selectedPosition, dateFormatter, context.getResources(), calendar);
	}
	
	@Override
	public List getEventsForDay(View view, XwCalendarModel.Day day, int dayPosition) {
		if (listener != null)
			return listener.getDayEvents(view, day, dayPosition);
		
			// Without a listener the holder gets null instead of an event list.
			return null;
	}
	
	
	public void scrollToDay(Calendar calendar, int position, XwRecyclerView recyclerView, boolean scroll) {
		// Does nothing on an empty list, a negative position or a layout manager that is not
		// linear.
		if (days == null || days.isEmpty() || position < 0 || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
			return;
		}
		
		this.calendar = calendar;
		// The list scrolls to the row before the target, clamped at 0, with no offset; position 10
		// puts row 9 at the top, and position 0 stays at row 0.
		this.scrollPosition = position;
		((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(Math.max(scrollPosition - 1, 0), 0);
	}
}
