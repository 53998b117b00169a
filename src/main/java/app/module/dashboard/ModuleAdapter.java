/*
 * Backs the dashboard grid with XwModuleDashboardItem entries. An item's rank is its view type and
 * picks the card holder, its display mode sets its grid span, and its id is the stable item id.
 * Binding is throttled per position through lastBindTimes: a holder is told to reload only when
 * its position has no recent bind time or has been reset by markForReload. The time is stored only
 * while the adapter-wide needsReload flag is set. The nested WallpaperView and
 * WallpaperPagerAdapter show wallpaper pages in a ViewPager, each loaded through ModuleImageLoader
 * on the thread pool.
 */
package app.module.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import app.recycler.StatefulViewHolder;
import app.recycler.SelectableListAdapter;
import app.core.AppLog;
import app.auth2.SessionManager;
import app.modules2.ModuleImageLoader;
import app.dashboard.holder.AvatarDashboardHolder;
import app.dashboard.holder.CalendarModuleHolder;
import app.dashboard.holder.DashboardItemHolder;
import app.dashboard.holder.DeviceInfoDashboardHolder;
import app.dashboard.holder.MailboxModuleHolder;
import app.dashboard.holder.ModuleListHolder;
import app.dashboard.holder.NewsModuleHolder;
import app.dashboard.holder.StorageModuleHolder;
import app.dashboard.holder.TasksCard;
import app.dashboard.holder.WeatherCard;
import app.dashboard.holder.WikiModuleHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleAdapter extends SelectableListAdapter
{
    /**
     * Handed to every holder created in onCreateViewHolder, so card clicks and refresh requests
     * reach the hosting fragment.
     */
    public final ModuleItemListener itemListener;
    /**
     * Maps an adapter position to the time it was last bound with a reload; 0 forces the next bind
     * to reload. Keys are positions, not item ids, so an entry stays with its position when items
     * move.
     */
    public final Map<Integer, Long> lastBindTimes = new HashMap<>();
    /**
     * Last span count seen by getSpanSizeFor, passed to holders on every bind.
     */
    public int spanCount;
    /**
     * While false, bindItem records no bind times, so a position with no recent recorded time
     * reloads on every bind.
     */
    public boolean needsReload;

    public ModuleAdapter(Context context, ModuleItemListener itemListener) {
        super(context);
        this.itemListener = itemListener;
    }

    /**
     * Returns the item's display mode capped at the span count, e.g. display mode 2 in a 3-span
     * grid takes 2 spans and display mode 4 takes 3; a missing item takes 1. Only when spanCount
     * is outside 1 to 3 does view type 97 (the news card) take a fixed 4 spans instead.
     */
    public int getSpanSizeFor(int spanCount, int position)
    {
        // Stored as a side effect so bindItem passes the current grid width to holders.
        this.spanCount = spanCount;
        XwModuleDashboardItem item = (XwModuleDashboardItem) getItem(position);

        if (spanCount == 1) {
            return item != null ? Math.min(spanCount, item.getDisplayMode()) : 1;
        } else if (spanCount == 2) {
            return item != null ? Math.min(spanCount, item.getDisplayMode()) : 1;
        } else if (spanCount == 3) {
            return item != null ? Math.min(spanCount, item.getDisplayMode()) : 1;
        } else if (getItemViewType(position) == 97) {
            return 4;
        } else {
            return item != null ? Math.min(spanCount, item.getDisplayMode()) : 1;
        }
    }

    /**
     * Resets the bind times of attached children so their next bind reloads. Force or a null
     * viewTypes list matches every child; otherwise only children whose view type is listed. A
     * child's position is taken as firstVisible plus its index. Nothing is rebound here; the
     * fragment's refresh path calls notifyItemChanged afterwards.
     */
    public void markForReload(XwRecyclerView recyclerView, List<Integer> viewTypes, boolean force)
    {
        XwGridLayoutManager layoutManager = (XwGridLayoutManager) recyclerView.getLayoutManager();
        // Without a layout manager there are no children to mark.
        if (layoutManager == null) {
            return;
        }

        int numVisibles = layoutManager.getChildCount();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        View child;

        for (int i = 0; i < numVisibles; i++) {
            child = layoutManager.getChildAt(i);

            if (child != null && (force || viewTypes == null || viewTypes.contains(getItemViewType(i + firstVisible)))) {
                // Zero, rather than removal, marks the position as due for reload; bindItem treats
                // null and 0 alike.
                lastBindTimes.put(i + firstVisible,  0L);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        bindItem((DashboardItemHolder) holder, pos);
    }

    /**
     * Decides per position whether the holder should reload: yes when never bound, reset to 0, or
     * last bound more than 3000 ms ago. E.g. if bound at 10000, a bind at 13000 does not reload
     * (10000 < 10000 is false), while one at 13001 does.
     */
    public void bindItem(DashboardItemHolder holder, int pos) {
        XwModuleDashboardItem item = (XwModuleDashboardItem) getItem(pos);
        long time = System.currentTimeMillis();
        Long lastBinded = lastBindTimes.get(pos);
        boolean needsReload = lastBinded == null || lastBinded == 0 || lastBinded < time - 3000;
        String item_name = holder.getClass().getSimpleName();

        AppLog.logDebug(ModuleAdapter.class,"onBindViewHolder:" + "needsReload:" + item_name + ":" + needsReload);

        // The time is recorded only when reloading and the adapter flag is set, so with the flag
        // off the 3000 ms window never starts.
        if (needsReload && this.needsReload) {
            lastBindTimes.put(pos, time);
        }
        // The holder gets the reload decision even when no time was recorded.
        holder.bind(item, spanCount, context, needsReload);
    }

    @Override
    public void onBindItem(StatefulViewHolder holder, int position)
    {
        // The SelectableListAdapter bind entry point; it shares bindItem with onBindViewHolder.
        bindItem((DashboardItemHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position)
    {
        XwModuleDashboardItem item = (XwModuleDashboardItem) getItem(position);
        // Items of equal rank share a view type and thus recycled holders; a position without an
        // item falls back to the base type.
        return item == null ? super.getItemViewType(position) : item.getRank();
    }

    @Override
    public DashboardItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        DashboardItemHolder holder = null;

        // Each listed view type maps to one layout and holder. Any other type, including the base
        // fallback, gets the device-info card. The default branch sits mid-switch but still
        // applies only to unmatched types, and its break keeps it from falling into case 113.
        switch (viewType) {
            case 145:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_weather, parent, false);
                holder = new WeatherCard(view, itemListener);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_show, parent, false);
                holder = new DeviceInfoDashboardHolder(view, itemListener);
                break;
            case 113:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_calendar, parent, false);
                holder = new CalendarModuleHolder(view, itemListener);
                break;
            case 129:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_tasks, parent, false);
                holder = new TasksCard(view, itemListener);
                break;
            case 161:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_more, parent, false);
                holder = new ModuleListHolder(view, itemListener);
                break;
            case 81:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_info, parent, false);
                holder = new WikiModuleHolder(view, itemListener);
                break;
            case 97:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_news, parent, false);
                holder = new NewsModuleHolder(view, itemListener);
                break;
            case 49:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_mailbox, parent, false);
                holder = new MailboxModuleHolder(view, itemListener);
                break;
            case 65:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_cloud, parent, false);
                holder = new StorageModuleHolder(view, itemListener);
                break;
            case 33:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_account, parent, false);
                holder = new AvatarDashboardHolder(view, itemListener);
                break;
        }
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        detachItem((DashboardItemHolder) holder);
    }

    public void detachItem(DashboardItemHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // On detach the holder is bound again through its own bindItem, using the item at its
        // current absolute adapter position, without going through the reload decision.
        holder.bindItem((XwModuleDashboardItem) getItem(holder.getAbsoluteAdapterPosition()), context);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recycleItem((DashboardItemHolder) holder);
    }

    public void recycleItem(DashboardItemHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Replaces the item by removing it and re-adding it at the same index; bind times for that
     * index are left as they were.
     */
    public void updateItem(int index, XwModuleDashboardItem item)
    {
        removeItem(index);
        addItem(item, index);
    }

    public void setNeedsReload(boolean needsReload)
    {
        // Switches whether bindItem records bind times.
        this.needsReload = needsReload;
    }

    @Override
    public long getItemId(int position)
    {
        XwModuleDashboardItem item = (XwModuleDashboardItem) getItem(position);
        // Uses the item's own id so ids follow items rather than positions.
        return item == null ? super.getItemId(position) : item.getId();
    }

    /**
     * Callbacks from the cards to their host; the dashboard fragment implements them to open
     * modules, refresh a card or replace an item.
     */
    public interface ModuleItemListener
    {
        /**
         * The view which has been clicked
         *
         * @param view     The used view
         * @param item     The data context
         * @param position The clicked position
         */
        void onItemClick(View view, XwModuleDashboardItem item, int position);

        /**
         * Opens a module shown inside a card, as opposed to the card's own module handled by
         * onItemClick.
         */
        void onModuleClick(View view, XwModuleDashboardItem item, int position, XwModule module);

        /**
         * Some item requires refreshing
         *
         * @param item     The data context
         * @param position The affected position
         */
        void onItemRefresh(XwModuleDashboardItem item, int position);

        /**
         * Some item has been updated
         *
         * @param item     The data context
         * @param position The affected position
         */
        void onItemUpdate(int position, XwModuleDashboardItem item);

        /**
         * @param position the position to get
         */
        XwModuleDashboardItem getItem(int position);
    }

    /**
     * One wallpaper page, which inflates its layout into itself and loads an image into its
     * ImageView.
     */
    public static class WallpaperView extends LinearLayout
    {
        public ImageView imageView;
        public final Context context;

        public WallpaperView(Context context)
        {
            super(context);
            this.context = context;
            // Sets imageView before any loadWallpaper call can use it.
            initView();
        }

        public void loadWallpaper(WallpaperItem item)
        {
            // The module, drawable resource id and url all go to the loader together.
            ModuleImageLoader task = new ModuleImageLoader(item.getModule(), context, imageView, item.getResId(), item.getUrl());
            // Runs on the shared thread pool instead of the default serial executor, so several
            // page loads can proceed at once.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public final void initView()
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Attaches the layout to this LinearLayout, so root is the view itself and the lookup
            // searches the inflated children.
            View root = inflater.inflate(R.layout.grid_item_module_card_show_item, this, true);
            imageView = root.findViewById(R.id.wallpaper_view);
        }

        /**
         * Plain holder of a page's module, drawable resource id and url.
         */
        public static class WallpaperItem
        {
            public XwModule module;
            public int resId;
            public String url;

            /**
             * @return the module
             */
            public XwModule getModule()
            {
                return module;
            }

            /**
             * @param module the module to set
             */
            public void setModule(XwModule module)
            {
                this.module = module;
            }

            /**
             * @return the url
             */
            public String getUrl()
            {
                return url;
            }

            /**
             * @param url the url to set
             */
            public void setUrl(String url)
            {
                this.url = url;
            }

            /**
             * @return the resId
             */
            public int getResId()
            {
                return resId;
            }

            /**
             * @param resId the resId to set
             */
            public void setResId(int resId)
            {
                this.resId = resId;
            }
        }
    }

    /**
     * Pager over a wallpaper list built once in the constructor.
     */
    public static class WallpaperPagerAdapter extends PagerAdapter
    {
        public final List<WallpaperView.WallpaperItem> items;
        public final Context context;

        public WallpaperPagerAdapter(Context context)
        {
            WallpaperView.WallpaperItem wallpaper;

            // With no session user, the module lookup uses uid 0.
            long uid = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
            ModuleTable table = new ModuleTable();
            XwModule module;
            this.context = context;
            items = new ArrayList<>();

            wallpaper = new WallpaperView.WallpaperItem();
            // Looks the module up through ModuleTable by the uid key with the current user's id.
            module = table.findModule(SessionManager.getReadableDatabase(), "uid", uid);
            wallpaper.setModule(module);
            wallpaper.setUrl(null);
            // The single page uses a bundled drawable and no url, so getCount returns 1.
            wallpaper.setResId(R.drawable.wallpaper1);
            items.add(wallpaper);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page is a new view, added to the container and returned as its key object,
            // which isViewFromObject compares by identity.
            WallpaperView item = new WallpaperView(context);

            item.loadWallpaper(items.get(position));
            container.addView(item);
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged instead of
            // keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }
    }
}
