// Stand-in for Play services vision's com.google.android.gms.vision.barcode.BarcodeDetector
// (play-services-vision is served by no registry here, and detection needs its downloaded native
// model): a detector without a model. isOperational() says so, and detect() finds no codes.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class BarcodeDetector {

    private BarcodeDetector() {
    }

    /** False: the stand-in has no detection model, so callers skip detection. */
    public boolean isOperational() {
        return false;
    }

    /** The codes found in the frame, keyed by id; always none here. */
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        return new SparseArray<>();
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Accepted and not used: the stand-in looks for no format. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
