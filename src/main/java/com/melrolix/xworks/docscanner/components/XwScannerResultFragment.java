/*
 * Shows the captured pages in a swipeable pager, waits for the last page's processing, then
 * enables bottom-bar actions to add, edit, crop or delete pages. It also offers a toolbar save
 * that exports a PDF and a back path that can discard the document. Background jobs run on an
 * executor created in onResume and shut down in onPause, and report back through main-thread
 * callbacks. For each job, a separate thread waits on its Future only to print any exception.
 */
package com.melrolix.xworks.docscanner.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.components.enhance.XwScannerCropFragment;
import com.melrolix.xworks.docscanner.components.enhance.XwScannerEnhanceFragment;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static java.lang.Math.max;
import static java.lang.Math.min;

public final class XwScannerResultFragment extends XwBaseScannerFragment implements Toolbar.OnMenuItemClickListener {
	private static final String TAG = "XwScannerResultFragment";
	public static final String ARG_SNAPSHOT = XwScannerResultFragment.class.getSimpleName() + ".snapshot";
	// --
	private ExecutorService executorService;
	private Toolbar toolbar;
	private BottomNavigationView bottomToolbar;
	private ViewPager viewPager;
	private ProgressBar progressBar;
	private TextView progressLabel;
	/**
	 * Bitmap passed in through newInstance. The adapter shows it for pages whose transformed file
	 * does not exist yet.
	 */
	private Bitmap snapshot;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			snapshot = args.getParcelable(ARG_SNAPSHOT);
		}
	}

	/**
	 * Creates the fragment view hierarchy.
	 *
	 * @return the fragment view
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_result, container, false);
		viewPager = view.findViewById(R.id.view_pager);
		toolbar = view.findViewById(R.id.toolbar);
		bottomToolbar = view.findViewById(R.id.bottom_app_bar);
		progressBar = view.findViewById(R.id.progress_bar);
		progressLabel = view.findViewById(R.id.lbl_progress);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressWarnings({ "CodeBlock2Expr", "FieldCanBeLocal" })
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The enter transition is held until previewWillLoad, or the first page fragment, starts
		// it.
		postponeEnterTransition();

		final XwScannerResultFragmentAdapter adapter = new XwScannerResultFragmentAdapter(getChildFragmentManager(), snapshot, delegate);

		// Keeps two pages on each side of the current one alive, so neighbours are already laid
		// out when the transformer shifts them.
		viewPager.setOffscreenPageLimit(2);

		viewPager.setPageTransformer(false, (page, position) -> {
			// Position is -1 for the left neighbour, 0 for the current page and 1 for the right
			// neighbour. The right page is therefore shifted 80 px left and the left page 80 px
			// right, pulling both toward the centre.
			final float overPageMargin = -80;
			float rawTranslation = position * overPageMargin;
			int direction = ViewCompat.getLayoutDirection(viewPager);

			// Mirror the translation for right-to-left layouts
			if (direction == ViewCompat.LAYOUT_DIRECTION_RTL) {
				page.setTranslationX(-rawTranslation);
			} else {
				page.setTranslationX(rawTranslation);
			}
		});

		viewPager.setAdapter(adapter);

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_32dp);
		toolbar.setNavigationOnClickListener(v -> {
			onBackPressed();
		});

		toolbar.inflateMenu(R.menu.scan_result);
		toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh pool is created on every resume because onPause shuts the previous one down, and
		// a shut-down executor rejects new tasks.
		executorService = Executors.newFixedThreadPool(8);
		loadPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		executorService.shutdown();
	}

	@SuppressWarnings("SameParameterValue")
	public void showProgress(@Nullable String message) {
		progressBar.setVisibility(View.VISIBLE);
		progressLabel.setVisibility(View.VISIBLE);
		progressLabel.setText(message);
	}

	public void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
		progressLabel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs on the main thread once the last page's wait has returned. The bottom bar gets its
	 * listener only here, so its buttons do nothing until then. Each action works on the page
	 * shown when it is tapped.
	 */
	public void processingDidEnd() {
		hideProgress();

		bottomToolbar.setSelected(false);
		bottomToolbar.setOnNavigationItemSelectedListener(item -> {
			final int index = viewPager.getCurrentItem();
			bottomToolbar.setSelected(false);

			if (item.getItemId() == R.id.btn_add) {
				delegate.handleBackPress();
				return true;
			} else if (item.getItemId() == R.id.btn_edit) {
				// Edit and crop replace the whole container in the parent manager and go on the
				// back stack, so back returns here, and onResume then reloads the preview.
				// commitAllowingStateLoss lets the commit proceed even after state has been saved.
				FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.container,
					XwScannerEnhanceFragment.newInstance(index, delegate.parameters().getSensorOrientation()),
					XwScannerEnhanceFragment.class.getName()
				);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.commitAllowingStateLoss();
				return true;
			} else if (item.getItemId() == R.id.btn_crop) {
				FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.container, XwScannerCropFragment.newInstance(index, delegate.parameters().getSensorOrientation()), XwScannerCropFragment.class.getSimpleName());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.setReorderingAllowed(true);
				fragmentTransaction.commitAllowingStateLoss();
				return true;
			} else if (item.getItemId() == R.id.btn_delete) {
				// If the document is now empty, control goes back to the host. Otherwise the pager
				// refreshes and stays near the same place: deleting index 2 of 3 pages leaves 2
				// pages and selects min(2, 1) = 1.
				delegate.deletePageAtIndex(index);

				if (delegate.getPageCount() == 0) {
					delegate.handleBackPress();
					return true;
				} else {
					if (viewPager.getAdapter() != null) {
						viewPager.getAdapter().notifyDataSetChanged();
						viewPager.setCurrentItem(min(index, delegate.getPageCount() - 1));
					}
					return true;
				}
			}

			return false;
		});

		// Refreshes the pager and jumps to the newest page. With 4 pages it selects index 3; with
		// 0 pages, max(0, -1) keeps it at 0.
		if (viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();
			viewPager.setCurrentItem(max(0, delegate.getPageCount() - 1));
		}

		Log.d(TAG, "#displayPage()");
	}

	public void processingDidStart() {
		showProgress(context.getResources().getString(R.string.lblDocumentProcess));
	}

	@SuppressWarnings("SwitchIntDef")
	@Override
	public boolean onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Alert);
		builder.setTitle(R.string.actionCancelAlertTitle);
		builder.setMessage(R.string.actionCancelAlertMessage);
		builder.setPositiveButton(R.string.actionDiscard, (di, i) -> {
			discard();
		});
		builder.setNegativeButton(R.string.actionCancel, (di, i) -> {
		});
		builder.show();
		return false;
	}

	public static XwScannerResultFragment newInstance(@NonNull Bitmap snapshot) {
		XwScannerResultFragment fragment = new XwScannerResultFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_SNAPSHOT, snapshot);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Clears the document and deletes the cache directory on the executor, then calls
	 * handleBackPress on the main thread.
	 */
	private void discard() {
		Future future = executorService.submit(new XwScannerDiscardDocumentTask(new XwScannerDiscardDocumentTask.Delegate() {
			@Override
			public void cancelDidFinish() {
				getDelegate().handleBackPress();
			}

			@Override
			public void cancelDoWorkOnBackgroundThread() {
				getDelegate().clearDocument();
				getDelegate().parameters().getCacheDirectory().delete();
			}
		}));

		Runnable runnable = () -> {
			try {
				future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		new Thread(runnable).start();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.btn_save) {
			showProgress(context.getResources().getString(R.string.lblDocumentExport));
			export();
			return true;
		}
		return false;
	}

	public void export() {
		// exportDidFinish arrives on the main thread. It hides the progress shown by
		// onMenuItemClick and records the path in the shared parameters, where it is null if the
		// write failed. It then passes both values to the host.
		Future future = executorService.submit(new XwScannerExportDocumentTask(new XwScannerExportDocumentTask.Delegate() {
			@Override
			public void exportDidFinish(@Nullable String resultPath, @Nullable String message) {
				hideProgress();
				getDelegate().parameters().setResultFilePath(resultPath);
				getDelegate().onResult(resultPath, message);
			}

			@Override
			public XwDocumentPage getPageAtIndex(int index) {
				return getDelegate().pageAtIndex(index);
			}

			@Override
			public int getPageCount() {
				return getDelegate().getPageCount();
			}
		}, getDelegate().parameters()));

		Runnable runnable = () -> {
			try {
				future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * The background step blocks in the last page's waitUntilDone, so processingDidEnd runs only
	 * after that call returns. Starting the postponed transition here releases it even when no
	 * index-0 page fragment does.
	 */
	private void loadPreview() {
		Future future = executorService.submit(new XwScannerPreviewDocumentTask(new XwScannerPreviewDocumentTask.Delegate() {
			@Override
			public void previewDidLoad() {
				processingDidEnd();
			}

			@Override
			public void previewDoWorkOnBackgroundThread() {
				getDelegate().getLastPage().waitUntilDone();
			}

			@Override
			public void previewWillLoad() {
				startPostponedEnterTransition();
				processingDidStart();
			}
		}));

		Runnable runnable = () -> {
			try {
				future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		new Thread(runnable).start();
	}
}
