/*
 * A page for files the app cannot render. It shows the file's name, a placeholder icon or
 * thumbnail, and an open button that asks a CloudGalleryFragment parent to show the file in the
 * host. No file content is downloaded for this page.
 */
package app.files.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

/**
 * Simple {@link BasePageFragment} to handle file types that cannot be rendered in the App.
 */
public class ExternalPageFragment extends BasePageFragment {

    public ImageView loadingImage;

    public TextView loadingLabel;

    public Button openButton;

    /**
     * Packs the file, position and tablet flag under the base-class keys that onCreate reads back.
     */
    public static ExternalPageFragment newInstance(XwCloudFile file, int position, boolean isTablet) {

        ExternalPageFragment fragment = new ExternalPageFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_TABLET, isTablet);
        arguments.putParcelable(EXTRA_ITEM, file);
        arguments.putInt(EXTRA_POSITION, position);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onImageLoaded() {

        // A thumbnail can arrive after the view is destroyed; there is nothing to transition then.
        if (getView() == null) {
            return;
        }

        // Resumes the parent's postponed enter transition once the placeholder is shown.
        if (file != null && getParentFragment() != null) {
            getParentFragment().startPostponedEnterTransition();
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

        // Inflated straight into the preview container, so the view returned is the container
        // itself; the base frame is what becomes the fragment's root.
        View view = inflater.inflate(R.layout.fragment_page_external, container, true);

        loadingImage = view.findViewById(R.id.image_view_loading);
        loadingLabel = view.findViewById(R.id.lbl_loading);
        openButton = view.findViewById(R.id.btn_open);

        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (file != null) {
            loadingLabel.setText(file.getName());
            // The transition name is keyed by the file uuid, for example "image-" followed by the
            // uuid.
            loadingImage.setTransitionName("image-" + file.getUuid());
        }

        openButton.setOnClickListener(v -> {

            Fragment fragment = getParentFragment();

            // Open does nothing unless a file is set and the parent is a CloudGalleryFragment.
            if(file != null && fragment instanceof CloudGalleryFragment) {
                ((CloudGalleryFragment) fragment).showFileInHost(file);
            }
        });
    }

    @Override
    public void startLoading() {

        View view = getView();
    }

    @Override
    public void loadPlaceholder() {
        // The placeholder goes into loadingImage, the view that carries the transition name.
        loadInto(loadingImage);
    }
}
