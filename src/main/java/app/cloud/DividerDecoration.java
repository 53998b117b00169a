/*
 * Draws horizontal dividers over a RecyclerView's visible rows, using the adapter's view types to
 * decide where they go. A divider goes above section rows (type 1) unless the section is the first
 * child, and below header rows (type 0). Each divider runs from the start padding to the width
 * minus the end padding, and section dividers are indented by the defaultBorder spacing.
 */
package app.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.view.XwGridLayoutManager;

public class DividerDecoration extends RecyclerView.ItemDecoration
{
	public DividerDecoration( Context context )
	{
		// The drawable may be null, and in that case onDrawOver draws nothing.
		this.divider = ResourcesCompat.getDrawable( context.getResources(), R.drawable.recycler_divider_vertical, context.getTheme() );
		this.context = context;
		// getDimension returns pixels as a float, and the cast truncates any fraction.
		this.spacing = (int) context.getResources().getDimension( R.dimen.defaultBorder );
	}


	@Override
	public void getItemOffsets( @NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state )
	{
		RecyclerView.Adapter adapter = parent.getAdapter();
		if( adapter == null ) return;

		if( parent.getLayoutManager() instanceof XwGridLayoutManager )
		{
			int columns = ( (XwGridLayoutManager) parent.getLayoutManager() ).getSpanCount();

			for( int offset = columns; offset > 0; --offset )
			{
				parent.getChildAdapterPosition( view );
				adapter.getItemCount();
			}
		}
		else
		{
			parent.getChildAdapterPosition( view );
			adapter.getItemCount();
		}
	}


	// draws a divider above sections (except the first row) and below headers
	@Override
	public void onDrawOver( @NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state )
	{
		RecyclerView.Adapter adapter = parent.getAdapter();
		if( this.divider == null || adapter == null ) return;

		int right = parent.getWidth() - parent.getPaddingEnd();

		// The loop stops one short of the child count, so the last visible child never gets a
		// divider.
		for( int i = 0; i < parent.getChildCount() - 1; ++i )
		{
			View child = parent.getChildAt( i );
			int adapterPosition = parent.getChildAdapterPosition( child );
			int itemType = adapter.getItemViewType( adapterPosition );
			if( itemType == 1 && i != 0 || itemType == 0 )
			{
				int top;
				int left;
				if( itemType == 1 )
				{
					top = child.getTop();
					// Example: a section with top 100 and bottom margin 4, and a divider of
					// intrinsic height 2, gets a divider drawn between 96 and 98.
					top -= ( (RecyclerView.LayoutParams) child.getLayoutParams() ).bottomMargin;
					left = parent.getPaddingStart() + this.spacing;
				}
				else
				{
					// Header dividers sit at the header's bottom edge, shifted up by its bottom
					// margin, and start at the padding with no indent.
					top = child.getBottom();
					top -= ( (RecyclerView.LayoutParams) child.getLayoutParams() ).bottomMargin;
					left = parent.getPaddingStart();
				}

				int bottom = top + this.divider.getIntrinsicHeight();
				this.divider.setBounds( left, top, right, bottom );
				this.divider.draw( canvas );
			}
		}

	}


	private final Drawable divider;
	private final int spacing;
	private final Context context;
}
