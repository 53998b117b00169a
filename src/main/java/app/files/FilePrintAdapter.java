/*
 * Prints an existing file by streaming its bytes unchanged to the print framework, so the file
 * must already be in a format the print service accepts. The adapter holds the file and passes it
 * to each FileWriteTask, while FileLayoutTask reports a document with an unknown page count. Both
 * kinds of task run on the base class's single worker thread, so a layout finishes before any
 * write submitted after it starts. Cancellation is polled through the CancellationSignal, and
 * every outcome is reported through the framework callback.
 */
package app.files;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePrintAdapter extends BackgroundPrintAdapter {

    public final File file;

    public FilePrintAdapter(Context context, File file) {
        super(context);
        this.file = file;
    }

    @Override
    public WriteTask createWriteTask(PageRange[] pages, ParcelFileDescriptor descriptor,
            CancellationSignal signal, WriteResultCallback callback, Context context) {

        return new FileWriteTask(file, pages, descriptor, signal, callback, context);
    }

    @Override
    public LayoutTask createLayoutTask(PrintAttributes oldAttributes,
            PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback,
            Bundle extras) {

        return new FileLayoutTask(oldAttributes, newAttributes, signal, callback, extras);
    }

    public static class FileWriteTask extends WriteTask {

        public FileWriteTask(File file, PageRange[] pages, ParcelFileDescriptor descriptor,
                CancellationSignal signal, WriteResultCallback callback, Context context) {
            super(file, pages, descriptor, signal, callback, context);
        }

        @Override
        public void run() {
            InputStream input = null;
            OutputStream output = null;
            try {
                input = new FileInputStream(file);
                output = new FileOutputStream(descriptor.getFileDescriptor());
                int read;
                // Copies in 16 KB chunks; read returns -1 only at end of file, which ends the
                // loop.
                byte[] buffer = new byte[16384];
                while ((read = input.read(buffer)) >= 0) {
                    // Cancellation is checked after each read, so once cancelled at most one chunk
                    // is read but not written, and the check below reports cancellation instead of
                    // success.
                    if (signal.isCanceled()) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                if (signal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                // Reports all pages as written, whatever range was requested, because the whole
                // file is copied.
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            } catch (Exception x) {
                // Any exception, such as FileNotFoundException for a missing file, reports
                // failure; the message passed along may be null.
                callback.onWriteFailed(x.getMessage());
            } finally {
                // Closing runs after success, cancellation and failure alike; a close error is
                // ignored because a result has already been reported.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ignore) {
                }

            }
        }
    }

    public static class FileLayoutTask extends LayoutTask {

        public FileLayoutTask(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            super(oldAttributes, newAttributes, signal, callback, extras);
        }

        @Override
        public void run() {
            // Checked once, before the document info is built.
            if (signal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("CHANGE ME PLEASE");
            // The page count is left unknown because the raw file's pages are never counted.
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
            PrintDocumentInfo layout = builder.build();
            // equals returns false when oldAttributes is null, so in that case the layout is
            // reported as changed.
            boolean layoutChanged =!newAttributes.equals(oldAttributes);
            callback.onLayoutFinished(layout, layoutChanged);
        }
    }
}
