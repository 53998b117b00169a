/*
 * Loads one image file into a square crop view and hands the cropped bitmap to a listener.
 * onViewCreated sets up the toolbar, then loadImageAsync starts a background thread that runs
 * decodeAndRotate. That method decodes the file at reduced size, rotates it by its EXIF
 * orientation and posts the result to a UI-thread handler, which calls applyCroppedBitmap. Tapping
 * the apply item asks the crop view for an asynchronous crop, and onCropComplete forwards the
 * bitmap or error to resultListener before going back. filePath comes from the arguments written
 * by newInstance and read in onCreate.
 */
package accounts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.util2.ImageUtils;

public class ImageEditFragment extends BaseDialogFragment {

    /**
     * Receives either the cropped bitmap or the error from the crop view; onCropComplete passes
     * both straight from the crop result, so the caller must check which one is set.
     */
    public interface CropResultListener {
        void onCropResult(Bitmap result, Throwable error);
    }

    /**
     * Bundle key for the image path: newInstance writes it and onCreate reads it back into
     * filePath.
     */
    public static final String ARG_FILE_PATH = ImageEditFragment.class.getSimpleName() + ".file_path";

    public CropImageView cropView;
    public Toolbar toolbar;
    public String filePath;
    /**
     * Set only through setResultListener and not stored in the arguments, which is why
     * onCropComplete checks it for null before calling it.
     */
    public CropResultListener resultListener;

    public ImageEditFragment() {
        super();
    }

    public final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemSelected;

    /**
     * Puts both values into the argument Bundle, so the framework can recreate the fragment with
     * the same values; isTablet goes under the base class key.
     */
    public static ImageEditFragment newInstance(boolean isTablet, String filePath) {
        ImageEditFragment fragment = new ImageEditFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbarView) {
        toolbarView.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbarView.setNavigationOnClickListener(this::onNavigationClick);
        return true;
    }

    public final void onNavigationClick(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Runs on the worker thread started by loadImageAsync and touches no views itself; only the
     * final post reaches the UI. If decodeFile returns null, nothing is posted and the crop view
     * keeps no image.
     */
    public final void decodeAndRotate(Handler handler) {
        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The sample size is chosen from the file against a 1024x1024 target, so large photos are
        // decoded at reduced resolution rather than at full size.
        opts.inSampleSize = ImageUtils.computeSampleSize(opts, filePath, 1024, 1024);
        // Reset so that decodeFile returns pixel data rather than only the bounds, whatever state
        // the helper left in opts.
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap == null) {
            return;
        }

        int orientation = ImageUtils.readExifOrientation(filePath);
        Matrix matrix = new Matrix();
        // Only the three rotation values build a transform; normal, mirrored and unknown
        // orientations keep the identity matrix. With ROTATE_90, an 800x600 decode comes out as
        // 600x800.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        // Applies the matrix across the whole decoded bitmap with filtering on; this rotated
        // bitmap, not the raw decode, is what the crop view shows.
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Views may only be changed on their own thread, so the bitmap goes through the UI-thread
        // handler chosen in loadImageAsync.
        handler.post(() -> applyCroppedBitmap(scaledBitmap));
    }

    public final CropImageView.OnCropImageCompleteListener cropCompleteListener = this::onCropComplete;

    /**
     * Fixes the crop frame at 1:1 before the image is shown, and registers the listener that will
     * receive the result of getCroppedImageAsync.
     */
    public final void applyCroppedBitmap(Bitmap bitmap) {
        cropView.setAspectRatio(1, 1);
        cropView.setImageBitmap(bitmap);
        cropView.setOnCropImageCompleteListener(cropCompleteListener);
    }

    /**
     * Called by the crop view when the asynchronous crop finishes; after forwarding the result, it
     * triggers a back press to leave this screen.
     */
    public final void onCropComplete(CropImageView view, CropImageView.CropResult result) {
        if (resultListener != null) {
            resultListener.onCropResult(result.getBitmap(), result.getError());
        }
        requireActivity().onBackPressed();
    }

    public final boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_apply:
                // Requests a 420x420 output; the bitmap arrives later through onCropComplete, not
                // as a return value.
                cropView.getCroppedImageAsync(420, 420);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    /**
     * The handler of contentView is read here; if it is not attached yet, the main thread's handler
     * is used instead. onViewCreated calls this last, after the toolbar is set up.
     */
    public final void loadImageAsync(View contentView) {
        Handler viewHandler = contentView.getHandler();
        Handler handler = viewHandler != null ? viewHandler : new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> decodeAndRotate(handler));
        thread.start();
    }

    public void setResultListener(CropResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // filePath stays null when there are no arguments; newInstance always sets them.
            filePath = args.getString(ARG_FILE_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_edit, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        cropView = v.findViewById(R.id.avatar_view);
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is inflated first, so the click listener and onPrepareOptionsMenu have items to
        // work on; image loading starts only after the toolbar is ready.
        toolbar.inflateMenu(R.menu.options_menu_image_edit);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.actionUpdateImage));
        onPrepareOptionsMenu(toolbar.getMenu());

        loadImageAsync(view);
    }

}
