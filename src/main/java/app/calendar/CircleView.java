/*
 * Fills a circle at each end of the view in colorRed and joins them with a thin bar, drawn after
 * the default View drawing.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.melrolix.directbox.R;

public class CircleView extends View {
    public final Paint paint;

    public CircleView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(context.getResources().getColor(R.color.colorRed, context.getTheme()));
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        init(context);
    }

    public final void init(Context context) {
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float radius = getHeight() * .5f;
        int offset = 3;

        canvas.save();
        canvas.drawCircle(radius, radius, radius, paint);
        // The bar runs from radius-3 to radius+3 vertically, between the two circle centers; for a
        // 20 px tall view the radius is 10 and the bar covers y 7 to 13.
        canvas.drawRect(radius, radius-offset, getWidth() - radius, getHeight()-(radius-offset), paint);
        canvas.drawCircle(getWidth() - radius, radius, radius, paint);
        canvas.restore();
    }
}
