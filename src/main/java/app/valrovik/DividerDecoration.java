/*
 * Draws a divider below every visible row except the last one, on top of the list's contents,
 * running from the start padding plus a per-row inset to the end padding. The inset comes from an
 * optional provider that is asked by layout position; without a provider every divider starts at
 * the start padding.
 */
package app.valrovik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Returns the start inset in pixels for the divider under the row at a layout position; a
     * negative value suppresses that row's divider.
     */
    public interface SpacingProvider {
        int getSpacing(int position);
    }

    private final Context context;
    private final Drawable divider;
    private final SpacingProvider spacing;

    public DividerDecoration(Context context, @Nullable SpacingProvider spacing) {
        this.context = context;
        this.divider = context.getResources().getDrawable(R.drawable.recycler_divider_vertical, context.getTheme());
        this.spacing = spacing;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The drawable is loaded once in the constructor; if it resolved to null, nothing is drawn
        // at all.
        if (divider == null) {
            return;
        }
        final int right = parent.getWidth() - parent.getPaddingEnd();
        final int childCount = parent.getChildCount();

        // Stopping at childCount-1 leaves the last visible row without a divider; with zero or one
        // child the loop never runs.
        for (int i = 0; i < childCount-1; i++) {
            final View child = parent.getChildAt(i);
            // The divider sits below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            final int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            // The provider is asked about the child's position in the list as laid out, so the
            // spacing follows the row and not its place on the screen.
            final int leftSpacing = spacing != null ? spacing.getSpacing(parent.getChildLayoutPosition(child)) : 0;
            if (leftSpacing < 0) {
                final int left = parent.getPaddingStart();
                divider.setBounds(left, top, right, bottom);
            } else {
                final int left = parent.getPaddingStart() + leftSpacing;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

        }
    }
}
