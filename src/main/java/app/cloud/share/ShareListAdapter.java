/*
 * Adapter for the share list, whose rows are XwCloudActivityItem objects: an item's type serves as
 * the view type and its id as the item id. onCreateViewHolder chooses a layout by type, sharing
 * one action layout between send, external send and delete and falling back to a loader layout for
 * unknown types. Every holder is given this adapter as its click listener, and clicks are passed
 * on to the ItemActionListener.
 */
package app.cloud.share;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.cloud.event.XwCloudActivityItem;

import app.core.FileIconHelper;

public class ShareListAdapter extends SelectableListAdapter implements ShareItemViewHolder.ItemClickListener {

    /**
     * Row types that the fragment assigns when building rows and that the view holder and divider
     * decoration switch on, so each value must stay distinct.
     */
    public static final int ITEM_HEADER             = 1;
    public static final int ITEM_ENTRY_COPY         = 2;
    public static final int ITEM_ENTRY_SEND         = 3;
    public static final int ITEM_ENTRY_SEND_EXTERNAL= 4;
    public static final int ITEM_ENTRY_DELETE       = 5;
    public static final int ITEM_EMPTY              = 6;

    public interface ItemActionListener {
        void onItemAction(@NonNull View view, @NonNull XwCloudActivityItem shareItem, int position);
    }

    public final ItemActionListener itemActionListener;

    public final FileIconHelper thumbnailCache;
    public XwCloudFile currentFile;

    public ShareListAdapter(Context context, ItemActionListener itemActionListener) {
        super(context);

        this.itemActionListener = itemActionListener;
        this.thumbnailCache = new FileIconHelper();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        XwCloudActivityItem item = (XwCloudActivityItem) getItem(position);

        // Falls back to the base class when no item exists at the position; otherwise the id comes
        // from a share token hash or from the MIN_VALUE constants set by the fragment.
        return item == null ? super.getItemId(position) : item.getId();
    }

    @Override
    public int getItemViewType(int position) {
        XwCloudActivityItem item = (XwCloudActivityItem) getItem(position);

        // The same fallback applies here, so a missing item gets the base class's type and, in
        // onCreateViewHolder, the loader layout.
        return item == null ? super.getItemViewType(position) : item.getType();
    }

    @Override
    public StatefulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewHolderView;

        switch (viewType) {
            case ShareListAdapter.ITEM_HEADER:
                viewHolderView = inflater.inflate(R.layout.list_item_cloud_section, parent, false);
                break;
            case ShareListAdapter.ITEM_ENTRY_COPY:
                viewHolderView = inflater.inflate(R.layout.list_item_cloud_share, parent, false);
                break;
            case ShareListAdapter.ITEM_ENTRY_SEND:
            case ShareListAdapter.ITEM_ENTRY_SEND_EXTERNAL:
            case ShareListAdapter.ITEM_ENTRY_DELETE:
                viewHolderView = inflater.inflate(R.layout.list_item_cloud_share_action, parent, false);
                break;
            case ShareListAdapter.ITEM_EMPTY:
                viewHolderView = inflater.inflate(R.layout.list_item_placeholder, parent, false);
                break;
            default:
                // Unknown types get the loader layout but still a ShareItemViewHolder, whose
                // binding then matches no case and leaves the inflated views as they are.
                viewHolderView = inflater.inflate(R.layout.list_item_loader, parent, false);
                break;
        }

        // Passing this adapter as the click listener is how row taps reach onItemClicked.
        return new ShareItemViewHolder(context, thumbnailCache, viewType, viewHolderView, this);
    }

    @Override
    public void onItemClicked(@NonNull View view, @NonNull XwCloudActivityItem item, int position) {
        // When no action listener is set, taps have no effect.
        if (itemActionListener != null) {
            itemActionListener.onItemAction(view, item, position);
        }
    }

    public final void setCurrentFile(XwCloudFile currentFile) {
        this.currentFile = currentFile;

        // Only position 0 is redrawn, which is the header because showShareItems always adds it as
        // the first row.
        notifyItemChanged(0);
    }
}
