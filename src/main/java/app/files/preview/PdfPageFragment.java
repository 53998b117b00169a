/*
 * A page that shows a PDF for one cloud file. startLoading submits a PdfLoadTask to the shared
 * TaskExecutor and starts a thread that waits on its Future, then posts showPdf to the main
 * thread. The task returns a local file from the cache or the offline store, or downloads one into
 * the cache, and returns null on failure or when the file is empty. showPdf loads the file into
 * the PDFView with a tap handler, or shows a download-failure text in the loading label.
 */
package app.files.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.request.ApiRequest;
import api.request.RequestHeaders;
import api.request.TaskExecutor;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.cache3.MediaCacheManager;
import app.core.AppLog;
import app.headers.HttpHeader;
import http.HttpRequest;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import com.github.barteksc.pdfviewer.PDFView;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class PdfPageFragment extends BasePageFragment {

    /**
     * Callbacks
     */

    public final OnTapListener tapListener = this::onTouch;

    /**
     * Views
     */

    public ImageView loadingImage;

    public TextView loadingLabel;

    /**
     * Bound in createContentView and filled by showPdf.
     */
    public PDFView pdfView;

    /**
     * Factory Methods
     */

    public static PdfPageFragment newInstance(XwCloudFile file, int position, boolean isTablet) {

        PdfPageFragment fragment = new PdfPageFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_TABLET, isTablet);
        arguments.putParcelable(EXTRA_ITEM, file);
        arguments.putInt(EXTRA_POSITION, position);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Helper Methods
     */

    public final void loadPdf(View view, PDFView pdfView) {

        PdfLoadTask task = new PdfLoadTask(taskCallbacks);
        Future<File> future = TaskExecutor.getInstance().submit(task);

        Runnable runnable = () -> awaitDownload(future, task, pdfView, view);
        new Thread(runnable).start();
    }

    public final void showPdf(File file, PDFView pdfView, View view) {

        if (file != null) {
            try {
                // Clears any earlier document before the new file is loaded.
                pdfView.recycle();
                pdfView.fromFile(file)
                        .onTap(tapListener)
                        .load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The progress bar is hidden in both cases; on failure the placeholder stays visible and
        // the label swaps the file name for the failure text.
        view.findViewById(R.id.progress_bar_page).setVisibility(View.GONE);

        if (file != null) {

            pdfView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.image_view_loading).setVisibility(View.GONE);
            view.findViewById(R.id.lbl_loading).setVisibility(View.GONE);
        } else {

            TextView errorLabel = view.findViewById(R.id.lbl_loading);
            errorLabel.setText(R.string.lblDownloadFailure);
        }
    }

    /**
     * Blocks until the download ends, then posts showPdf through the task's main-looper handler;
     * if get throws, nothing is shown.
     */
    public final void awaitDownload(Future<File> future, PdfLoadTask task, PDFView pdfView, View view) {

        try {

            File file = future.get();

            task.getHandler().post(() -> showPdf(file, pdfView, view));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded() {

        // A thumbnail can arrive after the view is destroyed; there is nothing to transition then.
        if (getView() == null) {
            return;
        }

        if (file != null && getParentFragment() != null) {
            getParentFragment().startPostponedEnterTransition();
        }
    }

    /**
     * Only ACTION_DOWN is consumed, and it calls touchListener.refresh; every other action returns
     * false and is left unhandled.
     */
    public final boolean onTouch(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchListener.refresh();
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The file name goes into the label, and the placeholder gets an "image-" transition name
        // keyed by the file uuid.
        if (file != null) {
            loadingLabel.setText(file.getName());
            loadingImage.setTransitionName("image-" + file.getUuid());
        }
    }

    @Override
    public void onContentHidden() {

        View view = getView();
    }

    @Override
    public View createContentView(LayoutInflater inflater,
                                  View parentView,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {

        // Inflated straight into the preview container; the base frame is returned as the
        // fragment's root.
        View view = inflater.inflate(R.layout.fragment_page_document_pdf, container, true);

        loadingImage = view.findViewById(R.id.image_view_loading);
        loadingLabel = view.findViewById(R.id.lbl_loading);
        pdfView = view.findViewById(R.id.document_view);

        return parentView;
    }

    @Override
    public void startLoading() {

        View view = getView();

        // Does nothing before the view exists; otherwise each call starts a fresh download task.
        if (view == null) {
            return;
        }

        loadPdf(view, pdfView);
    }

    @Override
    public void loadPlaceholder() {
        // The placeholder goes into loadingImage, the view that carries the transition name.
        loadInto(loadingImage);
    }

    /**
     * Async tasks
     */

    public static class PdfLoadTask extends LoadTask {

        /**
         * Runs on the executor thread and posts its UI events through the inherited main-looper
         * handler.
         */
        public PdfLoadTask(LoadTask.Callbacks callbacks) {
            super(callbacks);
        }

        public final void reportProgress(int progress) {
            callbacks.onProgress(progress);
        }

        @Override
        public File call() {

            Context context = callbacks.getContext();
            XwCloudFile file = callbacks.getFile();

            // When either is missing the task returns before posting onLoadStart, so the parent's
            // progress is never shown.
            if (context == null || file == null) {
                return null;
            }

            String downloadUrl = ApiRequest.downloadUrl(context, file.getUuid());

            HttpURLConnection connection = null;

            handler.post(callbacks::onLoadStart);

            long userId = SessionManager.getCurrentUser().getId();

            // Only false-flag locations are checked: the cache entry first, then the offline file,
            // which is used only if the cache entry is missing.
            File cacheFile = MediaCacheManager.getInstance().getCacheFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), false);

            if (cacheFile.exists() == false) {
                File offlineFile = MediaCacheManager.getInstance().getOfflineFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), false);

                if (offlineFile.exists()) {
                    cacheFile = offlineFile;
                }
            }

            // When neither exists, the download goes to the cache path, because cacheFile was only
            // replaced by an offline file that exists.
            if (cacheFile.exists() == false) {

                // Makes room for file.getSize() bytes before the download is written.
                CacheStorage.trimToLimit(context, userId, file.getSize());

                try {

                    URL url = new URL(downloadUrl);
                    HttpRequest request = new HttpRequest(url);
                    connection = request.openConnection("GET");

                    List<HttpHeader> headers = new ArrayList<>();
                    new RequestHeaders().appendHeaders(context, headers);

                    for (HttpHeader header : headers) {
                        connection.setRequestProperty(header.getName(), header.getValue());
                    }

                    connection.connect();

                    int status = connection.getResponseCode();

                    // Any status of 300 or above reads the error body into one string, with lines
                    // joined without separators, and throws. The catch path then runs and the task
                    // ends with null. Example: a 404 becomes "Server responded with 404: "
                    // followed by the body.
                    if (status >= 300) {

                        StringBuilder output = new StringBuilder();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                        while (true) {

                            String line = reader.readLine();

                            if (line == null) {
                                break;
                            } else {
                                output.append(line);
                            }
                        }

                        reader.close();

                        throw new IOException(String.format("Server responded with %d: %s", status, output.toString()));
                    }

                    // Writes straight to the cache path; on any exception the catch deletes the
                    // partly written file.
                    FileOutputStream stream = new FileOutputStream(cacheFile);
                    InputStream responseStream = connection.getInputStream();
                    int totalSize = connection.getContentLength();

                    byte data[] = new byte[2048];
                    int total = 0;
                    int count;

                    while ((count = responseStream.read(data)) > 0) {

                        stream.write(data, 0, count);

                        total += count;

                        // Percent of the content length read so far, for example 4096 of 16384
                        // bytes gives 25; each value is captured in its own local for the posted
                        // lambda.
                        int totalPercent = (total * 100) / totalSize;
                        handler.post(() -> reportProgress(totalPercent));
                    }

                    stream.flush();
                    stream.close();

                } catch (Exception e) {

                    e.printStackTrace();
                    AppLog.logWarningWithThrowable(getClass(), e.getMessage(), e);
                    cacheFile.delete();

                } finally {

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            // Trimming runs before the result is checked, whether or not the download succeeded.
            CacheStorage.trimCache(context, userId);

            // Posted before the result checks, so the parent's progress is hidden on both the
            // success and the failure returns.
            handler.post(callbacks::onLoadEnd);

            if (cacheFile.exists() == false) {
                return null;
            } else if (cacheFile.length() == 0) {
                cacheFile.delete();
                return null;
            }

            return cacheFile;
        }
    }
}
