/*
 * Shows a refreshable list of wiki items in a dialog-style fragment with its own toolbar.
 * onViewCreated sets up the toolbar menu, the adapter, swipe-to-refresh and pagination, then
 * starts a load. Each refresh asks a lazily created CacheManager for the info list, and its
 * callback passes the results to onItemsLoaded, which updates the adapter and toggles the empty
 * placeholder. onCreate reads the folder id and page offset from launch arguments that newInstance
 * stored.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import app.cache.loader.CacheListener;
import app.cache.loader.CacheListenerAdapter;
import app.cache.loader.CacheManager;
import app.core.Paginator;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.ui2.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class WikiListFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, WikiListAdapter.Listener, XwPageRecyclerView.PaginationDelegate {
    /**
     * Bundle key under which newInstance stores the launching XwModuleArgs and from which onCreate
     * reads them.
     */
    public static final String LAUNCHING_ARGS_KEY = WikiListFragment.class.getSimpleName() + ".launching_args";
    public Toolbar toolbarView;
    public XwPageRecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public View placeholderView;
    public CacheManager loader;
    public WikiListAdapter adapter;
    public boolean loading;
    public long activeFolderId;
    /**
     * Starts as the launching args' message id value. After a load it returns to 0 only when
     * resetPaging is set.
     */
    public long pageOffset;
    public boolean resetPaging;
    public final Toolbar.OnMenuItemClickListener menuItemClickListener = this::onMenuItemSelected;
    /**
     * Results that arrive after the fragment is detached are dropped, because onItemsLoaded
     * touches views and the adapter.
     */
    public final CacheListener loadListener = new CacheListenerAdapter() {
        @Override
        public void onInfoList(List result, boolean success) {
            if (isAdded()) onItemsLoaded(result);
        }
    };

    /**
     * Built on the first refresh and reused afterwards, so every load reports to loadListener.
     */
    private CacheManager getLoader() {
        if (loader != null) return loader;
        loader = new CacheManager(context);
        loader.setListener(loadListener);
        return loader;
    }

    private void onNavigationClick(View v) {
        requireActivity().onBackPressed();
    }

    /**
     * The tablet flag and permissions go under the base class's keys, and the module args under
     * LAUNCHING_ARGS_KEY.
     */
    public static WikiListFragment newInstance(boolean isTablet, XwModuleArgs args, XwModule.Permissions perm) {
        WikiListFragment fragment = new WikiListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_TABLET, isTablet);
        bundle.putParcelable(ARG_PERMISSIONS, perm);
        bundle.putParcelable(LAUNCHING_ARGS_KEY, args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onItemClicked(View v, XwWikiItem item, int position) {
        openItem(item, position);
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        return true;
    }

    /**
     * The modules item calls toggleRightDrawer(false) when the host is a MainActivityBase. It is
     * consumed even when the host is not. Other items return false so they fall through to other
     * handlers.
     */
    public final boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_modules) {
            if (context instanceof MainActivityBase)
                ((MainActivityBase) context).toggleRightDrawer(false);
            return true;
        }
        return false;
    }

    /**
     * A null result is passed to the adapter as an empty list. Because loading is cleared first,
     * an empty result always shows the placeholder. For example, with pageOffset 40 and
     * resetPaging true, the offset goes back to 0 after this load.
     */
    public void onItemsLoaded(List items) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        adapter.updateItems(items == null ? new ArrayList<>() : items, recyclerView);
        boolean isEmpty = items == null || items.isEmpty();
        placeholderView.setVisibility(!isEmpty || loading ? View.GONE : View.VISIBLE);
        if (pageOffset > 0 && resetPaging) pageOffset = 0;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void openItem(XwWikiItem item, int position) {
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return true;
    }

    @Override
    public void requestPage(Paginator paginator) {
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or launching args, the folder id and offset stay at 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            XwModuleArgs launchingArgs = arguments.getParcelable(LAUNCHING_ARGS_KEY);
            if (launchingArgs != null) {
                activeFolderId = launchingArgs.getFolderIdValue();
                pageOffset = launchingArgs.getMessageIdValue();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wiki_list, container, false);
        toolbarView = rootView.findViewById(R.id.toolbar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        placeholderView = rootView.findViewById(R.id.view_placeholder);
        return rootView;
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    /**
     * Every toolbar refresh also reloads the list.
     */
    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        onRefresh();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_wiki_master, true);
    }

    @Override
    public void onRefresh() {
        // Ignores refreshes that arrive before onViewCreated has built the adapter, for example
        // from refreshToolbar.
        if (adapter == null) return;
        getLoader().loadInfoList(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu must be inflated before onPrepareOptionsMenu, which changes a group inside it.
        this.toolbarView.inflateMenu(R.menu.options_menu_wiki);
        this.toolbarView.setOnMenuItemClickListener(menuItemClickListener);
        this.onCreateToolbarMenu(this.toolbarView);
        this.onPrepareOptionsMenu(this.toolbarView.getMenu());

        adapter = new WikiListAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The divider decoration is added only when SessionManager.isBrand matches the given
        // brand.
        if (SessionManager.isBrand("topfarmplan")) {
            recyclerView.addItemDecoration(new DividerItemDecoration2(context));
        }
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.setPaginationDelegate(this);
        this.toolbarView.setTitle(R.string.lblDashboardInfo);
        // Runs last because onRefresh does nothing until the adapter exists.
        onRefresh();
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Applies only horizontal padding; top and bottom are reset to 0.
        recyclerView.setPadding(padding,0,padding,0);
    }

    @Override
    public void onSelectionChanged(View v, XwWikiItem item, int position, boolean isChecked) {

    }

    @Override
    public Toolbar getToolbarView() {
        return toolbarView;
    }
}
