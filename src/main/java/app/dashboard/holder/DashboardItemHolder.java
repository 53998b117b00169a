package app.dashboard.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.melrolix.directbox.R;

import app.module.dashboard.ModuleAdapter;
import app.recycler.StatefulViewHolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;
import de.almelor.project.android.xworks.view.MKCircularProgressView;
import de.almelor.project.android.xworks.view.MKViewPagerIndicator;

/**
 * Base of the dashboard cards. A card shows one XwModuleDashboardItem; the item's uid is kept as
 * the tag of the item view, so results that arrive after the holder was rebound to another item
 * can be recognised and dropped. Views a card layout does not have stay null.
 */
public abstract class DashboardItemHolder extends StatefulViewHolder implements View.OnClickListener
{
    /**
     * With a null listener, clicks, itemAt and updateItem all do nothing.
     */
    @Nullable
    public final ModuleAdapter.ModuleItemListener listener;
    /**
     * Not final: bindItem replaces it with the context of each bind.
     */
    public Context context;
    public XwModuleDashboardItem item;

    public final View cardContent;
    public final ImageView backgroundView;
    public final ImageView thumbnailView;
    public final TextView titleLabel;
    public final TextView info1Label;
    public final TextView info2Label;
    public final TextView info3Label;
    public final MKCircularProgressView progressView;
    public final ViewPager viewPager;
    public final MKViewPagerIndicator viewPagerIndicator;

    public DashboardItemHolder(@NonNull View itemView, @Nullable ModuleAdapter.ModuleItemListener listener) {
        super(itemView);
        this.listener = listener;
        this.context = itemView.getContext();

        cardContent = itemView.findViewById(R.id.card_content);
        backgroundView = itemView.findViewById(R.id.wallpaper_view);
        thumbnailView = itemView.findViewById(R.id.thumbnail_view);
        titleLabel = itemView.findViewById(R.id.lbl_title);
        info1Label = itemView.findViewById(R.id.lbl_info1);
        info2Label = itemView.findViewById(R.id.lbl_info2);
        info3Label = itemView.findViewById(R.id.lbl_info3);
        progressView = itemView.findViewById(R.id.progress_view);
        viewPager = itemView.findViewById(R.id.view_pager);
        viewPagerIndicator = itemView.findViewById(R.id.view_pager_indicator);

        // The whole card is the click target; links inside a card register the holder themselves.
        itemView.setOnClickListener(this);
    }

    /**
     * Fills the card's views with the item's data. load is false while the adapter asks a card
     * that was bound moments ago not to fetch its data again.
     */
    public abstract void loadContent(XwModuleDashboardItem item, Context context, boolean load);

    /**
     * Called when the card itself is tapped, before the listener opens the item.
     */
    public abstract void showDetails(XwModuleDashboardItem item, Context context);

    /**
     * Binds the item and loads the card's content.
     */
    public void bind(XwModuleDashboardItem item, int spanCount, Context context, boolean load) {
        // The uid tag is set before loading, so loaders started in loadContent already compare
        // against the new item.
        bindItem(item, context);
        // A null item only clears the binding. loadContent is never called with null, so
        // subclasses can use the item without a check.
        if (item != null) {
            loadContent(item, context, load);
        }
    }

    /**
     * Only binds the item to the holder, without loading content.
     */
    public void bindItem(XwModuleDashboardItem item, Context context) {
        this.item = item;
        this.context = context;
        // Late results compare their uid with this tag. A null tag after binding null makes every
        // pending result mismatch.
        itemView.setTag(item == null ? null : item.getUid());
    }

    /**
     * The item at the given adapter position, or null when the position is no longer valid.
     */
    public XwModuleDashboardItem itemAt(int position) {
        return listener == null ? null : listener.getItem(position);
    }

    public void updateItem(int position, XwModuleDashboardItem item) {
        if (listener != null) {
            listener.onItemUpdate(position, item);
        }
    }

    /**
     * A view tagged with a module (the "open module" links of a card) opens that module; any other
     * click opens the card's item.
     */
    @Override
    public void onClick(View v) {
        // Clicks before the first bind, or after binding null, are ignored.
        if (listener == null || item == null) {
            return;
        }

        // This can be NO_POSITION (-1) while the holder is being removed. It is passed on
        // unchanged.
        int position = getAbsoluteAdapterPosition();
        // Module tags are set on rows by subclasses. Such a tap does not call showDetails.
        if (v.getTag() instanceof XwModule) {
            listener.onModuleClick(v, item, position, (XwModule) v.getTag());
        } else {
            // showDetails runs before onItemClick, so a subclass can act before the item is
            // opened.
            showDetails(item, context);
            listener.onItemClick(v, item, position);
        }
    }
}
