// Stand-in for ML Kit's com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult (the
// document scanner runs in Google Play services, which no registry serves here): reads the document
// that StandInScanActivity put into its result intent (the PDF as the intent's data URI).
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

public class GmsDocumentScanningResult {

    private final Pdf pdf;

    private GmsDocumentScanningResult(Pdf pdf) {
        this.pdf = pdf;
    }

    /** The scan in a scanner result intent, or null when the intent holds none. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null || !data.hasExtra(StandInScanActivity.EXTRA_PAGE_COUNT)) {
            return null;
        }
        Uri pdfUri = data.getData();
        int pageCount = data.getIntExtra(StandInScanActivity.EXTRA_PAGE_COUNT, 0);
        return new GmsDocumentScanningResult(pdfUri == null ? null : new Pdf(pdfUri, pageCount));
    }

    /** The scanned PDF, or null when PDF was not among the requested result formats. */
    public Pdf getPdf() {
        return pdf;
    }

    public static class Pdf {

        private final Uri uri;
        private final int pageCount;

        private Pdf(Uri uri, int pageCount) {
            this.uri = uri;
            this.pageCount = pageCount;
        }

        public Uri getUri() {
            return uri;
        }

        public int getPageCount() {
            return pageCount;
        }
    }
}
