/*
 * Builds and fills the header of a single-column calendar day page. onViewCreated creates the
 * header row and hands it to showContent. It must run before bindDayHeader and populateEvents,
 * which return early while the views are still null. bindDayHeader writes one day's name and
 * number, marks today and moves the passed Calendar on by one day. populateEvents refills the
 * event container with the all-day events of the pager's current page.
 */
package de.almelor.project.android.xworks.components.calendar.master.days;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melrolix.directbox.R;

import app.calendar.BaseCalendarFragment;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.util.Calendar;
import java.util.List;

/**
 * Day view of the calendar: one page per day, its header holding the day's name and number and its
 * all-day events.
 */
public class DayFragment extends CalendarDaysFragment
{

    public TextView dayNameView;
    public TextView dayNumberView;
    public LinearLayout eventContainer;

    public DayFragment()
    {
        super();
    }

    /**
     * Stores the tablet flag and the starting day in the arguments bundle under the base
     * fragment's keys, so they come back when the system recreates the fragment; the Day is
     * written as a Parcelable.
     */
    public static DayFragment newInstance( boolean isTablet, XwCalendarModel.Day initialDay )
    {
        DayFragment fragment = new DayFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean( BaseCalendarFragment.IS_TABLET_ARG, isTablet );
        bundle.putParcelable( BaseCalendarFragment.TARGET_DAY_ARG, initialDay );

        fragment.setArguments( bundle );

        return fragment;
    }

    /**
     * Fixed id of the day view; the calendar list selects it under the same id.
     */
    @Override
    public long getPageId()
    {
        return 9223372036854775805L;
    }

    @Override
    public int getColumnCount()
    {
        return 1;
    }

    /**
     * Two days with the same year, month and day of month count as equal here, whatever else they
     * hold; any other pair is ordered by the base class.
     */
    @Override
    public int compareDays( XwCalendarModel.Day day, XwCalendarModel.Day other )
    {
        if ( day.getYear() == other.getYear() && day.getMonth() == other.getMonth()
                && day.getDayOfMonth() == other.getDayOfMonth() )
            return 0;

        return super.compareDays( day, other );
    }

    @Override
    public void bindDayHeader( final Calendar cal, final Calendar currentDay )
    {
        if ( dayNumberView == null )
            return;

        String[] weekDays = context.getResources().getStringArray( R.array.listWeekDays );
        // Shifts DAY_OF_WEEK so that index 0 is the calendar's first day of the week: with Monday
        // first (2), a Sunday (1) gives (1 + 7 - 2) % 7 = 6 and a Monday gives 0; adding 7 keeps
        // the value non-negative before the modulo.
        int dayOfWeek = ( ( cal.get( Calendar.DAY_OF_WEEK ) + 7 - cal.getFirstDayOfWeek() ) % 7 );

        // Only the first two characters of the name are shown, so every entry of the array needs
        // at least two.
        dayNameView.setText( weekDays[ dayOfWeek ].substring( 0, 2 ) );
        dayNumberView.setText( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) );

        // Today is matched by day of month, month and year. Its number gets a label background,
        // tinted at alpha 128 when the host tints the toolbar and opaque otherwise. Any other day
        // has its background cleared, so a mark left by an earlier bind is removed.
        if ( cal.get( Calendar.DAY_OF_MONTH ) == currentDay.get( Calendar.DAY_OF_MONTH ) &&
             cal.get( Calendar.MONTH ) == currentDay.get( Calendar.MONTH ) &&
             cal.get( Calendar.YEAR ) == currentDay.get( Calendar.YEAR ) )
        {
            dayNumberView.setBackgroundResource( R.drawable.bg_label );
            dayNumberView.setBackgroundTintList( ColorStateList.valueOf(
                context.getResources().getColor( R.color.colorBackgroundSecondary,
                    context.getTheme() ) ).withAlpha( ( calendarHost.shouldTintToolbar() ? 128 : 255 ) ) );
        }
        else
            dayNumberView.setBackground( null );

