/*
 * Dialog fragment that shows a cloud file's full-text content, stored in its thumbnail path field,
 * as read-only selectable text under a toolbar with a back arrow. newInstance stores the file as a
 * Parcelable argument, onCreate reads it back, and onViewCreated binds it after onCreateView has
 * found the toolbar and text view. Padding changes reported by the base class move the text view's
 * side margins.
 */
package app.cloud.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

public class CloudFullTextFragment extends BaseDialogFragment {

    /**
     * Prefixing the key with the class name keeps it apart from other argument keys in the same
     * bundle.
     */
    public static final String ARG_ITEM                        = CloudFullTextFragment.class.getName() + ".item";

    public EditText textView;

    public XwCloudFile file;

    public Toolbar toolbar;

    private void onNavigateBack(final @NonNull View view) {
        // The toolbar arrow leaves the same way as a hardware back press.
        requireActivity().onBackPressed();
    }

    public static CloudFullTextFragment newInstance(final boolean isTablet,
                                                    final XwCloudFile file) {
        final CloudFullTextFragment fragment;
        final Bundle args;

        fragment = new CloudFullTextFragment();
        args = new Bundle();

        args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        // The file travels as a Parcelable, so it is restored with the arguments when the fragment
        // is recreated.
        args.putParcelable(ARG_ITEM, file);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Toolbar getToolbarView() {
        return this.toolbar;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        return true;
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        final Bundle bundle;
        bundle = getArguments();
        if (bundle != null) {
            // Without arguments, file stays null and the text view is later given null text.
            file = bundle.getParcelable(ARG_ITEM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater,
                             final @Nullable ViewGroup container,
                             final @Nullable Bundle savedInstanceState) {
        final View view;

        view = inflater.inflate(R.layout.fragment_cloud_fulltext, container, false);

        this.toolbar = view.findViewById(R.id.toolbar);
        this.textView = view.findViewById(R.id.text_view);

        return view;
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar comes from this fragment's own layout, so onCreateView must have run to
        // assign it before this call.
        onCreateToolbarMenu(this.toolbar);
        this.toolbar.setTitle(R.string.lblCloudItemFullTextIndex);
        if (shouldTintToolbar()) {
            final Resources resources;
            final Resources.Theme theme;

            resources = this.context.getResources();
            theme = this.context.getTheme();

            this.toolbar.setBackgroundColor(resources.getColor(R.color.colorCloud, theme));
        }

        /* bind data */
        this.textView.setText(this.file == null ? null : this.file.getThumbnailPath());
        this.textView.setTextIsSelectable(true);
        // Dropping the key listener stops editing while setTextIsSelectable keeps selection and
        // copying. Removing the background makes the EditText look like plain text.
        this.textView.setKeyListener(null);
        this.textView.setBackground(null);
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void onPaddingChanged(int padding) {
        FrameLayout.LayoutParams params;

        View view;
        view = getView();

        // Before the view exists or after it is destroyed, the padding change is ignored.
        if (view == null) {
            return;
        }

        view = view.findViewById(R.id.text_view);
        // The cast requires the text view's parent to be a FrameLayout and throws
        // ClassCastException otherwise.
        params = (FrameLayout.LayoutParams) view.getLayoutParams();

        params.setMarginStart(padding);
        params.setMarginEnd(padding);

        view.setLayoutParams(params);
    }
}
