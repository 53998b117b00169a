/*
 * Shows a dialog that edits one XwTag in place. The name field, the checkbox and the colour grid
 * write straight into the tag read from the arguments. The save action hands that tag to a
 * CloudSyncManager built on first use. Replies come back through presenterListener: a list report
 * fills the colour grid, and a tag result either closes the dialog or shows the error. onCreate
 * reads tag and mode before onViewCreated binds the views, and every later callback assumes tag is
 * not null.
 */
package app.pritara.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.ui2.BaseDialogFragment;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.cloud.cache.XwTagColor;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwGridLayoutManager;

import java.util.List;
import java.util.Objects;

/**
 * Dialog for creating or editing a cloud tag: its name, hidden state and colour.
 */
public class TagEditFragment extends BaseDialogFragment implements TextWatcher, ColorTagAdapter.ColorTagSelectionListener {

    /**
     * Keys are prefixed with the class name so they cannot clash with other entries in the same
     * bundle, such as the tablet flag.
     */
    public static final String ITEM_KEY = TagEditFragment.class.getName() + ".item";
    public static final String ACTION_KEY = TagEditFragment.class.getName() + ".action";

    /**
     * Null until getPresenter first runs; go through getPresenter rather than this field.
     */
    private CloudSyncManager presenter;

    private Toolbar toolbar;

    private TextInputLayout tagNameLayout;

    private MaterialCheckBox checkBox;

    private XwRecyclerView recyclerView;
    private ColorTagAdapter adapter;

    private XwTag tag;
    private EditMode mode;

    /**
     * Kept in a field so the toolbar gets one fixed listener instance.
     */
    private final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemSelected;

    /**
     * Points at the static spanSize, which needs no fragment state.
     */
    private final XwGridLayoutManager.SpanSizeProvider spanSizeLookup = TagEditFragment::spanSize;


