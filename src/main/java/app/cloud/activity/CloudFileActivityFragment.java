/*
 * Shows a details list for one cloud file or folder: a header row, then tag, share link, full-text
 * index, attribute and event sections, each under its own heading row. A refresh sends a request
 * to the CloudSyncManager, and results come back through cloudListener. onSearchResult passes its
 * list to loadItems, which builds rows on a worker thread and posts them back through the
 * presenter's handler to showItems. Row taps open attribute, full-text or tag fragments on the
 * parent fragment manager, or copy a share link. An adapter callback with kind -1 asks for
 * confirmation before a share or tag is removed. The file field is set from arguments in onCreate
 * and replaced by several callbacks, and the row builders and actions read it.
 */
package app.cloud.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.cloud.sync.CloudEventAdapter;
import app.cloud.sync.CloudListener;
import app.cloud.sync.CloudSyncManager;
import app.pritara.ui.TagSelectFragment;
import app.core.Paginator;
import app.db.cloud.TagTable;
import app.dialog.ConfirmDialog;
import app.recycler.SwipeDeleteCallback;
import app.ui2.BaseDialogFragment;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttribute;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttributeCache;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudEvent;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudShare;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudSharedCache;
import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.cloud.event.XwCloudActivityItem;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own refresh listener, adapter row listener and pagination delegate. requestPage is
 * empty, so paging never adds rows here.
 */
public class CloudFileActivityFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, CloudActivityAdapter.ActivityListener, XwPageRecyclerView.PaginationDelegate {

    /**
     * Bundle key for the parcelable item. The class-name prefix keeps it apart from other argument
     * keys such as ARG_IS_TABLET.
     */
    public static final String ARG_ITEM = CloudFileActivityFragment.class.getName() + ".item";
    public Toolbar toolbar;
    public XwPageRecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public CloudSyncManager presenter;
    public CloudActivityAdapter adapter;
    /**
     * The file or folder being shown. onFolderUpdated, onFileUpdated, onFileStarred and
     * onSyncChanged may each replace it.
     */
    public XwCloudFile file;
    public View placeholderView;
    public View loadingView;
    /**
     * Registered with the presenter in getPresenter. Each callback returns at once when the
     * fragment is not added, so results that arrive after detach touch no views.
     */
    public final CloudListener cloudListener = new CloudEventAdapter() {
        @Override
        public void onSearchResult(final List result, final boolean updated, final String error) {
            if (!isAdded()) return;
            // The result list becomes the entries of the event section. The updated flag and error
            // are not checked here.
            loadItems(result);
        }

        @Override
        public void onFolderUpdated(final XwCloudFolder folder, final boolean updated, final String error) {
            if (!isAdded()) return;
            if (folder != null) {
                // The folder is turned into an XwCloudFile so both kinds can live in the one file
                // field and the one adapter.
                final XwCloudFile file1 = folder.toCloudFile();
                file = file1;
                adapter.setFile(file1);
                if (updated) getPresenter().setFileOffline(true, file.getPath());
            }
        }

        @Override
        public void onFileUpdated(final XwCloudFile file, final boolean updated, final String error) {
            if (!isAdded()) return;
            // Qualified with the outer class because the parameter of the same name hides the
            // field.
            CloudFileActivityFragment.this.file = file;
            adapter.setFile(file);
            // Reads the field just assigned, so the uuid comes from the file this callback
            // delivered.
            if (updated) getPresenter().setFileOffline(true, CloudFileActivityFragment.this.file.getUuid());
        }

        @Override
        public void onItemsDeleted(final List list, final String error) {
            if (!isAdded()) return;
            getPresenter().setFileOffline(true, file.getPath());
        }

        @Override
        public void onItemsRestored(final List list, final String error) {
            if (!isAdded()) return;
            getPresenter().setFileOffline(true, file.getUuid());
        }

        @Override
        public void onFileStarred(final XwCloudFile file, final boolean updated, final String error) {
            if (!isAdded()) return;
            CloudFileActivityFragment.this.file = file;
            if (updated) getPresenter().setFolderFlag(true, CloudFileActivityFragment.this.file.getUuid());
        }

        @Override
        public void onSyncChanged(final List list, final boolean updated, final String error) {
            if (!isAdded()) return;
            // Only the first element is taken. An empty list keeps the current file, and the
            // adapter is set again in both cases.
            if (!list.isEmpty()) file = (XwCloudFile) list.get(0);
            adapter.setFile(file);
        }
    };

