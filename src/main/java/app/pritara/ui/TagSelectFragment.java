/*
 * Shows the tags for a fixed set of cloud files and lets the user add or remove a tag on all of
 * them, or, in MANAGE mode, create, edit and delete tags. newInstance writes the files and mode
 * into the arguments, and onCreate reads them back. onViewCreated then builds the toolbar, adapter
 * and swipe helpers and calls onRefresh. Controller work goes through the lazily created
 * CloudSyncManager, whose results come back to controllerListener: tag lists go to showTags, and
 * sync results replace matching files and redraw every row. Each tag change is sent as soon as its
 * row is tapped, so apply only closes the screen.
 */
package app.pritara.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.recycler.SwipeArchiveCallback;
import app.recycler.SwipeDeleteCallback;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.core.CollectionsKt;

import java.util.List;
import java.util.stream.Collectors;

import app.ui2.BaseDialogFragment;

import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;

import app.dialog.ConfirmDialog;

public class TagSelectFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, TagAdapter.TagAdapterListener {
    /**
     * The keys carry the class name as a prefix so they cannot clash with keys the base class puts
     * in the same Bundle, such as ARG_IS_TABLET.
     */
    public static final String ITEMS_KEY = TagSelectFragment.class.getName() + ".items";
    public static final String ACTION_KEY = TagSelectFragment.class.getName() + ".action";
    public final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemClicked;
    public SwipeRefreshLayout refreshLayout;
    public TagAdapter adapter;
    public TagMode mode;
    /**
     * Every tag toggle applies to all of these files. A row counts as selected only when every
     * file carries the tag, and onSyncChanged overwrites entries in place.
     */
    public XwCloudFile[] files;
    public Toolbar toolbar;
    public XwRecyclerView recyclerView;
    public boolean loading;
    public View placeholderView;
    /**
     * Stays null until getController is first called. Go through that getter rather than this
     * field so that the listener is attached.
     */
    public CloudSyncManager controller;
    public final CloudListener controllerListener = new CloudEventAdapter() {
        @Override
        public void onTagUpdated(XwTag tag, String error) {
            // Results can arrive after the fragment has been removed. Each callback returns early
            // in that case, because context and views may no longer be usable.
            if (!TagSelectFragment.this.isAdded()) {
                return;
            }
            TagSelectFragment.this.getController().setOfflineMode(false);
        }

        @Override
        public void onFavoritesChanged(List<XwTag> tags, boolean appended, String error) {
            if (!TagSelectFragment.this.isAdded()) {
                return;
            }
            TagSelectFragment.this.showTags(tags);
        }

        @Override
        public void onSyncChanged(List<XwCloudFile> items, boolean assign, String error) {
            if (!TagSelectFragment.this.isAdded()) {
                return;
            }
            if (error != null) {
                Toast.makeText(TagSelectFragment.this.context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
            } else {
                // Entries are matched by index, not by searching. files[i] is replaced only when
                // items has an element at i with the same id, so results must come back in the
                // same order. For example, files [A,B] with items [A',C] updates only A, and
                // unmatched entries stay as they were.
                for (int i = 0; i < TagSelectFragment.this.files.length; i++) {
                    if (i < items.size() && TagSelectFragment.this.files[i].getId() == items.get(i).getId()) {
                        TagSelectFragment.this.files[i] = items.get(i);
                    }
                }
                // Every tag gets a bumped version so the adapter sees each row as changed and
                // redraws its selection marker against the updated files. Streams need API 24, so
                // older devices take the CollectionsKt path, which does the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TagSelectFragment.this.adapter.updateItems(TagSelectFragment.this.adapter.getItems().stream().map((given0) -> ((XwTag) given0).bumpVersion()).collect(Collectors.toList()), TagSelectFragment.this.recyclerView);
                } else {
                    TagSelectFragment.this.adapter.updateItems(CollectionsKt.map(TagSelectFragment.this.adapter.getItems(), (given0) -> ((XwTag) given0).bumpVersion()), TagSelectFragment.this.recyclerView);
                }
                // The task reports true for an unassign.
                if (!assign) {
                    Toast.makeText(TagSelectFragment.this.context, R.string.actionAssignTagsSuccess, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TagSelectFragment.this.context, R.string.actionUnassignTagsSuccess, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Back navigation and the apply item both just leave the screen. Nothing is left to commit,
     * because onManageClick sends each change at once.
     */
    private void onBackClicked(View view) {
        this.requireActivity().onBackPressed();
    }

    private boolean onMenuItemClicked(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_apply) {
            this.requireActivity().onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The files travel as a Parcelable array and the mode as a Serializable. onCreate reads them
     * back under the same keys, so keys and types must stay in step.
     */
    public static TagSelectFragment newInstance(boolean isTablet, TagMode mode, XwCloudFile... files) {
        TagSelectFragment fragment = new TagSelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        args.putParcelableArray(ITEMS_KEY, files);
        args.putSerializable(ACTION_KEY, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        return true;
    }

    /**
     * Creates the manager on first use with the fragment's context and attaches controllerListener
     * once. This class reaches the controller only through this getter.
     */
    public CloudSyncManager getController() {
        if (this.controller == null) {
            this.controller = new CloudSyncManager(super.context);
            this.controller.setListener(this.controllerListener);
        }

        return this.controller;
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public Toolbar getToolbarView() {
        return this.toolbar;
    }

    @Override
    public void onManageClick(View itemView, XwTag tag, int position) {
        View indicatorView;
        // A new tag (id 3, as TagAdapter shows it) is the entry for creating a new tag
        if (tag.getId() == 3L) {
            // The count covers every adapter row. In MANAGE mode that includes the create entry
            // added by showTags, so 20 tags plus that entry make 21 and block a new tag.
            if (this.adapter.getItemCount() >= 21) {
                Toast.makeText(requireContext(), R.string.errorTagCountExceeded, Toast.LENGTH_LONG).show();
            } else {
                TagEditFragment fragment = TagEditFragment.newInstance(this.isTablet, tag, TagEditFragment.EditMode.CREATE);
                String className = fragment.getClass().getName();
                FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The editor is added over the list instead of replacing it, and pushed on the
                // back stack under its class name, so Back returns to this screen as it was.
                transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
                transaction.addToBackStack(className);
                transaction.setReorderingAllowed(true);
                transaction.commit();
            }
        } else if (!this.isTagSelected(tag, position)) {
            // Not every file carries the tag yet, so the tap adds it to all of them and shows the
            // marker right away, before the controller reports back. A partly tagged set is
            // therefore completed rather than cleared.
            indicatorView = itemView.findViewById(R.id.icon_selected);
            if (indicatorView != null) {
                indicatorView.setVisibility(View.VISIBLE);
            }

            this.getController().addTagToFiles(tag, this.files);
        } else {
            // Every file already carries the tag, so the tap removes it from all of them and hides
            // the marker.
            indicatorView = itemView.findViewById(R.id.icon_selected);
            if (indicatorView != null) {
                indicatorView.setVisibility(View.INVISIBLE);
            }

            this.getController().removeTagFromFiles(tag, this.files);
        }
    }

    public final void onDeleteConfirmed(XwTag tag, boolean result) {
        if (result) {
            this.getController().saveTag(tag);
        } else {
            this.getController().setOfflineMode(false);
        }
    }

    /**
     * In MANAGE mode this adds a blank tag to the caller's list. That list must be mutable, and
     * the blank entry with id 3 is what onManageClick treats as the create action.
     */
    public void showTags(List<XwTag> items) {
        this.setLoading(false);
        this.refreshLayout.setRefreshing(false);
        if (this.mode == TagMode.MANAGE) {
            // Trailing entry for creating a new tag
            items.add(new XwTag());
        }
        this.adapter.updateItems(items, this.recyclerView);

        // Hidden for any list that arrives, including an empty one.
        this.placeholderView.setVisibility(View.GONE);
    }

    public void setLoading(boolean value) {
        this.loading = value;
    }

    @Override
    public boolean isTagSelected(XwTag tag, int position) {
        // A tag counts as selected only if hasFlag holds for the permissions of every file. For
        // example, a tag on two of three files is not selected. With no files the loop never runs
        // and the result is true.
        boolean allFlagsSet = true;
        XwCloudFile[] files = this.files;
        int count = files.length;

        for (int i = 0; i < count; i++) {
            if (!tag.hasFlag(files[i].getPermissions())) {
                allFlagsSet = false;
            }
        }

        return allFlagsSet;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = this.getArguments();
        if (args != null) {
            // API 33 and above use the typed getters, and older versions cast the untyped result.
            // Without arguments, files and mode stay null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.files = args.getParcelableArray(ITEMS_KEY, XwCloudFile.class);
            } else {
                this.files = (XwCloudFile[]) args.getParcelableArray(ITEMS_KEY);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.mode = args.getSerializable(ACTION_KEY, TagMode.class);
            } else {
                this.mode = (TagMode) args.getSerializable(ACTION_KEY);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_cloud_tag_list, parent, false);
        this.toolbar = view.findViewById(R.id.toolbar);
        this.recyclerView = (XwRecyclerView) view.findViewById(R.id.recycler_view);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        this.placeholderView = view.findViewById(R.id.view_placeholder);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // onViewCreated calls this with the toolbar's menu after inflating options_menu_cloud_tag,
        // so both items must exist in that menu or findItem returns null. Apply is hidden in
        // MANAGE mode, where there is nothing to apply to files.
        MenuItem itemApply = menu.findItem(R.id.menu_apply);
        itemApply.setVisible(this.mode != TagSelectFragment.TagMode.MANAGE);
        MenuItem itemSave = menu.findItem(R.id.menu_save);
        itemSave.setVisible(false);
    }

    @Override
    public void onRefresh() {
        // Returns early until onViewCreated has built the adapter. onViewCreated calls onRefresh
        // only after setting it.
        if (this.adapter == null) {
            return;
        }

        this.getController().setOfflineMode(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set up here because it only exists once onCreateView has run.
        this.onCreateToolbarMenu(this.toolbar);
        this.toolbar.inflateMenu(R.menu.options_menu_cloud_tag);
        this.toolbar.setOnMenuItemClickListener(this.menuItemListener);
        this.toolbar.setTitle(this.mode == TagMode.MANAGE ? R.string.actionManageTags : R.string.actionSelectTags);

        if (shouldTintToolbar()) {
            this.toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
        }

        this.adapter = new TagAdapter(this.context, this.mode, this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.addItemDecoration(new DividerItemDecoration2(this.context));
        this.recyclerView.setAdapter(this.adapter);
        this.refreshLayout.setOnRefreshListener(this);
        // Two ItemTouchHelpers share the list: one for the delete swipe and one that reuses the
        // archive swipe with an edit icon.
        SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(this.context, this.recyclerView);
        (new ItemTouchHelper(swipeDeleteCallback)).attachToRecyclerView(this.recyclerView);
        SwipeArchiveCallback swipeTagCallback = new SwipeArchiveCallback(this.context, this.recyclerView, R.drawable.va_ic_edit_black_32dp);
        (new ItemTouchHelper(swipeTagCallback)).attachToRecyclerView(this.recyclerView);
        this.onPrepareOptionsMenu(this.toolbar.getMenu());
        // The initial load has to come after the adapter is set, or onRefresh returns without
        // doing anything.
        this.onRefresh();
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        // Any toolbar refresh from the base class also reloads the tags.
        this.onRefresh();
    }

    @Override
    public void onTagItemFetched(final XwTag tag, int action, int position) {
        ConfirmDialog dialog;
        // Action -1 asks for confirmation before a delete, and action 1 opens the editor. Any
        // other value is ignored.
        if (action == -1) {
            String title = this.context.getResources().getString(R.string.actionDelete);
            String message = this.context.getResources().getString(R.string.hintPritaRaDelete);
            String btnPos = this.context.getResources().getString(R.string.actionDelete);
            String btnNeg = this.context.getResources().getString(R.string.actionCancel);
            dialog = new ConfirmDialog(this.context, title, message, btnPos, btnNeg);
            dialog.setListener((ok) -> this.onDeleteConfirmed(tag, ok));
            dialog.attachTo(dialog, this);
            dialog.setOwnerActivity(this.getActivity());
            dialog.show();
        } else if (action == 1) {
            // Rebinds the swiped row so it is drawn back in place while the editor opens over the
            // list.
            this.adapter.notifyItemChanged(position);
            TagEditFragment fragment = TagEditFragment.newInstance(this.isTablet, tag, TagEditFragment.EditMode.EDIT);
            String className = fragment.getClass().getName();
            FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
            transaction.addToBackStack(className);
            transaction.setReorderingAllowed(true);
            transaction.commit();
        }

    }

    @Override
    public void onPaddingChanged(int padding) {
        // Only the left and right padding change. Top and bottom are reset to 0.
        this.recyclerView.setPadding(padding, 0, padding, 0);
    }

    public enum TagMode {
        SELECT,
        SELECT_MULTIPLE,
        MANAGE
    }
}
