/*
 * Shows the sharing links of one cloud file or folder inside a dialog fragment. newInstance packs
 * the title, item uuids and item kind into arguments, onCreate reads them back, and onViewCreated
 * builds the list and ends with onRefresh. onRefresh asks the presenter, which getSharePresenter
 * creates on first use, to set a file or folder flag for the first uuid. Replies come back through
 * presenterCallbacks, which either reread shares from the shared cache or take the event's list,
 * and hand them to showShareItems to rebuild every adapter row. Row taps arrive in onItemAction
 * and go either to the ShareActionListener or, for delete, through a confirm dialog to
 * applyShareOption.
 */
package app.cloud.share;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudSharedCache;
import de.almelor.project.android.xworks.components.cloud.event.XwCloudActivityItem;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import app.core.Paginator;
import app.ui2.BaseDialogFragment;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.cloud.sync.CloudEventAdapter;
import app.dialog.ConfirmDialog;
import app.auth2.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class CloudShareListFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, ShareListAdapter.ItemActionListener, XwPageRecyclerView.PaginationDelegate {

    /**
     * Argument keys are prefixed with the class name so they cannot collide with other keys in the
     * same Bundle, such as ARG_IS_TABLET set by newInstance.
     */
    public final static String      KEY_NAME       = CloudShareListFragment.class.getName() + ".name";
    public final static String      KEY_ITEM_UUIDS = CloudShareListFragment.class.getName() + ".item_uuids";
    public final static String      KEY_ITEM_TYPE  = CloudShareListFragment.class.getName() + ".item_type";

    public        Toolbar                  toolbar;
    public        XwPageRecyclerView       recyclerView;
    public        SwipeRefreshLayout       refreshLayout;
    public        ExtendedFloatingActionButton createButton;

    public        ShareListAdapter         adapter;

    public        String                   title;
    /**
     * createLink reads only the first entry, while the create button passes the whole array on to
     * the presenter.
     */
    public        String[]                 itemUuids;
    /**
     * Only FILE is tested for: FILE takes the file calls and the file header text, and every other
     * kind takes the folder path.
     */
    public        XwCloudShare.CloudItemKind   itemType;
    /**
     * Last file passed to showShareItems; the delete and restore callbacks reuse it because their
     * events carry no file of their own.
     */
    public        XwCloudFile              currentFile;

    /**
     * Stays null until getSharePresenter runs, so read it through that method to make sure the
     * listener is attached.
     */
    public        CloudSyncManager         presenter;
    public        ShareActionListener      actionListener;

    /**
     * Each callback first returns when the fragment is no longer added, because showShareItems
     * touches views, the adapter and the context.
     */
    public final CloudListener            presenterCallbacks = new CloudEventAdapter() {
        @Override
        public void onFolderUpdated(XwCloudFolder folder, boolean fromCache, String error) {
            if (!isAdded()) {
                return;
            }

            if (folder != null) {
                // The folder is turned into a file so that currentFile and the adapter hold one
                // type for files and folders alike.
                XwCloudFile                       file  = folder.toCloudFile();
                XwCloudSharedCache                cache = new XwCloudSharedCache();
                // Shares are read from the local shared cache by the folder's id string rather
                // than taken from the event.
                List<XwCloudShare>                items = cache.queryShares(context, SessionManager.getReadableDatabase(), folder.getIdString(), 999);

                showShareItems(file, items);
            }
        }

        @Override
        public void onItemsDeleted(List shares, String error) {
            if (!isAdded()) {
                return;
            }

            // The event's own list replaces the displayed rows as is, and passing currentFile
            // keeps the adapter's file unchanged.
            showShareItems(currentFile, shares);
        }

        @Override
        public void onItemsRestored(List shares, String error) {
            if (!isAdded()) {
                return;
            }

            // Handled like deletion: the list carried by the event is shown directly.
            showShareItems(currentFile, shares);
        }

        @Override
        public void onFileStarred(XwCloudFile file, boolean fromCache, String error) {
            if (!isAdded()) {
                return;
            }

            if (file != null) {
                XwCloudSharedCache cache = new XwCloudSharedCache();
                // Files are looked up in the cache by uuid, while folders use their id string.
                List<XwCloudShare> items = cache.queryShares(context, SessionManager.getReadableDatabase(), file.getUuid(), 999);

                showShareItems(file, items);
            }
        }
    };

    /**
     * Implemented by the host to carry out copy, send or external send for a share's target path;
     * onItemAction always passes finish as false.
     */
    public interface ShareActionListener {
        void onShareAction(XwCloudShare.ShareAction action, String path, boolean finish);
    }

    /**
     * Arguments go into a Bundle so they come back after the fragment is recreated; onCreate is
     * where they are read.
     */
    public static CloudShareListFragment newInstance(boolean isTablet, String name, String[] itemUuids, XwCloudShare.CloudItemKind itemType) {
        final CloudShareListFragment fragment = new CloudShareListFragment();
        final Bundle                 args     = new Bundle();

        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putString(KEY_NAME, name);
        args.putStringArray(KEY_ITEM_UUIDS, itemUuids);
        args.putSerializable(KEY_ITEM_TYPE, itemType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        // Without arguments, title, itemUuids and itemType all stay null.
        if (arguments != null) {
            title = arguments.getString(KEY_NAME);
            itemUuids = arguments.getStringArray(KEY_ITEM_UUIDS);
            // From Android 13 the typed getSerializable overload is available; older releases need
            // the untyped call and a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                itemType = arguments.getSerializable(KEY_ITEM_TYPE, XwCloudShare.CloudItemKind.class);
            } else {
                itemType = (XwCloudShare.CloudItemKind) arguments.getSerializable(KEY_ITEM_TYPE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only looks the views up; all wiring happens in onViewCreated, which depends on these
        // four fields being set here.
        final View view = inflater.inflate(R.layout.fragment_cloud_share_list, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        createButton = view.findViewById(R.id.btn_create);

        return view;
    }

    /**
     * Pagination is declined because the whole share list arrives in a single callback.
     */
    @Override
    public void requestPage(Paginator paginator) {
        // we don't paginate in this view
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Padding is applied to left and right only, with top and bottom kept at zero.
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    @Override
    public long getDefaultUserId() {
        return 6L;
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    /**
     * Creates the presenter on first call and attaches presenterCallbacks; later calls return the
     * same instance, so every request reports back to this fragment.
     */
    public CloudSyncManager getSharePresenter() {
        if (presenter != null) {
            return presenter;
        }

        presenter = new CloudSyncManager(context);
        presenter.setListener(presenterCallbacks);

        return presenter;
    }

    public void setActionListener(ShareActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Pull-to-refresh, toolbar refreshes and the first load all end in createLink; before
     * onViewCreated has built the adapter nothing is requested, because the results could not be
     * shown yet.
     */
    @Override
    public void onRefresh() {
        if (adapter == null) {
            return;
        }

        createLink();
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
    public Toolbar getToolbarView() {
        return toolbar;
    }

    /**
     * Replaces the navigation icon with a back arrow that hands the tap to the activity's back
     * handling, and returns true.
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::goBack);

        return true;
    }

    private void goBack(View view) {
        requireActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onCreateToolbarMenu(toolbar);

        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
        }
        toolbar.setTitle(title);

        // The adapter must be created before the onRefresh call at the end of this method, which
        // does nothing while adapter is null.
        adapter = new ShareListAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new ShareDividerDecoration(context));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(CloudShareListFragment.this);

        recyclerView.setPaginationDelegate(this);

        // With share permission, scrolling down (dy above zero) shrinks the create button and
        // scrolling up extends it, while dy of zero leaves it unchanged; without permission the
        // button is hidden and gets no click handler.
        if (getPermissions().canShare()) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (dy > 0) {
                        if (createButton.isExtended()) {
                            createButton.shrink();
                        }
                    } else if (dy < 0) {
                        if (!createButton.isExtended()) {
                            createButton.extend();
                        }
                    }
                }
            });
            createButton.extend();
            // A FILE item is shared and any other kind is unshared, each time for the full uuid
            // array.
            createButton.setOnClickListener(view1 -> {
                if (itemType == XwCloudShare.CloudItemKind.FILE) {
                    getSharePresenter().shareFiles(null, itemUuids);
                } else {
                    getSharePresenter().unshareFiles(null, itemUuids);
                }
            });
        } else {
            createButton.setVisibility(View.GONE);
        }

        // Starts the first load; the rows appear only once a presenter callback calls
        // showShareItems.
        onRefresh();
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        // Every toolbar refresh also requests the share flags again.
        onRefresh();
    }

    @Override
    public void onItemAction(@NonNull View view, @NonNull XwCloudActivityItem item, int position) {
        // isFolder is what applyShareOption receives as created, so a confirmed delete on a folder
        // calls createShare and on any other kind calls removeShare.
        final boolean isFolder = itemType == XwCloudShare.CloudItemKind.FOLDER;

        // Copy, send and external send only forward the share's target path; nothing happens when
        // no listener is set or the row holds no share.
        if (item.getType() == ShareListAdapter.ITEM_ENTRY_COPY) {
            if (item.getContent() instanceof XwCloudShare) {
                if (actionListener != null) {
                    final XwCloudShare share = (XwCloudShare) item.getContent();

                    actionListener.onShareAction(XwCloudShare.ShareAction.COPY, share.getTargetPath(), false);
                }
            }
        } else if (item.getType() == ShareListAdapter.ITEM_ENTRY_SEND) {
            if (item.getContent() instanceof XwCloudShare) {
                if (actionListener != null) {
                    final XwCloudShare share = (XwCloudShare) item.getContent();

                    actionListener.onShareAction(XwCloudShare.ShareAction.SEND, share.getTargetPath(), false);
                }
            }
        } else if (item.getType() == ShareListAdapter.ITEM_ENTRY_SEND_EXTERNAL) {
            if (item.getContent() instanceof XwCloudShare) {
                if (actionListener != null) {
                    final XwCloudShare share = (XwCloudShare) item.getContent();

                    actionListener.onShareAction(XwCloudShare.ShareAction.SEND_EXTERNAL, share.getTargetPath(), false);
                }
            }
        } else if (item.getType() == ShareListAdapter.ITEM_ENTRY_DELETE) {
            // Delete asks first; the confirm dialog passes the user's choice and the row on to
            // applyShareOption.
            if (item.getContent() instanceof XwCloudShare) {
                final String        title   = context.getResources().getString(R.string.actionDelete);
                final String        content = context.getResources().getString(R.string.hintCloudShareDelete);
                final String        ok      = context.getResources().getString(R.string.actionDelete);
                final String        cancel  = context.getResources().getString(R.string.actionCancel);
                final ConfirmDialog dialog  = new ConfirmDialog(context, title, content, ok, cancel);

                dialog.setListener(confirmed -> {
                    applyShareOption(isFolder, item, confirmed);
                });
                dialog.attachTo(dialog, this);
                dialog.setOwnerActivity(requireActivity());
                dialog.show();
            }
        }
    }

    /**
     * The cast relies on onItemAction having checked that the row content is an XwCloudShare. On
     * cancel the flag is requested again through createLink, which leads to the list being
     * redrawn.
     */
    public final void applyShareOption(boolean created, XwCloudActivityItem item, boolean confirmed) {
        if (confirmed) {
            if (created) {
                getSharePresenter().createShare((XwCloudShare) item.getContent());
            } else {
                getSharePresenter().removeShare((XwCloudShare) item.getContent());
            }
        } else {
            createLink();
        }
    }

    /**
     * Only itemUuids[0] is used, so the array must hold at least one entry; the result comes back
     * through presenterCallbacks.
     */
    public final void createLink() {
        if (itemType == XwCloudShare.CloudItemKind.FILE) {
            getSharePresenter().setFileFlag(true, itemUuids[0]);
        } else {
            getSharePresenter().setFolderFlag(true, itemUuids[0]);
        }
    }

    /**
     * Stops the refresh spinner first, so a reply ends the pull-to-refresh state. A null file
     * keeps the previous currentFile and adapter file.
     */
    public final void showShareItems(XwCloudFile file, @NonNull List<XwCloudShare> shares) {
        refreshLayout.setRefreshing(false);
        if (file != null) {
            currentFile = file;
            adapter.setCurrentFile(file);
        }

        if (getPermissions().canShare()) {
            // The label switches between creating a first link and adding another, depending on
            // whether shares is empty.
            createButton.setText(shares.isEmpty() ? R.string.lblShareCreateLink : R.string.lblShareCreateLinkAdd);
        }

        // a header, then per share: copy, send, send externally and (if allowed) delete
        List<XwCloudActivityItem> actions = new ArrayList<>();
        // The header gets Integer.MIN_VALUE as its id and its last argument, and the empty
        // placeholder gets MIN_VALUE + 1; share rows take their ids from token hashes instead.
        XwCloudActivityItem<XwCloudShare> item = new XwCloudActivityItem<>(Integer.MIN_VALUE, null, ShareListAdapter.ITEM_HEADER, Integer.MIN_VALUE);
        item.setName(itemType == XwCloudShare.CloudItemKind.FILE ? context.getResources().getString(R.string.lblSharingLinksFile) : context.getResources().getString(R.string.lblSharingLinksFolder));
        actions.add(item);

        if (shares.isEmpty()) {
            actions.add(new XwCloudActivityItem<>(Integer.MIN_VALUE + 1, null, ShareListAdapter.ITEM_EMPTY, Integer.MIN_VALUE + 1));
        } else {
            // counter continues right after the header's value, so two shares with delete allowed
            // give the rows MIN_VALUE + 1 through MIN_VALUE + 8.
            int counter = Integer.MIN_VALUE + 1;
            for (XwCloudShare share : shares) {
                // Ids are the token's hashCode plus 0 to 3, so the rows of one share differ from
                // each other; for a hash near Integer.MAX_VALUE the added offset wraps to a
                // negative id.
                actions.add(new XwCloudActivityItem<>(share.getShareToken().hashCode(), share, ShareListAdapter.ITEM_ENTRY_COPY, counter++));
                actions.add(new XwCloudActivityItem<>(share.getShareToken().hashCode() + 1, share, ShareListAdapter.ITEM_ENTRY_SEND, counter++));
                actions.add(new XwCloudActivityItem<>(share.getShareToken().hashCode() + 2, share, ShareListAdapter.ITEM_ENTRY_SEND_EXTERNAL, counter++));
                if (getPermissions().canShare()) {
                    actions.add(new XwCloudActivityItem<>(share.getShareToken().hashCode() + 3, share, ShareListAdapter.ITEM_ENTRY_DELETE, counter++));
                }
            }
        }

        adapter.updateItems(actions, recyclerView);
    }
}
