/*
 * Builds and fills the header of a three-day calendar page. The header has a week-number column
 * beside three day columns, and each day column holds a weekday name, a day number and that day's
 * all-day events. onViewCreated creates these views and stores them in the public arrays.
 * bindDayHeader later writes the real names, numbers and today's highlight, and populateEvents
 * fills the columns; both return early while the views do not exist. compareDays maps a day to its
 * column, and the column count of 3 drives the array sizes, the width split and the page window.
 */
package de.almelor.project.android.xworks.components.calendar.master.days;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import app.auth2.SessionManager;
import app.calendar.BaseCalendarFragment;

import java.util.Calendar;
import java.util.List;

public class CalendarWeekFragment extends CalendarDaysFragment
{

    /**
     * Parallel arrays indexed by column, created in onViewCreated and null before it.
     */
    public TextView[] dayNumberLabels, dayNameLabels;
    public TextView weekNumberLabel;
    public LinearLayout[] dayColumns;

    public static CalendarWeekFragment newInstance( boolean highlighted, XwCalendarModel.Day day )
    {
        CalendarWeekFragment fragment = new CalendarWeekFragment();
        // The highlighted flag is stored under IS_TABLET_ARG and the day under TARGET_DAY_ARG, as
        // fragment arguments that survive recreation.
        Bundle bundle = new Bundle();
        bundle.putBoolean( BaseCalendarFragment.IS_TABLET_ARG, highlighted );
        bundle.putParcelable( BaseCalendarFragment.TARGET_DAY_ARG, day );
        fragment.setArguments( bundle );

        return fragment;
    }

    @Override
    public long getPageId()
    {
        // Fixed id of the three-days view, apart from those of the other calendar views; the
        // calendar list selects it under the same id.
        return Long.MAX_VALUE - 3;
    }

