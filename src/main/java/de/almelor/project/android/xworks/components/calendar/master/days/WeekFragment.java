/*
 * Shows one week as a header row: a week-number column followed by seven day columns, each with a
 * short weekday name, a day number and a container for event chips. onViewCreated builds these
 * views and fills the per-column arrays that the other methods index into. bindDayHeader then
 * writes the week number and the dates, walking a Calendar forward one day per column and marking
 * today. populateEvents empties the containers and adds one chip for each midnight-spanning event,
 * in the column that compareDays gives for its day relative to the week's first day.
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

import app.auth2.SessionManager;

import app.calendar.BaseCalendarFragment;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import java.util.Calendar;
import java.util.List;

public class WeekFragment extends CalendarDaysFragment
{

    /**
     * Created in onViewCreated and null before that; bindDayHeader uses null here as its sign that
     * there is nothing to bind yet.
     */
    public TextView weekNumberView;
    /**
     * The three arrays below have getColumnCount() entries, one per day column, and share the same
     * index for a given column.
     */
    public TextView[] weekDayViews;
    public TextView[] dayNumberViews;

    /**
     * Vertical containers that hold the event chips; populateEvents empties all of them on each
     * call before refilling.
     */
    public LinearLayout[] eventContainers;

    public WeekFragment()
    {
        super();
    }

    /**
     * The showToolbar flag is stored under the base class's tablet argument key and initialDay
     * under its target-day key.
     */
    public static WeekFragment newInstance( boolean showToolbar, XwCalendarModel.Day initialDay )
    {
        WeekFragment fragment = new WeekFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean( BaseCalendarFragment.IS_TABLET_ARG, showToolbar );
        bundle.putParcelable( BaseCalendarFragment.TARGET_DAY_ARG, initialDay );

        fragment.setArguments( bundle );

        return fragment;
    }

    @Override
    public long getPageId()
    {
        // Fixed page identifier; the month page returns a neighbouring value, so the two stay
        // distinct.
        return 9223372036854775803L;
    }

    @Override
    public void bindDayHeader( final Calendar cal, final Calendar currentDay )
    {
        // Views are built in onViewCreated; a bind that arrives earlier is ignored.
        if( weekNumberView == null )
            return;

        // Read before the loop moves cal, so the week number belongs to the first shown day and
        // follows cal's own first-day-of-week and minimal-days settings.
        weekNumberView.setText( String.valueOf( cal.get( Calendar.WEEK_OF_YEAR ) ) );

        String[] weekDays = context.getResources().getStringArray( R.array.listWeekDays );

        for( int i = 0; i < dayNumberViews.length; i += 1 )
        {
            int calendarDay = cal.get( Calendar.DAY_OF_MONTH );
            int calendarMonth = cal.get( Calendar.MONTH );
            int calendarYear = cal.get( Calendar.YEAR );

            // Turns the weekday into a position counted from the calendar's first day of week.
            // With Monday first (2), a Monday gives (2 + 7 - 2) % 7 = 0 and a Sunday (1) gives (1
            // + 7 - 2) % 7 = 6. Adding 7 keeps the value non-negative before the modulo, and
            // listWeekDays must be ordered from that first day for the name to match.
            int dayOfWeek = ( ( cal.get( Calendar.DAY_OF_WEEK ) + 7 - cal.getFirstDayOfWeek() ) % 7 );

            TextView nameView = weekDayViews[ i ];
            TextView numberView = dayNumberViews[ i ];

            // Every entry in listWeekDays needs at least two characters, or substring throws.
            nameView.setText( weekDays[ dayOfWeek ].substring( 0, 2 ) );

            numberView.setText( String.valueOf( calendarDay ) );

            // Today is matched on day, month and year rather than on the instant, so the time of
            // day in either Calendar does not matter. Other cells have their background removed,
            // so a highlight from an earlier bind of the same view does not remain.
            if( ( calendarDay == currentDay.get( Calendar.DAY_OF_MONTH ) &&
                  calendarMonth == currentDay.get( Calendar.MONTH ) &&
                  calendarYear == currentDay.get( Calendar.YEAR ) ) )
            {
                numberView.setBackgroundResource( R.drawable.bg_label );
                // The highlight is half transparent (alpha 128) when the host tints the toolbar
                // and fully opaque (255) otherwise.
                numberView.setBackgroundTintList( ColorStateList.valueOf(
                    context.getResources().getColor( R.color.colorBackgroundSecondary,
                        context.getTheme() ) ).withAlpha( ( calendarHost.shouldTintToolbar() ? 128 : 255 ) ) );
            }
            else
                numberView.setBackground( null );

            // Moves to the next column's date; month and year roll over, so the 31st of a 31-day
            // month is followed by the 1st of the next month.
            cal.add( Calendar.DAY_OF_MONTH, 1 );
        }
    }

    @Override
    public void populateEvents( final List daysCollection, final XwCalendarModel.Day initialDay, int indexOfDay,
                                boolean animateToToday )
    {
        if( this.eventContainers == null || indexOfDay != pager.getCurrentItem() )
            return;

        // Clearing every column first stops a repeated call from adding the same chips twice.
        for( int i = 0; i < this.eventContainers.length; i += 1 )
            this.eventContainers[ i ].removeAllViews();

        // The brand check is read once per call, not once per event.
        boolean isVodafone = SessionManager.isBrand( "vodafone" );

        for( Object dayItem : daysCollection )
        {
            // The raw List is cast item by item, so an element of any other type throws
            // ClassCastException.
            XwCalendarModel.Day day = (XwCalendarModel.Day) dayItem;

            // The offset is used as the column index. For days inside the week it is whatever
            // day.getDayOfWeek() returns; otherwise the base comparison decides. Days without
            // events and negative offsets are skipped, and the index is used as is, so it must be
            // below getColumnCount().
            int offset = compareDays( day, initialDay );

            if( !day.hasEvents() || offset < 0 )
                continue;

            List<XwCalendarEvent> events = day.getEvents();

            for( XwCalendarEvent event : events )
            {
                // Only events flagged as spanning midnight get a chip here.
                if( !event.isMidnightSpan() )
                    continue;

                TextView eventView = new TextView( getContext() );
                eventView.setBackgroundResource( R.drawable.bg_calendar_agenda );
                // setPadding and the top margin below are raw pixels, while setTextSize(14)
                // further down is in scaled pixels.
                eventView.setPadding( 8, 2, 8, 2 );

                // With the "vodafone" feature the background is a see-through tint of the event
                // colour (alpha 30 in the tablet layout, 128 otherwise) with primary text colour.
                // Without it the colour is solid with white text.
                if( isVodafone )
                {
                    if( tablet )
                    {
                        eventView.setBackgroundTintList(
                            ColorStateList.valueOf( event.getColor2( context ) ).withAlpha( 30 ) );
                    }
                    else
                    {
                        eventView.setBackgroundTintList(
                            ColorStateList.valueOf( event.getColor2( context ) ).withAlpha( 128 ) );
                    }

                    eventView.setTextColor( ColorStateList.valueOf(
                        context.getResources().getColor( R.color.colorTextPrimary, context.getTheme() )
                    ) );
                }
                else
                {
                    eventView.setBackgroundTintList( ColorStateList.valueOf( event.getColor2( context ) ) );
                    eventView.setTextColor( ColorStateList.valueOf(
                        context.getResources().getColor( R.color.colorWhite, context.getTheme() ) ) );
                }

                eventView.setTextSize( 14.0f );
                // A single line gives every chip the same height within a column.
                eventView.setLines( 1 );
                eventView.setText( event.getSummary() );
                // The event's global id becomes the transition name for shared-element
                // transitions, and the tag carries the event itself so the click handler can read
                // it.
                eventView.setTransitionName( event.getGlobalId() );
                eventView.setTag( event );

                // The fragment is the click listener for every chip.
                eventView.setOnClickListener( this );

                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT );
                params.topMargin = 2;

                // Chips are appended in the order the days, and the events within each day,
                // arrive.
                eventContainers[ offset ].addView( eventView, params );
            }
        }
    }

    @Override
    public int getColumnCount()
    {
        // Seven columns: this sizes the view arrays, the compareDays window and each column's
        // layout weight.
        return 7;
    }

    @Override
    public int compareDays( XwCalendarModel.Day day, XwCalendarModel.Day other )
    {
        Calendar dayCal = day.toCalendar();

        Calendar otherCal = other.toCalendar();
        otherCal.add( Calendar.MILLISECOND, -1 );

        Calendar endCal = other.toCalendar();
        endCal.add( Calendar.DAY_OF_MONTH, this.getColumnCount() );

        if( dayCal.after( otherCal ) && dayCal.before( endCal ) )
            return day.getDayOfWeek();

        // Days outside the week fall back to the base comparison; populateEvents skips its result
        // when it is negative.
        return super.compareDays( day, other );
    }

    @Override
    public void onViewCreated(
        View view,
        @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        LinearLayout weekNumberWrapper = new LinearLayout( context );
        weekNumberWrapper.setOrientation( LinearLayout.HORIZONTAL );
        weekNumberWrapper.setWeightSum( 1.0f );

        int padding = (int) context.getResources().getDimension( R.dimen.defaultElementSpacing );
        int iconSize = (int) context.getResources().getDimension( R.dimen.defaultIconSize );

        // The week-number column takes 0.1 of the weight sum of 1.0.
        LinearLayout.LayoutParams wnParams =
            new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f );

        LinearLayout weekNumberLL = new LinearLayout( context );
        weekNumberLL.setOrientation( LinearLayout.VERTICAL );
        // A label above and the number below, with the same padding and icon-sized cells as the
        // day columns, so the two kinds of column line up.
        weekNumberLL.setPadding( 0, padding, 0, padding );

        LinearLayout.LayoutParams wnLabelParams =
            new LinearLayout.LayoutParams(
                iconSize, LinearLayout.LayoutParams.WRAP_CONTENT
            );

        wnLabelParams.gravity = Gravity.CENTER_HORIZONTAL;

        TextView wnLabel = new TextView( context );
        wnLabel.setTextAppearance( R.style.XwTheme_Subtitle );
        wnLabel.setTextColor( context.getResources().getColor( R.color.colorPrimaryContrast, context.getTheme() ) );
        wnLabel.setTextSize( 11.0f );
        wnLabel.setGravity( Gravity.CENTER );
        // Fixed short label shown above the week number.
        wnLabel.setText( "KW" );

        weekNumberLL.addView( wnLabel, wnLabelParams );

        LinearLayout.LayoutParams weekNumberParams =
            new LinearLayout.LayoutParams( iconSize, iconSize );

        weekNumberParams.gravity = Gravity.CENTER_HORIZONTAL;

        weekNumberView = new TextView( context );
        weekNumberView.setTextAppearance( R.style.XwTheme_Title );
        weekNumberView.setTextColor( context.getResources().getColor( R.color.colorPrimaryContrast,
            context.getTheme() ) );
        weekNumberView.setGravity( Gravity.CENTER );

        weekNumberLL.addView( weekNumberView, weekNumberParams );

        weekNumberWrapper.addView( weekNumberLL, wnParams );

        // The remaining 90% of the width is shared by the day columns
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, ( 1.0f * 0.9f ) / getColumnCount() );

        // Each day column gets 0.9 / 7 ≈ 0.129 of the weight, so 0.1 + 7 × 0.129 fills the sum of
        // 1.0; this one params object is shared by all seven columns.
        params.gravity = Gravity.CENTER_HORIZONTAL;

        String[] weekDays = context.getResources().getStringArray( R.array.listWeekDays );

        // Allocated fresh each time the view is created, replacing any arrays left from an earlier
        // view.
        dayNumberViews = new TextView[ getColumnCount() ];
        weekDayViews = new TextView[ getColumnCount() ];
        eventContainers = new LinearLayout[ getColumnCount() ];

        for( int i = 0; i < getColumnCount(); i += 1 )
        {
            LinearLayout dayContainer = new LinearLayout( context );
            dayContainer.setOrientation( LinearLayout.VERTICAL );
            dayContainer.setPadding( 0, padding, 0, padding );

            LinearLayout.LayoutParams dayNameParams =
                new LinearLayout.LayoutParams(
                    iconSize, LinearLayout.LayoutParams.WRAP_CONTENT
                );

            dayNameParams.gravity = Gravity.CENTER_HORIZONTAL;

            TextView dayName = new TextView( context );
            dayName.setTextAppearance( R.style.XwTheme_Subtitle );
            dayName.setTextColor( context.getResources().getColor( R.color.colorPrimaryContrast, context.getTheme() ) );
            dayName.setTextSize( 11.0f );
            dayName.setGravity( Gravity.CENTER );
            // The initial names come from weekDays[i] in array order, in upper case; bindDayHeader
            // later overwrites them with names indexed from the calendar's first day.
            dayName.setText( weekDays[ i ].substring( 0, 2 ).toUpperCase() );

            weekDayViews[ i ] = dayName;

            dayContainer.addView( dayName, dayNameParams );

            LinearLayout.LayoutParams dayNumberParams =
                new LinearLayout.LayoutParams(
                    iconSize, iconSize );

            dayNumberParams.gravity = Gravity.CENTER_HORIZONTAL;

            TextView dayNumber = new TextView( context );
            dayNumber.setTextAppearance( R.style.XwTheme_Title );
            dayNumber.setTextColor( context.getResources().getColor( R.color.colorPrimaryContrast, context.getTheme() ) );
            dayNumber.setGravity( Gravity.CENTER );
            // The column index is only a placeholder until bindDayHeader writes the real date.
            dayNumber.setText( String.valueOf( i ) );

            dayNumberViews[ i ] = dayNumber;

            dayContainer.addView( dayNumber, dayNumberParams );

            LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );

            // Event chips start one spacing below the day number.
            containerParams.topMargin = padding;

            eventContainers[ i ] = new LinearLayout( context );
            eventContainers[ i ].setOrientation( LinearLayout.VERTICAL );

            dayContainer.addView( eventContainers[ i ], containerParams );

            weekNumberWrapper.addView( dayContainer, params );
        }

        // The finished row becomes this page's content.
        showContent( weekNumberWrapper );
    }
}
