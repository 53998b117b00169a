/*
 * Draws a divider drawable over a RecyclerView beneath each visible child but the last. It spans
 * from the start padding plus a dimension inset to the end padding.
 */
package app.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable divider;
    public final Context ctx;
    public final int padding;

    public DividerDecoration(Context context) {
        ctx = context;
        divider = ctx.getResources().getDrawable(R.drawable.recycler_divider_vertical, ctx.getTheme());
        padding = (int) ctx.getResources().getDimension(R.dimen.defaultBorder);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int right = parent.getWidth() - parent.getPaddingEnd();

        // Stops one short so no divider follows the last visible child, and with a single child
        // nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider sits just under the child's bottom margin: a child bottom of 200, a
            // margin of 8 and a drawable height of 2 give bounds 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            int left = parent.getPaddingStart() + padding;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
