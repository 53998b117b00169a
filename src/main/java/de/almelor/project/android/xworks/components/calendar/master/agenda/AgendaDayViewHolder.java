/*
 * Renders one row of a calendar agenda list, which is either a month header or a day row with its
 * events. The constructor looks up the child views once. bind fills the date texts and, for day
 * rows, calls bindEvents. bindEvents asks the AgendaEventListener for the day's events and adds
 * one tappable row per event, plus a current-time marker on today's row. Taps on event rows come
 * back through onClick and go to the same listener with the holder's current adapter position.
 */
package de.almelor.project.android.xworks.components.calendar.master.agenda;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.auth2.SessionManager;

import ui.TodayMarkerView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AgendaDayViewHolder extends StatefulViewHolder
        implements View.OnClickListener
{

    /**
     * Supplies a row's events when bindEvents needs them and receives taps on single event rows;
     * the position passed is the holder's adapter position at the time of the call.
     */
    public interface AgendaEventListener
    {
        List getEventsForDay(View view, XwCalendarModel.Day day, int position);
        void onEventClick(View view, XwCalendarEvent event, int position);
    }

    public final Context context;
    public final FileIconHelper helper;

    public final AgendaEventListener listener;

    public LinearLayout badgeLayout;
    public LinearLayout frameLayout;
    public TextView dayOfWeekLabel;
    public TextView dayLabel;
    /**
     * Day last given to bind; bindEvents asks the listener for this field's events, so bind must
     * set it before calling bindEvents.
     */
    public XwCalendarModel.Day day;

    /**
     * Header rows (view type 16) only have the day label, so badgeLayout, frameLayout and
     * dayOfWeekLabel stay null for them and only the header branch of bind may run on such a
     * holder.
     */
    public AgendaDayViewHolder(Context context, int viewType, View v,
                               AgendaEventListener listener, FileIconHelper helper )
    {
        super( v );

        this.context = context;
        this.listener = listener;
        this.helper = helper;

        // view type 16 is the month header row
        if ( viewType != 16 )
        {
            badgeLayout = (LinearLayout) v.findViewById( R.id.calendar_day_badge );
            frameLayout = (LinearLayout) v.findViewById( R.id.calendar_day_frame );
            dayOfWeekLabel = (TextView) v.findViewById( R.id.lbl_day_of_week );
            dayLabel = (TextView) v.findViewById( R.id.lbl_day );
        }
        else
        {
            dayLabel = (TextView) v.findViewById( R.id.lbl_day );
        }
    }

    public void bind( XwCalendarModel.Day day, int idx, int position,
                      DateFormatter dateFormatter, Resources res, Calendar today )
    {
        this.day = day;

        // idx is not read here; a null day only clears the stored day and changes no view.
        if ( day == null )
        {
            return;
        }

        if ( getItemViewType() == 16 )
        {
            String[] months = res.getStringArray( R.array.listMonths );
            // getMonth() indexes listMonths directly, so a month value of 2 picks the array's
            // third entry, shown before the year.
            dayLabel.setText( String.format( Locale.getDefault(), "%s %d", months[ day.getMonth() ], day.getYear() ) );
        }
        else
        {
            String[] dayOfWeek = res.getStringArray( R.array.listWeekDays );
            // Shows only the first two characters of the weekday name; a name shorter than two
            // characters would make substring throw.
            dayOfWeekLabel.setText( dayOfWeek[ day.getDayOfWeek() ].substring( 0, 2 ) );
            dayLabel.setText( String.valueOf( day.getDayOfMonth() ) );

            if ( day.matchesCalendar( today ) )
            {
                dayLabel.setBackgroundResource( R.drawable.bg_label );
                dayLabel.setBackgroundTintList( ColorStateList.valueOf(
                        res.getColor( R.color.colorBackgroundSelected, this.context.getTheme() ) ) );
            }
            else
            {
                // Rows are recycled, so this branch must clear a highlight that an earlier binding
                // of this holder may have set.
                dayLabel.setBackground( null );
            }

            badgeLayout.setVisibility( View.VISIBLE );
            bindEvents( day, dateFormatter, res, today );
        }
    }

    @Override
    public void onClick( View view )
    {
        if ( listener == null )
        {
            return;
        }

        // Only event rows added by bindEvents carry an XwCalendarEvent tag and this holder as
        // click listener; other views are ignored, and the position is read at click time rather
        // than at binding.
        Object tag = view.getTag();
        if ( (tag != null) && (tag instanceof XwCalendarEvent) )
        {
            int idx = getAdapterPosition();
            listener.onEventClick( view, (XwCalendarEvent) tag, idx );
        }
    }

    public void bindEvents(XwCalendarModel.Day day, DateFormatter dateFormatter,
                              Resources res, Calendar today)
    {
        // Without a listener or a signed-in user this returns before the frame is cleared.
        XwUser user = SessionManager.getCurrentUser();

        if ( listener == null || user == null )
        {
            return;
        }

        List<XwCalendarEvent> events;

        int indicatorSize;

        // Emptied first because the holder is reused for other days; every event row and any
        // marker is rebuilt below.
        frameLayout.removeAllViews();
        events = listener.getEventsForDay( itemView, this.day, getAdapterPosition() );
        LinearLayout.LayoutParams params;
        int margin = 0, idx = 0;
        indicatorSize = (int) res.getDimension( R.dimen.defaultElementSpacing );

        if ( events != null && !events.isEmpty() )
        {
            // Counts events whose end lies before today; the count later becomes the marker's
            // child index.
            int passedCount = 0;
            for ( XwCalendarEvent event: events )
            {
                if ( event.getDtEndCalendar().before( today ) )
                {
                    passedCount++;
                }

                // Inflated without a parent, so the root's own layout attributes are not applied;
                // the params built below set its size instead.
                View vl = LayoutInflater.from( this.context )
                        .inflate( R.layout.fragment_calendar_agenda_item_event, null );

                View vIndicator = vl.findViewById( R.id.indicator );
                TextView vTitle = (TextView) vl.findViewById( R.id.lbl_title );
                TextView vSubtitle = (TextView) vl.findViewById( R.id.lbl_subtitle );

                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT );

                // Spacing goes above every row except the first, so the stack has no leading gap.
                if ( idx > 0 )
                {
                    params.topMargin = indicatorSize;
                }

                frameLayout.addView( vl, params );

                vIndicator.setBackgroundTintList( ColorStateList.valueOf( event.getColor2( context )));
                vIndicator.setTransitionName( event.getGlobalId() );
                vTitle.setText( event.getSummary() );
                // Subtitle by case: the all-day label for midnight-span events; for multi-day
                // events, a from-time on the first day, a to-time on the last day and the all-day
                // label on days in between; otherwise the start-to-end time range.
                if ( event.isMidnightSpan() )
                {
                    vSubtitle.setText( R.string.lblCalendarAllDay );
                }
                else if ( event.spansMultipleDays() )
                {
                    if ( day.matchesCalendar( event.getStartCalendar() ) )
                    {
                        vSubtitle.setText( String.format( Locale.getDefault(),
                            res.getString( R.string.lblCalendarFromTimeF ),
                            dateFormatter.formatTime( res, event.getDtStart() ) ) );
                    }
                    else if ( day.matchesCalendar( event.getDtEndCalendar() ) )
                    {
                        vSubtitle.setText( String.format( Locale.getDefault(),
                            res.getString( R.string.lblCalendarToTimeF ),
                            dateFormatter.formatTime( res, event.getDtEnd() ) ) );
                    }
                    else
                    {
                        vSubtitle.setText( R.string.lblCalendarAllDay );
                    }
                }
                else
                {
                    vSubtitle.setText( dateFormatter.formatDefaultTimeRange( res, event.getDtStart(),
                            event.getDtEnd() ) );
                }

                vl.setTag( event );
                vl.setOnClickListener( this );
                idx++;
            }

            // margin is reused as an insertion index, not as a size.
            margin = passedCount;
        }

        // current time marker, inserted after the events that already ended
        if ( day.matchesCalendar( today ) )
        {
            params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) res.getDimension( R.dimen.smallElementSpacing ) );
            // With 3 events of which 2 have ended, the marker goes in at index 2, between the
            // second and third rows, with spacing above it; with none ended it goes in at index 0
            // and the spacing goes below it, toward the first event.
            if ( margin == 0 )
            {
                params.bottomMargin = indicatorSize;
            }
            else
            {
                params.topMargin = indicatorSize;
            }
            TodayMarkerView markerView = new TodayMarkerView( this.context );
            frameLayout.addView( markerView, margin, params );
        }
    }
}
