/*
 * Wraps a blocking background wait between two main-thread callbacks. previewWillLoad is posted
 * before the work and previewDidLoad after it, so on the main looper they run in that order, even
 * though the first may overlap the work.
 */
package com.melrolix.xworks.docscanner.components;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

public class XwScannerPreviewDocumentTask implements Callable<Void> {
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Delegate delegate;

	public XwScannerPreviewDocumentTask(@NonNull Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public Void call() throws Exception {
		uiHandler.post(delegate::previewWillLoad);
		delegate.previewDoWorkOnBackgroundThread();
		uiHandler.post(delegate::previewDidLoad);
		return null;
	}

	public interface Delegate {
		void previewDoWorkOnBackgroundThread();

		void previewDidLoad();

		void previewWillLoad();
	}
}
