/*
 * Offers an image file at four sample sizes, shows the estimated JPEG size of each on its button,
 * and rewrites the file at the size the user picks. attachTo submits one SizeTask per button to a
 * shared four-thread pool. Each task decodes and compresses in the background and posts its byte
 * count back to the main thread through the Handler. A size button click runs a ResizeTask that
 * overwrites the source file and then reports through resultListener, while cancel reports a
 * canceled result. setListener must be called before the user chooses, or the result is not
 * delivered.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.melrolix.directbox.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.ui2.BaseDialogFragment;

import app.util2.FileSizeFormatter;
import app.util2.ImageUtils;

public class FileSizeDialog extends BaseDialog {
    public final File source;

    /**
     * Receives onResult with the chosen sample size and the file. On cancel or a failed resize it
     * receives sample size 0, the source and isCanceled true.
     */
    public ResultListener resultListener;
    /**
     * Shared by the size estimates and the resize. startResize shuts it down once the resize
     * finishes, and onStop shuts it down if it is still running.
     */
    public final ExecutorService executor;

    public FileSizeDialog(Context context, File file) {
        super(context);
        this.executor = Executors.newFixedThreadPool(4);

        this.source = file;
        setContentView(R.layout.dialog_file_size_default);
    }

    @Override
    public void attachTo(BaseDialog dialog, BaseDialogFragment fragment) {
        super.attachTo(dialog, fragment);
        setTitle(
                context.getResources().getString(R.string.STR_Filesize_Title)
        );

        // Built on the main looper so tasks running on pool threads can post button text and
        // results back to the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        /* Handle full size button */
        Button fullButton = dialog.findViewById(R.id.dialog_fullQuality);
        if (fullButton != null) {
            // Sample size 1 decodes at full resolution; the estimate lands in the button text when
            // the task posts back.
            SizeTask task = new SizeTask(handler, source, 1, (sampleSize, size) -> setFullSizeText(fullButton, sampleSize, size));
            Future<?> future = executor.submit(task);
            // A separate thread blocks on the future only to print any exception; if the estimate
            // fails, the button keeps its layout text.
            new Thread(() -> {
                try {
                    future.get();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
            fullButton.setOnClickListener(view ->  onFullSizeClick(handler, view));
        }
        /* Handle big size button */
        Button bigButton = dialog.findViewById(R.id.dialog_threeQuarterQuality);
        if (bigButton != null) {
            // Sample size 2 halves width and height, so 4000x3000 decodes to 2000x1500, a quarter
            // of the pixels.
            SizeTask task = new SizeTask(handler, source, 2, (sampleSize, size) -> setBigSizeText(bigButton, sampleSize, size));
            Future<?> future = executor.submit(task);
            new Thread(() -> {
                try {
                    future.get();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
            bigButton.setOnClickListener(view -> onBigSizeClick(handler, view));
        }
        /* Handle medium size button */
        Button mediumButton = dialog.findViewById(R.id.dialog_halfQuality);
        if (mediumButton != null) {
            // Sample size 4 turns 4000x3000 into 1000x750.
            SizeTask task = new SizeTask(handler, source, 4, (sampleSize, size) -> setMediumSizeText(mediumButton, sampleSize, size));
            Future<?> future = executor.submit(task);
            new Thread(() -> {
                try {
                    future.get();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
            mediumButton.setOnClickListener(view -> onMediumSizeClick(handler, view));
        }
        /* Handle small size button */
        Button smallButton = dialog.findViewById(R.id.dialog_quarterQuality);
        if (smallButton != null) {
            // Sample size 8 turns 4000x3000 into 500x375.
            SizeTask task = new SizeTask(handler, source, 8, (sampleSize, size) -> setSmallSizeText(smallButton, sampleSize, size));
            Future<?> future = executor.submit(task);
            new Thread(() -> {
                try {
                    future.get();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
            smallButton.setOnClickListener(view ->  onSmallSizeClick(handler, view));
        }
        /* Handle close button */
        if (dialog.findViewById(R.id.btn_negative) != null) {
            Button button = dialog.findViewById(R.id.btn_negative);
            button.setText(R.string.actionCancel);
            button.setOnClickListener(this::onCancelClick);
        }
    }

    /**
     * Each size click starts the resize and dismisses at once, so the result arrives later through
     * resultListener, after the dialog is gone.
     */
    public final void onFullSizeClick(Handler handler, View view) {
        startResize(handler, 1);
        dismiss();
    }

    public final void onBigSizeClick(Handler handler, View view) {
        startResize(handler, 2);
        dismiss();
    }

    public final void onMediumSizeClick(Handler handler, View view) {
        startResize(handler, 4);
        dismiss();
    }

    public final void onSmallSizeClick(Handler handler, View view) {
        startResize(handler, 8);
        dismiss();
    }

    /**
     * Reports sample size 0 with the unchanged source and isCanceled true, so the caller can tell
     * a cancel apart from a finished resize.
     */
    public final void onCancelClick(View view) {
        if(resultListener != null) {
            resultListener.onResult(0, source, true);
        }
        dismiss();
    }

    /**
     * The size is the in-memory compressed byte count from SizeTask, formatted into the
     * STR_SizeOriginal pattern. The three setters below do the same with their own string
     * resources.
     */
    public final void setFullSizeText(Button button, int sampleSize, long size) {
        button.setText(
            String.format(
                    Locale.getDefault(),
                    context.getString(R.string.STR_SizeOriginal),
                    FileSizeFormatter.formatFileSize(size, true)
            )
        );
    }

    public final void setBigSizeText(Button button, int sampleSize, long size) {
        button.setText(
            String.format(
                    Locale.getDefault(),
                    context.getString(R.string.STR_SizeBig),
                    FileSizeFormatter.formatFileSize(size, true)
            )
        );

    }

    public final void setMediumSizeText(Button button, int sampleSize, long size) {
        button.setText(
            String.format(
                    Locale.getDefault(),
                    context.getString(R.string.STR_SizeMedium),
                    FileSizeFormatter.formatFileSize(size, true)
            )
        );

    }

    public final void setSmallSizeText(Button button, int sampleSize, long size) {
        button.setText(
            String.format(
                    Locale.getDefault(),
                    context.getString(R.string.STR_SizeSmall),
                    FileSizeFormatter.formatFileSize(size, true)
            )
        );
    }

    /**
     * Runs the resize on the pool while a helper thread waits for it. A failure posts a canceled
     * result to the main thread, and in every case the pool is shut down afterwards; tasks already
     * submitted still run.
     */
    public final void startResize(Handler handler, int sampleSize) {
        ResizeTask task = new ResizeTask(handler, source, sampleSize, this::notifyResult);
        Future<?> future = executor.submit(task);
        new Thread(() -> {
            try {
                future.get();
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> {
                    if (resultListener != null) {
                        resultListener.onResult(0, source, true);
                    }
                });
            } finally {
                executor.shutdown();
            }
        }).start();
    }

    /**
     * Called on the main thread by ResizeTask.reportDone; passes on the rewritten file with
     * isCanceled false.
     */
    public final void notifyResult(int sampleSize, File file) {
        if(resultListener != null) {
            resultListener.onResult(sampleSize, file, false);
        }
    }

    public void setListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Estimates the output size for one sample size without writing to disk: the decoded bitmap is
     * compressed as JPEG at quality 90 into memory, and only its length is kept.
     */
    public static class SizeTask implements Callable<Void> {
        public final Handler handler;
        public final File file;
        public final int sampleSize;
        public final SizeListener listener;

        public SizeTask(Handler handler, File file, int sampleSize, SizeListener sizeListener) {
            this.handler = handler;

            this.file = file;
            this.sampleSize = sampleSize;
            this.listener = sizeListener;
        }

        @Override
        public Void call() {

            BitmapFactory.Options options = new BitmapFactory.Options();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            options.inSampleSize = sampleSize;
            Bitmap original = BitmapFactory.decodeFile(file.toString(), options);
            original.compress(Bitmap.CompressFormat.JPEG, 90, out);
            long size = out.size();
            // Recycled before posting, since only the byte count is needed from here on.
            original.recycle();

            // Posted so the listener, which sets button text, runs on the Handler's looper and not
            // on the pool thread.
            handler.post(() -> reportSize(size));
            return null;
        }

        public final void reportSize(long size) {
            listener.onSizeComputed(sampleSize, size);
        }
    }

    /**
     * Decodes the file at the chosen sample size, turns it upright according to its EXIF
     * orientation, and writes it back over the same file as a JPEG at quality 90.
     */
    public static class ResizeTask implements Callable<Void> {
        public final Handler handler;
        public final File file;
        public final int sampleSize;
        public final ResizeListener listener;

        public ResizeTask(Handler handler, File file, int sampleSize, ResizeListener resizeListener) {
            this.handler = handler;

            this.file = file;
            this.sampleSize = sampleSize;
            this.listener = resizeListener;
        }

        @Override
        public Void call() throws FileNotFoundException {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap original = BitmapFactory.decodeFile(file.toString(), options);

            int orientation = ImageUtils.readExifOrientation(file.toString());

            Matrix matrix = new Matrix();

            // EXIF orientation 3 needs a 180 degree turn, 6 a 90 degree clockwise turn and 8 a 270
            // degree turn. All other values keep the identity matrix.
            switch (orientation) {
                case 3:
                    matrix.postRotate(180);
                    break;
                case 6:
                    matrix.postRotate(90);
                    break;
                case 8:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }

            // With the identity matrix this still yields a bitmap of the decoded size; the filter
            // flag smooths rotated pixels.
            Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

            // Opening the stream truncates the source file, so the image is replaced in place. A
            // failure on close is rethrown unchecked and reaches the waiting thread through the
            // future.
            FileOutputStream out = new FileOutputStream(file);
            try {
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            rotated.recycle();

            // The done callback is posted only after the file has been fully written and closed.
            handler.post(this::reportDone);
            return null;
        }

        public final void reportDone() {
            listener.onResized( sampleSize, file);
        }
    }

    /**
     * Stops the pool from accepting new work when the dialog stops; tasks already submitted still
     * run to completion.
     */
    @Override
    public void onStop() {
        if(!executor.isShutdown()) {
            executor.shutdown();
        }
        super.onStop();
    }

    public interface SizeListener {
        void onSizeComputed(int sampleSize, long size);
    }

    public interface ResizeListener {
        void onResized(int sampleSize, File file);
    }

    /**
     * isCanceled is true both for a cancel and for a failed resize, each with sample size 0.
     */
    public interface ResultListener {
        void onResult(int sampleSize, File file, boolean isCanceled);
    }
}
