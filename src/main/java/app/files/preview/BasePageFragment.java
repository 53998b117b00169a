/*
 * Base for pager pages that each preview one cloud file. It reads the tablet flag, the file and
 * the position from the fragment arguments, inflates a shared frame and lets the subclass put its
 * own layout into the frame's preview container. It insists on a BaseActivity host and keeps that
 * context for loading. A placeholder is shown through loadInto, which for office documents reuses
 * a cached thumbnail or asks a lazily created CloudSyncManager for one, with the result arriving
 * in loadCallback. Background load tasks report through taskCallbacks, which shows or hides a
 * CloudGalleryFragment parent's progress and drives this page's own progress bar.
 */
package app.files.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.adapter.Refreshable;
import app.auth2.BaseActivity;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.core.FileIconHelper;
import app.ui2.BaseFragment;
import app.util2.FileSizeFormatter;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

public abstract class BasePageFragment extends Fragment {

    /**
     * Built from BaseFragment's simple name; it prefixes the three argument keys below.
     */
    public static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Argument keys written by the subclasses' newInstance factories and read back in onCreate.
     */
    public static final String EXTRA_TABLET = TAG + ".is_tablet";

    public static final String EXTRA_ITEM = TAG + ".item";

    public static final String EXTRA_POSITION = TAG + ".position";

    /**
     * Set in onAttach, and only when the host is a BaseActivity; used by getImageLoader and
     * loadInto, and handed to load tasks through taskCallbacks.getContext.
     */
    public Context context;

    /**
     * Set through setTouchListener; subclasses pass it on to their viewers, and it must be set
     * before their views are created or touched.
     */
    public Refreshable touchListener;

    /**
     * Null until getImageLoader first runs; then one instance is reused for the fragment's
     * lifetime.
     */
    public CloudSyncManager imageLoader;

    /**
     * The view last passed to loadInto; loadCallback writes the arriving thumbnail into it.
     */
    public ImageView imageView;

    /**
     * Looked up in onViewCreated and left indeterminate until the first progress report arrives.
     */
    public ProgressBar progressBar;

    public boolean tablet;

    /**
     * Stays null when the fragment was created without arguments.
     */
    public XwCloudFile file;

    /**
     * Defaults to 0 when the argument is missing; reported to the parent gallery in onViewCreated.
     */
    public int position;

