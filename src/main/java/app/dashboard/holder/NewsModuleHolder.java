/*
 * Fills a dashboard card for a news module. loadContent sets the module name as title and, when
 * asked to load, starts a NewsLoader for the first page; its results go through newsListener into
 * the card body. newsListener replaces the body with at most two item rows, or with a no-items
 * label. Both the loader callback and newsListener compare the item uid with the view's current
 * tag, so a recycled holder ignores results meant for an earlier item.
 */
package app.dashboard.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolix.directbox.R;

import app.core.Paginator;
import app.module.dashboard.ModuleAdapter;
import app.news.loader.NewsCallback;
import app.news.loader.NewsLoader;
import app.news.loader.SimpleImageListener;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;

import java.util.List;

/**
 * Dashboard card of a news module (14, 18 or 20): the module name and its two newest items. A tap
 * on the card opens the module.
 */
public class NewsModuleHolder extends DashboardItemHolder
{

    public NewsModuleHolder(View itemView, ModuleAdapter.ModuleItemListener moduleListener) {
        super(itemView, moduleListener);
    }

    /**
     * Left empty: this card shows nothing beyond what loadContent and newsListener draw.
     */
    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean load) {
        if (titleLabel != null && item.getModule().getName() != null) {
            titleLabel.setText(item.getModule().getName());
        }
        // The loader delivers the stored items first and the items of the fetched feeds after.
        if (load) {
            NewsLoader loader = new NewsLoader(context);
            // The uid is captured when loading starts. The callback compares it with the tag the
            // view carries when the result arrives, so a holder rebound in the meantime drops it.
            final Object uid = item.getUid();
            loader.setListener(new SimpleImageListener() {
                @Override
                public void onNewsList(List<XwNewsItem> items, boolean isRefresh) {
                    if (uid != null && uid.equals(itemView.getTag())) {
                        newsListener.onNewsList(items, isRefresh);
                    }
                }
            });
            loader.setTimestamp(System.currentTimeMillis());
            // The timestamp is the current time, and the Paginator asks for page 0 with the
            // default page size only.
            loader.start(item.getModule(), new Paginator(0, Paginator.DEFAULT_PAGE_SIZE));
        }
    }

    public final NewsCallback newsListener = new SimpleImageListener() {
        @Override
        public void onNewsList(List<XwNewsItem> items, boolean isRefresh) {
            // Results for an item this holder is no longer bound to are dropped.
            if (item == null || !item.getUid().equals(itemView.getTag()) || !(cardContent instanceof LinearLayout)) {
                return;
            }
            LinearLayout root = (LinearLayout) cardContent;
            // Each delivery clears the old rows, so the fetched-feed call replaces the
            // stored-items rows instead of adding to them.
            root.removeAllViews();

            // items must not be null here. An empty list shows the no-items subtitle instead of
            // rows.
            if (items.isEmpty()) {
                TextView text = new TextView(context);
                text.setTextAppearance(R.style.XwTheme_Subtitle);
                text.setText(R.string.lblNoItems);
                root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return;
            }

            // Math.min caps the rows at two: with five items only indices 0 and 1 are drawn, with
            // one item only index 0.
            for (int i = 0; i < Math.min(2, items.size()); i++) {
                XwNewsItem news = items.get(i);
                View row = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_info_item, root, false);
                ((TextView) row.findViewById(R.id.lbl_title)).setText(news.getName());
                ((TextView) row.findViewById(R.id.lbl_subtitle)).setText(news.getProviderName());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first row gets a bottom margin (i 0 gives largeElementSpacing, i 1
                // gives 0), so the rows are spaced apart but the last one has none below it.
                params.setMargins(0, 0, 0, i == 0 ? (int) context.getResources().getDimension(R.dimen.largeElementSpacing) : 0);
                root.addView(row, params);
            }
        }
    };
}
