/*
 * Shows one thumbnail per enhancement mode in a horizontal list, where each item's adapter
 * position is its mode constant. The fragment fills the list with reload, marks the chosen item
 * with setSelection, and receives taps through Delegate. Each bound item gets a title picked by
 * its position and a highlight background if it is the selected one.
 */
package com.melrolix.xworks.docscanner.components.enhance;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.xworks.docscanner.R;

public final class XwScannerEnhancePreviewAdapter extends RecyclerView.Adapter<XwScannerEnhancePreviewAdapter.PreviewHolder> {

	/**
	 * These constants serve as bitmap array indices, adapter positions, and the mode values kept
	 * in the shared parameters.
	 */
	public static final int MODE_ORIGINAL = 0;
	public static final int MODE_MAGIC_COLORS = 1;
	public static final int MODE_BINARY = 2;
	public static final int MODE_GRAY_SCALE = 3;

	private final Delegate delegate;
	private Bitmap[] bitmaps;
	/**
	 * Defaults to 0 (original). setSelection does not redraw, so callers notify afterwards, as
	 * ApplyPreviewTask does.
	 */
	private int selection;

	public XwScannerEnhancePreviewAdapter(@NonNull final Bitmap[] bitmaps, final Delegate delegate) {
		super();
		this.bitmaps = bitmaps;
		this.delegate = delegate;
	}

	@Override
	public int getItemCount() {
		return bitmaps.length;
	}

	/**
	 * Replaces the whole array and redraws every item.
	 */
	public void reload(@NonNull final Bitmap[] bitmaps) {
		this.bitmaps = bitmaps;
		notifyDataSetChanged();
	}

	public void setSelection(final int selection) {
		this.selection = selection;
	}

	@Override
	public void onBindViewHolder(final PreviewHolder holder, final int position) {
		holder.bind(bitmaps[position], selection);
	}

	@Override
	public PreviewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View r = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_enhance_preview, parent, false);
		// Item height is the list height minus a margin at the top and bottom, and the width is
		// two thirds of that. For example, a 300 px list with an 8 px margin gives 284 high and
		// 284 / 3 * 2 = 188 wide, because the division truncates before the multiply.
		final int height = parent.getHeight() - (int) parent.getContext().getResources().getDimension(R.dimen.smallMargin) * 2;
		ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) r.getLayoutParams();
		params.height = height;
		params.width = height / 3 * 2;
		r.setLayoutParams(params);
		return new PreviewHolder(r, delegate);
	}

	public static class PreviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final Delegate delegate;
		public final ImageView imageView;
		public final TextView lblTitle;

		public PreviewHolder(final View view, final Delegate delegate) {
			super(view);
			this.delegate = delegate;
			this.imageView = view.findViewById(R.id.image_view);
			this.lblTitle = view.findViewById(R.id.lbl_title);
			view.setOnClickListener(this);
		}

		public void bind(@NonNull final Bitmap bitmap, final int selection) {
			imageView.setImageBitmap(bitmap);
			// The title is chosen by position, and any position past 3 falls back to the original
			// label.
			final int position = getAdapterPosition();
			switch (position) {
				case MODE_ORIGINAL: lblTitle.setText(imageView.getContext().getResources().getString(R.string.lblEnhancementModeOriginal)); break;
				case MODE_MAGIC_COLORS: lblTitle.setText(imageView.getContext().getResources().getString(R.string.lblEnhancementModeMagicColors)); break;
				case MODE_BINARY: lblTitle.setText(imageView.getContext().getResources().getString(R.string.lblEnhancementModeBinary)); break;
				case MODE_GRAY_SCALE: lblTitle.setText(imageView.getContext().getResources().getString(R.string.lblEnhancementModeGreyScale)); break;
				default: lblTitle.setText(imageView.getContext().getResources().getString(R.string.lblEnhancementModeOriginal)); break;
			}
			// The background is cleared on unselected items so a recycled view does not keep an
			// old highlight.
			itemView.setBackground((selection == position) ? imageView.getContext().getResources().getDrawable(R.drawable.background_selected, imageView.getContext().getTheme()) : null);
		}

		@Override
		public void onClick(final View v) {
			// Passes the adapter position, which matches the mode constant, to the delegate.
			delegate.recyclerDidSelect(v, getAdapterPosition());
		}
	}

	/**
	 * Implemented by XwScannerEnhanceFragment, which re-renders the main image for the tapped
	 * mode.
	 */
	public interface Delegate {
		void recyclerDidSelect(@NonNull final View view, final int position);
	}
}