    public CloudFileActivityFragment() {
    }

    private void navigateBack(final View view) {
        // Used by the toolbar navigation icon; hands control to the activity's own back handling.
        requireActivity().onBackPressed();
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    /**
     * The tablet flag and the item go into arguments, which Android keeps across fragment
     * recreation. onCreate reads the item back under ARG_ITEM.
     */
    public static CloudFileActivityFragment newInstance(final boolean isTablet, final XwCloudFile item) {
        final CloudFileActivityFragment fragment = new CloudFileActivityFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putParcelable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onCreateToolbarMenu(final Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener((v) -> navigateBack(v));
        return true;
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
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public long getDefaultUserId() {
        return 6;
    }

    /**
     * Created lazily so that any first call, including a callback or a refresh, also registers
     * cloudListener.
     */
    public CloudSyncManager getPresenter() {
        if (presenter != null) return presenter;
        presenter = new CloudSyncManager(context);
        // The listener is attached once, to the single instance that later calls reuse.
        presenter.setListener(cloudListener);
        return presenter;
    }

    @SuppressWarnings("unchecked")
    public final void showItems(final List target) {
        // Both placeholder and loading views are hidden whatever the list holds, even when it is
        // empty. The rows then go to the adapter together with the recycler view.
        placeholderView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        adapter.updateItems(target, recyclerView);
    }

    /**
     * Runs on the worker thread started by loadItems. It reads the database and resources, fills
     * items in display order and posts showItems when done. Rows are added in this order: header,
     * tags (files only), shares, full-text (files with a thumbnail path), attributes (files only)
     * and events. The last argument of each row is a sort value that climbs from
     * Integer.MIN_VALUE, so rows keep the order they were added in. For a file with two tags and
     * update permission: the header gets MIN_VALUE, the tag heading +1, the tags +2 and +3, the
     * add-tag row +4, and the next heading +5.
     */
    public final void buildItems(final List items, final boolean isDir, final String targetId, final List entries, final Handler handler) {
        // add header
        items.add(new XwCloudActivityItem<>(file.getId(), file, isDir ? 2 : 7, Integer.MIN_VALUE));
        // section headers and their entries share one running index
        int sortIndex = Integer.MIN_VALUE + 1;

        // Falls back to 0 when no user is signed in. getCurrentUser is called twice, once for the
        // test and once for the id.
        final long userId = SessionManager.getCurrentUser() == null ? 0L : SessionManager.getCurrentUser().getId();

        if (!isDir) {
            // tags
            final TagTable tagTable = new TagTable();
            final List tags = tagTable.getTagsForFile(SessionManager.getWritableDatabase(), userId, file.getId(), 999);
            // Heading rows carry no content and use sortIndex as both their id and their sort
            // value. Only their name, from a string resource, tells them apart.
            final XwCloudActivityItem head = new XwCloudActivityItem<>(sortIndex, null, 1, sortIndex);
            sortIndex++;
            head.setName(context.getResources().getString(R.string.lblTagsFile));
            items.add(head);
            for (Object tag : tags) {
                // A tag row's id is the hashCode of the tag name. sortIndex moves up by one after
                // each row.
                items.add(new XwCloudActivityItem(((XwTag) tag).getName().hashCode(), (XwTag) tag, 5, sortIndex++));
            }
            // add tag
            if (getPermissions().canUpdate()) {
                items.add(new XwCloudActivityItem(sortIndex, null, 6, sortIndex));
                sortIndex++;
            }
        }
        // shares
        final XwCloudSharedCache shareCache = new XwCloudSharedCache();
        // targetId is the folder path or the file uuid, as chosen in loadItems. Shares are listed
        // for both kinds, but an empty result adds no heading at all.
        final List media = shareCache.queryShares(context, SessionManager.getWritableDatabase(), targetId, 999);
        if (!media.isEmpty()) {
            final XwCloudActivityItem head = new XwCloudActivityItem<>(sortIndex, null, 1, sortIndex);
            sortIndex++;
            head.setName(context.getResources().getString(isDir ? R.string.lblSharingLinksFolder : R.string.lblSharingLinksFile));
            items.add(head);
            for (final Object m : media) {
                // Share rows (type 3) take the hash of the share token as their id.
                // onActivityClick copies their target path when tapped.
                final XwCloudActivityItem<String> item1 = new XwCloudActivityItem(((XwCloudShare) m).getShareToken().hashCode(), (XwCloudShare) m, 3, sortIndex++);
                items.add(item1);
            }
        }
        // full-text index
        if (!isDir && file.hasThumbnailPath()) {
            final XwCloudActivityItem head = new XwCloudActivityItem<>(sortIndex, null, 1, sortIndex);
            sortIndex++;
            head.setName(context.getResources().getString(R.string.lblCloudItemFullTextIndex));
            items.add(head);
            final XwCloudActivityItem item1 = new XwCloudActivityItem<>(sortIndex, null, 8, sortIndex);
            sortIndex++;
            item1.setName(context.getResources().getString(R.string.lblCloudItemFullTextIndex));
            items.add(item1);
        }
        // attributes
        if (!isDir) {
            // Unlike shares, the attributes heading is always added for a file, even before the
            // query runs.
            final XwCloudActivityItem head = new XwCloudActivityItem<>(sortIndex, null, 1, sortIndex);
            sortIndex++;
            head.setName(context.getResources().getString(R.string.lblAttributesFile));
            items.add(head);
            final XwCloudAttributeCache attributeCache = new XwCloudAttributeCache();
            final List attr = attributeCache.queryAttributes(context, SessionManager.getWritableDatabase(), targetId, "description", 999);
            // When no description attribute is stored, a blank one named description with a null
            // value is appended. The row then still shows and can be tapped to open
            // AttributeFragment.
            if (attr.isEmpty()) {
                final XwCloudAttribute attribute = new XwCloudAttribute();
                attribute.setKey("");
                attribute.setType(targetId);
                attribute.setValue(null);
                attribute.setName("description");
                attribute.setRevision("");
                attr.add(attribute);
            }
            for (Object a : attr) {
                final XwCloudAttribute attribute = (XwCloudAttribute) a;
                // Attribute rows (type 4) take the hash of the attribute name as their id.
                final XwCloudActivityItem item1 = new XwCloudActivityItem(attribute.getName().hashCode(), attribute, 4, sortIndex++);
                items.add(item1);
            }
        }
        // events
        if (!entries.isEmpty()) {
            final XwCloudActivityItem head = new XwCloudActivityItem<>(sortIndex, null, 1, sortIndex);
            sortIndex++;
            head.setName(context.getResources().getString(R.string.lblEventLog));
            items.add(head);
            for (Object e : entries) {
                final XwCloudEvent event = (XwCloudEvent) e;
                final XwCloudActivityItem<String> item1 = new XwCloudActivityItem(event.getEventId().hashCode(),
                        event, "event.cloud.file.indexed".equalsIgnoreCase(event.getNotes()) ? 10 : 9, sortIndex++);
                items.add(item1);
            }
        }

        // showItems touches views, so it is posted through the handler instead of running on this
        // worker thread.
        handler.post(() -> showItems(items));
    }

    /**
     * Stops the refresh spinner and pushes the current file to the adapter on the calling thread.
     * The item kind and query key are fixed here before the work is handed off. Each call builds
     * into its own new list on its own new thread.
     */
    public void loadItems(final List entries) {
        refreshLayout.setRefreshing(false);
        adapter.setFile(file);

        final boolean isDir = file.isDirectory();
        // For a folder the key is its path, for a file its uuid. The share and attribute queries
        // in buildItems both use it.
        final String targetId = isDir ? file.getPath() : file.getUuid();

        // add data
        final List items = new ArrayList();

        final Handler handler = getPresenter().getMainHandler();
        new Thread(() -> buildItems(items, isDir, targetId, entries, handler)).start();
    }

    /**
     * Adds CloudFullTextFragment into view_container_master on top of this fragment rather than
     * replacing it. It goes on the back stack under its class name, so Back removes it again.
     */
    public final void openFileDetails(final XwCloudFile file, final int position) {
        final boolean isTablet = this.isTablet;
        final CloudFullTextFragment f = CloudFullTextFragment.newInstance(isTablet, file);
        final String tag = f.getClass().getName();
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        final int container = R.id.view_container_master;
        fragmentTransaction.add(container, f, f.getClass().getName());
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.commit();
    }

    public final void openAttributeDetails(final XwCloudFile file, final XwCloudAttribute attribute, final int position) {
        final boolean isTablet = this.isTablet;
        // The item type passed to AttributeFragment follows isDirectory: FOLDER for folders, FILE
        // otherwise.
        final AttributeFragment f = AttributeFragment.newInstance(isTablet, attribute, file.isDirectory() ? XwCloudAttribute.ItemType.FOLDER : XwCloudAttribute.ItemType.FILE);
        final String tag = f.getClass().getName();
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        final int container = R.id.view_container_master;
        fragmentTransaction.add(container, f, f.getClass().getName());
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.commit();
    }

    public final void openManageShare(final XwCloudFile file, final int position) {
        final boolean isTablet = this.isTablet;
        // Opens TagSelectFragment in MANAGE mode for this file with the same add-and-back-stack
        // steps as the other open methods.
        final TagSelectFragment fragment = TagSelectFragment.newInstance(isTablet, TagSelectFragment.TagMode.MANAGE, file);
        final String tag = fragment.getClass().getName();
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        final int container = R.id.view_container_master;
        fragmentTransaction.add(container, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.commit();
    }

    /**
     * Called with the confirm dialog's answer. A confirmed answer goes to removeTagFromFiles with
     * the tag from the row. A cancelled one re-requests the folder by path or the file by uuid.
     */
    public final void deleteTagAssignment(final XwCloudActivityItem item, final boolean isDir, final boolean result) {
        if (result) {
            getPresenter().removeTagFromFiles((XwTag) item.getContent(), file);
        } else {
            if (isDir) {
                getPresenter().setFolderOffline(false, file.getPath());
            } else {
                getPresenter().setFileFlag(false, file.getUuid());
            }
        }
    }

    public final void deleteShare(final boolean isDir, final XwCloudActivityItem item, final boolean result) {
        if (result) {
            if (isDir) {
                getPresenter().createShare((XwCloudShare) item.getContent());
            } else {
                getPresenter().removeShare((XwCloudShare) item.getContent());
            }
        } else {
            // A cancelled answer re-requests the folder by path or the file by uuid, the same as
            // deleteTagAssignment does.
            if (isDir) {
                getPresenter().setFolderOffline(false, file.getPath());
            } else {
                getPresenter().setFileFlag(false, file.getUuid());
            }
        }
    }

    @Override
    public void onActivityClick(final View view, final XwCloudActivityItem item, final int position) {
        // Branches on the row type set in buildItems. Headings (1), the header (2 or 7), tag rows
        // (5) and event rows (9, 10) do nothing on tap.
        if (item.getType() == 4) {
            // attributes
            openAttributeDetails(file, ((XwCloudAttribute) item.getContent()), position);
        } else if (item.getType() == 8) {
            // full-text index
            openFileDetails(file, position);
        } else if (item.getType() == 3) {
            // copy link to clipboard
            if (item.getContent() instanceof XwCloudShare) {
                // Only share content is copied. The target path goes to the clipboard as plain
                // text labelled "share".
                final String link = ((XwCloudShare) item.getContent()).getTargetPath();
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText("share", link);
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getType() == 6) {
            // add tag
            openManageShare(file, position);
        }
    }

    @Override
    public void onItemBound(final XwCloudActivityItem item, final int kind, final int index) {
        // Acts only for kind -1. Here the folder test uses getMainType equal to "directory" rather
        // than isDirectory.
        if (kind == -1) {
            final boolean isDir = "directory".equals(file.getMainType());
            if (item.getContent() instanceof XwCloudShare) {
                final String title = context.getResources().getString(R.string.actionDelete);
                final String msg = context.getResources().getString(R.string.hintCloudShareDelete);
                final String btnOkay = context.getResources().getString(R.string.actionDelete);
                final String btnNo = context.getResources().getString(R.string.actionCancel);

                // The dialog's answer goes to deleteShare. Rows with other content, such as
                // attributes or events, get no dialog.
                final ConfirmDialog confirmDialog = new ConfirmDialog(context, title, msg, btnOkay, btnNo);
                confirmDialog.setListener((result) -> deleteShare(isDir, item, result));
                confirmDialog.attachTo(confirmDialog, this);
                confirmDialog.setOwnerActivity(requireActivity());
                confirmDialog.show();
            } else if (item.getContent() instanceof XwTag) {
                final String title = context.getResources().getString(R.string.actionDelete);
                final String msg = context.getResources().getString(R.string.hintPritaRaAssignmentDelete);
                final String btnOkay = context.getResources().getString(R.string.actionDelete);
                final String btnNo = context.getResources().getString(R.string.actionCancel);

                final ConfirmDialog confirmDialog = new ConfirmDialog(context, title, msg, btnOkay, btnNo);
                // For tag rows the answer goes to deleteTagAssignment with the row, so the tag can
                // be read from its content.
                confirmDialog.setListener((result) -> deleteTagAssignment(item, isDir, result));
                confirmDialog.attachTo(confirmDialog, this);
                confirmDialog.setOwnerActivity(requireActivity());
                confirmDialog.show();
            }
        }
    }

    /**
     * Pagination requests are ignored; every row comes from a single build in loadItems.
     */
    @Override
    public void requestPage(final Paginator paginator) {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments file stays null. onRefresh and the toolbar title both check for that.
        if (getArguments() != null) {
            file = getArguments().getParcelable(ARG_ITEM);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The views found here are kept in fields for onViewCreated, showItems and
        // onPaddingChanged.
        final View view = inflater.inflate(R.layout.fragment_cloud_event_list, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        placeholderView = view.findViewById(R.id.view_placeholder);
        loadingView = view.findViewById(R.id.view_loading);

        return view;
    }

    /**
     * Does nothing until onViewCreated has built the adapter, so a refresh before the view exists
     * is dropped. Files are requested by uuid and folders by path, and the result arrives through
     * cloudListener.
     */
    @Override
    public void onRefresh() {
        if (adapter == null) return;
        if (file != null && !file.isDirectory()) {
            getPresenter().setFileFlag(true, file.getUuid());
        } else if (file != null) {
            getPresenter().setFolderOffline(true, file.getPath());
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar and adapter are set up before the onRefresh call at the end, because onRefresh
        // does nothing while adapter is still null.
        onCreateToolbarMenu(toolbar);
        toolbar.setTitle(file == null ? null : file.getName());
        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCloud, context.getTheme()));
        }

        adapter = new CloudActivityAdapter(context, file, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration2(context));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.setPaginationDelegate(this);

        // The swipe-to-delete helper is attached only when update is permitted, matching the
        // add-tag row in buildItems.
        if (getPermissions().canUpdate()) {
            final SwipeDeleteCallback callback = new SwipeDeleteCallback(context, recyclerView);
            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
        }
        // Starts the first load; the rows arrive later through cloudListener.
        onRefresh();
    }

    @Override
    public void refreshToolbar() {
        // Rebuilding the toolbar also reloads the data.
        super.refreshToolbar();
        onRefresh();
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Only the horizontal padding follows the given value; top and bottom are always set to 0.
        recyclerView.setPadding(padding, 0, padding, 0);
    }
}
