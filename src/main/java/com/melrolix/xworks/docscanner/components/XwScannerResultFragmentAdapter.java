/*
 * Feeds the result pager one page fragment per document page, reading the count and each page live
 * from the delegate. Returning POSITION_NONE makes the pager rebuild every page fragment on each
 * notifyDataSetChanged, so deletions show up immediately.
 */
package com.melrolix.xworks.docscanner.components;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melrolix.xworks.docscanner.model.XwDocumentPage;

public final class XwScannerResultFragmentAdapter extends FragmentStatePagerAdapter {
	private final Bitmap snapshot;
	private final IXwCaptureResult delegate;

	public XwScannerResultFragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Bitmap snapshot, @NonNull IXwCaptureResult delegate) {
		super(fragmentManager);
		this.snapshot = snapshot;
		this.delegate = delegate;
	}

	@Override public int getCount() {
		return delegate.getPageCount();
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// POSITION_NONE means something like: The Fragment at position X
		// should be re-created
		return POSITION_NONE;
	}


	@Override public @NonNull Fragment getItem(int position) {
		XwDocumentPage page = delegate.pageAtIndex(position);
		// A page whose transformed file exists is loaded from that file. Otherwise the fragment
		// gets the capture snapshot and the original path, with a null transformed path, which
		// makes it display the snapshot.
		if (page.getPhotoFileTransformed().exists()) {
			return XwScannerResultPageFragment.newInstance(position, null, null, page.getPhotoFileTransformed().getAbsolutePath(), delegate.parameters().getSensorOrientation());
		} else {
			return XwScannerResultPageFragment.newInstance(position, snapshot, page.getPhotoFileOriginal().getAbsolutePath(), null, delegate.parameters().getSensorOrientation());
		}
	}
}
