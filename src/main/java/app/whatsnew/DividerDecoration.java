/*
 * Adds extra bottom spacing below the last row of a RecyclerView, sized by the iconSizeLarge
 * dimension; the divider drawable and the border margin are loaded from resources when it is
 * constructed.
 */
package app.whatsnew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable divider;
    public final Context context;
    public final int    margin;

    public DividerDecoration (Context context) {
        this.context = context;
        divider = context.getResources ()
                         .getDrawable (R.drawable.recycler_divider_vertical,
                                 context.getTheme ());
        margin = (int) context.getResources ().getDimension (R.dimen.defaultBorder);
    }

    @Override
    public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // the last item gets an extra spacing at its bottom
        int itemPosition = parent.getChildAdapterPosition (view);
        // itemCount holds the index of the last item and assumes the RecyclerView has an adapter.
        // With 5 items the last index is 4, so only the view at adapter position 4 gets the
        // spacing and other views' offsets are left unchanged.
        int itemCount    = parent.getAdapter ().getItemCount () - 1;
        if (itemPosition == itemCount) {
            outRect.bottom = (int) context.getResources ().getDimension (R.dimen.iconSizeLarge);
        }
    }

    @Override
    public void onDrawOver (Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // the divider bounds are measured for each child, but nothing is drawn
        int right = parent.getWidth () - parent.getPaddingEnd ();
        // The loop stops before the last child, so the final row is never visited.
        for (int i = 0; i < parent.getChildCount () - 1; i++) {
            final View  child  = parent.getChildAt (i);
            int         top    = child.getBottom ();
            int         left   = parent.getPaddingStart ();
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams ();
            final int bottom = top + params.bottomMargin;
            divider.getIntrinsicHeight ();
        }
    }

}
