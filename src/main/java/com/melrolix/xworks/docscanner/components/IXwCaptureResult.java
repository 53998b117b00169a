/*
 * Contract the host activity fulfils for the scanner fragments: it owns the page list, the capture
 * parameters and the final outcome. Fragments cast their context to it on attach. Through it they
 * read, add and delete pages, clear everything, and report either the exported file path or an
 * error message.
 */
package com.melrolix.xworks.docscanner.components;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.vision.barcode.Barcode;
import com.melrolix.xworks.docscanner.model.XwCaptureParameters;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

public interface IXwCaptureResult {
	// ------------------------------------------------------------------------
	// ## ResultDelegate
	// ------------------------------------------------------------------------
	void clearDocument();

	void deletePageAtIndex(int pageIndex);

	XwCaptureParameters parameters();

	// ------------------------------------------------------------------------
	// ## DocumentDelegate
	// ------------------------------------------------------------------------
	int addPage(@NonNull XwDocumentPage page);

	XwDocumentPage pageAtIndex(int pageIndex);

	void setBarcode(@NonNull Barcode barcodeResult);

	XwDocumentPage getLastPage();

	int getPageCount();

	void onResult(@Nullable String resultPath,@Nullable String message);

	void handleBackPress();

}
