/*
 * Displays one document page in a zoomable PhotoView. Its index, optional snapshot, file paths and
 * sensor orientation come from the arguments bundle built by newInstance, so they are still there
 * when the state adapter recreates the fragment. The first page also starts the parent's postponed
 * enter transition.
 */
package com.melrolix.xworks.docscanner.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.melrolix.xworks.docscanner.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class XwScannerResultPageFragment extends Fragment implements Callback {
	public static final String TAG = "XwScannerResultPageFragment";
	public static final String ARG_INDEX = XwScannerResultPageFragment.class.getSimpleName() + ".index";
	public static final String ARG_SNAPSHOT = XwScannerResultPageFragment.class.getSimpleName() + ".snapshot";
	public static final String ARG_ORIGINAL_PATH = XwScannerResultPageFragment.class.getSimpleName() + ".original_path";
	public static final String ARG_TRANSFORMED_PATH = XwScannerResultPageFragment.class.getSimpleName() + ".transformed_path";
	public static final String ARG_SENSOR_ORIENTATION = XwScannerResultPageFragment.class.getSimpleName() + ".sensor_orientation";


	// --
	private PhotoView imageView;
	/**
	 * Defaults to -1 when the arguments carry no index, which keeps such a fragment off the
	 * index-0 transition path.
	 */
	private int index;
	private Bitmap snapshot;
	private String originalPath;
	private String transformedPath;
	private int sensorOrientation;


	public XwScannerResultPageFragment() {
	}


	public static XwScannerResultPageFragment newInstance(int index, @Nullable Bitmap snapshot, @Nullable String originalPath, @Nullable String transformedPath, int sensorOrientation) {
		XwScannerResultPageFragment fragment = new XwScannerResultPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		args.putParcelable(ARG_SNAPSHOT, snapshot);
		args.putString(ARG_ORIGINAL_PATH, originalPath);
		args.putString(ARG_TRANSFORMED_PATH, transformedPath);
		args.putInt(ARG_SENSOR_ORIENTATION, sensorOrientation);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Life-cycle
	 */

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			index = args.getInt(ARG_INDEX, -1);
			snapshot = args.getParcelable(ARG_SNAPSHOT);
			originalPath = args.getString(ARG_ORIGINAL_PATH);
			transformedPath = args.getString(ARG_TRANSFORMED_PATH);
			sensorOrientation = args.getInt(ARG_SENSOR_ORIENTATION, 90);
		}
	}

	/**
	 * Creates the fragment view hierarchy.
	 *
	 * @return the fragment view
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_result_page, container, false);
		imageView = view.findViewById(R.id.image_view);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only page 0 inside a parent fragment takes the transition name "snapshot-view" and
		// releases the parent's postponed transition. Other pages load without either.
		if (index == 0 && getParentFragment() != null) {
			imageView.setTransitionName("snapshot-view");
			getParentFragment().startPostponedEnterTransition();
		}

		// A null transformedPath means the transformed file did not exist when the adapter built
		// this page, so the in-memory snapshot is shown instead of a file.
		if (transformedPath == null) {
			imageView.setImageBitmap(snapshot);
		} else {
			File transformedFile = new File(transformedPath);
			// Picasso decodes off the main thread and scales the image to fit inside the view
			// bounds. NO_CACHE skips the memory-cache lookup, so the file is decoded afresh on
			// each load.
			Picasso.get()
					.load(transformedFile)
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.centerInside()
					.fit()
					.into(imageView, this);
		}
	}

	@Override
	public void onSuccess() {
		imageView.getDrawable();
	}


	@Override
	public void onError(Exception e) {
	}

}
