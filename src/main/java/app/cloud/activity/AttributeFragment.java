/*
 * Shows a full-screen editor for one cloud attribute's revision text and saves it through the
 * cloud sync service. The attribute and its item type arrive as fragment arguments, are read in
 * onCreate, and fill the text field in onViewCreated. Each text change refreshes the toolbar so
 * that Save is visible only while the text differs from the stored revision. Saving writes the
 * text into the attribute first and sends it off; the listener restores the old revision on error
 * or leaves the screen on success.
 */
package app.cloud.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttribute;

import java.util.Collections;
import java.util.List;

import app.ui2.BaseDialogFragment;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;

public class AttributeFragment
        extends BaseDialogFragment
        implements TextWatcher {

    /**
     * Argument keys, built from the class name; newInstance writes them and onCreate reads them
     * back.
     */
    public static final String ARG_ATTRIBUTE = AttributeFragment.class.getName() + ".item";
    public static final String ARG_ATTRIBUTE_TYPE = AttributeFragment.class.getName() + ".item_type";

    public Toolbar toolbar;
    public EditText editText;

    public XwCloudAttribute attribute;
    public XwCloudAttribute.ItemType attributeType;
    public CloudSyncManager cloudService;
    /**
     * Revision held just before the last save, so a failed save can put it back into the
     * attribute.
     */
    private String previousRevision;

    public AttributeFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // Both values stay null when no arguments were set.
            attribute = args.getParcelable(ARG_ATTRIBUTE);
            attributeType = (XwCloudAttribute.ItemType) args.getSerializable(ARG_ATTRIBUTE_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_fulltext, container, false);

        // Toolbar setup
        toolbar = view.findViewById(R.id.toolbar);
        editText = view.findViewById(R.id.text_view);

        return view;
    }

    @Override
    public boolean onBackPressed() {
        hideKeyboard();
        return super.onBackPressed();
    }

    public static AttributeFragment newInstance(boolean isTablet, XwCloudAttribute attribute, XwCloudAttribute.ItemType attributeType) {
        AttributeFragment fragment = new AttributeFragment();

        Bundle args = new Bundle();
        // ARG_IS_TABLET is not declared here, so it comes from the base class, which is expected
        // to read it.
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putParcelable(ARG_ATTRIBUTE, attribute);
        args.putSerializable(ARG_ATTRIBUTE_TYPE, attributeType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Menu setup
        toolbar.inflateMenu(R.menu.options_menu_cloud_attribute);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // Toolbar navigation
        onCreateToolbarMenu(toolbar);
        toolbar.setTitle(R.string.lblAttributeDescription);

        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
        }

        // EditText
        editText.setBackground(null);
        editText.setHint(R.string.lblAttributeDescription);
        // A null attribute leaves the field empty.
        editText.setText(attribute != null ? attribute.getRevision() : null);

        onPrepareOptionsMenu(toolbar.getMenu());

        // The keyboard opens 500 ms later, after focus is requested and the cursor is placed at
        // the end of the text.
        editText.postDelayed(this::showKeyboard, 500);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());

        // Removing before adding keeps a single watcher registration if the view is created again
        // on the same EditText.
        editText.removeTextChangedListener(this);
        editText.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    /**
     * Back navigation goes through the activity, so it follows the same path as the system back
     * key.
     */
    private void goBack(View view) {
        requireActivity().onBackPressed();
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::goBack);
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit so Save visibility follows hasChanges().
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    public final boolean hasChanges() {
        // True when the field differs from the stored revision, e.g. revision "abc" and text
        // "abcd" gives true, while text "abc" gives false.
        return editText.getText().toString().equals(attribute.getRevision()) == false;
    }

    public final void showKeyboard() {
        showKeyboard(editText);
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Save is shown only with unsaved changes; Delete is always hidden on this screen.
        MenuItem item = menu.findItem(R.id.menu_save);
        if (item != null) item.setVisible(hasChanges());

        item = menu.findItem(R.id.menu_delete);
        if (item != null) item.setVisible(false);
    }

    private boolean onMenuItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // Hidden right away while the request is pending; the error path in saveCallback
                // calls onPrepareOptionsMenu again.
                item.setVisible(false);
                showMessage(context.getResources().getString(R.string.actionSave));
                saveAttribute();
                return true;
        }
        return false;
    }

    private void saveAttribute() {
        // Folders are identified by the attribute's value and other types by its type string; the
        // result goes to moveItems as its first argument.
        String oid = attributeType == XwCloudAttribute.ItemType.FOLDER
                ? attribute.getValue()
                : attribute.getType();

        // The edited text is written into the attribute before the request is sent; the previous
        // text is restored if the save fails.
        previousRevision = attribute.getRevision();
        attribute.setRevision(editText.getText().toString());
        getCloudService().moveItems(oid, Collections.singletonList(attribute), null);
    }

    /**
     * Created on first use and reused afterwards; registering saveCallback here makes its
     * onTagsListed receive the result of moveItems.
     */
    public CloudSyncManager getCloudService() {
        if(cloudService != null) return cloudService;

        cloudService = new CloudSyncManager(context);
        cloudService.setListener(saveCallback);

        return cloudService;
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public void onPaddingChanged(int padding) {
        View view = getView();
        if(view == null) return;

        // Margins are set on the EditText looked up from the current view; its layout params must
        // be FrameLayout params for the cast to succeed.
        EditText editText = view.findViewById(R.id.text_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();

        layoutParams.setMarginStart(padding);
        layoutParams.setMarginEnd(padding);
        editText.setLayoutParams(layoutParams);
    }

    /**
     * Initialised with the instance and installed on the toolbar in onViewCreated.
     */
    public final Toolbar.OnMenuItemClickListener menuItemClickListener = this::onMenuItemClicked;

    public final CloudListener saveCallback = new CloudEventAdapter() {
        @Override
        public void onTagsListed(List tags, String error) {
            // Ignores results that arrive after the fragment was detached, since context and
            // activity are needed below.
            if(isAdded() == false) return;

            dismissMessage();

            if(error == null) {
                Toast.makeText(context, R.string.lblStateSaved, Toast.LENGTH_SHORT).show();
                requireActivity().onBackPressed();
            }
            else {
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
                // Restoring the old revision makes hasChanges() true again for the unchanged
                // edited text, so the refreshed menu shows Save for a retry.
                attribute.setRevision(previousRevision);
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        }
    };
}
