/*
 * Draws a horizontal divider below each visible row of a RecyclerView except the last, on top of
 * the drawn rows. The SpacingProvider decides, per adapter position, how far the divider is inset
 * from the start padding. A negative value leaves that row without a divider.
 */
package app.calendar.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

public class DividerDecoration extends RecyclerView.ItemDecoration
{
	public interface SpacingProvider
	{
		int getSpacing(int index);
	}

	public final Context context;
	public final Drawable divider;

	private final SpacingProvider listener;

	public DividerDecoration(Context c, SpacingProvider listener)
	{
		this.context = c;
		// Loaded once with the context's theme; onDrawOver draws nothing if it is null.
		this.divider = context.getResources().getDrawable(R.drawable.recycler_divider_vertical,
				c.getTheme());

		this.listener = listener;
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		if (divider == null)
		{
			return;
		}

		// Every divider ends at the end padding; only its start moves.
		final int right = parent.getWidth() - parent.getPaddingEnd();

		// Stops one short of the child count, so the last visible row gets no divider.
		for (int i = 0; i < parent.getChildCount() - 1; i++)
		{
			final View child = parent.getChildAt(i);

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();

			// The divider sits just below the row's bottom margin and is as tall as the drawable's
			// intrinsic height.
			final int top = child.getBottom() + params.bottomMargin;

			final int bottom = top + divider.getIntrinsicHeight();

			// The spacing is looked up by the child's adapter position, so it follows the row after
			// scrolling.
			int startPadding = listener != null
					? listener.getSpacing(parent.getChildAdapterPosition(child)) : 0;

			// For a negative spacing the bounds are updated but draw is not called, so nothing
			// appears.
			if (startPadding < 0)
			{
				final int left = parent.getPaddingStart();

				divider.setBounds(left, top, right, bottom);
			}

			else
			{
				// For example, a start padding of 8 and a spacing of 16 put the divider's left
				// edge at 24.
				final int left = parent.getPaddingStart() + startPadding;

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}