        // Advances the caller's Calendar by one day, so repeated calls with the same object walk
        // through consecutive days.
        cal.add( Calendar.DAY_OF_MONTH, 1 );
    }

    @Override
    public void populateEvents( final List daysCollection, final XwCalendarModel.Day pageDay, int indexOfDay,
                                boolean today )
    {
        // The fragment holds a single event container, so only the page the pager shows may fill
        // it; clearing it first keeps repeated calls from adding the same events twice.
        if ( this.eventContainer == null || indexOfDay != pager.getCurrentItem() )
            return;

        this.eventContainer.removeAllViews();

        for ( Object dayItem : daysCollection )
        {
            XwCalendarModel.Day day = (XwCalendarModel.Day) dayItem;

            // Skips days without events and days that compareDays ranks below pageDay; the list
            // must hold Day objects, since any other element fails the cast above.
            if ( !day.hasEvents() || compareDays( day, pageDay ) < 0 )
                continue;

            for ( XwCalendarEvent event : day.getEvents() )
            {
                // only all-day events go into the header
                if ( !event.isMidnightSpan() )
                    continue;

                // Each event becomes a one-line label in the event's colour; padding and margin
                // are in pixels and the text size in sp. The tag carries the event for this
                // fragment's click handler, and the transition name is the event's global id.
                TextView eventView = new TextView( getContext() );
                eventView.setBackgroundResource( R.drawable.bg_calendar_agenda );
                eventView.setPadding( 8, 2, 8, 2 );
                eventView.setBackgroundTintList( ColorStateList.valueOf( event.getColor2( context ) ) );
                eventView.setTextColor( ColorStateList.valueOf(
                    context.getResources().getColor( R.color.colorWhite, context.getTheme() ) ) );
                eventView.setTextSize( 14.0f );
                eventView.setLines( 1 );
                eventView.setText( event.getSummary() );
                eventView.setTransitionName( event.getGlobalId() );
                eventView.setTag( event );
                eventView.setOnClickListener( this );

                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT );
                params.topMargin = 2;

                eventContainer.addView( eventView, params );
            }
        }
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // The header row holds a column iconSize wide, with the name above a square number view,
        // and beside it the event container, which takes the rest of the width through a width of
        // 0 and a weight of 1.
        int padding = (int) context.getResources().getDimension( R.dimen.defaultElementSpacing );
        int iconSize = (int) context.getResources().getDimension( R.dimen.defaultIconSize );

        LinearLayout header = new LinearLayout( context );
        header.setOrientation( LinearLayout.HORIZONTAL );
        header.setPadding( padding, padding, padding, padding );

        LinearLayout dayLayout = new LinearLayout( context );
        dayLayout.setOrientation( LinearLayout.VERTICAL );

        dayNameView = new TextView( context );
        dayNameView.setTextAppearance( R.style.XwTheme_Subtitle );
        dayNameView.setTextColor( context.getResources().getColor( R.color.colorPrimaryContrast, context.getTheme() ) );
        dayNameView.setTextSize( 11.0f );
        dayNameView.setGravity( Gravity.CENTER );
        dayLayout.addView( dayNameView, new LinearLayout.LayoutParams( iconSize, LinearLayout.LayoutParams.WRAP_CONTENT ) );

        dayNumberView = new TextView( context );
        dayNumberView.setTextAppearance( R.style.XwTheme_Title );
        dayNumberView.setTextColor( context.getResources().getColor( R.color.colorPrimaryContrast, context.getTheme() ) );
        dayNumberView.setGravity( Gravity.CENTER );
        dayLayout.addView( dayNumberView, new LinearLayout.LayoutParams( iconSize, iconSize ) );

        header.addView( dayLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT ) );

        eventContainer = new LinearLayout( context );
        eventContainer.setOrientation( LinearLayout.VERTICAL );

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams( 0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f );
        containerParams.setMarginStart( padding );
        containerParams.gravity = Gravity.CENTER_VERTICAL;

        header.addView( eventContainer, containerParams );

        showContent( header );
    }
}
