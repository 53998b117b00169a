/*
 * Draws a horizontal divider drawable over the list, just below each visible row whose view type
 * is 20 or 21, after RecyclerView has drawn its children. The drawable and the left inset are
 * loaded once in the constructor, and onDrawOver works out the bounds again for each row on every
 * frame.
 */
package app.folders2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

/**
 * Zeichnet einen Teiler unter Header- und Bereich-Einträgen.
 */
public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {
	public final Drawable	divider;
	public final Context   context;
	public final int		borderSize;

	public DividerItemDecoration2(Context context) {
		this.context  = context;
		this.divider  = context.getResources().getDrawable(R.drawable.recycler_divider_vertical, context.getTheme());
		// Left inset added to the start padding. The dimension is truncated to whole pixels.
		this.borderSize = (int) context.getResources().getDimension(R.dimen.defaultBorder);
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) return;

		int dividerLeft	= 0;
		int dividerRight = 0;
		int top			 = 0;
		int bottom		 = 0;

		// Loop über alle sichtbaren Child-Views
		dividerRight  = parent.getWidth() - parent.getPaddingEnd();
		// The loop stops one short of the child count, so the last visible row never gets a
		// divider, even when it is a header or section row.
		for (int i = 0; i < parent.getChildCount() - 1; i++) {
			View child		  = parent.getChildAt(i);
			int childPosition = parent.getChildAdapterPosition(child);
			int childType     = parent.getAdapter().getItemViewType(childPosition);

			// Nur unter Header- (21) und Bereich-Einträgen (20)
			if (childType != 21 && childType != 20) {
				continue;
			}

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The divider begins just below the row's bottom margin and is as tall as the
			// drawable's intrinsic height.
			top      = child.getBottom() + params.bottomMargin;
			bottom   = top + divider.getIntrinsicHeight();

			dividerLeft = parent.getPaddingStart() + borderSize;

			// Mal den Teiler unter dem aktuellen Child
			divider.setBounds(dividerLeft, top, dividerRight, bottom);
			divider.draw(c);
		}
	}
}
