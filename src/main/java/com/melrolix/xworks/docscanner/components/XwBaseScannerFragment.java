/*
 * Base class for scanner fragments. During attach it binds the host activity as their
 * IXwCaptureResult delegate, and it offers a back-press hook that subclasses override.
 */
package com.melrolix.xworks.docscanner.components;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public abstract class XwBaseScannerFragment extends Fragment {
	protected Context context;
	protected IXwCaptureResult delegate;

	public final IXwCaptureResult getDelegate() {
		return delegate;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement IXwCaptureResult fails here at once with an
			// IllegalStateException, not later with a null delegate.
			delegate = (IXwCaptureResult) context;
			this.context = context;
		} catch (ClassCastException e) {
			throw new IllegalStateException(context.getClass().getName() + " must implement ResultInterface");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(@NonNull Activity context) {
		super.onAttach(context);
		try {
			delegate = (IXwCaptureResult) context;
			this.context = context;
		} catch (ClassCastException e) {
			throw new IllegalStateException(context.getClass().getName() + " must implement ResultInterface");
		}
	}

	/**
	 * Returns true by default. XwScannerResultFragment overrides it to show a discard dialog and
	 * return false.
	 */
	public boolean onBackPressed() {
		return true;
	}



}
