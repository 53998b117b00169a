/*
 * Builds a calendar month grid on a background thread and passes its days and start and end dates
 * to a day timeline fragment on the main thread. The fragment is held through a weak reference so
 * the task does not keep it alive. Both phases check that the fragment still exists.
 */
package app.calendar.load;

import android.os.AsyncTask;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.master.days.DayTimelineFragment;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Async model loader for day timeline.
 */
public class CalendarLoadTask extends AsyncTask<Void, Void, XwCalendarModel.MonthGrid> {

	public final List dayList;
	public final XwCalendarModel model;
	public final boolean includeAllDays;
	public final XwCalendarModel.Day day;
	public final WeakReference<DayTimelineFragment> viewRef;

	public CalendarLoadTask(DayTimelineFragment view, List dayList, XwCalendarModel model,
			boolean includeAllDays, XwCalendarModel.Day day) {
		this.dayList = dayList;
		this.model = model;
		this.includeAllDays = includeAllDays;
		this.day = day;
		this.viewRef = new WeakReference<>(view);
	}

	@Override
	public XwCalendarModel.MonthGrid doInBackground(Void... params) {
		DayTimelineFragment view = viewRef.get();
		if (view == null) {
			// Without a fragment there are no load options, so no grid is built.
			return null;
		}
		return model.buildMonthGrid(dayList, day, view.getLoadOptions());
	}

	@Override
	public void onPostExecute(XwCalendarModel.MonthGrid data) {
		super.onPostExecute(data);
		DayTimelineFragment view = viewRef.get();
		// A cleared weak reference stays cleared, so a null result returned at the fragment check
		// above is never dereferenced below. getView() is null when the fragment has no view
		// hierarchy.
		if (view == null || view.getView() == null) {
			return;
		}
		view.onGridLoaded(data.getDays(), model, includeAllDays, data.getStartDate(), data.getEndDate());
	}
}
