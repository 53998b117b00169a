package de.almelor.project.android.xworks.components.calendar.master.days;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import app.auth2.SessionManager;
import ui.TodayMarkerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrollable day timeline made of a fixed hour column beside one or more day lanes, each 24 hour
 * heights tall. init replaces the content and builds the lanes. layoutEvents then places one
 * lane's timed events as coloured labels, sized by duration and placed side by side where they
 * share half-hour slots, plus an optional current-time marker. A long press on a lane shows a
 * one-hour placeholder, and half a second later the lane, slot and sub-position go to the
 * OnEventDropListener and the placeholder is removed. While touchLocked is true, the touch
 * listener consumes touches.
 */
public class XwCalendarTimelineLayout extends ScrollView
        implements HourGridView.SlotLongClickListener, DraggableEventView.DragListener,
        View.OnTouchListener
{

    /**
     * Pixel height of one hour, set in setupLanes; every vertical offset in this class is derived
     * from it.
     */
    public int hourHeight;
    public HourGridView[] lanes;
    public DraggableEventView dragView;
    public OnEventDropListener listener;
    /**
     * While true, onTouch consumes every touch, so the ScrollView does not receive them.
     */
    public boolean touchLocked;

    public XwCalendarTimelineLayout( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0, 0 );
    }

    public XwCalendarTimelineLayout( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    /**
     * The three drag callbacks do nothing; a drop is reported only through the delayed call in
     * onSlotLongClick.
     */
    @Override
    public void onDragMove( DraggableEventView view, float offsetX, float offsetY )
    {

    }

    @Override
    public void onDragEnd( DraggableEventView view, float x, float y )
    {

    }

    @Override
    public void onDragCancel( DraggableEventView view, float x, float y )
    {

    }

    @Override
    public void onSlotLongClick( HourGridView view, final int slot, final int subId )
    {
        View parent;

        // Keeps at most one placeholder: a previous one is detached from its lane before the new
        // one is created.
        if ( dragView != null && dragView.getParent() != null )
        {
            parent = (View) dragView.getParent();
            ((HourGridView) parent).removeView( dragView );
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                hourHeight );
        // Top is slot hour heights plus subId sixtieths of an hour: with hourHeight 120, slot 9
        // and subId 30 give 1080 + 60 = 1140 pixels.
        params.topMargin = slot * hourHeight + (int) ( (float) subId * ((float) hourHeight / 60) );
        dragView = new DraggableEventView( getContext(), view.getLane(), hourHeight );
        dragView.setDragListener( this );

        view.addView( dragView, params );

        XwCalendarTimelineLayout that = this;

        // report the drop and remove the placeholder after a short delay
        new Handler( Looper.getMainLooper() ).postDelayed( () -> {

                that.onDragEnded( view, slot, subId );
            }, 500 );
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // Returning true consumes the touch, so the ScrollView's own handling is skipped.
        return this.touchLocked;
    }

    public void layoutEvents( List<XwCalendarEvent> events, int lane, XwCalendarModel.Day selectedDay,
                              Calendar today, View.OnClickListener onClickListener, boolean highlighted )
    {
        int startSlot, startSubSlot, slotsHeight, leftMargin;
        // Labels must be laid out after the lanes are measured, because each width comes from
        // getWidth(), which is 0 before layout. All-day events are skipped; a first pass records
        // which events occupy each half-hour slot, and a second pass creates and positions the
        // labels using that map.
        Context context = getContext();

        if ( events != null )
        {
            int[] overlapInfo;
            int totalSlots, idxInSlots, totalHeight;
            // ids of the events occupying each slot
            Map<Integer, List<Long>> slotEvents = new HashMap<>();
            for ( XwCalendarEvent event: events )
            {
                if ( event.isMidnightSpan() )
                {
                    continue;
                }

                List<Long> ids;

                // Half-hour slot index from 0 to 47; a multi-day event starts at its start hour on
                // its first day and at slot 0 on its last day or any day in between.
                startSlot = 0;
                if ( event.spansMultipleDays() )
                {
                    if ( selectedDay.matchesCalendar( event.getStartCalendar() ) )
                    {
                        startSlot = event.getStartCalendar().get( Calendar.HOUR_OF_DAY ) * 2;
                    }
                    else if ( selectedDay.matchesCalendar( event.getDtEndCalendar() ) )
                    {
                        startSlot = 0;
                    }
                }
                else
                {
                    startSlot = event.getStartCalendar().get( Calendar.HOUR_OF_DAY ) * 2;
                }

                // Start minutes of 30 or more move to the second half of the hour, e.g. 09:40
                // gives slot 9*2+1 = 19.
                if ( event.getStartCalendar().get( Calendar.MINUTE ) >= 30 )
                {
                    startSlot += 1;
                }

                // Ids are appended in list order, so an event's position inside a slot, used later
                // for its horizontal offset, follows the order of events.
                ids = slotEvents.get( startSlot );
                if ( ids == null )
                {
                    ids = new ArrayList<>();
                }
                ids.add( event.getId() );
                slotEvents.put( startSlot, ids );

                // one further slot for every 30 minutes of duration
                for ( int minutes = (int) ( event.getDurationInDay( selectedDay ) / 60000L ); minutes >= 30; minutes -= 30 )
                {
                    startSlot++;
                    ids = slotEvents.get( startSlot );
                    if ( ids == null )
                    {
                        ids = new ArrayList<>();
                    }
                    ids.add( event.getId() );
                    slotEvents.put( startSlot, ids );
                }
            }

            boolean brandedStyle = SessionManager.isBrand( "vodafone" );

            for ( XwCalendarEvent event: events )
            {
                if ( event.isMidnightSpan() )
                {
                    continue;
                }

                TextView tv = new TextView( getContext() );
                tv.setBackgroundResource( R.drawable.bg_calendar_agenda );
                tv.setPadding( 8, 2, 8, 2 );
                if ( brandedStyle )
                {
                    ColorStateList tint = ColorStateList.valueOf( event.getColor2( context ) );
                    // Branded labels are nearly transparent (alpha 30) when highlighted and half
                    // transparent otherwise.
                    tv.setBackgroundTintList( highlighted ? tint.withAlpha( 30 ) : tint.withAlpha( 128 ) );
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
                tv.setText( event.getSummary() );
                tv.setTransitionName( event.getGlobalId() );
                tv.setTag( event );
                if ( onClickListener != null )
                {
                    tv.setOnClickListener( onClickListener );
                }

                // Must mirror the first pass exactly: if startSlot differs, getOverlapInfo finds
                // no slot with this id, returns a count of 0, and the width division below throws.
                startSlot = 0;
                startSubSlot = 0;
                if ( event.spansMultipleDays() )
                {
                    if ( selectedDay.matchesCalendar( event.getStartCalendar() ) )
                    {
                        startSlot = event.getStartCalendar().get( Calendar.HOUR_OF_DAY ) * 2;
                        // Pixel offset of the exact start time: with hourHeight 120, 09:40 gives
                        // 9*120 + 40*2 = 1160.
                        startSubSlot = event.getStartCalendar().get( Calendar.HOUR_OF_DAY ) * hourHeight +
                                (int) ( (float) event.getStartCalendar().get( Calendar.MINUTE ) * ((float) hourHeight / 60) );
                    }
                    else if ( selectedDay.matchesCalendar( event.getDtEndCalendar() ) )
                    {
                        startSlot = 0;
                        startSubSlot = 0;
                    }
                }
                else
                {
                    startSlot = event.getStartCalendar().get( Calendar.HOUR_OF_DAY ) * 2;
                    startSubSlot = event.getStartCalendar().get( Calendar.HOUR_OF_DAY ) * hourHeight +
                            (int) ( (float) event.getStartCalendar().get( Calendar.MINUTE ) * ((float) hourHeight / 60) );
                }

                if ( event.getStartCalendar().get( Calendar.MINUTE ) >= 30 )
                {
                    startSlot += 1;
                }

                overlapInfo = getOverlapInfo( event.getId(), startSlot, slotEvents );

                totalSlots = overlapInfo[ 0 ];
                idxInSlots = overlapInfo[ 1 ];

                // totalHeight holds the lane width and slotsHeight the label width: with a lane
                // width of 300 and at most three events in one of this event's slots, each label
                // gets 100 pixels, and index 1 puts this one at left 100.
                totalHeight = lanes[ lane ].getWidth();
                slotsHeight = totalHeight / totalSlots;
                leftMargin = (int) ( ((float) slotsHeight * ((float) idxInSlots * 1.0f)) );

                float duration = (float) event.getDurationInDay( selectedDay ) / 3600000f;
                // Height is duration in hours times hourHeight but never below half an hour: with
                // hourHeight 120, 70 minutes gives 140 pixels, while 10 minutes is raised from 20
                // to 60.
                int durationMin = Math.max( (int) (hourHeight * duration ), (int) ( (float) hourHeight / 2 ) );
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( slotsHeight, durationMin );
                params.topMargin = startSubSlot;
                params.leftMargin = leftMargin;

                lanes[ lane ].addView( tv, params );
            }
        }

        if ( today != null )
        {
            // Same pixel scale as the event tops; added after the events, so the FrameLayout draws
            // the marker above them.
            int todaySlotHeight = today.get( Calendar.HOUR_OF_DAY ) * hourHeight +
                    (int) ( (float) today.get( Calendar.MINUTE ) * ((float) hourHeight / 60) );
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) getContext().getResources().getDimension( R.dimen.smallElementSpacing ) );
            params.topMargin = todaySlotHeight;
            TodayMarkerView todayMarkerView = new TodayMarkerView( context );
            lanes[ lane ].addView( todayMarkerView, params );
        }
    }

    public final void setupLanes( Context context, int numLanes )
    {
        float weightTime, weightDay;
        // Builds one horizontal row of the hour column and numLanes lanes, each hourHeight*24
        // tall, and adds it as this ScrollView's child.
        hourHeight = (int) context.getResources().getDimension( R.dimen.iconSizeDefault );
        lanes = new HourGridView[ numLanes ];
        LinearLayout layout = new LinearLayout( context );
        layout.setOrientation( LinearLayout.HORIZONTAL );
        layout.setWeightSum( 1 );

        // With more than three lanes the hour column shrinks from 0.2 to 0.1 of the width, and the
        // lanes share the rest equally, e.g. seven lanes get 0.9/7 each.
        weightTime = (numLanes > 3) ? 0.1f : 0.2f;
        weightDay = (numLanes > 3) ? 0.9f : 0.8f;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weightTime );
        params.height = hourHeight * 24;
        HourGridView timeline = new HourGridView( context, -1, hourHeight, true );
        layout.addView( timeline, params );

        params = new LinearLayout.LayoutParams( 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weightDay / numLanes );
        params.height = hourHeight * 24;

        HourGridView lane;

        for ( int i = 0; i < numLanes; i++ )
        {
            lane = new HourGridView( context, i, hourHeight, false );
            layout.addView( lane, params );
            // Each lane reports long presses here, where the placeholder is placed.
            lane.setClickListener( this );
            lanes[ i ] = lane;
        }

        addView( layout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );
    }

    public int getHourHeight()
    {
        return hourHeight;
    }

    public void clearAllLanes()
    {
        for ( int i = 0; i < this.lanes.length; i++ )
        {
            clearLane( i );
        }
    }

    public void clearLane( int lane )
    {
        // Walks backwards so that removing a child does not shift those not yet checked; the drag
        // placeholder is kept.
        for ( int i = this.lanes[ lane ].getChildCount() - 1; i >= 0; i-- )
        {
            if ( !(lanes[ lane ].getChildAt( i ) instanceof DraggableEventView) )
            {
                lanes[ lane ].removeViewAt( i );
            }
        }
    }

    public void init( int numLanes, OnEventDropListener listener )
    {
        this.listener = listener;

        // A ScrollView accepts only one direct child, so the old row must be removed before
        // setupLanes adds a new one.
        removeAllViews();
        invalidate();

        setOnTouchListener( this );
        this.setupLanes( getContext(), numLanes );
    }

    public final void onDragEnded( HourGridView lane, int slot, int subId )
    {
        if ( this.listener != null )
        {
            // Passes lane index, slot and subId as received by the long press, then detaches the
            // current placeholder; it runs from the delayed task on the main thread.
            this.listener.onEventDropped( this, lane.getLane(), slot, subId );
        }

        lane.removeView( this.dragView );
    }

    // [0]: most events sharing one of the event's slots, [1]: highest position of the event within a slot
    public final int[] getOverlapInfo( long currentEventId, int startSlot, Map<Integer, List<Long>> slotEvents )
    {
        int[] overlapInfo = new int[ 2 ];

        // Example: slot 19 holding [A, B] and slot 20 holding [B, C, D] give B the result {3, 1},
        // three at most in one slot and index 1 in slot 19. The scan stops at 48, the number of
        // half-hour slots in a day.
        for ( int slot = startSlot; slot < 48; slot++ )
        {
            List<Long> ids = slotEvents.get( slot );

            if ( ids == null || !ids.contains( currentEventId ) )
            {
                continue;
            }

            overlapInfo[ 0 ] = Math.max( overlapInfo[ 0 ], ids.size() );
            overlapInfo[ 1 ] = Math.max( overlapInfo[ 1 ], ids.indexOf( currentEventId ) );
        }

        return overlapInfo;
    }

    /**
     * Receives a long-press drop as the lane index plus the slot and subId given to
     * onSlotLongClick.
     */
    public interface OnEventDropListener
    {
        void onEventDropped( XwCalendarTimelineLayout layout, int lane, int slot, int subId );
    }
}
