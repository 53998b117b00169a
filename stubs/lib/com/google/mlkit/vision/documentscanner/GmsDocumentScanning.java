// Stand-in for ML Kit's com.google.mlkit.vision.documentscanner.GmsDocumentScanning (the document
// scanner runs in Google Play services, which no registry serves here): hands out a stand-in scanner.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {

    private GmsDocumentScanning() {
    }

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
