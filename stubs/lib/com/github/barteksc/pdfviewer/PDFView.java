// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView (the library is served by
// no registry here, and its renderer needs pdfium's native code): a plain view that takes the
// document, draws a placeholder naming it and the current page, and reports single taps. Pages are
// not rendered.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.File;

public class PDFView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    private File document;
    private OnTapListener onTapListener;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTapListener != null && onTapListener.onTap(e);
            }
        });
    }

    /** Starts the configuration of a document read from file; load() shows it. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Drops the shown document and its listener. */
    public void recycle() {
        document = null;
        onTapListener = null;
        currentPage = 0;
        invalidate();
    }

    /** Shows the page with the given zero-based index. */
    public void jumpTo(int page) {
        currentPage = Math.max(0, page);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.LTGRAY);
        if (document == null) {
            return;
        }
        String text = document.canRead()
                ? document.getName() + " (page " + (currentPage + 1) + ")"
                : document.getName() + " cannot be read";
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, textPaint);
    }

    public class Configurator {

        private final File file;
        private OnTapListener tapListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onTap(OnTapListener listener) {
            this.tapListener = listener;
            return this;
        }

        /** Shows the document from its first page. */
        public void load() {
            recycle();
            document = file;
            onTapListener = tapListener;
            invalidate();
        }
    }
}
