package de.almelor.project.android.xworks.components.calendar.master.days;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melrolix.directbox.R;

import java.util.Locale;

/**
 * One column of the day timeline, 24 hours of hourHeight pixels each, with a line at every hour.
 * The time column (lane -1) prints the hours instead and takes no clicks; a day lane reports a
 * long press as the hour and the half hour (0 or 30) it landed on.
 */
public class HourGridView extends FrameLayout implements View.OnLongClickListener, View.OnTouchListener
{

    public interface SlotLongClickListener
    {
        void onSlotLongClick( HourGridView view, int slot, int subId );
    }

    public final int lane;
    public final int hourHeight;
    public final boolean timeColumn;
    public final Paint linePaint;
    public final Paint textPaint;
    public SlotLongClickListener clickListener;
    public float lastTouchY;

    public HourGridView( Context context, int lane, int hourHeight, boolean timeColumn )
    {
        super( context );

        this.lane = lane;
        this.hourHeight = hourHeight;
        this.timeColumn = timeColumn;

        this.linePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        this.linePaint.setColor( context.getResources().getColor( R.color.colorGrayLight, context.getTheme() ) );
        this.linePaint.setStrokeWidth( 1f );

        this.textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        this.textPaint.setColor( context.getResources().getColor( R.color.colorTextLight, context.getTheme() ) );
        // Labels are a quarter of an hour's height, e.g. 30 px for 120 px hours.
        this.textPaint.setTextSize( hourHeight / 4f );
        this.textPaint.setTextAlign( Paint.Align.CENTER );

        // FrameLayout skips onDraw unless told otherwise
        setWillNotDraw( false );

        if ( !timeColumn )
        {
            setOnTouchListener( this );
            setOnLongClickListener( this );
        }
    }

    public int getLane()
    {
        return lane;
    }

    public void setClickListener( SlotLongClickListener listener )
    {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // remembered for the long press, which carries no position
        lastTouchY = event.getY();
        // Returning false lets the view go on to detect the long press.
        return false;
    }

    @Override
    public boolean onLongClick( View v )
    {
        // A zero hourHeight would divide by zero below.
        if ( clickListener == null || hourHeight <= 0 )
        {
            return false;
        }

        // The clamp keeps slot in 0..23 when the touch lies outside the 24 hours.
        int y = Math.max( 0, Math.min( (int) lastTouchY, hourHeight * 24 - 1 ) );
        int slot = y / hourHeight;
        // For example, with hourHeight 120, y = 250 gives slot 2 and 10 * 60 / 120 = 5 minutes, so
        // 0. y = 300 gives 60 * 60 / 120 = 30 minutes, so 30.
        int subId = ( ( y % hourHeight ) * 60 / hourHeight ) >= 30 ? 30 : 0;

        clickListener.onSlotLongClick( this, slot, subId );
        return true;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        for ( int hour = 0; hour < 24; hour++ )
        {
            float y = hour * hourHeight;

            if ( timeColumn )
            {
                // Hour 0 gets no label.
                if ( hour > 0 )
                {
                    canvas.drawText( String.format( Locale.getDefault(), "%02d:00", hour ),
                            getWidth() / 2f, y + textPaint.getTextSize() / 3f, textPaint );
                }
            }
            else
            {
                canvas.drawLine( 0, y, getWidth(), y, linePaint );
            }
        }

        if ( !timeColumn )
        {
            // left border between the lanes
            canvas.drawLine( 0, 0, 0, hourHeight * 24, linePaint );
        }
    }
}
