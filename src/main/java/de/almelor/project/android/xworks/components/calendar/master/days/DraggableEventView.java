/*
 * Half-transparent block in the calendar colour that claims every touch gesture started on it. It
 * forwards the gesture's moves, release and cancel to an optional DragListener; without a listener
 * the touches are consumed and nothing happens. It keeps its lane and hour height for the listener
 * to read.
 */
package de.almelor.project.android.xworks.components.calendar.master.days;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.MotionEvent;
import android.view.View;

import com.melrolix.directbox.R;

/**
 * Placeholder block put into a day lane where a new event would go; it reports the touches that
 * move it to its DragListener.
 */
public class DraggableEventView extends View
{

    public interface DragListener
    {
        void onDragMove( DraggableEventView view, float offsetX, float offsetY );

        void onDragEnd( DraggableEventView view, float x, float y );

        void onDragCancel( DraggableEventView view, float x, float y );
    }

    public final int lane;
    public final int hourHeight;
    public DragListener dragListener;
    /**
     * Touch-down point in this view's coordinates; move reports are measured from it.
     */
    public float downX, downY;

    public DraggableEventView( Context context, int lane, int hourHeight )
    {
        super( context );

        this.lane = lane;
        this.hourHeight = hourHeight;

        setBackgroundResource( R.drawable.bg_calendar_agenda );
        setBackgroundTintList( ColorStateList.valueOf(
                context.getResources().getColor( R.color.colorCalendar, context.getTheme() ) ).withAlpha( 128 ) );
    }

    public int getLane()
    {
        return lane;
    }

    public void setDragListener( DragListener listener )
    {
        this.dragListener = listener;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        switch ( event.getActionMasked() )
        {
            // Returning true on down claims the gesture, so the later move, up and cancel events
            // reach this view.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;

            case MotionEvent.ACTION_MOVE:
                if ( dragListener != null )
                {
                    // Moves report the offset from the down point, while end and cancel report the
                    // position itself.
                    dragListener.onDragMove( this, event.getX() - downX, event.getY() - downY );
                }
                return true;

            case MotionEvent.ACTION_UP:
                if ( dragListener != null )
                {
                    dragListener.onDragEnd( this, event.getX(), event.getY() );
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                if ( dragListener != null )
                {
                    dragListener.onDragCancel( this, event.getX(), event.getY() );
                }
                return true;
        }

        return super.onTouchEvent( event );
    }
}
