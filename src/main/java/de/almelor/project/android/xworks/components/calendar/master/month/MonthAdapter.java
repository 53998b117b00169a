/*
 * Feeds a list of calendar days to a grid RecyclerView, one cell per day, with each cell one sixth
 * of the list's height. It acts as the holders' DayClickListener and forwards every tap and event
 * lookup to an outer DayListener, which also decides the event colouring. setDays swaps the list
 * in using a DiffUtil diff, and scrollToDate moves the grid to a given position. The date passed
 * to scrollToDate marks which cell is highlighted on the next bind, and item ids come from each
 * day's id because stable ids are turned on.
 */
package de.almelor.project.android.xworks.components.calendar.master.month;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.ItemDiffCallback;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MonthAdapter extends RecyclerView.Adapter implements DayViewHolder.DayClickListener, XwCalendarMonthLayoutManager.DividerDecoration.DividerItemSource {

    /**
     * Outer callbacks. useBrandColors becomes the normalized flag passed to each holder's bind.
     */
    public interface DayListener {

        void onDayClick(View v, XwCalendarModel.Day day, int index);

        void onEventDayClick(View v, XwCalendarModel.Day day, int index);

        List<XwCalendarEvent> getDayEvents(View v, XwCalendarModel.Day day, int index);

        boolean useBrandColors();
    }

    public final Context context;
    public final DayListener listener;
    public final DateFormatter eventPool;
    public final FileIconHelper cachePool;
    public int selectedPosition;
    public int scrollPosition;
    public List<XwCalendarModel.Day> days;
    /**
     * Date a cell must match to get the red label. scrollToDate replaces it even when it does not
     * scroll.
     */
    public Calendar currentDate;

    public MonthAdapter(Context context, DayListener listener) {
        this.context = context;
        this.listener = listener;
        this.selectedPosition = RecyclerView.NO_POSITION;
        this.eventPool = new DateFormatter();
        this.cachePool = new FileIconHelper();
        this.currentDate = Calendar.getInstance(Locale.getDefault());

        setHasStableIds(true);
    }

    @Override
    public void onDayClick(View view, XwCalendarModel.Day day, int index) {
        if (listener != null) {
            listener.onDayClick(view, day, index);
        }
    }

    @Override
    public void onEventDayClick(View view, XwCalendarModel.Day day, int index) {
        if (listener != null) {
            listener.onEventDayClick(view, day, index);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return getDayCount();
    }

    @Override
    public long getItemId(int position) {
        XwCalendarModel.Day day = getDay(position);
        // Out-of-range positions get a random id with its sign bit cleared, so it is never
        // negative and never RecyclerView.NO_ID (-1). This id differs on every call.
        return (day == null) ? generateStableId() : day.getId();
    }

    @Override
    public List<XwCalendarEvent> getDayEvents(View view, XwCalendarModel.Day day, int index) {
        // Returns null without a listener, and the holder then adds no event views.
        return (listener != null) ? listener.getDayEvents(view, day, index) : null;
    }

    public void scrollToDate(Calendar date, int offset, XwRecyclerView recyclerView, boolean lazy) {
        currentDate = date;

        if (days == null || days.isEmpty() || offset < 0) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // offset is an adapter position, and the cell one before it is put at the top, e.g.
            // offset 10 scrolls to position 9 and offset 0 to position 0. Only a GridLayoutManager
            // is scrolled.
            scrollPosition = offset;
            ((GridLayoutManager) layoutManager).scrollToPositionWithOffset(Math.max(offset - 1, 0), 0);
        }
    }

    public int getDayCount() {
        return (days == null) ? 0 : days.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((DayViewHolder) holder, position);
    }

    public XwCalendarModel.Day getDay(int position) {
        return ((position >= 0) && (position < getItemCount())) ? days.get(position) : null;
    }

    public void setDays(List<XwCalendarModel.Day> listDay, XwCalendarModel model, boolean notify) {
        if (days == null) {
            days = new ArrayList<>();
        }
        // The diff runs against the old list before days is replaced, and updates are dispatched
        // afterwards, so the adapter already reports the new count when RecyclerView applies them.
        // On the first call the old list is empty and every day arrives as an insert.
        ItemDiffCallback diffCallback = new ItemDiffCallback(days, listDay);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        days = listDay;
        diffResult.dispatchUpdatesTo(this);
    }

    public void bindDay(DayViewHolder holder, int position) {
        // The brand name passed here is not "partnerbrand", so event views get an opaque tint and
        // white text. listener must be non-null, because useBrandColors is called without a check.
        holder.bind(getDay(position),
                position,
                selectedPosition,
                eventPool,
                currentDate,
                context.getResources(),
                "examplebrand",
                listener.useBrandColors());
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.fragment_calendar_month_item, parent, false);
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Six rows fill the parent, e.g. a 600 px tall parent gives 100 px cells. The cast
        // requires the parent to be laid out by a GridLayoutManager.
        layoutParams.height = (parent.getMeasuredHeight() / 6);
        view.setLayoutParams(layoutParams);
        return new DayViewHolder(context, viewType, view, this, cachePool, eventPool);
    }

    public final long generateStableId() {
        final UUID uuid = UUID.randomUUID();
        return (uuid.getMostSignificantBits() & Long.MAX_VALUE);
    }

}
