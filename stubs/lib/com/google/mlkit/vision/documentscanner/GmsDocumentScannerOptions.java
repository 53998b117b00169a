// Stand-in for ML Kit's com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions (the
// document scanner runs in Google Play services, which no registry serves here): the options the
// stand-in scanner reads. Its scan has one page and no gallery or UI modes, so the page limit, gallery
// import and scanner mode are accepted and not used.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {

    public static final int RESULT_FORMAT_PDF = 102;
    public static final int SCANNER_MODE_FULL = 1;

    private final int[] resultFormats;

    private GmsDocumentScannerOptions(int[] resultFormats) {
        this.resultFormats = resultFormats;
    }

    boolean wantsPdf() {
        for (int format : resultFormats) {
            if (format == RESULT_FORMAT_PDF) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        private int[] resultFormats = {RESULT_FORMAT_PDF};

        public Builder setGalleryImportAllowed(boolean allowed) {
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            if (pageLimit < 1) {
                throw new IllegalArgumentException("The page limit must be at least 1");
            }
            return this;
        }

        public Builder setResultFormats(int... resultFormats) {
            this.resultFormats = resultFormats.clone();
            return this;
        }

        public Builder setScannerMode(int scannerMode) {
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(resultFormats);
        }
    }
}
