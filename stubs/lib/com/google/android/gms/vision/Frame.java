// Stand-in for Play services vision's com.google.android.gms.vision.Frame (play-services-vision is
// served by no registry here): an image handed to a detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Builder {

        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (bitmap == null) {
                throw new IllegalStateException("Missing image data. Call setBitmap first.");
            }
            return new Frame(bitmap);
        }
    }
}