    @Override
    public void bindDayHeader( Calendar cal, Calendar today )
    {
        // Advances cal by one day per column, so the caller's Calendar ends three days past the
        // first shown day; the week number comes from the first day.
        if ( weekNumberLabel == null )
        {
            return; // Safety
        }

        weekNumberLabel.setText( String.valueOf( cal.get( Calendar.WEEK_OF_YEAR ) ) );

        String[] daysNames = context.getResources().getStringArray( R.array.listWeekDays );
        int offset;

        for ( int d = 0; d < dayNumberLabels.length; d++ )
        {
            // Counts days since the calendar's first day of week: with Monday (2) first, a
            // Wednesday (4) gives (4 + 7 - 2) % 7 = 2, picking the third name of listWeekDays.
            // Adding 7 keeps it non-negative, e.g. Sunday (1) gives 6.
            offset = ( cal.get( Calendar.DAY_OF_WEEK ) + 7 - cal.getFirstDayOfWeek() ) % 7;
            TextView lblDay = dayNumberLabels[ d ];
            dayNameLabels[ d ].setText( daysNames[ offset ].substring( 0, 2 ) );
            lblDay.setText( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) );

            // Compared field by field instead of by instant, so the time of day held in either
            // Calendar does not matter.
            if ( ( cal.get( Calendar.DAY_OF_MONTH ) == today.get( Calendar.DAY_OF_MONTH ) ) &&
                    ( cal.get( Calendar.MONTH ) == today.get( Calendar.MONTH ) ) &&
                    ( cal.get( Calendar.YEAR ) == today.get( Calendar.YEAR ) ) )
            {
                lblDay.setBackgroundResource( R.drawable.bg_label );
                // The highlight is half transparent (alpha 128) when isHostReady() is true and
                // fully opaque otherwise.
                lblDay.setBackgroundTintList( ColorStateList.valueOf(
                        context.getResources().getColor( R.color.colorBackgroundSecondary, context.getTheme() ) )
                        .withAlpha( isHostReady() ? 128 : 255 ) );
            }
            else
            {
                // Clears a highlight left from an earlier binding of the same label.
                lblDay.setBackground( null );
            }
            cal.add( Calendar.DATE, 1 );
        }
    }

    @Override
    public void populateEvents( List days, XwCalendarModel.Day pageDay, int idx, boolean today )
    {
        // Only the pager's current page fills its columns; calls for any other index do nothing.
        if ( ( dayColumns == null ) || ( idx != pager.getCurrentItem() ) )
        {
            return;
        }

        // Every column is emptied first, so repeated calls do not stack duplicate labels.
        for ( int i = 0; i < dayColumns.length; i++ )
        {
            dayColumns[ i ].removeAllViews();
        }

        // Branded styling uses a translucent event tint with primary text (alpha 30 on tablet, 128
        // otherwise); the default style uses the full event colour with white text.
        boolean brandedStyle = SessionManager.isBrand( "vodafone" );

        for ( XwCalendarModel.Day day: (List<XwCalendarModel.Day>) days )
        {
            // A negative column means the day lies outside this page, and the day is skipped.
            int index = compareDays( day, pageDay );

            if ( ( day.hasEvents() ) && ( index >= 0 ) )
            {
                // only all-day events are listed in the header columns
                for ( XwCalendarEvent event: day.getEvents() )
                {
                    if ( !event.isMidnightSpan() )
                    {
                        continue;
                    }

                    TextView tv = new TextView( getContext() );
                    tv.setBackgroundResource( R.drawable.bg_calendar_agenda );
                    // Padding and top margin are raw pixels, while setTextSize(14) is in sp; each
                    // label is one line, tagged with its event and handled by this fragment as
                    // click listener.
                    tv.setPadding( 8, 2, 8, 2 );
                    if ( brandedStyle )
                    {
                        ColorStateList tint = ColorStateList.valueOf( event.getColor2( context ) );
                        tv.setBackgroundTintList( tablet ? tint.withAlpha( 30 ) : tint.withAlpha( 128 ) );
                        tv.setTextColor( ColorStateList.valueOf(
                                context.getResources().getColor( R.color.colorTextPrimary, context.getTheme() ) ) );

                    }
                    else
                    {
                        tv.setBackgroundTintList( ColorStateList.valueOf( event.getColor2( context ) ) );
                        tv.setTextColor( ColorStateList.valueOf(
                                context.getResources().getColor( R.color.colorWhite, context.getTheme() ) ) );
                    }
                    tv.setTextSize( 14 );
                    tv.setLines( 1 );
                    tv.setText( event.getSummary() );
                    tv.setTransitionName( event.getGlobalId() );
                    tv.setTag( event );
                    tv.setOnClickListener( this );

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT );
                    params.topMargin = 2;

                    dayColumns[ index ].addView( tv, params );
                }
            }
        }
    }

    @Override
    public int getColumnCount()
    {
        // Three columns: this sizes the header arrays, splits the column width and bounds the
        // window checked in compareDays.
        return 3;
    }

    // column of day within the page starting at selectedDay; outside the page the parent decides
    @Override
    public int compareDays( XwCalendarModel.Day day, XwCalendarModel.Day selectedDay )
    {
        Calendar day1 = day.toCalendar();
        Calendar day2 = selectedDay.toCalendar();
        // Whole days between the two dates, rounded to the nearest day so that an interval a DST
        // change makes shorter or longer than full 24 hour days still counts correctly.
        long days = Math.round( ( day1.getTimeInMillis() - day2.getTimeInMillis() ) / ( 1000.0 * 60 * 60 * 24 ) );
        // Moving the start back one millisecond lets a day at exactly selectedDay's instant pass
        // after(), while day3 excludes the day three days later, so the window is [selectedDay,
        // selectedDay + 3 days).
        day2.add( Calendar.MILLISECOND, -1 );
        Calendar day3 = selectedDay.toCalendar();
        day3.add( Calendar.DATE, getColumnCount() );

        if ( day1.after( day2 ) && day1.before( day3 ) )
        {
            // The column comes from the weekday modulo 3, with the case picked by selectedDay's
            // weekday modulo 3 so the first page day lands in column 0; since 7 is not a multiple
            // of 3, pages that wrap from weekday 6 to 0 need corrections based on days.
            if ( ( selectedDay.getDayOfWeek() % 3 ) == 0 )
            {
                int firstColIdx = day.getDayOfWeek() % 3;
                // Example: a page starting on weekday 6 holds 6, 0 and 1; 6 % 3 gives 0, and 0 and
                // 1 would give 0 and 1, but days > 0 and days > 1 move them to columns 1 and 2.
                // Pages starting on 0 or 3 have days 0 and 1 there, so they stay unchanged.
                if ( ( day.getDayOfWeek() == 0 ) && days > 0 )
                {
                    firstColIdx = 1;
                }
                else if ( ( day.getDayOfWeek() == 1 ) && days > 1 )
                {
                    firstColIdx = 2;
                }
                return firstColIdx;
            }
            else if ( ( selectedDay.getDayOfWeek() % 3 ) == 2 )
            {
                // Example: a page starting on weekday 5 holds 5, 6 and 0; (5+1)%3 = 0 and (6+1)%3
                // = 1, while weekday 0 would give 1 and, being two days on, is moved to column 2.
                int lastColIdx = ( day.getDayOfWeek() + 1 ) % 3;
                if ( ( day.getDayOfWeek() == 0 ) && days > 1 )
                {
                    lastColIdx = 2;
                }
                return lastColIdx;
            }
            else if ( ( selectedDay.getDayOfWeek() % 3 ) == 1 )
            {
                // Pages starting on weekday 1 or 4 end on 3 or 6 and never wrap, so shifting by 2
                // gives columns 0 to 2 directly: weekday 4 gives (4+2)%3 = 0.
                return ( day.getDayOfWeek() + 2 ) % 3;
            }
        }

        return super.compareDays( day, selectedDay );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        LinearLayout weekLayout = new LinearLayout(context);
        weekLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weights sum to 1: 0.2 for the week-number column, and the remaining 0.8 is split evenly,
        // about 0.267 per day column.
        weekLayout.setWeightSum(1.0f);

        int elementSpacing = (int) context.getResources().getDimension(R.dimen.defaultElementSpacing);
        int weekLabelDimensions = (int) context.getResources().getDimension(R.dimen.defaultIconSize);
        LinearLayout.LayoutParams params;

        params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
        LinearLayout weekNumberLayout = new LinearLayout(context);
        weekNumberLayout.setOrientation(LinearLayout.VERTICAL);
        weekNumberLayout.setPadding(0, elementSpacing, 0, elementSpacing);

        LinearLayout.LayoutParams paramsWeek = new LinearLayout.LayoutParams(
                weekLabelDimensions,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsWeek.gravity = Gravity.CENTER_HORIZONTAL;
        TextView lblWeekNumber = new TextView(context);
        lblWeekNumber.setTextAppearance(R.style.XwTheme_Subtitle);
        lblWeekNumber.setTextColor(context.getResources().getColor(R.color.colorPrimaryContrast, context.getTheme()));
        lblWeekNumber.setTextSize(11);
        lblWeekNumber.setGravity( Gravity.CENTER );
        // Fixed caption above the week number, not read from resources.
        lblWeekNumber.setText( "KW" );
        weekNumberLayout.addView(lblWeekNumber, paramsWeek);
        paramsWeek = new LinearLayout.LayoutParams(
                weekLabelDimensions,
                weekLabelDimensions);
        paramsWeek.gravity = Gravity.CENTER_HORIZONTAL;
        this.weekNumberLabel = new TextView( context );
        this.weekNumberLabel.setTextAppearance(R.style.XwTheme_Title);
        this.weekNumberLabel.setTextColor(context.getResources().getColor(R.color.colorPrimaryContrast, context.getTheme()));
        this.weekNumberLabel.setGravity( Gravity.CENTER );
        weekNumberLayout.addView( this.weekNumberLabel, paramsWeek );

        weekLayout.addView(weekNumberLayout, params);

        float columnWeight = 0.80f / getColumnCount();
        params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, columnWeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        String[] daysOfWeek = context.getResources().getStringArray(R.array.listWeekDays);

        this.dayNumberLabels = new TextView[ getColumnCount() ];
        this.dayNameLabels = new TextView[ getColumnCount() ];
        this.dayColumns = new LinearLayout[ getColumnCount() ];

        for ( int i = 0; i < getColumnCount(); i++ )
        {
            LinearLayout dayLayout = new LinearLayout(context);
            dayLayout.setOrientation(LinearLayout.VERTICAL);
            dayLayout.setPadding(0, elementSpacing, 0, elementSpacing);

            weekLayout.addView(dayLayout, params);

            paramsWeek = new LinearLayout.LayoutParams(
                    weekLabelDimensions,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsWeek.gravity = Gravity.CENTER_HORIZONTAL;
            TextView lblDayName = new TextView(context);
            lblDayName.setTextAppearance(R.style.XwTheme_Subtitle);
            lblDayName.setTextColor(context.getResources().getColor(R.color.colorPrimaryContrast, context.getTheme()));
            lblDayName.setTextSize(11);
            lblDayName.setGravity( Gravity.CENTER );
            // Placeholder name and number, taken in listWeekDays order and from the column index;
            // bindDayHeader overwrites both with the page's real days.
            lblDayName.setText( daysOfWeek[ i ].substring( 0, 2 ).toUpperCase() );
            this.dayNameLabels[ i ] = lblDayName;
            dayLayout.addView(lblDayName, paramsWeek);

            paramsWeek = new LinearLayout.LayoutParams(
                    weekLabelDimensions,
                    weekLabelDimensions);
            paramsWeek.gravity = Gravity.CENTER_HORIZONTAL;
            this.dayNumberLabels[ i ] = new TextView( context );
            this.dayNumberLabels[ i ].setTextAppearance(R.style.XwTheme_Title);
            this.dayNumberLabels[ i ].setTextColor(context.getResources().getColor(R.color.colorPrimaryContrast, context.getTheme()));
            this.dayNumberLabels[ i ].setGravity( Gravity.CENTER );
            this.dayNumberLabels[ i ].setText( String.valueOf( i ) );
            dayLayout.addView( this.dayNumberLabels[ i ], paramsWeek );

            paramsWeek = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );
            paramsWeek.topMargin = elementSpacing;
            // Container for the all-day labels that populateEvents rebuilds.
            this.dayColumns[ i ] = new LinearLayout(context);
            this.dayColumns[ i ].setOrientation(LinearLayout.VERTICAL);
            dayLayout.addView(this.dayColumns[ i ], paramsWeek);
        }

        // The finished header row is handed to the parent fragment as this page's content.
        this.showContent( weekLayout );
    }
}
