/*
 * Base for calendar pages that live as child fragments of a CalendarFragment inside a
 * BaseActivity. Attaching checks both hosts and keeps them in context and calendarHost. onCreate
 * reads the tablet flag and the target day from the arguments, and onResume and onPause track
 * visibility in resumed. Subclasses supply onPositionChanged and getPageId and may override the
 * empty hooks and updateModel. Refresh, selection, toolbar title and toolbar content are all
 * forwarded to the host, so none of them may be called before attach.
 */
package app.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melrolix.directbox.R;

import app.auth2.BaseActivity;
import de.almelor.project.android.xworks.components.calendar.CalendarFragment;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseCalendarFragment extends Fragment {
    /**
     * Argument keys carry the class's simple name as a prefix, giving for example
     * "BaseCalendarFragment.is_tablet"; onCreate reads both keys.
     */
    public final static String IS_TABLET_ARG = BaseCalendarFragment.class.getSimpleName() + ".is_tablet";
    public final static String TARGET_DAY_ARG = BaseCalendarFragment.class.getSimpleName() + ".target_day";
    /**
     * The parent fragment, cast in onAttach; it stays null until then, and every forwarding method
     * dereferences it.
     */
    public CalendarFragment calendarHost;

    public Context context;
    public int position;
    /**
     * True from onResume until the next onPause.
     */
    public boolean resumed;
    /**
     * Set only through updateModel, and passed back unchanged by clearEvents.
     */
    public Calendar calendar;
    public boolean tablet;
    public XwCalendarModel.Day targetDay;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both onAttach overloads run the same checks and assignments, so a change to one has to
        // be repeated in the other.
        if (!(activity instanceof BaseActivity)) {
            throw new IllegalStateException(String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName()));
        }

        if(!(getParentFragment() instanceof CalendarFragment)) {
            throw new IllegalStateException(String.format("Fragment needs to be child of a fragment implementing %s", CalendarFragment.class.getName()));
        }

        this.context = activity;
        calendarHost = (CalendarFragment)getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, tablet stays false and targetDay stays null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            tablet = bundle.getBoolean(IS_TABLET_ARG, false);
            targetDay = bundle.getParcelable(TARGET_DAY_ARG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // the given state is discarded; an empty bundle is passed on instead
        super.onSaveInstanceState(new Bundle());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reports the activity's dark mode flag; the cast holds because onAttach rejects any other
     * activity type.
     */
    public boolean isHostReady() {
        return ((BaseActivity)context).isDarkModeActive();
    }

    public void refreshCalendar() {
        calendarHost.onRefresh();
    }

    /**
     * Stores the calendar of the updated model.
     */
    public void updateModel(List<XwCalendarModel> range, XwCalendarModel now, boolean noData, Calendar calendar, String name) {
        this.calendar = calendar;
    }

    public void setActionBarTitle(String title) {
        // This is a no-op when the host has no toolbar.
        if (this.calendarHost.getToolbarView() == null) {
            return;
        }
        this.calendarHost.getToolbarView().setTitle(title);
    }

    /**
     * The frame is emptied before the null check, so showContent(null) removes the current toolbar
     * content and adds nothing.
     */
    public void showContent(View view) {
        ViewGroup toolbarHost = calendarHost.getToolbarFrame();
        if (toolbarHost == null) {
            return;
        }

        toolbarHost.removeAllViews();

        if (view == null) {
            return;
        }

        if (calendarHost.shouldTintToolbar()) {
            view.setBackgroundColor(context.getResources().getColor(R.color.colorCalendar, context.getTheme()));
        }

        // The added view spans the frame's width and keeps its own height.
        toolbarHost.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void clearSelection() {
        // A null day and -1 for week, weekday and day of month mean that nothing is selected.
        calendarHost.showDayDetail(null, -1, -1, -1);
    }
    public void selectDay(XwCalendarModel.Day item, int weekOfMonth, int dayOfWeek, int dayOfMonth) {
        calendarHost.showDayDetail(item, weekOfMonth, dayOfWeek, dayOfMonth);
    }
    public void onNoData() {}

    /**
     * Shows the days without events until the next load delivers them.
     */
    public void clearEvents() {
        // In this class updateModel only stores the calendar, so this call assigns the same value
        // again; any redraw from the empty list comes from subclasses that override updateModel.
        updateModel(new ArrayList<>(), calendarHost.calendarModel, false, calendar, null);
    }

    /**
     * Months loaded on each side of the selected day's month.
     */
    public int getVisibleRange() {
        return 1;
    }

    public void onCalendarReady() {}

    public abstract void onPositionChanged(int pos);

    public abstract long getPageId();

    public XwCalendarModel.Day getTargetDay() {
        return this.targetDay;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof BaseActivity)) {
            throw new IllegalStateException(String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName()));
        }

        if(!(getParentFragment() instanceof CalendarFragment)) {
            throw new IllegalStateException(String.format("Fragment needs to be child of a fragment implementing %s", CalendarFragment.class.getName()));
        }

        this.context = context;
        calendarHost = (CalendarFragment)getParentFragment();
    }
}
