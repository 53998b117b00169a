package de.almelor.project.android.xworks.components.calendar.master.days;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melrolix.directbox.R;

import app.calendar.BaseCalendarFragment;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Base of the day views (one day, three days, a week): a pager of pages of getColumnCount() days,
 * each page a timeline with one lane per day for the timed events. The subclass fills the header
 * (day names and the all-day events of the shown page) in bindDayHeader and populateEvents, and
 * tells in compareDays which column a day takes on a page.
 */
public abstract class CalendarDaysFragment extends BaseCalendarFragment
    implements View.OnClickListener, XwCalendarTimelineLayout.OnEventDropListener
{

    public ViewPager pager;
    public DaysPagerAdapter pagerAdapter;
    public List<XwCalendarModel.Day> days = new ArrayList<>();
    /** First day of page 0. */
    public Calendar anchor;
    public boolean loading;

    public CalendarDaysFragment()
    {
        super();
    }

    /**
     * Number of days, and lanes, on one page.
     */
    public abstract int getColumnCount();

    /**
     * Fills the header for the page starting at cal, marking today; moves cal on by one page.
     */
    public abstract void bindDayHeader( Calendar cal, Calendar today );

    /**
     * Puts the all-day events of the page starting at pageDay into the header, when index is the
     * page shown.
     */
    public abstract void populateEvents( List days, XwCalendarModel.Day pageDay, int index, boolean today );

    /**
     * The column day takes on the page starting at pageDay, or -1 when it is not on that page.
     */
    public int compareDays( XwCalendarModel.Day day, XwCalendarModel.Day pageDay )
    {
        return -1;
    }

    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState )
    {
        FrameLayout root = new FrameLayout( context );

        pager = new ViewPager( context );
        pager.setId( View.generateViewId() );
        root.addView( pager, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT ) );

        return root;
    }

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        pagerAdapter = new DaysPagerAdapter();
        pager.setAdapter( pagerAdapter );
        pager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected( int position )
            {
                showPage( position );
            }
        } );

        refreshCalendar();
    }

    @Override
    public void onPositionChanged( int padding )
    {
        if ( pager != null )
        {
            pager.setPadding( padding, 0, padding, 0 );
        }
    }

    /**
     * Builds the days off the main thread, in the order the loads arrive.
     */
    @Override
    public void updateModel( List events, XwCalendarModel model, boolean byUser, Calendar now, String message )
    {
        super.updateModel( events, model, byUser, now, message );

        if ( !isAdded() )
        {
            return;
        }

        // The serial executor applies loads one at a time, in the order they were started.
        // targetDay is taken now, so a later page change does not move this load.
        new LoadDaysTask( this, events, model, targetDay ).executeOnExecutor( AsyncTask.SERIAL_EXECUTOR );
    }

    /**
     * Goes back to the page with today.
     */
    @Override
    public void onNoData()
    {
        if ( pager == null || anchor == null )
        {
            return;
        }
        // getPageOf clamps, so a today outside the loaded range gives the first or the last page.
        pager.setCurrentItem( getPageOf( new XwCalendarModel.Day( Calendar.getInstance( Locale.getDefault() ) ) ), true );
    }

    /**
     * A tap on an event opens its details.
     */
    @Override
    public void onClick( View view )
    {
        Object tag = view.getTag();

        if ( tag instanceof XwCalendarEvent )
        {
            calendarHost.onEventClicked( (XwCalendarEvent) tag, pager.getCurrentItem(), view );
        }
    }

    /**
     * A long press on a lane starts a new one-hour event on that day at the pressed time.
     */
    @Override
    public void onEventDropped( XwCalendarTimelineLayout layout, int lane, int slot, int subId )
    {
        XwCalendarModel.Day day = getPageDay( pager.getCurrentItem(), lane );

        if ( day != null )
        {
            // slot is the hour and subId the minute (0 or 30) of the start; 60 is the length in
            // minutes.
            selectDay( day, slot, subId, 60 );
        }
    }

    /**
     * Takes the result of a load on the main thread. An empty list leaves anchor as it was, but
     * getCount then returns 0, so the pager shows no pages.
     */
    public final void onDaysLoaded( List<XwCalendarModel.Day> loadedDays )
    {
        this.days = loadedDays;

        if ( loadedDays.isEmpty() )
        {
            pagerAdapter.notifyDataSetChanged();
            return;
        }

        // pages start on the Monday (the model's first day of the week) before the first day
        anchor = loadedDays.get( 0 ).toCalendar();
        // This steps back at most six days. For example, a Thursday first day with weeks starting
        // on Monday moves back three days.
        while ( anchor.get( Calendar.DAY_OF_WEEK ) != anchor.getFirstDayOfWeek() )
        {
            anchor.add( Calendar.DATE, -1 );
        }

        XwCalendarModel.Day firstDay = targetDay != null ? targetDay
                : new XwCalendarModel.Day( Calendar.getInstance( Locale.getDefault() ) );

        // This must come before setCurrentItem, because ViewPager throws when the page count
        // changed without notice.
        pagerAdapter.notifyDataSetChanged();

        if ( !loading )
        {
            loading = true;
        }
        pager.setCurrentItem( getPageOf( firstDay ), false );

        // setCurrentItem does not call onPageSelected when the page stays the same, so the page is
        // shown here as well.
        showPage( pager.getCurrentItem() );
    }

    /**
     * Fills the header and the title for the page and redraws the timelines of the pages that
     * exist.
     */
    public final void showPage( int position )
    {
        // Nothing to show before the first load or after the view is gone.
        if ( anchor == null || getView() == null )
        {
            return;
        }

        XwCalendarModel.Day pageDay = getPageDay( position, 0 );
        Calendar today = Calendar.getInstance( Locale.getDefault() );

        // Remembered so that the next load is built around the page now shown.
        targetDay = pageDay;

        String[] months = context.getResources().getStringArray( R.array.listMonths );
        // listMonths is indexed by getMonth().
        setActionBarTitle( String.format( Locale.getDefault(), "%s %d", months[ pageDay.getMonth() ], pageDay.getYear() ) );

        bindDayHeader( pageDay.toCalendar(), today );
        populateEvents( days, pageDay, position, pageDay.matchesCalendar( today ) );

        // Only the pages the pager keeps attached are redrawn. The tag holds the position set in
        // instantiateItem.
        for ( int i = 0; i < pager.getChildCount(); i++ )
        {
            View child = pager.getChildAt( i );

            if ( child instanceof XwCalendarTimelineLayout )
            {
                layoutPage( (XwCalendarTimelineLayout) child, (Integer) child.getTag() );
            }
        }
    }

    /**
     * The day in the given column of a page.
     */
    public final XwCalendarModel.Day getPageDay( int position, int column )
    {
        if ( anchor == null )
        {
            return null;
        }
        Calendar calendar = (Calendar) anchor.clone();
        // For example, with 7 columns, position 2 and column 3, the day is anchor + 17 days.
        calendar.add( Calendar.DATE, position * getColumnCount() + column );
        return new XwCalendarModel.Day( calendar );
    }

    public final int getPageOf( XwCalendarModel.Day day )
    {
        // Rounding absorbs the hour a daylight saving change adds or takes. For example, 23 hours
        // gives 0.958 days, which rounds to 1. The page is clamped to 0..getCount()-1, and to 0
        // when there are no pages. Needs anchor to be set.
        long days = Math.round( ( day.toCalendar().getTimeInMillis() - anchor.getTimeInMillis() ) / 86400000d );
        return (int) Math.max( 0, Math.min( days / getColumnCount(), pagerAdapter.getCount() - 1 ) );
    }

    /**
     * Puts the timed events of each day of the page into its lane, after the lanes have their
     * width.
     */
    public final void layoutPage( final XwCalendarTimelineLayout layout, final int position )
    {
        // Posted so the events are laid out once the lanes have been measured. By then the
        // fragment may have been removed.
        layout.post( () -> {
            if ( !isAdded() )
            {
                return;
            }

            Calendar today = Calendar.getInstance( Locale.getDefault() );
            layout.clearAllLanes();

            for ( int lane = 0; lane < getColumnCount(); lane++ )
            {
                XwCalendarModel.Day pageDay = getPageDay( position, lane );
                XwCalendarModel.Day day = findDay( pageDay );

                // A date with no loaded day gets an empty lane; today is passed only to the lane
                // of today.
                layout.layoutEvents( day == null ? null : day.getEvents(), lane, pageDay,
                        pageDay.matchesCalendar( today ) ? today : null, this, tablet );
            }
        } );
    }

    public final XwCalendarModel.Day findDay( XwCalendarModel.Day day )
    {
        for ( XwCalendarModel.Day item : days )
        {
            // Matches by Day.equals, so a day built from a Calendar finds its loaded copy.
            if ( item.equals( day ) )
            {
                return item;
            }
        }
        return null;
    }

    /**
     * One page per getColumnCount() days of the loaded range.
     */
    public class DaysPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            if ( anchor == null || days.isEmpty() )
            {
                return 0;
            }
            XwCalendarModel.Day last = days.get( days.size() - 1 );
            // For example, with anchor on a Monday and the last day on the Wednesday of the next
            // week, span is 10, and with 7 columns that gives (10 + 6) / 7 = 2 pages.
            long span = Math.round( ( last.toCalendar().getTimeInMillis() - anchor.getTimeInMillis() ) / 86400000d ) + 1;
            return (int) ( ( span + getColumnCount() - 1 ) / getColumnCount() );
        }

        @Override
        public boolean isViewFromObject( @NonNull View view, @NonNull Object object )
        {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem( @NonNull ViewGroup container, int position )
        {
            XwCalendarTimelineLayout layout = new XwCalendarTimelineLayout( context, null );
            layout.init( getColumnCount(), CalendarDaysFragment.this );
            layout.setTag( position );
            container.addView( layout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT ) );
            layoutPage( layout, position );
            return layout;
        }

        @Override
        public void destroyItem( @NonNull ViewGroup container, int position, @NonNull Object object )
        {
            container.removeView( (View) object );
        }

        /**
         * Pages are rebuilt after each load, as the range may have grown at its start.
         */
        @Override
        public int getItemPosition( @NonNull Object object )
        {
            return POSITION_NONE;
        }
    }

    /**
     * Builds the day list off the main thread. Holds the fragment weakly, so a pending task does
     * not keep a closed fragment.
     */
    public static class LoadDaysTask extends AsyncTask<Void, Void, XwCalendarModel.MonthGrid>
    {
        public final List events;
        public final XwCalendarModel model;
        public final XwCalendarModel.Day day;
        public final long pageId;
        public final WeakReference<CalendarDaysFragment> fragmentReference;

        public LoadDaysTask( CalendarDaysFragment fragment, List events, XwCalendarModel model, XwCalendarModel.Day day )
        {
            this.events = events;
            this.model = model;
            this.day = day;
            // Read here, on the main thread, before the build runs in the background.
            this.pageId = fragment.getPageId();
            this.fragmentReference = new WeakReference<>( fragment );
        }

        @Override
        protected XwCalendarModel.MonthGrid doInBackground( Void... voids )
        {
            return model.buildGrid( events, day, pageId );
        }

        @Override
        protected void onPostExecute( XwCalendarModel.MonthGrid grid )
        {
            super.onPostExecute( grid );

            CalendarDaysFragment fragment = fragmentReference.get();

            // The view is gone once the fragment is closed; the result is then dropped.
            if ( fragment == null || fragment.getView() == null )
            {
                return;
            }

            // calendar and position are set before onDaysLoaded, which shows the page.
            fragment.calendar = grid.getStart();
            fragment.position = grid.getTodayIndex();
            fragment.onDaysLoaded( grid.getDays() );
        }
    }
}
