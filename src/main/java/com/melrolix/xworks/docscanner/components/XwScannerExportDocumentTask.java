/*
 * Renders the delegate's pages into one PDF on a worker thread and reports the output path back on
 * the main thread. Each page's transformed photo is decoded with the configured sampling and drawn
 * at full bitmap size onto its own PDF page. The document is written to the caller's result path
 * or, if none was set, to scan.pdf in the cache directory.
 */
package com.melrolix.xworks.docscanner.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolix.xworks.docscanner.model.XwCaptureParameters;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class XwScannerExportDocumentTask implements Callable<File> {
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final File cacheDirectory;
	private final Delegate delegate;
	private String resultFilePath;
	private final int exportDensity;
	private final int exportSampling;
	public XwScannerExportDocumentTask(@NonNull Delegate delegate, @NonNull XwCaptureParameters parameters) {
		this.delegate = delegate;
		this.resultFilePath = parameters.getResultFilePath();
		this.cacheDirectory = parameters.getCacheDirectory();
		this.exportDensity = parameters.getExportDensity();
		this.exportSampling = parameters.getExportSampling();
	}


	@Override public File call() throws Exception {
		PdfDocument document = new PdfDocument();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize shrinks each side by this factor. With 2, a 4000x3000 photo decodes to
		// 2000x1500, and the PDF page is then 2000x1500 points.
		options.inSampleSize = exportSampling;

		for (int i = 0; i < delegate.getPageCount(); ++i) {
			Bitmap bitmap = BitmapFactory.decodeFile(delegate.getPageAtIndex(i).getPhotoFileTransformed().getAbsolutePath(), options);
			// A page whose file cannot be decoded is skipped, but the page number passed to
			// PageInfo is still i + 1, so later pages keep their position numbers.
			if (bitmap != null) {
				bitmap.setDensity(exportDensity);

				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i + 1).create();
				PdfDocument.Page page = document.startPage(pageInfo);

				Canvas canvas = page.getCanvas();
				canvas.setDensity(exportDensity);
				canvas.drawBitmap(bitmap, 0, 0, null);
				document.finishPage(page);
			}
		}


		FileOutputStream fos = null;
		File pdfFile = new File(cacheDirectory, "scan.pdf");
		try {
			// The fallback path is stored back into the field, so the success callback reports
			// where the PDF was actually written.
			if (this.resultFilePath == null) {
				Log.d(getClass().getSimpleName(), "export(): resultFilePath is null, set=" + pdfFile.getAbsolutePath());
				this.resultFilePath = pdfFile.getAbsolutePath();

			}
			fos = new FileOutputStream(this.resultFilePath);
			document.writeTo(fos);
			document.close();
			fos.flush();

			uiHandler.post(() -> delegate.exportDidFinish(this.resultFilePath, null));
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure the caller receives a null path and the message "error", and
			// call() returns null.
			uiHandler.post(() -> delegate.exportDidFinish(null, "error"));
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The returned File is always cacheDirectory/scan.pdf. The written path reaches the caller
		// through exportDidFinish.
		return pdfFile;
	}

	public interface Delegate {

		void exportDidFinish(@Nullable String resultPath, @Nullable String message);

		XwDocumentPage getPageAtIndex(int pageIndex);

		int getPageCount();
	}
}
