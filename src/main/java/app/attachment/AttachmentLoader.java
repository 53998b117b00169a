/*
 * Downloads one message attachment to its local path on the thread that runs call and, for files
 * that FileIconHelper classes as JPG, PNG, GIF or PDF, writes a PNG thumbnail that fits within 512
 * by 512 before reporting success. call drives the whole flow. It builds the request with headers
 * from RequestHeaders and streams the body to disk. It then hands the file to decodeImage or
 * renderPdf, and both of those end in scaleBitmap and saveBitmap. Every listener callback is
 * posted to the main looper through handler, so the listener runs on the UI thread.
 */
package app.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import api.request.RequestHeaders;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment;

import app.core.FileIconHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.headers.HttpHeader;
import http.HttpRequest;

import app.auth2.SessionManager;

public class AttachmentLoader implements Callable {
    /**
     * Held weakly so a queued or running download does not keep an Activity alive. call checks it
     * once at the start and reports onFailed if it has already been cleared.
     */
    public final WeakReference contextRef;
    public final XwMessageAttachment attachment;
    public final Listener listener;
    /**
     * Bound to the main looper at construction, so the loader can be built on any thread and still
     * deliver callbacks on the UI thread.
     */
    public final Handler handler;
    /**
     * Passed back unchanged in onComplete so the caller can match the result to the list row that
     * asked for it.
     */
    public final int position;

