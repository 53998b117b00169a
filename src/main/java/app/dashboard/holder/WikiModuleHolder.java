/*
 * Fills a dashboard wiki card with the first two entries of an info list, each shown as a title
 * over its URL. loadContent asks a CacheManager for the list when online; the request does not use
 * the item's module key. wikiListener then builds or reuses rows in the inherited cardContent. It
 * acts only while the holder's item uid matches the view tag and the content is a LinearLayout.
 */
package app.dashboard.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolix.directbox.R;

import app.cache.loader.CacheListener;
import app.cache.loader.CacheListenerAdapter;
import app.cache.loader.CacheManager;
import app.module.dashboard.ModuleAdapter;
import de.almelor.project.android.xworks.components.app.cache.XwWikiItem;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.List;

public class WikiModuleHolder extends DashboardItemHolder
{

    public WikiModuleHolder(View itemView, ModuleAdapter.ModuleItemListener moduleListener) {
        super(itemView, moduleListener);
    }

    @Override
    public void showDetails(XwModuleDashboardItem item, Context context) {
    }

    @Override
    public void loadContent(XwModuleDashboardItem item, Context context, boolean isOnline) {
        // Nothing is loaded offline; each online call creates a new CacheManager that reports to
        // this holder's listener.
        if(isOnline)
        {
            CacheManager cache = new CacheManager(context);
            cache.setListener(wikiListener);
            cache.loadInfoList(true);
        }
    }

    public final CacheListener wikiListener = new CacheListenerAdapter() {
        @Override
        public void onInfoList(List<XwWikiItem> data, boolean isLocal)
        {
            // Results are ignored for an item the view no longer shows, or when the content view
            // is not a LinearLayout.
            if(item != null && item.getUid().equals(itemView.getTag()) && cardContent instanceof LinearLayout)
            {
                LinearLayout root = (LinearLayout)cardContent;
                View info1 = null;
                View info2 = null;
                // An empty list clears the card and shows a single bold no-items message; the
                // method then returns once item1 turns out to be null.
                if(data.isEmpty())
                {
                    root.removeAllViews();

                    // Message
                    TextView text1 = new TextView(context);
                    text1.setTextAppearance(R.style.XwTheme_Subtitle);
                    text1.setTypeface(text1.getTypeface(), Typeface.BOLD);
                    text1.setText(R.string.lblNoItems);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    root.addView(text1, params);
                }
                else if(!(root.getChildAt(0) instanceof TextView))
                {
                    // When the card does not start with the message TextView, existing rows are
                    // kept for reuse. On an empty card getChildAt(0) is null, so no rows are found
                    // and new ones are inflated.
                    info1 = root.getChildAt(0);
                    if(root.getChildCount() > 1)
                    {
                        info2 = root.getChildAt(1);
                    }
                }
                else
                {
                    // The card still shows the message from an earlier empty load, so it is
                    // cleared before rows are added.
                    root.removeAllViews();
                }
                XwWikiItem item1 = data.isEmpty() ? null : data.get(0);
                if(item1 == null)
                {
                    return;
                }
                if(info1 == null)
                {
                    // A row is inflated only when none could be reused from an earlier load.
                    info1 = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_info_item, root,false);
                }
                TextView label = info1.findViewById(R.id.lbl_title);
                label.setText(item1.getTitle());
                label = info1.findViewById(R.id.lbl_subtitle);
                label.setText(item1.getUrl());
                // Only a newly inflated row is added, because a reused one is already in the card.
                // The first row gets large spacing below it to separate it from the second.
                if(info1.getParent() == null)
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, (int)context.getResources().getDimension(R.dimen.largeElementSpacing));
                    root.addView(info1, params);
                }
                // Second item
                XwWikiItem item2 = data.size() > 1 ? data.get(1) : null;
                // A second row left from an earlier load is removed when only one item
                // remains.
                if(item2 != null)
                {
                    if(info2 == null)
                    {
                        info2 = LayoutInflater.from(context).inflate(R.layout.grid_item_module_card_info_item, root,false);
                    }
                    label = info2.findViewById(R.id.lbl_title);
                    label.setText(item2.getTitle());
                    label = info2.findViewById(R.id.lbl_subtitle);
                    label.setText(item2.getUrl());
                    if(info2.getParent() == null)
                    {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The second row has no margins of its own; the gap above it comes from
                        // the first row's bottom margin.
                        params.setMargins(0, 0, 0, 0);
                        root.addView(info2, params);
                    }
                }
                else if(info2 != null)
                {
                    root.removeView(info2);
                }
            }
        }
    };
}
