/*
 * A page that shows the full image for one cloud file. startLoading submits an ImageLoadTask to
 * the shared TaskExecutor and starts a plain thread that blocks on its Future. That thread then
 * posts showBitmap to the main thread, which swaps the loading label, placeholder and progress bar
 * for the image. The task looks for the image in four cache and offline locations, downloads it
 * into the cache when none exists, and decodes it either at full size or downsampled and rotated
 * by EXIF orientation. Start, end and progress reach the page through the base class's
 * taskCallbacks.
 */
package app.files.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import app.util2.ImageUtils;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.imageView.XwImageFileFileView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The views are bound in createContentView, which runs inside onCreateView, so onViewCreated can
 * already use them.
 */
public class ImagePageFragment extends BasePageFragment {

    /**
     * Views
     */

    public ImageView loadingImage;

    public TextView loadingLabel;

    /**
     * A zoomable view, set up in onViewCreated and filled by showBitmap.
     */
    public XwImageFileFileView fullImageView;

    /**
     * Async Tasks
     */

    public static class ImageLoadTask extends LoadTask {

        /**
         * True when an existing file was found at any of the four lookups. It stays false only
         * when the image has to be downloaded, and that case picks the downsampled, rotated
         * decode.
         */
        public boolean fullSize;
        /**
         * The last false-flag location checked; if it exists, it is used instead of cacheFile.
         */
        public File tempFile;

        public ImageLoadTask(Callbacks callbacks) {
            super(callbacks);
        }

        private void reportProgress(int progress) {
            callbacks.onProgress(progress);
        }

        @Override
        public Bitmap call() {

            Context context = callbacks.getContext();
            XwCloudFile file = callbacks.getFile();

            // When either is missing the task returns before posting onLoadStart, so the parent's
            // progress is never shown.
            if (context == null || file == null) {
                return null;
            }

            String downloadUrl = ApiRequest.galleryImageUrl(context, file.getUuid());

            HttpURLConnection connection = null;

            // Posted through the main-looper handler because the callback touches the parent's
            // views.
            handler.post(callbacks::onLoadStart);

            long userId = SessionManager.getCurrentUser().getId();

            File cacheFile = MediaCacheManager.getInstance().getCacheFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), true);