    /**
     * Only these two events are handled; the rest keep CloudEventAdapter's implementations. Both
     * check isAdded first, because a reply can arrive after the fragment is detached, and
     * requireActivity would then throw.
     */
    private final CloudListener presenterListener = new CloudEventAdapter() {

        @Override
        public void onTagDeleted(XwTag tag, String errorMessage) {
            if (!isAdded()) {
                return;
            }
            if (errorMessage == null) {
                // Success closes the dialog; a failure only shows the message and leaves the
                // dialog open.
                requireActivity().onBackPressed();
            } else {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
            // Runs on both outcomes, so save ends up visible and enabled again after every result.
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        @Override
        public void onFilesListed(List files, boolean refresh, String errorMessage) {
            if (!isAdded()) {
                return;
            }
            // Whatever list the sync manager reports is shown as the colour grid.
            adapter.updateItems(files, recyclerView);

        }


    };

    /**
     * The tag travels as a Parcelable and the mode as a Serializable, and both are read back in
     * onCreate.
     */
    public static TagEditFragment newInstance(boolean isTablet, XwTag item, EditMode action) {
        TagEditFragment fragment = new TagEditFragment();
        final Bundle arguments = new Bundle();
        arguments.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        arguments.putParcelable(ITEM_KEY, item);
        arguments.putSerializable(ACTION_KEY, action);
        fragment.setArguments(arguments);
        return fragment;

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
    public boolean isPermissionFlowActive() {
        return true;
    }

    /**
     * The toolbar arrow goes through the activity's back handling, like the system back button.
     */
    private void onNavigateBack(View view) {
        requireActivity().onBackPressed();
    }


    private void onCheckToggled(CompoundButton compoundButton, boolean checked) {
        // The checkbox means "shown in the menu"; the tag's visible flag holds its disabled state (as
        // TagTable stores it), so the two are inverse.
        tag.setVisible(!checked);
    }

    /**
     * Only onTextChanged is used from TextWatcher; this and beforeTextChanged do nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // Without arguments, tag and mode stay null, and onViewCreated dereferences tag, so the
        // fragment must be built through newInstance.
        if (arguments != null) {
            tag = arguments.getParcelable(ITEM_KEY);
            // The typed getSerializable overload exists only from API 33; older releases need the
            // untyped call and the cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mode = arguments.getSerializable(ACTION_KEY, EditMode.class);
            } else {
                mode = (EditMode) arguments.getSerializable(ACTION_KEY);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up the views; their setup waits for onViewCreated.
        View view = inflater.inflate(R.layout.fragment_cloud_tag_edit, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        tagNameLayout = view.findViewById(R.id.tfd_1);
        recyclerView = view.findViewById(R.id.recycler_view);
        checkBox = view.findViewById(R.id.check_box);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The navigation icon is set before the menu is inflated, and onPrepareOptionsMenu needs
        // the inflated menu items.
        onCreateToolbarMenu(toolbar);
        toolbar.inflateMenu(R.menu.options_menu_cloud_tag);

        toolbar.setOnMenuItemClickListener(menuItemListener);

        // Any mode other than CREATE, including null, shows the edit title.
        toolbar.setTitle(mode == EditMode.CREATE ? R.string.actionCreateTag : R.string.actionEditTag);

        if (shouldTintToolbar()) {
            // The cloud colour is resolved against the current theme.
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
        }

        // The grid's items come from the list reported through onFilesListed, and this fragment
        // answers its selection and click calls.
        adapter = new ColorTagAdapter(context, this);
        RecyclerView.LayoutManager layoutManager = createLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Up to 32 off-screen colour cells are kept in the view cache, so scrolling back to them
        // reuses them without binding again.
        recyclerView.setItemViewCacheSize(32);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        onPrepareOptionsMenu(toolbar.getMenu());

        // This first getPresenter call builds the manager and attaches presenterListener, before
        // any save can send a request.
        getPresenter().setAutoSync(true);

        // The watcher is detached while the stored name is filled in, so the programmatic setText
        // does not run onTextChanged.
        Objects.requireNonNull(tagNameLayout.getEditText()).removeTextChangedListener(this);
        // A null name shows an empty field.
        tagNameLayout.getEditText().setText(tag.getName());
        tagNameLayout.getEditText().addTextChangedListener(this);
        tagNameLayout.getEditText().requestFocus();
        // Focus goes to the name field and the keyboard is shown as soon as the view is set up.
        showKeyboard(tagNameLayout.getEditText());

        // The initial state is applied before the listener is attached, so onCheckToggled only
        // fires for user changes.
        checkBox.setChecked(!tag.getVisible());
        checkBox.setOnCheckedChangeListener(this::onCheckToggled);

    }

    @Override
    public boolean onBackPressed() {
        // The keyboard is hidden first; the base class's answer on consuming the back press is
        // returned unchanged.
        hideKeyboard();
        return super.onBackPressed();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every call leaves the same state: menu_apply hidden, and menu_save shown and enabled.
        MenuItem applyItem = menu.findItem(R.id.menu_apply);
        applyItem.setVisible(false);

        MenuItem saveItem = menu.findItem(R.id.menu_save);
        saveItem.setVisible(true);
        saveItem.setEnabled(true);

    }

    private boolean onMenuItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_save) {
            // The item stays enabled, so save can be pressed again while a request is still
            // running.
            item.setEnabled(true);
            saveTag();
            return true;
        }
        // Other items, such as the navigation arrow, are not handled here.
        return false;
    }

    private void saveTag() {
        // CREATE sends updateTag; any other mode sends deleteTag, whose result comes back in
        // onTagDeleted.
        if (mode == EditMode.CREATE) {
            getPresenter().updateTag(tag);
        } else {
            getPresenter().deleteTag(tag);
        }
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        return true;
    }

    @Nullable
    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // Clearing the field keeps the last non-empty name; only text that is not empty is trimmed
        // and stored.
        if (sequence.length() == 0) {
            return;
        }

        tag.setName(sequence.toString().trim());
    }


    public CloudSyncManager getPresenter() {
        // Created on first use and then reused, with the event listener attached once.
        if (this.presenter != null) {
            return this.presenter;
        }

        this.presenter = new CloudSyncManager(context);
        this.presenter.setListener(presenterListener);
        return this.presenter;
    }


    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        // spanSizeLookup gives every cell a single span.
        final XwGridLayoutManager layoutManager = new XwGridLayoutManager(context, spanSizeLookup);
        // The span size is the default icon dimension converted to whole pixels.
        layoutManager.setSpanSize((int) context.getResources().getDimension(R.dimen.iconSizeDefault));

        return layoutManager;
    }

    private static int spanSize(int position) {
        // Every colour cell takes exactly one span.
        return 1;
    }

    @Override
    public void onColorClick(View view, XwTagColor item, int position) {
        // The previous position is read before resetSelection resets it, so that cell can still be
        // redrawn unselected.
        final int prevPosition = adapter.getSelectedPosition();
        adapter.resetSelection();
        // A negative previous position means no cell was selected, so none needs redrawing.
        if (prevPosition >= 0) {
            adapter.notifyItemChanged(prevPosition);
        }
        // The chosen colour's id is stored in the tag's sort key; isColorSelected compares against
        // that field.
        tag.setSortKey(item.getId());
        adapter.setSelectedPosition(position);
    }

    @Override
    public boolean isColorSelected(XwTagColor item, int position) {
        // Matches by id, not position: a colour with id 4 is marked whenever the tag's sort key is
        // 4, wherever it sits in the grid.
        return item.getId() == tag.getSortKey();
    }

    @Override
    public void onPaddingChanged(int padding) {
        View view = getView();
        if (view == null) {
            return;
        }

        // The view is looked up each time, so padding changes that arrive before the view exists
        // are dropped by the null check above.
        ConstraintLayout recurrenceGroup = view.findViewById(R.id.recurrence_content);
        // The cast requires recurrence_content's layout params to be FrameLayout params; the same
        // padding is set as both start and end margin.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recurrenceGroup.getLayoutParams();
        params.setMarginStart(padding);
        params.setMarginEnd(padding);
        recurrenceGroup.setLayoutParams(params);

    }

    /**
     * Passed as a Serializable argument; CREATE also selects the create title.
     */
    public enum EditMode {
        EDIT, CREATE
    }
}
