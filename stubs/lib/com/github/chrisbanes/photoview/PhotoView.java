// Stand-in for chrisbanes' com.github.chrisbanes.photoview.PhotoView (the library is served by no
// registry here): a plain ImageView; the app only sets and reads its image, so zoom gestures are
// not rebuilt.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
