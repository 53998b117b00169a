/*
 * Discards a document in two phases. The background work runs on the executor thread, then the
 * finish callback is posted to the main looper so UI changes happen there. If the background work
 * throws, no finish is posted.
 */
package com.melrolix.xworks.docscanner.components;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

public class XwScannerDiscardDocumentTask implements Callable<Void> {
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Delegate delegate;

	public XwScannerDiscardDocumentTask(@NonNull Delegate delegate) {
		this.delegate = delegate;
	}

	@Override public Void call() throws Exception {
		delegate.cancelDoWorkOnBackgroundThread();
		uiHandler.post(delegate::cancelDidFinish);
		return null;
	}

	public interface Delegate {
		void cancelDoWorkOnBackgroundThread();
		void cancelDidFinish();
	}
}
