package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.melrolix.directbox.R;

/**
 * The "now" line of the calendar day views: a horizontal line with a dot at its start, as tall as
 * the layout params the caller gives it.
 */
public class TodayMarkerView extends View {

    /**
     * Shared by the bar and the dot, so one colour set in the constructor paints both.
     */
    public final Paint paint;

    public TodayMarkerView(Context context) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(context.getResources().getColor(R.color.colorRed, context.getTheme()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float radius = height / 2f;
        float lineHeight = Math.max(1f, height / 4f);
        // Height 12 gives a dot of radius 6 and a 3-pixel bar centred on it. Below height 4 the
        // bar stays 1 pixel thick.
        canvas.drawRect(radius, radius - lineHeight / 2f, getWidth(), radius + lineHeight / 2f, paint);
        canvas.drawCircle(radius, radius, radius, paint);
    }
}