    public AttachmentLoader(Context context, XwMessageAttachment attachment, int position, Listener listener) {
        this.contextRef = new WeakReference(context);
        this.attachment = attachment;
        this.position = position;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public File call() {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            if (this.listener != null) {
                this.handler.post(() -> this.notifyFailure());
            }

            return null;
        }
        String endPoint = SessionManager.getBaseUrl() + "Message/GetAttachment?messageId=" + this.attachment.getMessageId() + "&attachmentId=" + this.attachment.getAttachmentId();
        HttpURLConnection connection = null;

        try {
            URL requestUrl = new URL(endPoint);
            connection = (new HttpRequest(requestUrl)).openConnection("GET");
            // RequestHeaders fills this list using the live context. The headers have to be set on
            // the connection before connect is called, because HttpURLConnection rejects request
            // properties after connecting.
            List<HttpHeader> headers = new ArrayList<>();
            RequestHeaders requestHeaders = new RequestHeaders();
            requestHeaders.appendHeaders(context, headers);

            for (HttpHeader header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }

            connection.connect();
            // Any existing file at the local path is overwritten. The catch block deletes the same
            // path, so a failed download leaves no partial file.
            File file = new File(this.attachment.getLocalPath());
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = connection.getInputStream();
            // The percentage below divides by this content length. For example, 4096 of 20480
            // bytes gives (int)(0.2 * 100) = 20.
            int totalSize = connection.getContentLength();
            byte[] buffer = new byte[2048];
            int downloadedSize = 0;
            int lastProgress = 0;

            int bufferLength;
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                int progress = (int) ((float) downloadedSize * 1.0F / (float) totalSize * 100.0F);
                // Report progress only in steps of ten percent
                if (progress % 10 == 0 && progress != lastProgress) {
                    if (this.listener != null) {
                        // Copied into a fresh local because a lambda may only capture effectively
                        // final variables, and downloadedSize keeps changing. The posted callback
                        // sees the count at this moment.
                        int downloaded = downloadedSize;
                        this.handler.post(() -> this.notifyProgress(downloaded, totalSize));
                    }

                    // A report fires only when a read ends exactly on a multiple of ten. For
                    // example, a single read that moves progress from 9 to 11 percent reports
                    // nothing for 10. Because lastProgress starts at 0, a computed 0 is never
                    // reported.
                    lastProgress = progress;
                }
            }

            fileOutput.flush();
            fileOutput.close();
            // Thumbnail work finishes before notifyComplete is posted, so the listener hears of
            // the file only after any thumbnail has been written. decodeImage and renderPdf catch
            // their own errors, so a failed thumbnail still reports completion.
            if (file.exists()) {
                FileIconHelper fileIconHelper = new FileIconHelper();
                switch (fileIconHelper.getFileType(this.attachment.getMimeType(), this.attachment.getFileName())) {
                    case JPG:
                    case PNG:
                    case GIF:
                        this.decodeImage(context, this.attachment, file, 512, 512);
                        break;
                    case PDF:
                        this.renderPdf(context, this.attachment, file, 512, 512);
                        break;
                    default:
                        break;
                }

                if (this.listener != null) {
                    this.handler.post(() -> this.notifyComplete(file));
                }

                return file;
            }

            file.delete();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            File file = new File(this.attachment.getLocalPath());
            if (file.exists()) {
                file.delete();
            }

            if (this.listener != null) {
                this.handler.post(() -> this.notifyError());
            }

            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * notifyFailure serves a lost context and notifyError a thrown exception. Both reach the
     * listener as onFailed, so the listener cannot tell the two cases apart.
     */
    public final void notifyFailure() {
        this.listener.onFailed(this.attachment);
    }

    /**
     * Turns bytes into a fraction for the listener. For example, 10240 of 20480 gives 0.5.
     */
    public final void notifyProgress(int progress, int totalSize) {
        this.listener.onProgress(this.attachment, (float) progress * 1.0F / (float) totalSize);
    }

    public final void notifyComplete(File item) {
        this.listener.onComplete(this.attachment, item, this.position);
    }

    public final void notifyError() {
        this.listener.onFailed(this.attachment);
    }

    /**
     * Writes to the attachment's thumbnail path and replaces any earlier thumbnail. PNG is
     * lossless, so the quality value 100 does not change the output. A null bitmap, which
     * scaleBitmap returns on failure, writes nothing.
     */
    public final void saveBitmap(XwMessageAttachment attachment, Bitmap bitmap) {
        if (bitmap != null) {
            FileOutputStream out = null;

            try {
                File file = new File(attachment.getThumbnailPath());
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * setRectToRect with CENTER picks one uniform scale, the smaller of maxWidth/width and
     * maxHeight/height, and matrix entries 0 and 4 hold that x and y scale. For example, 1024x768
     * into 512x512 scales by 0.5 to 512x384, and 256x128 is enlarged by 2 to 512x256. A null
     * source throws inside the try, so the method returns null.
     */
    public final Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight) {
        try {
            Matrix matrix = new Matrix();
            RectF scaleRect = new RectF(0.0F, 0.0F, (float) source.getWidth(), (float) source.getHeight());
            RectF renderRect = new RectF(0.0F, 0.0F, (float) maxWidth, (float) maxHeight);
            matrix.setRectToRect(scaleRect, renderRect, Matrix.ScaleToFit.CENTER);
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            float xScale = matrixValues[0];
            float yScale = matrixValues[4];
            int newWidth = (int) ((float) source.getWidth() * xScale);
            int newHeight = (int) ((float) source.getHeight() * yScale);
            return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the file twice because the bounds-only pass consumes the first stream. The second
     * decode uses the larger integer ratio as its sample size. For example, 2048x1536 gives ratios
     * 4 and 3, so the sample size is 4. An image under 512 on both sides gives 0, which the
     * decoder treats as 1.
     */
    public final void decodeImage(Context context, XwMessageAttachment attachment, File file, int maxWidth, int maxHeight) {
        try {
            InputStream imageStream = new FileInputStream(file);
            BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
            optionsJustBounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, optionsJustBounds);
            imageStream.close();
            int originalWidth = optionsJustBounds.outWidth;
            int originalHeight = optionsJustBounds.outHeight;
            imageStream = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            int widthRatio = originalWidth / maxWidth;
            int heightRatio = originalHeight / maxHeight;
            options.inSampleSize = Math.max(widthRatio, heightRatio);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            this.saveBitmap(attachment, this.scaleBitmap(bitmap, maxWidth, maxHeight));
            imageStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders only page 0, at its size in PDF points with one pixel per point, into an ARGB_8888
     * bitmap, and then scales that bitmap to the thumbnail bounds. The page is opened before its
     * size is read or it is rendered. The document is closed before scaling because only the
     * bitmap is needed after that.
     */
    public final void renderPdf(Context context, final XwMessageAttachment attachment, File file, final int maxWidth, final int maxHeight) {
        PdfiumCore core = new PdfiumCore(context);

        try {
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            final PdfDocument pdfDocument = core.newDocument(parcelFileDescriptor);
            core.openPage(pdfDocument, 0);
            int renderWidth = core.getPageWidthPoint(pdfDocument, 0);
            int renderHeight = core.getPageHeightPoint(pdfDocument, 0);
            final Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
            core.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, renderWidth, renderHeight);
            core.closeDocument(pdfDocument);
            this.saveBitmap(attachment, this.scaleBitmap(bitmap, maxWidth, maxHeight));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on the main thread through the loader's handler. onProgress receives downloaded bytes
     * divided by content length, not a percentage.
     */
    public interface Listener {
        void onFailed(XwMessageAttachment attachment);

        void onComplete(XwMessageAttachment attachment, File file, int position);

        void onProgress(XwMessageAttachment attachment, float progress);
    }
}
