/*
 * Shows one document page so the user can drag its crop corners and turn it in 90 degree steps,
 * then stores the new outline. Once the image container has a real size, the rotated photo file is
 * loaded with Picasso to fit that container, and each successful load hands the page and both
 * rotation counters to the crop view. While a corner is dragged, the edge view is fed the current
 * image and the touched point. Apply runs ApplyTask: the outline is read from the crop view on the
 * main thread, the contour and secondary bitmaps are computed in the background, and then the
 * progress is hidden and back navigation is triggered.
 */
package com.melrolix.xworks.docscanner.components.enhance;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.components.XwBaseScannerFragment;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;
import com.melrolix.xworks.docscanner.view.XwCropEdgeView;
import com.melrolix.xworks.docscanner.view.XwCropView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

/**
 * Fragment that allows users to crop an image.
 */
public final class XwScannerCropFragment extends XwBaseScannerFragment implements Toolbar.OnMenuItemClickListener, XwCropView.Delegate, Callback {
    public static final String TAG = "XwScannerCropFragment";
    /**
     * Argument keys are prefixed with the simple class name so they stay distinct inside a shared
     * Bundle.
     */
    public static final String ARG_INDEX = XwScannerCropFragment.class.getSimpleName() + ".index";
    public static final String ARG_SENSOR_ORIENTATION = XwScannerCropFragment.class.getSimpleName() + ".sensor_orientation";

    private Toolbar toolbar;
    private BottomNavigationView bottomToolbar;
    private ImageView imageView;
    private XwCropEdgeView edgeView;
    private XwCropView cropView;
    private ProgressBar progressBar;
    private TextView progressLabel;
    /**
     * Position of the edited page, resolved each time through delegate.pageAtIndex.
     */
    private int index;
    private int sensorOrientation;
    /**
     * finalRotation starts at the page's stored rotation and sessionRotation at 0, and both are
     * kept in the range 0 to 359 by rotate; sessionRotation is applied on top of the already
     * rotated photo file.
     */
    private int finalRotation, sessionRotation;

