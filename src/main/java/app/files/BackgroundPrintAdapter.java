/*
 * Runs the print framework's layout and write requests off the calling thread. onLayout and
 * onWrite pass their arguments to subclass factories, which return Runnable tasks, and a
 * single-thread executor runs those tasks one at a time in the order submitted. LayoutTask and
 * WriteTask only carry the callback arguments as public fields, so a subclass's run() reads them
 * and must report through the given callback itself. onFinish shuts the executor down, so one
 * adapter instance serves one print job.
 */
package app.files;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundPrintAdapter extends PrintDocumentAdapter {

    /**
     * With one worker thread a write never overlaps a layout, and each request waits until all
     * earlier ones have finished.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(1);
    public final Context context;

    public BackgroundPrintAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onFinish() {
        // shutdown lets tasks already queued finish but rejects later submissions, so an onLayout
        // or onWrite after onFinish would throw RejectedExecutionException.
        executor.shutdown();
        super.onFinish();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
        executor.submit(createLayoutTask(oldAttributes, newAttributes, signal, callback, extras));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor descriptor,
            CancellationSignal signal, WriteResultCallback callback) {
        // The adapter's own context is handed to the task; the framework's callback supplies none.
        executor.submit(createWriteTask(pages, descriptor, signal, callback, context));
    }

    public abstract WriteTask createWriteTask(PageRange[] pages, ParcelFileDescriptor descriptor,
            CancellationSignal signal, WriteResultCallback callback, Context context);

    public abstract LayoutTask createLayoutTask(PrintAttributes oldAttributes,
            PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback,
            Bundle extras);

    public static abstract class LayoutTask implements Runnable {

        public PrintAttributes oldAttributes;
        public PrintAttributes newAttributes;
        public CancellationSignal signal;
        public LayoutResultCallback callback;
        public Bundle extras;

        public LayoutTask(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            this.oldAttributes = oldAttributes;
            this.newAttributes = newAttributes;
            this.signal = signal;
            this.callback = callback;
            this.extras = extras;
        }
    }

    public static abstract class WriteTask implements Runnable {

        public File file;
        public PageRange[] pages;
        public ParcelFileDescriptor descriptor;
        public CancellationSignal signal;
        public WriteResultCallback callback;
        public Context context;

        /**
         * The file comes from the subclass factory, since the framework's onWrite has no file
         * argument.
         */
        public WriteTask(File file, PageRange[] pages, ParcelFileDescriptor descriptor,
                CancellationSignal signal, WriteResultCallback callback, Context context) {
            this.file = file;
            this.pages = pages;
            this.descriptor = descriptor;
            this.signal = signal;
            this.callback = callback;
            this.context = context;
        }
    }
}
