/*
 * Shows one news module's items as a grid with pull-to-refresh. onCreate looks up the module name
 * and record in the local database by the moduleUid that the base class read from the arguments.
 * onViewCreated builds the layout manager and adapter, then starts the first load. NewsLoader
 * reports lists through loadListener, which sets the placeholder and the spinner and diffs the
 * adapter. Tapping an item opens NewsSliderFragment over the grid with every current id, so the
 * slider can page through all of them.
 */
package app.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwGridLayoutManager;

import app.auth2.SessionManager;
import app.core.Paginator;
import app.news.loader.NewsCallback;
import app.news.loader.NewsLoader;
import app.news.loader.SimpleImageListener;

import java.util.ArrayList;
import java.util.List;

public class NewsGridFragment extends NewsFragmentBase implements SwipeRefreshLayout.OnRefreshListener {

    public String title;
    public XwModule module;
    public XwRecyclerView recyclerView;
    public NewsAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public NewsLoader loader;
    public View placeholderView;

    /**
     * The loader can report after the fragment is detached. isAdded keeps showItems away from
     * views that may be gone.
     */
    public final NewsCallback loadListener = new SimpleImageListener() {
        @Override
        public void onNewsList(List newsList, boolean success) {
            if (isAdded()) {
                showItems(newsList, success);
            }
        }
    };

    public final NewsAdapter.OnItemClickListener itemClickListener = new NewsAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            XwNewsItem newsItem = adapter.getItem(position);
            openDetail(newsItem, position);
        }
    };

    /**
     * Every cell spans one column.
     */
    public final XwGridLayoutManager.SpanSizeProvider spanSizeLookup = position -> spanSize(position);

    @Override
    public void onUserSelected(XwUser identity, boolean registered) {
    }

    /**
     * Created on first use, so each fragment has one loader with the listener attached once.
     */
    public final NewsLoader getLoader() {
        if (loader != null) {
            return loader;
        }
        loader = new NewsLoader(context);
        loader.setListener(loadListener);
        return loader;
    }

    public final void openDetail(XwNewsItem newsItem, int index) {
        final NewsSliderFragment newsSliderFragment = NewsSliderFragment.newInstance(isTablet, newsItem.getItemId(), adapter.getItemIds(), index);
        final String tag = newsSliderFragment.getClass().getName();
        final FragmentTransaction tx = getParentFragmentManager().beginTransaction();
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Added rather than replaced, so the grid stays underneath. The back stack entry, tagged
        // with the class name, lets back remove the slider.
        tx.add(R.id.view_container_master, newsSliderFragment, newsSliderFragment.getClass().getName());
        tx.addToBackStack(tag);
        tx.setReorderingAllowed(true);
        tx.commit();
    }

    public NewsGridFragment() {
    }

    private XwGridLayoutManager createLayoutManager() {
        final XwGridLayoutManager layoutManager = new XwGridLayoutManager(context, spanSizeLookup);
        // getDimension returns pixels as a float. The cast drops the fraction.
        layoutManager.setSpanSize((int) context.getResources().getDimension(R.dimen.newsGridItemSize));
        return layoutManager;
    }

    public static int spanSize(int position) {
        return 1;
    }

    /**
     * Only the tablet flag, module id and module uid are stored in the arguments.
     */
    public static NewsGridFragment newInstance(boolean isTablet, long moduleId, String moduleUid, XwModule.Permissions permissions) {
        final NewsGridFragment fragment = new NewsGridFragment();
        final Bundle args = new Bundle();
        args.putBoolean(NewsGridFragment.ARG_IS_TABLET, isTablet);
        args.putLong(NewsFragmentBase.MODULE_ID_KEY, moduleId);
        args.putString(NewsFragmentBase.MODULE_UID_KEY, moduleUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ModuleTable moduleTable = new ModuleTable();
        // moduleUid is filled by super.onCreate, so that call must come first.
        title = moduleTable.getModuleName(SessionManager.getWritableDatabase(), moduleUid);
        final XwUser currentUser = SessionManager.getCurrentUser();
        // Without a user, module stays null and onRefresh loads nothing.
        if (currentUser != null) {
            module = moduleTable.findModule(SessionManager.getWritableDatabase(), moduleUid, currentUser.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.fragment_news_grid, parent, false);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        placeholderView = view.findViewById(R.id.view_placeholder);
        return view;
    }

    private void showItems(List items, boolean success) {
        // Example: an empty list with success shows the placeholder and stops the spinner. A
        // failed load hides the placeholder and keeps the spinner on. The given list is diffed
        // into the adapter in both cases.
        placeholderView.setVisibility(items.isEmpty() && success ? View.VISIBLE : View.GONE);
        refreshLayout.setRefreshing(!success);
        adapter.updateItems(items, recyclerView);
    }

    @Override
    public void onRefresh() {
        // The adapter is created in onViewCreated. A refresh before that does nothing.
        if (adapter == null) {
            return;
        }
        // Each refresh builds a new paginator with start value 0 and the default page size.
        Paginator p = new Paginator(0, Paginator.DEFAULT_PAGE_SIZE);
        if (module != null) {
            placeholderView.setVisibility(View.GONE);
            // The loader's timestamp is set to the current time before every start.
            getLoader().setTimestamp(System.currentTimeMillis());
            // When module is null, nothing is loaded and the spinner set in onViewCreated stays
            // on.
            getLoader().start(module, p);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar.setTitle(title);
        // The layout manager is set before the adapter.
        recyclerView.setLayoutManager(createLayoutManager());

        // Agregar decoración a todas las columnas
        recyclerView.addItemDecoration(new XwGridLayoutManager.SpacingDecoration(1, 1, 1, 1));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts with an empty list, so the first result is diffed from empty and shows as
        // inserts.
        adapter = new NewsAdapter(context, new ArrayList());
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        // Show refresh progress
        refreshLayout.setRefreshing(true);

        // setRefreshing(true) does not call the refresh listener, so the first load is started
        // directly.
        onRefresh();
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Asks the grid layout manager to lay out again after the padding changes.
        if (recyclerView.getLayoutManager() instanceof XwGridLayoutManager) {
            ((XwGridLayoutManager) recyclerView.getLayoutManager()).invalidateLayout();
        }
    }
}