    /**
     * This method creates a new instance of this class allowing the user to crop an image.
     *
     * @param index             The index of the photo within the document that will be edited.
     * @param sensorOrientation The orientation of the camera sensor.
     * @return A new instance of this class.
     */
    public static XwScannerCropFragment newInstance(int index, int sensorOrientation) {
        XwScannerCropFragment fragment = new XwScannerCropFragment();
        Bundle args = new Bundle();
        args.putInt(XwScannerCropFragment.ARG_INDEX, index);
        args.putInt(ARG_SENSOR_ORIENTATION, sensorOrientation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A failed image load is ignored, so the crop view never gets its delegate or its points.
     */
    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onSuccess() {
        // getView is null once the view has been destroyed, which can happen before an
        // asynchronous load completes.
        View root = getView();
        if(root == null) {
            return;
        }
        ViewGroup imageContainer = (ViewGroup) root.findViewById(R.id.image_container);

        XwDocumentPage page = delegate.pageAtIndex(index);
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        // With no bitmap loaded, the crop view is left unconfigured.
        if(drawable == null) {
            return;
        }

        // The delegate is set only after the first successful load, so drag callbacks cannot
        // arrive before an image is shown.
        cropView.setDelegate(this);
        // Points are mapped using the container size, not the drawable size.
        cropView.rotatePoints(page, finalRotation, sessionRotation, imageContainer.getWidth(), imageContainer.getHeight());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getArguments();
        if(b != null) {
            index = b.getInt(XwScannerCropFragment.ARG_INDEX, 0);
            // If the arguments are missing, index and sensorOrientation keep their default of 0;
            // if a key alone is missing, index falls back to 0 and the orientation to 90.
            sensorOrientation = b.getInt(XwScannerCropFragment.ARG_SENSOR_ORIENTATION,90);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        bottomToolbar = (BottomNavigationView) view.findViewById(R.id.bottom_app_bar);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        edgeView = (XwCropEdgeView) view.findViewById(R.id.edge_view);
        cropView = (XwCropView) view.findViewById(R.id.crop_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressLabel = (TextView) view.findViewById(R.id.lbl_progress);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_32dp);
        // The toolbar arrow takes the same path as a system back press, which defers to the
        // delegate.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.inflateMenu(R.menu.scan_crop);
        toolbar.setOnMenuItemClickListener(this);

        hideProgress();

        bottomToolbar.setSelected(false);
        bottomToolbar.setOnNavigationItemSelectedListener(item -> {
            bottomToolbar.setSelected(false);

            // Left passes -1 (a quarter turn back) and right passes +1; returning true marks the
            // item as handled.
            if(item.getItemId() == R.id.btn_rotate_left) {
                rotate(-1);
                return true;
            } else if(item.getItemId() == R.id.btn_rotate_right) {
                rotate(1);
                return true;
            }
            return false;
        });

        final XwDocumentPage photo = delegate.pageAtIndex(index);
        // The page's saved rotation is the starting point for the user's turns.
        finalRotation = photo.getRotation();
        sessionRotation = 0;

        // The container reports 0 by 0 before its first layout, so the load waits for a global
        // layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup imageContainer = (ViewGroup) view.findViewById(R.id.image_container);
                // Only when both sides are 0 is another layout requested and the listener left in
                // place; a single nonzero side is enough to continue.
                if(imageContainer.getWidth() == 0 && imageContainer.getHeight() == 0) {
                    view.requestLayout();
                }
                else {
                    // The listener removes itself so the image is loaded just once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int imageWidth = imageContainer.getWidth();
                    int imageHeight = imageContainer.getHeight();
                    // For a quarter turn the target size is swapped; for example, finalRotation 90
                    // with a 1080 by 1600 container resizes to 1600 by 1080 before centerInside.
                    boolean isRotated = finalRotation % 180 != 0;

                    // Load the image asynchronously into the ImageView, fitting the screen size
                    Picasso.get().load(photo.getPhotoFileRotated())
                    .resize(isRotated ? imageHeight : imageWidth, isRotated ? imageWidth : imageHeight)
                    .rotate(sessionRotation)
                    .centerInside().into(imageView, XwScannerCropFragment.this);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        delegate.handleBackPress();
        // The delegate handles the navigation and false is returned to the caller.
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.btn_apply) {
            showProgress(context.getResources().getString(R.string.lblDocumentProcess));
            // SERIAL_EXECUTOR makes repeated apply taps run one at a time, in order.
            new ApplyTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, delegate.pageAtIndex(index));
            return true;
        }
        return false;
    }

    public void rotate(int dir) {
        ViewGroup imageContainer = (ViewGroup) getView().findViewById(R.id.image_container);
        // Rotation is ignored until an image has loaded.
        if(imageView.getDrawable() == null) {
            return;
        }

        XwDocumentPage photo = delegate.pageAtIndex(index);
        // Adding 360 keeps the result non-negative; for example, 0 with dir -1 gives (0 - 90 +
        // 360) % 360 = 270.
        finalRotation = (finalRotation + 90 * dir + 360) % 360;
        // sessionRotation follows the same steps, but only from the turns made on this screen.
        sessionRotation = (sessionRotation + 90 * dir + 360) % 360;
        boolean isRotated = finalRotation % 180 != 0;

        int imageWidth = imageContainer.getWidth();
        int imageHeight = imageContainer.getHeight();

        // Load the image asynchronously into the ImageView, fitting the screen size
        Picasso.get().load(photo.getPhotoFileRotated())
        .resize(isRotated ? imageHeight : imageWidth, isRotated ? imageWidth : imageHeight)
        .rotate(sessionRotation).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // The points are remapped after each reload so the corners follow the turned
                // image.
                if(imageView.getDrawable() == null) {
                    return;
                }
                cropView.rotatePoints(photo, finalRotation, sessionRotation, imageContainer.getWidth(), imageContainer.getHeight());
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    @Override
    public void cropViewWillMovePoint(Point pt, Point initialPt, int index) {
        // The edge view is centred with the default margin on all four sides before it is shown.
        int margin = (int) context.getResources().getDimension(R.dimen.defaultMargin);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) edgeView.getLayoutParams();
        layoutParams.leftMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.bottomMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        edgeView.setLayoutParams(layoutParams);
        edgeView.setBitmap(imageView);
        edgeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void cropViewDidMovePoint(Point pt, Point initialPt, int index) {
        // INVISIBLE hides the edge view but keeps its layout space.
        edgeView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void cropViewIsMovingPoint(Point pt, Point initialPt, int index) {
        // Translate the point to edge view
        edgeView.setBitmap(imageView);
        // The point arrives in crop view coordinates and is passed to the edge view unchanged, and
        // invalidate forces a redraw.
        edgeView.setEdgePoint(pt.x, pt.y);
        edgeView.invalidate();
    }

    public void showProgress(@Nullable String lbl) {
        progressBar.setVisibility(View.VISIBLE);
        progressLabel.setVisibility(View.VISIBLE);
        progressLabel.setText(lbl);
    }

    public void hideProgress() {
        // INVISIBLE, rather than GONE, keeps the layout stable while progress toggles.
        progressBar.setVisibility(View.INVISIBLE);
        progressLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the fragment only weakly, so a running task does not keep a closed fragment alive;
     * each step checks whether the fragment is still there.
     */
    public static final class ApplyTask extends AsyncTask<XwDocumentPage, Void, Void> {
        private final WeakReference<XwScannerCropFragment> fragmentRef;
        /**
         * Set on the main thread in onPreExecute and read in doInBackground; it stays null when
         * the fragment is gone or no image is loaded, and the background step then changes
         * nothing.
         */
        private int[] newPoints;

        public ApplyTask(@NonNull XwScannerCropFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Shared end step for both success and cancellation: it hides the progress and leaves the
         * screen.
         */
        private void onFinished() {
            XwScannerCropFragment fragment = fragmentRef.get();
            if(fragment != null) {
                fragment.hideProgress();
                fragment.onBackPressed();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            XwScannerCropFragment fragment = fragmentRef.get();
            if(fragment != null) {
                XwDocumentPage page = fragment.delegate.pageAtIndex(fragment.index);

                BitmapDrawable drawable = (BitmapDrawable) fragment.imageView.getDrawable();
                if(drawable == null) {
                    return;
                }
                // The new outline is read here because it needs the crop view, the image view and
                // the bitmap, which are touched on the main thread.
                newPoints = fragment.cropView.getNewOutlinesForPhoto(page, drawable.getBitmap(), fragment.imageView);
            }
        }

        @Override
        public Void doInBackground(XwDocumentPage... params) {
            // Only the first page argument is used.
            XwDocumentPage photo = params == null || params.length == 0 ? null : params[0];

            // Start crop the image
            XwScannerCropFragment fragment = fragmentRef.get();
            if(photo != null && fragment != null) {
                if(newPoints != null) {
                    // The contour is stored together with the fragment's finalRotation at this
                    // moment, and the secondary bitmaps are rebuilt afterwards with the delegate's
                    // parameters.
                    photo.setContourPoints(newPoints, fragment.finalRotation);
                    photo.createSecondaryBitmaps(fragment.getDelegate().parameters());
                }
            }
            return null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            onFinished();
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            onFinished();
        }

        /**
         * Cancellation, whether or not a result exists, also ends the progress and triggers back
         * navigation.
         */
        @Override
        public void onCancelled(Void v) {
            super.onCancelled(v);
            onFinished();
        }
    }
}