    /**
     * Receives the thumbnails that loadInto requests for office documents.
     */
    public final CloudListener loadCallback = new CloudEventAdapter() {

        @Override
        public void onThumbnailLoaded(Bitmap bitmap, String uuid, boolean cancelled, String error) {

            // Results that arrive before loadInto has set a target, or after the fragment has left
            // its host, are dropped.
            if (imageView != null && isAdded()) {

                // The thumbnail is cached on the file and the scale type is switched only on this
                // error-null branch.
                if (error == null) {
                    file.setThumbnail(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // The bitmap is shown even when an error is reported, and the scale type is then
                // left as it was.
                imageView.setImageBitmap(bitmap);
                BasePageFragment.this.onImageLoaded();
            }
        }
    };

    /**
     * Bridge handed to LoadTask subclasses: it supplies the context and file to the background
     * task, and the task posts start, end and progress back through its main-looper handler.
     */
    public final LoadTask.Callbacks taskCallbacks = new LoadTask.Callbacks() {

        @Override
        public void onLoadStart() {

            Fragment parent = getParentFragment();

            // The progress overlay exists only when this page is nested in a CloudGalleryFragment;
            // otherwise the start and end events do nothing.
            if (parent instanceof CloudGalleryFragment) {
                ((CloudGalleryFragment) parent).showProgress();
            }
        }

        @Override
        public void onLoadEnd() {

            Fragment parent = getParentFragment();

            if (parent instanceof CloudGalleryFragment) {
                ((CloudGalleryFragment) parent).hideProgress();
            }
        }

        @Override
        public void onProgress(int progress) {

            View view = getView();

            // Progress that arrives after the view is gone is dropped.
            if (view != null) {

                if (progressBar != null) {

                    // The first report switches the bar from the indeterminate state set in
                    // onViewCreated to a 0–100 scale, which matches the percent values the tasks
                    // compute.
                    if (progressBar.isIndeterminate()) {

                        progressBar.setIndeterminate(false);
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                    }

                    // The animated setProgress overload exists from API 24; older devices jump
                    // straight to the value.
                    if (Build.VERSION.SDK_INT >= 24) {
                        progressBar.setProgress(progress, true);
                    } else {
                        progressBar.setProgress(progress);
                    }
                }
            }
        }

        @Override
        public XwCloudFile getFile() {
            return file;
        }

        @Override
        public Context getContext() {
            return context;
        }
    };

    public void setTouchListener(Refreshable listener) {
        touchListener = listener;
    }

    /**
     * Activity overload of the host check; the Context overload below applies the same rule and
     * throws IllegalStateException for any other host.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        if (activity instanceof BaseActivity) {
            context = activity;
        } else {
            String message = String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Without arguments, tablet stays false, file stays null and position stays 0.
        if (arguments != null) {
            tablet = arguments.getBoolean(EXTRA_TABLET, false);
            file = arguments.getParcelable(EXTRA_ITEM);
            position = arguments.getInt(EXTRA_POSITION);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {

        // Inflated without attaching; createContentView decides which view becomes the fragment's
        // root.
        View viewRoot = inflater.inflate(R.layout.fragment_page_base, container, false);

        return createContentView(inflater, viewRoot, (FrameLayout) viewRoot.findViewById(R.id.preview_container), savedInstanceState);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bar is part of the shared frame, so every subclass gets it here.
        progressBar = view.findViewById(R.id.progress_bar_page);

        if (progressBar != null) {
            progressBar.setIndeterminate(true);
        }

        Fragment parentFragment = getParentFragment();

        // Registers this page with the parent gallery under its position.
        if (parentFragment instanceof CloudGalleryFragment) {
            ((CloudGalleryFragment) parentFragment).updateFragmentState(this, position);
        }
    }

    /**
     * Creates the loader on first use and attaches loadCallback once; later calls return the same
     * instance.
     */
    public CloudSyncManager getImageLoader() {

        if (imageLoader != null) {
            return imageLoader;
        }

        imageLoader = new CloudSyncManager(context);
        imageLoader.setListener(loadCallback);

        return imageLoader;
    }

    /**
     * Shows a placeholder in the given view and remembers that view for loadCallback; file must be
     * non-null.
     */
    public void loadInto(ImageView imageView) {

        this.imageView = imageView;

        int size = 240;

        FileSizeFormatter formatter = new FileSizeFormatter();
        FileIconHelper iconHelper = new FileIconHelper();

        // Office documents get a thumbnail; all other types show the file icon and finish at once.
        if (formatter.isOfficeDocument(file.getMainType(), file.getSubType())) {

            if (file.getThumbnail() != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(file.getThumbnail());
                // onImageLoaded runs here straight away, or later from loadCallback once a
                // requested thumbnail arrives.
                onImageLoaded();
            } else {
                String uuid = file.getUuid();
                String etag = file.getEtag();
                // Requests a thumbnail with size 240 and the file's etag, passing the file icon
                // along with the request.
                getImageLoader().showNotification(uuid, size, etag, iconHelper.getFileIcon(context, file));
            }
        } else {

            imageView.setImageDrawable(iconHelper.getFileIcon(context, file));
            onImageLoaded();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof BaseActivity) {
            this.context = context;
        } else {
            @SuppressWarnings("DefaultLocale")
            String message = String.format("Fragment needs to be attached to an activity implementing %s", BaseActivity.class.getName());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Called once the placeholder is in place, either from loadInto or from loadCallback.
     */
    public abstract void onImageLoaded();

    public abstract void onContentHidden();

    /**
     * Subclasses point loadInto at their own placeholder view.
     */
    public abstract void loadPlaceholder();

    public abstract void startLoading();

    /**
     * Must add the page layout to contentContainer and return the view to use as the fragment's
     * root.
     */
    public abstract View createContentView(LayoutInflater inflater,
                                           View viewRoot,
                                           ViewGroup contentContainer,
                                           Bundle savedInstanceState);
}
