package com.melrolix.xworks.docscanner;

/**
 * What the build generates for the scanner package, with the one field the scanner reads.
 */
public final class BuildConfig {
    /**
     * The scanner runs inside the app, whose launchers wait for its result (the barcode, or the
     * path of the exported PDF), so XwScannerActivity finishes with the result instead of opening
     * the PDF itself.
     */
    public static final boolean IS_FRAMEWORK = true;
}
