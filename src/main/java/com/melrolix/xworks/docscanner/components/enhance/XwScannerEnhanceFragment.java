/*
 * Shows one document page, lets the user pick and tune an enhancement mode on live previews, then
 * applies the choice. Once the view exists, PreviewTask shows the transformed photo through
 * Picasso and builds the four mode thumbnails. Tapping a thumbnail or releasing the threshold
 * slider runs ApplyPreviewTask, which renders the chosen mode from a full-size source bitmap
 * decoded once and cached in the fragment. The apply menu item runs ApplyTask, which builds the
 * page's secondary bitmaps and then leaves the screen through onBackPressed. The three task types
 * are started only on AsyncTask.SERIAL_EXECUTOR, so they run one at a time in the order started,
 * and they share threshold and mode through delegate.parameters().
 */
package com.melrolix.xworks.docscanner.components.enhance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.components.XwBaseScannerFragment;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;
import com.melrolix.xworks.docscanner.view.XwRecyclerInterItemSpacing;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

public final class XwScannerEnhanceFragment extends XwBaseScannerFragment implements XwScannerEnhancePreviewAdapter.Delegate, Toolbar.OnMenuItemClickListener {

	public static final String TAG = "XwScannerEnhanceFragment";
	/**
	 * Argument keys are prefixed with the class's simple name, and onCreate reads them back.
	 */
	public static final String ARG_INDEX = XwScannerEnhanceFragment.class.getSimpleName() + ".index";
	public static final String ARG_SENSOR_ORIENTATION = XwScannerEnhanceFragment.class.getSimpleName() + ".sensor_orientation";

	private TextView progressLabel;
	private RecyclerView recyclerView;
	private Toolbar toolbar;
	private ProgressBar progressBar;
	private Slider slider;
	private ImageView imageView;

	/**
	 * Position of the page in the delegate's document, passed to pageAtIndex.
	 */
	private int index;
	private int sensorOrientation;
	/**
	 * One of the adapter's MODE_ constants, 0 to 3, which are also the thumbnail positions.
	 */
	private int enhancementMode;
	/**
	 * Full-size source for previews, decoded lazily by the first ApplyPreviewTask and reused by
	 * later ones. It is also shown when a preview task returns null.
	 */
	private Bitmap bitmap;
	private XwScannerEnhancePreviewAdapter recyclerAdapter;

	@NonNull
	public static XwScannerEnhanceFragment newInstance(final int index, final int sensorOrientation) {
		final XwScannerEnhanceFragment fragment = new XwScannerEnhanceFragment();
		final Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		args.putInt(ARG_SENSOR_ORIENTATION, sensorOrientation);
		fragment.setArguments(args);
		return fragment;
	}

