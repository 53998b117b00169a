/*
 * Draws a horizontal divider over the list just above each visible child whose adapter view type
 * is 3. The drawable and a start inset are loaded once in the constructor. On each frame,
 * onDrawOver stretches the drawable from the padded start plus the inset to the padded end, placed
 * at the child's top less its bottom margin.
 */
package app.pritara.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int dividerInset;

    public DividerItemDecoration2(Context context) {
        divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.recycler_divider_vertical, context.getTheme());
        // getDimension returns pixels as a float, and the cast truncates it, so 16.8 becomes 16.
        dividerInset = (int) (context.getResources().getDimension(R.dimen.defaultBorder));

    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (divider == null || adapter == null) {
            return;
        }

        final int right = parent.getWidth() - parent.getPaddingEnd();
        final int childCount = parent.getChildCount();

        View child;
        int top;
        int adapterPosition, viewType;
        int left;
        int bottom;
        // The loop stops one child short, so the last visible child is never checked and never
        // gets a divider.
        for (int i = 0; i < childCount - 1; i++) {
            child = parent.getChildAt(i);
            adapterPosition = parent.getChildAdapterPosition(child);
            viewType = adapter.getItemViewType(adapterPosition);
            if(viewType != 3) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            top = child.getTop() - params.bottomMargin;
            left = parent.getPaddingStart() + dividerInset;
            // The divider's height is the drawable's intrinsic height, so a drawable of 1 px with
            // top 200 gives bottom 201.
            bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