            // Lookup order: cache with flag true, cache with flag false, offline with flag true,
            // offline with flag false; the first hit ends the search and sets fullSize. Example:
            // with only the offline false-flag file present, tempFile ends as that file and
            // fullSize is true.
            if (cacheFile.exists() == false) {

                tempFile = MediaCacheManager.getInstance().getCacheFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), false);

                if (tempFile.exists() == false) {

                    cacheFile = MediaCacheManager.getInstance().getOfflineFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), true);

                    if (cacheFile.exists() == false) {

                        tempFile = MediaCacheManager.getInstance().getOfflineFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), false);

                        if (tempFile.exists() == true) {
                            fullSize = true;
                        }

                    } else {
                        fullSize = true;
                    }

                } else {
                    fullSize = true;
                }
            } else {
                fullSize = true;
            }

            // A found tempFile replaces cacheFile; when nothing was found, a download goes into the
            // regular cache's false-flag path.
            if (tempFile != null && tempFile.exists()) {
                cacheFile = tempFile;
            } else if (cacheFile.exists() == false) {
                cacheFile = MediaCacheManager.getInstance().getCacheFile(context, userId, file.getUuid(), file.getName(), file.getEtag(), false);
            }

            if (cacheFile.exists() == false) {

                // Makes room for file.getSize() bytes before the download is written.
                CacheStorage.trimToLimit(context, userId, file.getSize());

                try {

                    URL url = new URL(downloadUrl);
                    HttpRequest request = new HttpRequest(url);
                    connection = request.openConnection("GET");

                    List<HttpHeader> headers = new ArrayList<>();
                    // RequestHeaders fills the list, and each entry is then copied onto the
                    // connection.
                    new RequestHeaders().appendHeaders(context, headers);

                    for (HttpHeader header : headers) {
                        connection.setRequestProperty(header.getName(), header.getValue());
                    }

                    connection.connect();

                    int status = connection.getResponseCode();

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

                        // Percent of the content length read so far, for example 2048 of 8192
                        // bytes gives 25; each value is captured in its own local for the posted
                        // lambda.
                        int totalPercent = (total * 100) / totalSize;
                        // Posted because onProgress updates the progress bar, which must happen on
                        // the main thread.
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

            Bitmap bitmap = null;

            if (cacheFile.exists()) {

                // An empty file counts as a failed load: it is deleted, the cache is trimmed and
                // onLoadEnd is posted before returning null.
                if (cacheFile.length() == 0) {
                    cacheFile.delete();
                    CacheStorage.trimCache(context, userId);
                    handler.post(callbacks::onLoadEnd);
                    return null;
                } else {

                    // Load image from file and rotate as necessary

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (fullSize == true) {

                        // Files found in storage are decoded as they are, with no sampling or
                        // rotation.
                        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());

                    } else {

                        // Downsampled decode; the zero targets are passed on to
                        // ImageUtils.computeSampleSize.
                        options.inSampleSize = ImageUtils.computeSampleSize(options, cacheFile.getAbsolutePath(), 0, 0);
                        // Cleared so the decode below returns pixels and not only the bounds.
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);

                        try {

                            int orientation = ImageUtils.readExifOrientation(cacheFile.toString());
                            Matrix matrix = new Matrix();

                            // EXIF orientation values 3, 6 and 8 map to 180, 90 and 270 degrees;
                            // any other value leaves the identity matrix.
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
                            }

                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            // The upright image is written back over the file as JPEG at quality
                            // 100, so a later load finds the file and decodes it at full size
                            // without rotating again.
                            try (FileOutputStream stream = new FileOutputStream(cacheFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Trims the cache again now that the new file is in place.
            CacheStorage.trimCache(context, userId);

            handler.post(callbacks::onLoadEnd);

            // Null when there was no context or file, the download failed, the file was empty or
            // decoding failed.
            return bitmap;
        }
    }

    /**
     * Factory Methods
     */

    public static ImagePageFragment newInstance(XwCloudFile file, int position, boolean isTablet) {

        ImagePageFragment fragment = new ImagePageFragment();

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

    public static void showBitmap(Bitmap bitmap, ImageView imageView, View view) {

        if (bitmap != null) {
            try {
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        view.findViewById(R.id.lbl_loading).setVisibility(View.GONE);
        view.findViewById(R.id.image_view_loading).setVisibility(View.GONE);
        view.findViewById(R.id.progress_bar_page).setVisibility(View.GONE);

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Waits on a new thread so that the main thread never blocks on the Future.
     */
    public final void loadBitmap(View view, ImageView imageView) {
        ImageLoadTask task = new ImageLoadTask(taskCallbacks);
        Future<Bitmap> future = TaskExecutor.getInstance().submit(task);

        Runnable runnable = () -> awaitBitmap(future, task, imageView, view);
        new Thread(runnable).start();
    }

    /**
     * Blocks until the task finishes, then posts showBitmap through the task's main-looper
     * handler; if get throws, nothing is shown.
     */
    public static void awaitBitmap(Future<Bitmap> future, ImageLoadTask task, ImageView imageView, View view) {

        try {

            Bitmap bitmap = future.get();

            task.getHandler().post(() -> showBitmap(bitmap, imageView, view));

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

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the listener set before this point reaches the image view.
        fullImageView.setFilePreviewTouchListener(touchListener);
        fullImageView.setFitToScreen(true);
        // The image starts fitted to the screen and cannot be zoomed out below that fit.
        fullImageView.setMinZoom(1F);
        if (file != null) {
            // The view is tagged with the file uuid, and the placeholder gets the matching
            // "image-" transition name.
            fullImageView.setTag(file.getUuid());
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
        View view = inflater.inflate(R.layout.fragment_page_image, container, true);

        loadingImage = view.findViewById(R.id.image_view_loading);
        loadingLabel = view.findViewById(R.id.lbl_loading);
        fullImageView = view.findViewById(R.id.image_view);

        return parentView;
    }

    @Override
    public void startLoading() {

        View view = getView();

        // Does nothing before the view exists; otherwise each call starts a fresh task.
        if (view == null) {
            return;
        }

        loadBitmap(view, fullImageView);
    }

    @Override
    public void loadPlaceholder() {
        // The placeholder goes into loadingImage, the view that carries the transition name.
        loadInto(loadingImage);
    }
}