	public void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
		progressLabel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns false after handing the back action to the delegate. ApplyTask also calls this when
	 * it finishes.
	 */
	@Override
	public boolean onBackPressed() {
		delegate.handleBackPress();
		return false;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			// If the bundle lacks a key, the defaults apply (index 0, orientation 90). If there is
			// no bundle at all, both fields keep Java's default of 0.
			index = args.getInt(ARG_INDEX, 0);
			sensorOrientation = args.getInt(ARG_SENSOR_ORIENTATION, 90);
		}
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		final View r = inflater.inflate(R.layout.fragment_enhance, container, false);
		toolbar = r.findViewById(R.id.toolbar);
		imageView = r.findViewById(R.id.image_view);
		recyclerView = r.findViewById(R.id.recycler_view);
		slider = r.findViewById(R.id.slider);
		progressBar = r.findViewById(R.id.progress_bar);
		progressLabel = r.findViewById(R.id.lbl_progress);
		return r;
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// Shows progress before starting ApplyTask, and returns true to consume the click.
		if (item.getItemId() == R.id.btn_apply) {
			showProgress(context.getResources().getString(R.string.lblDocumentProcess));
			new ApplyTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, delegate.pageAtIndex(index));
			return true;
		}
		return false;
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The touch listener is added each time the view is created, including on a restore.
		slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
			@Override
			public void onStartTrackingTouch(@NonNull final Slider slider) {
				// Nothing is stored when a drag starts. The threshold is read at release.
			}

			@Override
			public void onStopTrackingTouch(@NonNull final Slider slider) {
				// The threshold is stored only on release. The float value is cast to int, which
				// loses nothing because selectMode sets a step size of 1.
				delegate.parameters().setThreshold((int)slider.getValue());
				// Re-renders the current mode so the main image reflects the new threshold.
				new ApplyPreviewTask(XwScannerEnhanceFragment.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, enhancementMode);
			}
		});

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_32dp);
		toolbar.setNavigationOnClickListener(v -> onBackPressed());
		toolbar.inflateMenu(R.menu.scan_enhance);
		toolbar.setOnMenuItemClickListener(this);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
		// Progress starts hidden and is shown again just below while the thumbnails load.
		hideProgress();
		// Restores the mode that ApplyPreviewTask last saved to the shared parameters.
		enhancementMode = delegate.parameters().getSelectedEnhancementMode();
		// The adapter must exist before selectMode runs, because selectMode calls setSelection on
		// it. It starts empty and is filled by PreviewTask.
		recyclerAdapter = new XwScannerEnhancePreviewAdapter(new Bitmap[]{}, this);
		selectMode(enhancementMode);
		final XwRecyclerInterItemSpacing spacing = new XwRecyclerInterItemSpacing((int)context.getResources().getDimension(R.dimen.smallMargin), 4);
		recyclerView.addItemDecoration(spacing);
		recyclerView.setAdapter(recyclerAdapter);

		showProgress(context.getResources().getString(R.string.lblDocumentLoad));
		// The task hides the progress and reloads the adapter when it finishes.
		new PreviewTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, delegate.pageAtIndex(index));
	}

	/**
	 * Position equals the mode, because PreviewTask stores each thumbnail at its MODE_ index.
	 * selectMode updates the UI at once, and the task saves the mode when it finishes.
	 */
	@Override
	public void recyclerDidSelect(@NonNull View view, int position) {
		showProgress(context.getResources().getString(R.string.lblDocumentLoad));
		selectMode(position);
		new ApplyPreviewTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, position);
	}

	/**
	 * The slider is shown only for magic colors and binary, with a range of 0 to getMaxThreshold
	 * in steps of 1. The bounds are set before setValue so the stored threshold is placed within
	 * the current range. INVISIBLE keeps the slider's layout space, so the screen does not shift
	 * between modes.
	 */
	public void selectMode(final int position) {
		recyclerAdapter.setSelection(position);
		enhancementMode = position;
		if (position == XwScannerEnhancePreviewAdapter.MODE_MAGIC_COLORS || position == XwScannerEnhancePreviewAdapter.MODE_BINARY) {
			slider.setVisibility(View.VISIBLE);
			slider.setValueFrom(0.0f);
			slider.setValueTo(delegate.parameters().getMaxThreshold());
			slider.setStepSize(1.0f);
			slider.setValue(delegate.parameters().getThreshold());
		}
		else {
			slider.setVisibility(View.INVISIBLE);
		}
	}

	public void showProgress(@Nullable final String text) {
		progressBar.setVisibility(View.VISIBLE);
		progressLabel.setVisibility(View.VISIBLE);
		progressLabel.setText(text);
	}

	/**
	 * Holds the fragment through a WeakReference so the running task does not keep it alive. If
	 * the fragment is collected, the work and the finish step are skipped.
	 */
	public static final class ApplyTask extends AsyncTask<XwDocumentPage, Void, Void> {

		private final WeakReference<XwScannerEnhanceFragment> fragmentRef;

		public ApplyTask(@NonNull final XwScannerEnhanceFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		/**
		 * Runs both on completion and on cancellation, so progress is hidden and the screen is
		 * left either way.
		 */
		private void onFinished() {
			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.hideProgress();
				fragment.onBackPressed();
			}
		}

		@Override
		public Void doInBackground(final XwDocumentPage... params) {
			XwDocumentPage page = null;
			if (params != null && params.length != 0) {
				page = params[0];
			}
			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			if (page != null && fragment != null) {
				// Uses the current shared parameters, including the threshold and the mode that
				// the previews last saved.
				page.createSecondaryBitmaps(fragment.delegate.parameters());
			}
			return null;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			onFinished();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCancelled(final Void aVoid) {
			super.onCancelled(aVoid);
			onFinished();
		}

		@Override
		public void onPostExecute(final Void aVoid) {
			super.onPostExecute(aVoid);
			onFinished();
		}
	}

	/**
	 * Renders one mode at full size for the main image. The mode field is written in
	 * doInBackground and read in onFinished on the main thread.
	 */
	public static final class ApplyPreviewTask extends AsyncTask<Integer, Void, Bitmap> {

		private final WeakReference<XwScannerEnhanceFragment> fragmentRef;
		private int mode;

		public ApplyPreviewTask(@NonNull final XwScannerEnhanceFragment fragment) {
			super();
			this.fragmentRef = new WeakReference<>(fragment);
		}

		private void onFinished(@Nullable final Bitmap bitmap) {
			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.hideProgress();
				fragment.recyclerAdapter.setSelection(mode);
				fragment.recyclerAdapter.notifyDataSetChanged();
				// A null result falls back to the cached source bitmap. That bitmap is itself null
				// if decoding failed.
				fragment.imageView.setImageBitmap((bitmap == null) ? fragment.bitmap : bitmap);
				fragment.enhancementMode = mode;
				// Saving the mode lets onViewCreated restore it the next time the screen opens.
				fragment.delegate.parameters().setSelectedEnhancementMode(mode);
			}
		}

		@Override
		public Bitmap doInBackground(final Integer... params) {
			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			mode = (params == null || params.length == 0) ? null : params[0];
			if (fragment != null) {
				final XwDocumentPage page = fragment.delegate.pageAtIndex(fragment.index);
				// Decodes only on the first run; later runs reuse the cached bitmap.
				if (fragment.bitmap == null) {
					fragment.bitmap = BitmapFactory.decodeFile(page.getPhotoFileTransformedOriginal().getAbsolutePath());
				}
				if (fragment.bitmap == null) {
					return null;
				}
				else if (mode == XwScannerEnhancePreviewAdapter.MODE_ORIGINAL) {
					// The original mode returns the cached bitmap itself.
					return fragment.bitmap;
				}
				else if (mode == XwScannerEnhancePreviewAdapter.MODE_MAGIC_COLORS) {
					// Each filter gets its own copy, never fragment.bitmap, so the cached source
					// stays as it was for the next mode.
					final Bitmap bmp = fragment.bitmap.copy(fragment.bitmap.getConfig(), fragment.bitmap.isMutable());
					page.applyMagicColors(bmp.getWidth(), bmp.getHeight(), fragment.delegate.parameters().getExportColorCount(), fragment.delegate.parameters().getThreshold(), fragment.delegate.parameters().getMaxThreshold(), bmp);
					return bmp;
				}
				else if (mode == XwScannerEnhancePreviewAdapter.MODE_BINARY) {
					final Bitmap bmp = fragment.bitmap.copy(fragment.bitmap.getConfig(), fragment.bitmap.isMutable());
					page.applyBlackWhite(bmp.getWidth(), bmp.getHeight(), fragment.delegate.parameters().getExportColorCount(), fragment.delegate.parameters().getThreshold(), fragment.delegate.parameters().getMaxThreshold(), bmp);
					return bmp;
				}
				else if (mode == XwScannerEnhancePreviewAdapter.MODE_GRAY_SCALE) {
					final Bitmap bmp = fragment.bitmap.copy(fragment.bitmap.getConfig(), fragment.bitmap.isMutable());
					page.applyGrey(bmp.getWidth(), bmp.getHeight(), fragment.delegate.parameters().getExportColorCount(), fragment.delegate.parameters().getThreshold(), fragment.delegate.parameters().getMaxThreshold(), bmp);
					return bmp;
				}
			}
			// Reached when the fragment is gone or the mode matches no constant; onFinished then
			// falls back to the cached bitmap.
			return null;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			onFinished(null);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCancelled(final Bitmap bitmap) {
			super.onCancelled(bitmap);
			onFinished(bitmap);
		}

		@Override
		public void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);
			onFinished(bitmap);
		}
	}

	/**
	 * Builds the four thumbnails in the background. Before that, it posts the transformed photo
	 * file so the main image appears early.
	 */
	public static final class PreviewTask extends AsyncTask<XwDocumentPage, File, Bitmap[]> implements Callback {

		private final WeakReference<XwScannerEnhanceFragment> fragmentRef;

		public PreviewTask(@NonNull final XwScannerEnhanceFragment fragment) {
			super();
			this.fragmentRef = new WeakReference<>(fragment);
		}

		private void onFinished(@Nullable final Bitmap[] bitmaps) {
			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.hideProgress();
				// A null result becomes an empty array, so the adapter's item count drops to 0
				// instead of failing.
				fragment.recyclerAdapter.reload((bitmaps == null) ? new Bitmap[]{} : bitmaps);
			}
		}

		@Override
		public Bitmap[] doInBackground(final XwDocumentPage... params) {
			XwDocumentPage page = null;
			if (params != null && params.length != 0) {
				page = params[0];
			}
			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			if (page != null && fragment != null) {
				// Delivered to onProgressUpdate on the main thread, where Picasso loads the file
				// into the main image.
				publishProgress(page.getPhotoFileTransformed());
				final Bitmap bmp = page.getPhotoTransformedOriginal(4);
				// Indexed by the MODE_ constants 0 to 3, so the adapter position of each thumbnail
				// equals its mode.
				final Bitmap[] bmps = new Bitmap[4];
				// The original thumbnail is also a copy, so none of the four entries shares memory
				// with bmp.
				bmps[XwScannerEnhancePreviewAdapter.MODE_ORIGINAL] = bmp.copy(bmp.getConfig(), bmp.isMutable());
				bmps[XwScannerEnhancePreviewAdapter.MODE_MAGIC_COLORS] = bmp.copy(bmp.getConfig(), bmp.isMutable());
				page.applyMagicColors(bmps[XwScannerEnhancePreviewAdapter.MODE_MAGIC_COLORS].getWidth(), bmps[XwScannerEnhancePreviewAdapter.MODE_MAGIC_COLORS].getHeight(), fragment.delegate.parameters().getExportColorCount(), fragment.delegate.parameters().getThreshold(), fragment.delegate.parameters().getMaxThreshold(), bmps[XwScannerEnhancePreviewAdapter.MODE_MAGIC_COLORS]);
				bmps[XwScannerEnhancePreviewAdapter.MODE_BINARY] = bmp.copy(bmp.getConfig(), bmp.isMutable());
				page.applyBlackWhite(bmps[XwScannerEnhancePreviewAdapter.MODE_BINARY].getWidth(), bmps[XwScannerEnhancePreviewAdapter.MODE_BINARY].getHeight(), fragment.delegate.parameters().getExportColorCount(), fragment.delegate.parameters().getThreshold(), fragment.delegate.parameters().getMaxThreshold(), bmps[XwScannerEnhancePreviewAdapter.MODE_BINARY]);
				bmps[XwScannerEnhancePreviewAdapter.MODE_GRAY_SCALE] = bmp.copy(bmp.getConfig(), bmp.isMutable());
				page.applyGrey(bmps[XwScannerEnhancePreviewAdapter.MODE_GRAY_SCALE].getWidth(), bmps[XwScannerEnhancePreviewAdapter.MODE_GRAY_SCALE].getHeight(), fragment.delegate.parameters().getExportColorCount(), fragment.delegate.parameters().getThreshold(), fragment.delegate.parameters().getMaxThreshold(), bmps[XwScannerEnhancePreviewAdapter.MODE_GRAY_SCALE]);
				return bmps;
			}
			return null;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			onFinished(null);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCancelled(final Bitmap[] bitmaps) {
			super.onCancelled(bitmaps);
			onFinished(bitmaps);
		}

		/**
		 * Picasso reports load failures here, and nothing is done with them.
		 */
		@Override
		public void onError(final Exception e) { }

		@Override
		public void onPostExecute(final Bitmap[] bitmaps) {
			super.onPostExecute(bitmaps);
			onFinished(bitmaps);
		}

		@Override
		public void onProgressUpdate(final File... values) {
			super.onProgressUpdate(values);

			final XwScannerEnhanceFragment fragment = fragmentRef.get();
			if (fragment != null) {
				if (values != null && values.length > 0) {
					// NO_CACHE skips the memory-cache lookup, so the file is read again rather
					// than served as an older decoded image. fit with centerInside scales it to
					// the view's bounds.
					Picasso.get().load(values[0]).memoryPolicy(MemoryPolicy.NO_CACHE).centerInside().fit().into(fragment.imageView, this);
				}
			}
		}

		/**
		 * Nothing extra is needed once Picasso has set the image.
		 */
		@Override
		public void onSuccess() { }
	}
}
