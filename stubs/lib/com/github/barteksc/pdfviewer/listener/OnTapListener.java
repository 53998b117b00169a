// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnTapListener (the library
// is served by no registry here): told of a single tap on a PDFView.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {

    /** Returns true when the tap was handled. */
    boolean onTap(MotionEvent e);
}
